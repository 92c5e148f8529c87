/*
 * Background check for a newer catalog. It reads the first line of the language-specific version
 * file from the server as a float. Then, on the UI thread, it downloads at once if forced, asks
 * the user if the versions differ, or otherwise records the check date. A download goes through
 * DownloadManager with a DialogDownloadProgress, and on success it saves the date and the remote
 * version under the language's preference key and then runs the action.
 */
package com.meldaro.kids.journal.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.analytics.firstlaunch.FirstLaunchFunnel;
import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;
import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.DateUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.L;
import com.meldaro.library.common.utils.LocaleUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;

public class CheckForUpdate extends AsyncTask<Void, Void, Boolean> {

    private Activity activity;
    private Runnable action;
    private float currentVersion;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask orders these two calls, so
     * the parsed value is visible when it is compared.
     */
    private float remoteVersion;
    /**
     * When set, any successful read starts a download without comparing versions, and a failed
     * read runs the action straight away.
     */
    private boolean forceDownload;
    /**
     * Silent mode hides the no-update notice and the error dialog, but a newer version still
     * brings up the download prompt.
     */
    private boolean silentUpdate;

    public CheckForUpdate(Activity activity, boolean silentUpdate,
            boolean forceDownload, float currentVersion, Runnable action) {
        this.activity = activity;
        this.silentUpdate = silentUpdate;
        this.forceDownload = forceDownload;
        this.currentVersion = currentVersion;
        this.action = action;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        URL url;
        BufferedReader in = null;
        try {
            // The file name comes from the current language, so each language keeps its own
            // version number on the server.
            url = new URL(Config.Links.getLink() + FileUtils.getVersionFile(LocaleUtils.getLang(activity)));
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            // Only the first line is parsed. An empty file gives null and text that is not a
            // number throws; both end up in the generic catch and return false.
            line = in.readLine();
            remoteVersion = Float.valueOf(line);
            return true;
        } catch (UnknownHostException e) {
            L.e("UnknownHostException");
        } catch (Exception e) {
            e.printStackTrace();
            L.e(e.getMessage());
        } finally {
            FileUtils.close(in);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            if (forceDownload) {
                doDownload();
            } else if (currentVersion != remoteVersion) {
                AppUtils.trackEvent(activity, Analytics.EVENT_APPLICATION,
                        Analytics.CATEGORY_CHECK_UPDATE,
                        Analytics.ACTION_CHECK_UPDATE_HAS_UPDATE);
                L.e("CheckForUpdate: old version - " + currentVersion
                        + ", new version - " + remoteVersion);
                showDownloadCatalogDialog();
            } else {
                // The date is saved only when the versions match here, or after a successful
                // download, never after a failed check.
                DateUtils.saveCurrentDate(activity);
                L.e("CheckForUpdate: no update, current version - "
                        + currentVersion);
                if (!silentUpdate) {
                    AppUtils.trackEvent(
                            activity,
                            Analytics.EVENT_APPLICATION,
                            Analytics.CATEGORY_CHECK_UPDATE,
                            Analytics.ACTION_CHECK_UPDATE_NO_UPDATE);
                    // A Snackbar needs an anchor view, so the toolbar is used if the layout has
                    // one, and a Toast is shown otherwise.
                    View view = activity.findViewById(R.id.toolbar);
                    if (view == null) {
                        Toast.makeText(activity, R.string.dialog_no_update, Toast.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(view, R.string.dialog_no_update, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // A forced check that cannot reach the server still runs the action, so the caller
            // goes on with the catalog it already has.
            if (forceDownload) {
                action.run();
            } else if (!silentUpdate) {
                AppUtils.trackEvent(activity, Analytics.EVENT_APPLICATION,
                        Analytics.CATEGORY_CHECK_UPDATE,
                        Analytics.ACTION_CHECK_UPDATE_ERROR);
                showDialog(StructuredCatalogActivity.DIALOG_CATALOG_ERROR);
            }
        }
    }

    private void showDialog(int dialogId) {
        try {
            // Showing a dialog on a destroyed activity throws BadTokenException, which is ignored
            // so a late result does not crash.
            activity.showDialog(dialogId);
        } catch (WindowManager.BadTokenException e) {
            // Ignoring when a dialog is shown after destroying activity
        }
    }

    private void showDownloadCatalogDialog() {
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_has_update)
                .setPositiveButton(R.string.button_download,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.trackEvent(
                                        activity,
                                        Analytics.EVENT_APPLICATION,
                                        Analytics.CATEGORY_CHECK_UPDATE,
                                        Analytics.ACTION_CHECK_UPDATE_HAS_UPDATE_START_DOWNLOAD);
                                doDownload();
                            }
                        }).setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel only records the event; the action does not run and the saved
                            // version stays the same.
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.trackEvent(
                                        activity,
                                        Analytics.EVENT_APPLICATION,
                                        Analytics.CATEGORY_CHECK_UPDATE,
                                        Analytics.ACTION_CHECK_UPDATE_HAS_UPDATE_CANCEL);
                            }
                        }).create();
        try {
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            // Ignoring when a dialog is shown after destroying activity
        }
    }

    /**
     * The override calls super.finished first, which dismisses the dialog and restores
     * orientation, before recording success and running the action. An error goes only to the
     * inherited error handler, so the action does not run then.
     */
    private void doDownload() {
        DownloadManager.getInstance().downloadCatalog(activity,
                new DialogDownloadProgress(activity) {
                    @Override
                    public void finished() {
                        super.finished();
                        
                        FirstLaunchFunnel.getInstance().catalogDownloadSuccess();
                        DateUtils.saveCurrentDate(activity);
                        saveVersion();
                        action.run();
                    }
                });
    }

    /**
     * The key is the key_current_version string with the language code appended, the same form
     * CopyCatalog writes. apply stores the value asynchronously.
     */
    private void saveVersion() {
    	String versionLang = LocaleUtils.getLang(activity);
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        prefs.edit()
                .putFloat((activity.getString(R.string.key_current_version)) + versionLang,
                        remoteVersion).apply();
    }
}
