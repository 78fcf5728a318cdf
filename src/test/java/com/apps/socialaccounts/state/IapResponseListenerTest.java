/*
 * Checks that IapResponseListener stores a product-data response in the SessionState singleton
 * only when the response's status is SUCCESSFUL.
 */
package com.apps.socialaccounts.state;

import static org.junit.Assert.assertSame;

import com.amazon.device.iap.model.ProductDataResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IapResponseListenerTest {

    @Test
    public void keepsProductDataOnlyOnSuccess() {
        IapResponseListener listener = new IapResponseListener();
        ProductDataResponse products = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                Collections.singletonMap("premium", "Premium pack"));
        listener.onProductDataResponse(products);
        // assertSame checks identity, so the listener must keep the response object itself.
        assertSame(products, SessionState.getInstance().getProductData());

        // A FAILED response with an empty map and a NOT_SUPPORTED one with a null map must both
        // leave the earlier successful response in place.
        listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED,
                Collections.<String, String>emptyMap()));
        listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.NOT_SUPPORTED,
                null));
        assertSame(products, SessionState.getInstance().getProductData());
    }
}
