package com.apps.socialaccounts.state;

import android.content.Context;

import com.amazon.device.iap.model.ProductDataResponse;
import com.apps.socialaccounts.services.FollowService;
import com.apps.socialaccounts.services.instagram.InstagramService;

/**
 * The app's one session: the service in use and the store's product data.
 */
public class SessionState {

    private static SessionState instance = null;

    private FollowService userSession = null;
    private ProductDataResponse productData = null;

    public static synchronized SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    /** Starts a fresh session for the given context and makes it the one in use. */
    public InstagramService newUserSession(Context context) {
        InstagramService service = new InstagramService(context);
        userSession = service;
        return service;
    }

    public FollowService getUserSession() {
        return userSession;
    }

    public ProductDataResponse getProductData() {
        return productData;
    }

    public void setProductData(ProductDataResponse productData) {
        this.productData = productData;
    }
}
