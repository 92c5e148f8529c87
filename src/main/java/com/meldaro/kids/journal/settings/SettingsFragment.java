/*
 * Builds the settings screen from an XML resource, prunes entries according to build flags, and
 * shows the build version and the chosen language as summaries. Picking a new language stores a
 * flag and restarts the app. A static helper fetches a JSON server list on a background task
 * behind a progress dialog. It then parses the list into parallel title and address arrays and
 * shows a single-choice dialog. Choosing a server clears the catalog, resets the stored version
 * for the current language, saves the address, updates Config.Links and runs the caller's
 * callback.
 */
package com.meldaro.kids.journal.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.meldaro.kids.journal.BuildConfig;
import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.build.Build;
import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.L;
import com.meldaro.library.common.utils.LocaleUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final String SHOW_GENERAL_SCREEN_TAG = "show_general_screen";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);
        // The language arrays are loaded before getLanguageText is first called below, and they
        // must stay index-aligned, since a value's position picks its display entry.
        langEntries = getResources().getStringArray(R.array.language_entries);
        langValues = getResources().getStringArray(R.array.language_values);
        PreferenceGroup root = (PreferenceGroup) findPreference("settings_root");
        PreferenceGroup generalCategory = (PreferenceGroup) findPreference("general");
        // These three entries are removed from the root group in every build.
        root.removePreference(findPreference("google_play"));
        root.removePreference(findPreference("social_section"));
        root.removePreference(findPreference("development"));
        // Exactly one of the autoplay and start-over entries is left in the general category.
        if (Build.HAS_PROGRESS()) {
            generalCategory.removePreference(findPreference(getString(R.string.key_autoplay)));
        } else {
            generalCategory.removePreference(findPreference(getString(R.string.key_start_over)));
        }

        // These entries are hidden with setVisible rather than removed from their group.
        if (Build.IS_DIBICAST()) {
            findPreference(getString(R.string.key_use_sound)).setVisible(false);
            findPreference(getString(R.string.key_text_enabled)).setVisible(false);
            findPreference(getString(R.string.key_start_over)).setVisible(false);
        }
        // The version summary is the build's version name, not read from the package.
        findPreference(getString(R.string.key_version)).setSummary(BuildConfig.VERSION_NAME);

        ListPreference languagePref = (ListPreference) findPreference(getString(R.string.key_app_language));
        // When AppUtils.isAmazon() is true the language picker is removed entirely, so no summary
        // or listener is set up for it.
        if (AppUtils.isAmazon()) {
            generalCategory.removePreference(languagePref);
        } else {
            languagePref.setSummary(getLanguageText(languagePref.getValue()));
            languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The summary comes from newValue because the listener runs before the new
                    // value is stored; returning true lets the preference save it.
                    preference.setSummary(getLanguageText((String) newValue));
                    // commit() writes synchronously, so the flag is stored before AppUtils.restart
                    // runs.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(SHOW_GENERAL_SCREEN_TAG, true).commit();
                    AppUtils.restart(getActivity());
                    return true;
                }
            });
        }
    }

    /**
     * The argument is ignored, so the list always draws a transparent divider.
     */
    @Override
    public void setDivider(Drawable divider) {
        super.setDivider(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The argument is ignored, so the divider height is always zero.
     */
    @Override
    public void setDividerHeight(int height) {
        super.setDividerHeight(0);
    }

    private String[] langEntries;
    private String[] langValues;

    /**
     * Linear search over langValues. An unknown key, or a null one, matches nothing and falls back
     * to langEntries[0].
     */
    private CharSequence getLanguageText(String key) {
        for (int i = 0; i < langValues.length; i++) {
            if (langValues[i].equals(key)) {
                return langEntries[i];
            }
        }
        return langEntries[0];
    }

    /**
     * Starts an AsyncTask, so it must be called on the main thread. context must be able to show
     * dialogs, because both the progress dialog and the server picker use it.
     */
    public static void getServersFromJson(final Context context, final Runnable callback) {
        new AsyncTask<String, String, String>() {

            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                // The dialog is indeterminate and not cancelable, so it stays up until the task
                // finishes or is cancelled.
                dialog = ProgressDialog.show(context, null, null, true, false);
            }

            @Override
            protected String doInBackground(String... params) {
                // Each line read is appended with a trailing newline. On any failure the error is
                // logged and whatever text was read so far, possibly empty, is returned.
                String result = "";
                HttpURLConnection urlConnection = null;
                BufferedReader r = null;
                try {
                    URL url = new URL(params[0]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = r.readLine()) != null) {
                        result += line + "\n";
                    }
                } catch (Exception e) {
                    L.e(e);
                } finally {
                    // The reader is closed and the connection dropped whether or not the read
                    // succeeded.
                    FileUtils.close(r);
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                return result;
            }

            @Override
            protected void onCancelled() {
                dialog.dismiss();
            }

            @Override
            protected void onPostExecute(String json) {
                // The dialog is dismissed before parsing, so it closes even when parsing fails. In
                // that case the error is logged, no picker appears and callback never runs.
                dialog.dismiss();
                try {
                    // Expects an object with a "servers" array whose items each hold "title" and
                    // "address". Index i in both arrays describes the same server.
                    JSONArray servers = new JSONObject(json).getJSONArray("servers");
                    String[] titles = new String[servers.length()];
                    String[] addresses = new String[servers.length()];
                    for (int i = 0; i < servers.length(); i++) {
                        titles[i] = servers.getJSONObject(i).getString("title");
                        addresses[i] = servers.getJSONObject(i).getString("address");
                    }
                    showDialog(context, titles, addresses, callback);
                } catch (Exception e) {
                    L.e(e);
                }
            }
        }.execute("https://promo.kidsjournal.example/dev/journal/servers.json");
    }

    /**
     * The server matching Config.Links.getTestLink() is checked when the dialog opens. If none
     * matches, indexOf gives -1 and nothing is checked. Cancelling the dialog skips callback.
     */
    private static void showDialog(final Context context, final String[] titles, final String[] addresses, Runnable callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.pref_server_address_title)
                .setSingleChoiceItems(titles, Arrays.asList(addresses).indexOf(Config.Links.getTestLink()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The order matters: the catalog is deleted and the version stored under
                        // key_current_version plus the current language code is reset to 0, so
                        // content is fetched again from the new server. The address and flag are
                        // committed before Config is updated and callback runs.
                        FileUtils.deleteCatalog(context);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(context.getString(R.string.key_current_version) + LocaleUtils.getLang(context), 0).putString("development", addresses[which]).putBoolean(SHOW_GENERAL_SCREEN_TAG, true).commit();
                        Config.Links.setTestServerAddress(addresses[which]);
                        dialog.dismiss();
                        if (callback != null) {
                            callback.run();
                        }
                    }
                })
                .setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
