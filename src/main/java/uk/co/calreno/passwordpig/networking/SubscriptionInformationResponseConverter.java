/*
 * Copies three string fields from a reply into a SubscriptionInformation without parsing them. A
 * missing key throws JSONException, which performRequest reports through onFailure.
 */
package uk.co.calreno.passwordpig.networking;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionInformationResponseConverter implements BaseApiManager.ResponseConverter<SubscriptionInformation> {
    @Override
    public SubscriptionInformation createFromResponse(JSONObject object) throws JSONException {
        String message = object.getString("message");
        String subscriptionExpiryDate = object.getString("subscription_expiry_date");
        String lastSubscriptionType = object.getString("last_subscription_type");

        return new SubscriptionInformation(message, subscriptionExpiryDate, lastSubscriptionType);
    }
}
