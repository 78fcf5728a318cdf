/*
 * Hook that IapResponseListener calls with each purchase response, whatever its status.
 */
package com.apps.socialaccounts.state;

import com.amazon.device.iap.model.PurchaseResponse;

public interface PurchaseCallback {

    void handlePurchaseResponse(PurchaseResponse response);

}
