/*
 * Turns the JSON object for a user account into an AppUser, reading identity, key and salt fields
 * plus two timestamps in the "yyyy-MM-dd HH:mm:ss" pattern. Every key is required: a missing one
 * makes JSONObject throw, and performRequest reports that as a failure.
 * LoginResponseResponseConverter reuses this converter on the whole login payload.
 */
package uk.co.calreno.passwordpig.networking;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import uk.co.calreno.passwordpig.models.AppUser;

public class AppUserResponseConverter implements BaseApiManager.ResponseConverter<AppUser> {

    private DateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Override
    public AppUser createFromResponse(JSONObject object) throws Throwable {
        Long userId = object.getLong("id");
        String name = object.getString("name");
        String username = object.getString("username");
        String emailAddress = object.getString("email_address");
        String apiKey = object.getString("api_key");
        String appSalt = object.getString("app_salt");

        String dateAddedString = object.getString("date_added");

        // A malformed date_added is not caught here, so it aborts the whole conversion with
        // ParseException.
        Date dateAdded = mDateFormatter.parse(dateAddedString);

        String subscriptionExpiryDateString = object.getString("subscription_expiry_date");

        String mLastSubscriptionType = object.getString("last_subscription_type");

        // The expiry date stays null when the string is empty ("") or fails to parse. In the
        // failing case the stack trace is printed and the user is still built.
        Date subscriptionExpiryDate = null;
        try{
            if(subscriptionExpiryDateString.length()>0)
                subscriptionExpiryDate = mDateFormatter.parse(subscriptionExpiryDateString);
        }catch(ParseException pE){
            pE.printStackTrace();
        }

        return new AppUser(userId, name, username, emailAddress, apiKey, appSalt, dateAdded, subscriptionExpiryDate, mLastSubscriptionType);
    }
}
