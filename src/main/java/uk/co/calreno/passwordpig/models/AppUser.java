/*
 * A mutable holder for one user's account details: ids, names, credentials, when the account was
 * added, and subscription state. AppUserItem.storeUserData takes it and copies it into
 * preferences.
 */
package uk.co.calreno.passwordpig.models;

import java.util.Date;

public class AppUser {

    /**
     * A boxed Long. AppUserItem narrows it to an int with intValue when it stores it.
     */
    private Long mID;
    private String mName;
    private String mUsername;
    private String mEmailAddress;
    private String mApiKey;
    /**
     * The salt that PasswordListItem, through AppUserItem, uses as the AESCrypt key when it
     * decrypts list values.
     */
    private String mAppSalt;
    /**
     * AppUserItem formats this value with no null check before storing it.
     */
    private Date mDateAdded;
    /**
     * This may be null. AppUserItem then stores an empty string, which its subscription check
     * treats as not subscribed.
     */
    private Date mSubscriptionExpiryDate;
    /**
     * The values AppUserItem declares for this field are "trial" and "subscription".
     */
    private String mLastSubscriptionType;

    /**
     * Stores each argument as given. Callers decide whether the dates may be null.
     */
    public AppUser(Long ID, String name, String username, String email_address, String api_key, String app_salt, Date date_added, Date subscription_expiry_date, String last_subscription_type) {
        mID = ID;
        mName = name;
        mUsername = username;
        mEmailAddress = email_address;
        mApiKey = api_key;
        mAppSalt = app_salt;
        mDateAdded = date_added;
        mSubscriptionExpiryDate = subscription_expiry_date;
        mLastSubscriptionType = last_subscription_type;
    }

    public Long getID() {
        return mID;
    }

    public void setID(Long ID) {
        mID = ID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String email_address) {
        mEmailAddress = email_address;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public void setApiKey(String api_key) {
        mApiKey = api_key;
    }

    public String getAppSalt() {
        return mAppSalt;
    }

    public void setAppSalt(String app_salt) {
        mAppSalt = app_salt;
    }

    public Date getDateAdded() {
        return mDateAdded;
    }

    public void setDateAdded(Date date_added) {
        mDateAdded = date_added;
    }

    public Date getSubscriptionExpiryDate() {
        return mSubscriptionExpiryDate;
    }

    public void setSubscriptionExpiryDate(Date subscription_expiry_date) {
        mSubscriptionExpiryDate = subscription_expiry_date;
    }

    public String getLastSubscriptionType() {
        return mLastSubscriptionType;
    }

    public void setLastSubscriptionType(String last_subscription_type) {
        mLastSubscriptionType = last_subscription_type;
    }
}
