/*
 * Keeps the signed-in user's profile in static fields, so every caller in the process sees one
 * shared copy, and backs it with a private SharedPreferences file. The store methods write the
 * fields and the preferences, commit, and then reload everything through getUserDetails. Each
 * getter reloads from preferences only while its field is still unset, and logout clears both
 * copies. The subscription and trial checks parse the stored date strings to decide access.
 */
package uk.co.calreno.passwordpig.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AppUserItem {
    /**
     * 0 means "not loaded", and it is also the default when no user id is stored.
     */
    private static int user_id;
    private static String name;
    private static String username;
    private static String email_address;
    private static String api_key;
    private static String app_salt;
    private static String dateAdded;
    private static String subscriptionExpiryDate;
    private static String lastSubscriptionType;
    /**
     * Held only in memory. It is never written to preferences, so it falls back to false when the
     * process restarts.
     */
    private static boolean still_logged_in;

    /**
     * The intro flag lives under its own key, and logout does not remove it, so it outlasts a
     * sign-out.
     */
    private static final String KEY_SEEN_INTRO = "key_seen_intro";

    /**
     * These are the values expected in lastSubscriptionType.
     */
    public static final String LAST_SUB_TYPE_TRIAL = "trial";
    public static final String LAST_SUB_TYPE_SUBSCRIPTION = "subscription";

    public static void storeUserData(Context context, int user_id, String name, String username, String email_address, String api_key, String app_salt){
        // The three-argument-shorter form passes null for the added date, the expiry and the
        // subscription type, which replaces whatever was stored for them.
        AppUserItem.storeUserData(context, user_id, name, username, email_address, api_key, app_salt, null, null, null);
    }

    public static void storeUserData(Context context, int user_id, String name, String username, String email_address, String api_key, String app_salt, String dateAdded, String subscriptionExpiryDate, String lastSubscriptionType) {
        SharedPreferences pref = context.getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE);

        AppUserItem.user_id = user_id;
        AppUserItem.name = name;
        AppUserItem.username = username;
        AppUserItem.email_address = email_address;
        AppUserItem.api_key = api_key;
        AppUserItem.app_salt = app_salt;
        AppUserItem.dateAdded = dateAdded;
        AppUserItem.subscriptionExpiryDate = subscriptionExpiryDate;
        AppUserItem.lastSubscriptionType = lastSubscriptionType;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("user_id", AppUserItem.user_id);
        editor.putString("name", AppUserItem.name);
        editor.putString("username", AppUserItem.username);
        editor.putString("email_address", AppUserItem.email_address);
        editor.putString("api_key", AppUserItem.api_key);
        editor.putString("app_salt", AppUserItem.app_salt);
        editor.putString("dateAdded", AppUserItem.dateAdded);
        editor.putString("subscriptionExpiryDate", AppUserItem.subscriptionExpiryDate);
        editor.putString("lastSubscriptionType", AppUserItem.lastSubscriptionType);
        // commit writes synchronously, so the getUserDetails call below reads back exactly what
        // was just stored.
        editor.commit();

        // The reload runs the stored values through the same path the getters use.
        getUserDetails(context);
    }

    public static void storeUserData(Context context, AppUser user) {
        SharedPreferences pref = context.getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE);

        // intValue narrows the Long id to an int. Values above the int range wrap around.
        AppUserItem.user_id = user.getID().intValue();
        AppUserItem.name = user.getName();
        AppUserItem.username = user.getUsername();
        AppUserItem.email_address = user.getEmailAddress();
        AppUserItem.api_key = user.getApiKey();
        AppUserItem.app_salt = user.getAppSalt();

        // The stored dates are written as a full timestamp in the device's default zone.
        // isSubscribed tries this same pattern first, and isInTrail reads only its leading day
        // part.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        AppUserItem.dateAdded = dateFormat.format(user.getDateAdded());
        // A missing expiry is stored as an empty string, not null. The getter therefore does not
        // reload it, and neither parse in isSubscribed matches it.
        AppUserItem.subscriptionExpiryDate = user.getSubscriptionExpiryDate() != null ? dateFormat.format(user.getSubscriptionExpiryDate()) : "";
        AppUserItem.lastSubscriptionType = user.getLastSubscriptionType();

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("user_id", AppUserItem.user_id);
        editor.putString("name", AppUserItem.name);
        editor.putString("username", AppUserItem.username);
        editor.putString("email_address", AppUserItem.email_address);
        editor.putString("api_key", AppUserItem.api_key);
        editor.putString("app_salt", AppUserItem.app_salt);
        editor.putString("dateAdded", AppUserItem.dateAdded);
        editor.putString("subscriptionExpiryDate", AppUserItem.subscriptionExpiryDate);
        editor.putString("lastSubscriptionType", AppUserItem.lastSubscriptionType);
        editor.commit();

        getUserDetails(context);
    }

    public static int getUserId(Context context){
        // A zero id counts as unset, so while no user is stored every call reads preferences
        // again.
        if(user_id == 0) getUserDetails(context);
        return user_id;
    }

    public static String getName(Context context){
        if(name == null) getUserDetails(context);
        return name;
    }

    public static String getUsername(Context context){
        if(username == null) getUserDetails(context);
        return username;
    }

    public static String getEmailAddress(Context context){
        if(email_address == null) getUserDetails(context);
        return email_address;
    }

    public static String getApiKey(Context context){
        if(api_key == null) getUserDetails(context);
        return api_key;
    }

    public static String getAppSalt(Context context){
        if(app_salt == null) getUserDetails(context);
        return app_salt;
    }

    public static String getDateAdded(Context context) {
        if(dateAdded == null) getUserDetails(context);
        return dateAdded;
    }

    public static String getSubscriptionExpiryDate(Context context) {
        if(subscriptionExpiryDate == null) getUserDetails(context);
        return subscriptionExpiryDate;
    }

    public static String getLastSubTypeSubscription(Context context) {
        if(lastSubscriptionType == null) getUserDetails(context);
        return lastSubscriptionType;
    }

    /**
     * Only the two subscription fields are updated, in memory and on disk. The other cached fields
     * are left untouched and are not reloaded.
     */
    public static void updateSubscription(Activity activity, String last_subscription_type, String subscription_expiry_date) {
        AppUserItem.subscriptionExpiryDate = subscription_expiry_date;
        AppUserItem.lastSubscriptionType = last_subscription_type;
        SharedPreferences.Editor editor = activity.getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE).edit();
        editor.putString("subscriptionExpiryDate", AppUserItem.subscriptionExpiryDate);
        editor.putString("lastSubscriptionType", AppUserItem.lastSubscriptionType);
        editor.commit();
    }

    public static boolean isSubscribed(Activity activity) {
        String expiryDate = AppUserItem.getSubscriptionExpiryDate(activity);

        // two types of date format we need to support
        Date subscribedUntilDate = null;
        // The full timestamp is parsed as GMT. When the text does not match, the date stays null
        // and the date-only fallback below runs.
        try {
            SimpleDateFormat ukDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            ukDf.setTimeZone(TimeZone.getTimeZone("GMT"));
            subscribedUntilDate = ukDf.parse(expiryDate);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        if(subscribedUntilDate == null) {
            try {
                // The date-only form is read in the device's default zone as midnight at the start
                // of that day, so the subscription lapses as that day begins.
                SimpleDateFormat altDF = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                subscribedUntilDate = altDF.parse(expiryDate);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }

        Date now = new Date();
        // The comparison is strict, so a date equal to now counts as expired, and so does a string
        // that matches neither pattern.
        return subscribedUntilDate != null && now.before(subscribedUntilDate); // subscription date is still in the future with relation to now
    }

    public static boolean isInTrail(Activity activity) {
        try {
            // Parsing a full timestamp with this day-only pattern keeps the day part and ignores
            // the trailing time text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = dateFormat.parse(AppUserItem.getDateAdded(activity));
            // Formatting and then re-parsing the current time cuts it down to midnight today, so
            // the comparison is day against day.
            Date now_date = dateFormat.parse(dateFormat.format(new Date()));

            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_MONTH, 30);
            // Returns true from the day of adding through day 29. For example, if the account was
            // added 29 days ago, today falls before the added date plus 30, so the result is true.
            // At exactly 30 days the two are equal and the result is false.
            return now_date.before(cal.getTime());
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        // A date that fails to parse counts as not being in the trial.
        return false;
    }

    public static Date getTrialExpiryDate(Activity activity) {
        Date trialDate = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = dateFormat.parse(AppUserItem.getDateAdded(activity));

            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_MONTH, 30);
            trialDate = cal.getTime();
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        // Returns the added day plus 30 days at midnight, or null when the stored date fails to
        // parse.
        return trialDate;
    }

    public static long getDaysUntilTrialExpiry(Activity activity) {
        long diffInDays = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = dateFormat.parse(AppUserItem.getDateAdded(activity));
            Date now_date = dateFormat.parse(dateFormat.format(new Date()));

            long diff = date.getTime() - now_date.getTime();
            // The difference is converted to whole days, its sign is dropped, and the result is
            // subtracted from 30. An account added 12 days ago gives 30 − 12 = 18. One added 35
            // days ago gives −5, and a parse failure returns 0.
            diffInDays = 30 - Math.abs(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return diffInDays;
    }


    public static void setStillLoggedIn(boolean still_logged_in) {
        AppUserItem.still_logged_in = still_logged_in;
    }

    public static boolean getStillLoggedIn() {
        return AppUserItem.still_logged_in;
    }

    /**
     * Overwrites every cached field from preferences, so any key that is missing resets its field
     * to 0 or null. Returns true only when both the username and the email address are stored.
     */
    public static boolean getUserDetails(Context context) {
        SharedPreferences pref = context.getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE);

        user_id = pref.getInt("user_id", 0);
        name = pref.getString("name", null);
        username = pref.getString("username", null);
        email_address = pref.getString("email_address", null);
        api_key = pref.getString("api_key", null);
        app_salt = pref.getString("app_salt", null);
        dateAdded = pref.getString("dateAdded", null);
        subscriptionExpiryDate = pref.getString("subscriptionExpiryDate", null);
        lastSubscriptionType = pref.getString("lastSubscriptionType", null);

        return username != null && email_address != null;
    }

    /**
     * Removes the same nine keys that the store methods write. The intro flag and still_logged_in
     * are kept.
     */
    public static void logout(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE).edit();
        editor.remove("user_id");
        editor.remove("name");
        editor.remove("username");
        editor.remove("email_address");
        editor.remove("api_key");
        editor.remove("app_salt");
        editor.remove("dateAdded");
        editor.remove("subscriptionExpiryDate");
        editor.remove("lastSubscriptionType");
        editor.commit();

        user_id = 0;
        name = null;
        username = null;
        email_address = null;
        api_key = null;
        app_salt = null;
        dateAdded = null;
        subscriptionExpiryDate = null;
        lastSubscriptionType = null;
    }

    public static boolean getHasSeenIntro(Context context) {
        // Returns false when the flag has never been written.
        return context.getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE).getBoolean(AppUserItem.KEY_SEEN_INTRO, false);
    }

    public static void setHasSeenIntro(Context context, boolean seen) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE).edit();
        editor.putBoolean(AppUserItem.KEY_SEEN_INTRO, seen);
        editor.commit();
    }

}
