/*
 * Supplies what server requests need: the base URL, the fixed headers sent with each call, and
 * username/password credentials. The credentials are taken from the stored app user through
 * AppUserItem, using the held Context.
 */
package uk.co.calreno.passwordpig.networking;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import uk.co.calreno.passwordpig.models.AppUserItem;

public class ApiConfiguration {
    /**
     * Read once at class load from the passwordpig.server system property, falling back to the
     * built-in address when that property is unset.
     */
    private static final String BASE_URL = System.getProperty("passwordpig.server", "https://api.vault-service.example/api/v1/");

    private Context mContext;

    public ApiConfiguration(Context context) {
        mContext = context;
    }

    /**
     * Builds a new map on each call, so a caller can add headers without affecting later requests.
     */
    public Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-device-type", "android");
        headers.put("APP-KEY", "APP_KEY_PLACEHOLDER");

        return headers;
    }

    public boolean hasAuthorizationCredentials() {
        return AppUserItem.getUserDetails(mContext);
    }

    /**
     * The numeric user id is turned into a string so it can serve as the username.
     */
    public String getAuthorizationUsername() {
        return String.valueOf(AppUserItem.getUserId(mContext));
    }

    public String getAuthorizationPassword() {
        return AppUserItem.getApiKey(mContext);
    }

    public String getBaseUri() {
        return BASE_URL;
    }
}
