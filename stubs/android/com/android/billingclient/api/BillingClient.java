// A stand-in for the billing library 1.x, which no registry serves with this API.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain store that answers unpaid. Every answer is posted to the main looper, so under
 * Robolectric it arrives when the main looper idles. The store connects, lists each requested
 * product at a fixed price, has no purchase history, and a purchase flow ends with no purchase
 * made (USER_CANCELED). Nothing here buys; a test that wants a purchase hands a Purchase to the
 * PurchasesUpdatedListener itself.
 */
public class BillingClient {

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private static final String PRICE = "\u00a31.99";

    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", params.getSkuType());
                json.put("price", PRICE);
                json.put("title", "Subscription");
                skuDetailsList.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, skuDetailsList);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<Purchase>());
            }
        });
    }

    public static class Builder {

        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
            }
            return new BillingClient(mListener);
        }
    }
}
