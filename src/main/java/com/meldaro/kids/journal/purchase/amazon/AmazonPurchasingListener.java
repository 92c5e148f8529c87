package com.meldaro.kids.journal.purchase.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Receives the Amazon Appstore's answers once registered with PurchasingService.registerListener.
 * Only purchases are requested (PurchasingService.purchase); a successful one runs the listener
 * set for it.
 */
public final class AmazonPurchasingListener implements PurchasingListener {

    private static final AmazonPurchasingListener INSTANCE = new AmazonPurchasingListener();

    private Runnable onPurchaseListener;

    private AmazonPurchasingListener() {
    }

    public static AmazonPurchasingListener getInstance() {
        return INSTANCE;
    }

    /**
     * Set before PurchasingService.purchase; it replaces any listener still waiting.
     */
    public void setOnPurchaseListener(Runnable onPurchaseListener) {
        this.onPurchaseListener = onPurchaseListener;
    }

    /**
     * A SUCCESSFUL response runs the listener once and clears it; any other status leaves the
     * journal unpaid and runs nothing.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL && onPurchaseListener != null) {
            Runnable listener = onPurchaseListener;
            onPurchaseListener = null;
            listener.run();
        }
    }

    /**
     * User data, product data and purchase updates are never requested, so these answers do not
     * come.
     */
    @Override
    public void onUserDataResponse(UserDataResponse response) {
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
