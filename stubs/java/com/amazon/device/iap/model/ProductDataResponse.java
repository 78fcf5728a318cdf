package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Stand-in for Amazon's in-app purchasing SDK, which is not served here. The product data maps
 * each SKU to its title.
 */
public final class ProductDataResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final Map<String, String> productData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, String> productData) {
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, String> getProductData() {
        return productData;
    }
}
