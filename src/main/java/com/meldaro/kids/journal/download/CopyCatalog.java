/*
 * Copies the catalog bundled for the current language into the catalog folder on first launch,
 * with a progress dialog shown. After the copy it stores a fixed version number for that build and
 * language under the same preference key that CheckForUpdate writes. A later check compares
 * against that number. Success runs the action, and failure shows the catalog error dialog.
 */
package com.meldaro.kids.journal.download;

import android.app.Activity;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.analytics.firstlaunch.FirstLaunchFunnel;
import com.meldaro.kids.journal.build.Build;
import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.L;
import com.meldaro.library.common.utils.LocaleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CopyCatalog extends AsyncTask<Void, Void, Boolean> {

    private Activity activity;
    private Runnable action;
    private final DialogDownloadProgress progressDialog;

    public CopyCatalog(Activity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
        // The DialogDownloadProgress constructor already locks the orientation and shows the
        // dialog, so this task must be created on the UI thread.
        this.progressDialog = new DialogDownloadProgress(activity);
    }

    @Override
    protected void onPreExecute() {
        // started() does nothing in DialogDownloadProgress, since the dialog is already up from
        // construction.
        progressDialog.started();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            // The catalog asset of the current language is copied under its own name, so that the
            // version saved below matches it.
            String currentLangCatalogFileName = FileUtils.getCatalogResource(activity).fileName;

            File catalogDir = new File(FileUtils.getSdCardPath(null, null));
            catalogDir.mkdirs();
            File targetCatalogFile = new File(catalogDir, currentLangCatalogFileName);
            FileUtils.copy(activity.getAssets().open(currentLangCatalogFileName),
                    new FileOutputStream(targetCatalogFile));
            // The version is saved only after the copy succeeds. An IOException skips it, so no
            // version is stored for a failed copy.
            saveVersion();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            L.e("Error copying catalog on first launch", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The dialog is dismissed and the orientation restored on both outcomes, before the result
        // is acted on.
        progressDialog.finished();
        if (result) {
            FirstLaunchFunnel.getInstance().catalogInitializeSuccess();
            action.run();
        } else {
            FirstLaunchFunnel.getInstance().catalogInitializeFailed();
            showDialog(StructuredCatalogActivity.DIALOG_CATALOG_ERROR);
        }
    }

    private void showDialog(int dialogId) {
        try {
            activity.showDialog(dialogId);
        } catch (WindowManager.BadTokenException e) {
            // Ignoring when a dialog is shown after destroying activity
        }
    }

    /**
     * The version depends on the build and the language. A journal build stores 2.33 for "ru" and
     * 1.51 for any other language, and a build that is neither journal nor tales stores 2.91 for
     * every language. commit blocks, which is acceptable because this runs inside doInBackground.
     */
    private void saveVersion() {
        String versionLang = LocaleUtils.getLang(activity);
        boolean isRussian = "ru".equals(versionLang);

        float version;

        if (Build.IS_JOURNAL()) {
            version = isRussian ? 2.33f : 1.51f;
        } else if (Build.IS_TALES()) {
            version = isRussian ? 1.34f : 1.62f;
        } else {
            version = 2.91f;
        }

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putFloat(activity.getString(R.string.key_current_version) + versionLang, version)
                .commit();
    }
}
