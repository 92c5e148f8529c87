/*
 * Shows a download's state on a TextView. The view is disabled while the download runs, and its
 * text follows the progress percentage. On finish the view is enabled again and the given action
 * runs. On error the text goes back to the download label, and a static flag keeps more than one
 * error dialog from showing at a time across all instances. The dialog's button clears that flag.
 */
package com.meldaro.kids.journal.catalog.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.download.DownloadFile;
import com.meldaro.kids.journal.utils.Dialogs;
import com.meldaro.kids.journal.utils.UIUtils;
import com.meldaro.library.common.utils.ObjUtils;
import com.meldaro.library.common.utils.Preconditions;

/** File download listener which updates button text. */
public class ProgressDownloadListener implements DownloadFile.IDownloadListener {

    private TextView textView;
    private String initialText;
    private String currentProgress;
    private Runnable action;

    /**
     * This flag is static, so it is shared by every listener, and each constructor resets it to
     * false.
     */
    private static volatile boolean errorShown;

    public ProgressDownloadListener(TextView textView, Runnable action) {
        this.textView = textView;
        this.textView.setEnabled(false);

        this.action = Preconditions.checkNotNull(action, "Action cannot be null");

        Context context = textView.getContext();
        initialText = context.getString(R.string.catalog_action_download);

        // Because of this reset, a newly built listener can show a dialog even while an earlier
        // listener's dialog is still open.
        errorShown = false;
    }

    @Override
    public void updateSize(long size) {

    }

    @Override
    public void started() {
        textView.setEnabled(false);
    }

    @Override
    public void finished() {
        textView.setEnabled(true);
        action.run();
    }

    @Override
    public void updateProgress(String persent) {
        // The text is redrawn only when the percent string changes, so three updates of "42" in a
        // row call setText once.
        if (!ObjUtils.equals(persent, currentProgress)) {
            currentProgress = persent;
            textView.setText(UIUtils.getProgress(textView.getContext(), persent));
        }
    }

    @Override
    public void error(String msg) {
        textView.setEnabled(true);
        textView.setText(initialText);

        Context context = textView.getContext();
        if (!errorShown) {
            errorShown = true;
            // The flag is set and then cleared again here, so an interruption shows no dialog and
            // a later real error can still show one.
            if ("interrupted".equals(msg)) {
                errorShown = false;
                return;
            }
            // "no_free_space" picks the free-space message, and any other message, null included,
            // gets the interrupted-download text.
            Dialogs.showErrorDialog(context,
                    "no_free_space".equals(msg) ? context.getString(R.string.error_no_free_space) :
                            context.getString(R.string.error_donwload_iterrupted),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            errorShown = false;
                        }
                    });
        }
    }
}
