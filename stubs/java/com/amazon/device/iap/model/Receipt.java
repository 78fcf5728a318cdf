package com.amazon.device.iap.model;

import org.json.JSONObject;

/**
 * Stand-in for Amazon's in-app purchasing SDK, which is not served here: proof of one purchase.
 */
public final class Receipt {

    private final String sku;

    public Receipt(String sku) {
        this.sku = sku;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("sku", sku);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
