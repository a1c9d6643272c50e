// A stand-in for the billing library 1.x, which no registry serves with this API.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A store product read from its JSON: productId, type and price (with its currency). */
public class SkuDetails {

    private final JSONObject mParsedJson;

    public SkuDetails(String json) throws JSONException {
        mParsedJson = new JSONObject(json);
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    public String getType() {
        return mParsedJson.optString("type");
    }

    public String getPrice() {
        return mParsedJson.optString("price");
    }
}
