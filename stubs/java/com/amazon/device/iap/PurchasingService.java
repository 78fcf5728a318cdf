package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.Collections;

/**
 * Stand-in for Amazon's in-app purchasing SDK, which is not served here. There is no store behind
 * it: the user has bought nothing, so purchase updates come back with no receipts.
 */
public final class PurchasingService {

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        if (listener != null) {
            listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                    PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new UserData("", ""),
                    Collections.emptyList(), false));
        }
        return requestId;
    }
}
