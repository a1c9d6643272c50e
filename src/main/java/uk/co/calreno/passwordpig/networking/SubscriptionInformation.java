/*
 * Holds the message and subscription details from a server reply, all as raw strings. Unlike
 * AppUserResponseConverter, nothing here parses the expiry date into a Date.
 */
package uk.co.calreno.passwordpig.networking;

public class SubscriptionInformation {
    private String mMessage, mSubscriptionExpiryDate, mLastSubscriptionType;

    public SubscriptionInformation(String message, String subscriptionExpiryDate, String lastSubscriptionType) {
        mMessage = message;
        mSubscriptionExpiryDate = subscriptionExpiryDate;
        mLastSubscriptionType = lastSubscriptionType;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getSubscriptionExpiryDate() {
        return mSubscriptionExpiryDate;
    }

    public String getLastSubscriptionType() {
        return mLastSubscriptionType;
    }
}
