/*
 * Shows a non-cancelable error dialog with an OK button, given the message as a resource id or as
 * text. The listener may be null, in which case OK only dismisses the dialog.
 */
package com.meldaro.kids.journal.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.meldaro.kids.journal.R;

public class Dialogs {

    public static void showErrorDialog(Context context, int messageId, DialogInterface.OnClickListener listener) {
        showErrorDialog(context, context.getString(messageId), listener);
    }

    public static void showErrorDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        // Any failure to build or show the dialog, such as a context that cannot host one, is
        // swallowed, and no dialog appears.
        try {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok, listener)
                    .show();
        } catch (Exception e) {
            // ignore
        }
    }
}
