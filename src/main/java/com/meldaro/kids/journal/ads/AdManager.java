/*
 * Static ad entry points that take an Activity. init and showVideoAd have empty bodies, so calling
 * them has no effect.
 */
package com.meldaro.kids.journal.ads;

import android.app.Activity;
import android.content.DialogInterface;

public class AdManager {

    private static final String [] networksToDisable = new String [] { "adcolony", "avocarrot", "flurry", "pubnative", "mmedia"};

    public static void init(Activity act) {
    }

    /**
     * Ignores a null dialog and swallows any exception thrown by dismiss.
     */
    private static void dismiss(DialogInterface dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public static void showVideoAd(final Activity activity, Runnable action) {
    }
}
