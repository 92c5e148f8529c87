/*
 * Stand-in for the Google Play billing service, which cannot be had here. It is what
 * StructuredCatalogActivity.getHelperDelegate() returns. It answers unpaid: the user is told the
 * purchase failed and onPurchase never runs. Only test code may switch it to paid, through the
 * private field "paid".
 */
package com.meldaro.kids.journal.purchase.google;

import android.app.Activity;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.Dialogs;

public class GooglePlayBillingHelper {
    /**
     * Static, so it holds for every helper; false unless a test sets it.
     */
    private static boolean paid = false;

    private final Activity activity;

    public GooglePlayBillingHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * A successful purchase is recorded by Analytics.trackPurchase before onPurchase runs.
     */
    public void purchase(JournalInfo info, Runnable onPurchase) {
        if (paid) {
            AppUtils.trackEvent(activity, Analytics.EVENT_PURCHASE, Analytics.CATEGORY_BUY_SUCCESS, info.id);
            Analytics.trackPurchase(activity);
            onPurchase.run();
        } else {
            AppUtils.trackEvent(activity, Analytics.EVENT_PURCHASE, Analytics.CATEGORY_BUY_ERROR, info.id);
            Dialogs.showErrorDialog(activity, R.string.purchase_failed, null);
        }
    }
}
