/*
 * Handles the asynchronous responses of the Amazon In-App Purchasing service, which calls one
 * method per request type. Each handler logs the request status under the AmazonIAP tag and
 * branches on it, and statuses not named in a switch are only logged. A successful product data
 * response is stored in the SessionState singleton. A successful purchase-updates page triggers a
 * request for the next page while more remain. Each purchase response, whatever its status, is
 * handed to the PurchaseCallback when one is set.
 */
package com.apps.socialaccounts.state;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

public class IapResponseListener implements PurchasingListener {
    private PurchaseCallback callback = null;

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Log.d(
                "AmazonIAP", "onGetUserDataResponse: requestId ("
                        + response.getRequestId()
                        + ") userIdRequestStatus: "
                        + response.getRequestStatus() + ")");

        // User data is read only in the SUCCESSFUL branch. FAILED and NOT_SUPPORTED just log the
        // status, and because they are the last case they need no break.
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                Log.d("AmazonIAP", "onUserDataResponse: get user id ("
                        + response.getUserData().getUserId()
                        + ", marketplace ("
                        + response.getUserData().getMarketplace()
                        + ") ");
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("AmazonIAP", "onUserDataResponse failed, status code is " + status);
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d("AmazonIAP", "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                Log.d("AmazonIAP", "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                Log.d("AmazonIAP", response.getProductData().toString());

                // Keeps the whole response so other code can read product details from the shared
                // session state; a failed request leaves the stored data unchanged.
                SessionState.getInstance().setProductData(response);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("AmazonIAP", "onProductDataResponse: failed, should retry request");
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Log.d("AmazonIAP", "onPurchaseUpdatesResponse: requestId ("
                + response.getRequestId()
                + ") purchaseUpdatesResponseStatus ("
                + response.getRequestStatus()
                + ") userId ("
                + response.getUserData().getUserId()
                + ")");

        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        // While hasMore() is true, each successful page asks for the next one.
        // getPurchaseUpdates(false) asks for updates since the last call rather than the full
        // history, so pages arrive one callback at a time.
        switch (status) {
            case SUCCESSFUL:
                for (final Receipt receipt : response.getReceipts()) {
                }
                // if response has more updates, initiate next request to get the next set of data.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("AmazonIAP", "onProductDataResponse: failed, should retry request");
                break;
        }

    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        Log.d("AmazonIAP", "onPurchaseResponse: requestId ("
                + requestId
                + ") userId ("
                + userId
                + ") purchaseRequestStatus ("
                + status + ")");

        // The switch only logs; no status changes any state here.
        switch (status) {
            case SUCCESSFUL:
                Log.d("AmazonIAP", "onPurchaseResponse: receipt json:" + response.getReceipt().toJSON());
                break;

            case ALREADY_PURCHASED:
                Log.i("AmazonIAP", "onPurchaseResponse: already purchased, "
                        + "you should verify the entitlement purchase on your side "
                        + "and make sure the purchase was granted to customer");
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d("AmazonIAP", "onPurchaseResponse: failed so remove purchase request from local storage");
        }


        // Runs after the logging for every status, including FAILED and ALREADY_PURCHASED; with no
        // callback set, the response is only logged.
        if(callback != null) {
            callback.handlePurchaseResponse(response);
        }

    }

}
