/*
 * Download listener that shows a non-cancelable progress dialog as soon as it is built, with the
 * screen orientation locked. Progress updates replace the dialog's message. Both finished and
 * error dismiss the dialog and restore the orientation, and only a no-free-space error shows a
 * further error dialog. Subclasses such as the one in CheckForUpdate override finished and call
 * super first.
 */
package com.meldaro.kids.journal.download;

import android.app.Activity;
import android.app.ProgressDialog;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.utils.Dialogs;
import com.meldaro.kids.journal.utils.L;
import com.meldaro.kids.journal.utils.UIUtils;

public class DialogDownloadProgress implements
        DownloadFile.IDownloadListener {

    private ProgressDialog mProgressDialog;
    private Activity activity;
    private OrientationManager orientationManager;

    public DialogDownloadProgress(Activity activity) {
        this.activity = activity;
        orientationManager = new OrientationManager(activity);
        // The orientation stays fixed until finished or error restores it, so a download that
        // reports neither leaves it locked.
        orientationManager.fixOrientation();
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(activity
                .getString(R.string.catalog_state_downloading));
        showDialog();
    }

    @Override
    public void updateSize(long persent) {
    }

    @Override
    public void started() {
    }

    private void showDialog() {
        try {
            // A failed show, such as on a finishing activity, is only logged, and updateProgress
            // will try to show the dialog again.
            mProgressDialog.show();
        } catch (Exception e) {
            L.e("Error showing progress dialog", e);
        }
    }

    private void dismissDialog() {
        // An IllegalArgumentException from dismiss is swallowed, so finished and error still go on
        // to restore the orientation.
        try {mProgressDialog.dismiss();} catch (IllegalArgumentException e) {}
    }

    @Override
    public void finished() {
        dismissDialog();
        orientationManager.restoreOrientation();
    }

    @Override
    public void updateProgress(String persent) {
        // The dialog is shown again if it is not showing, for example after the first show failed.
        if (!mProgressDialog.isShowing()) {
            showDialog();
        }
        mProgressDialog.setMessage(UIUtils.getProgress(activity, persent));
    }

    @Override
    public void error(String msg) {
        dismissDialog();
        orientationManager.restoreOrientation();
        // Any other message, "interrupted" included, closes the dialog without telling the user.
        if ("no_free_space".equals(msg)) {
            Dialogs.showErrorDialog(activity, R.string.error_no_free_space, null);
        }
    }
}
