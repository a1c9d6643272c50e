// A stand-in for the billing library 1.x, which no registry serves with this API.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase read from the store's JSON, e.g. {"productId":"…","purchaseTime":1500000000000}. */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mParsedJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    public long getPurchaseTime() {
        return mParsedJson.optLong("purchaseTime");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
