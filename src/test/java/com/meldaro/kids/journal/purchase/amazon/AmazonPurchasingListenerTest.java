package com.meldaro.kids.journal.purchase.amazon;

import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * The Amazon store's answer, built with the SDK's own builders: only a successful purchase runs the
 * listener, and only once. The SDK's classes carry no stack map frames, which the JVM's verifier
 * wants; Robolectric instruments them, which writes the frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazon")
public class AmazonPurchasingListenerTest {

    private static PurchaseResponse response(PurchaseResponse.RequestStatus status) {
        return new PurchaseResponseBuilder()
                .setRequestId(new RequestId())
                .setRequestStatus(status)
                .setReceipt(new ReceiptBuilder().setReceiptId("r1").setSku("j0004")
                        .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build())
                .setUserData(new UserDataBuilder().setUserId("u1").setMarketplace("US").build())
                .build();
    }

    @Test
    public void successfulPurchaseRunsTheListenerOnce() {
        int[] runs = new int[1];
        AmazonPurchasingListener listener = AmazonPurchasingListener.getInstance();
        listener.setOnPurchaseListener(() -> runs[0]++);
        listener.onPurchaseResponse(response(PurchaseResponse.RequestStatus.FAILED));
        listener.onPurchaseResponse(response(PurchaseResponse.RequestStatus.ALREADY_PURCHASED));
        assertEquals(0, runs[0]);
        listener.onPurchaseResponse(response(PurchaseResponse.RequestStatus.SUCCESSFUL));
        listener.onPurchaseResponse(response(PurchaseResponse.RequestStatus.SUCCESSFUL));
        assertEquals(1, runs[0]);
    }
}
