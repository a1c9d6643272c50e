package uk.co.calreno.passwordpig.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.InputStreamReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.passwordpig.models.AppUserItem;

/**
 * Wraps one AsyncHttpClient. The static helpers build a new RestClient for every request, so the
 * headers, basic auth and user agent set for one call never carry over to another. Also keeps a
 * JSON file cache in app-private storage, with a per-key timestamp in shared preferences.
 */
public class RestClient
{

    public static final String BASE_URL = System.getProperty("passwordpig.server", "https://api.example/api/v1/");

    public AsyncHttpClient client = new AsyncHttpClient();

    public RestClient() {
        //i.e. we should timeout if the server can't respond to the app in 2 seconds
        this.client.setConnectTimeout(2000);
        //responses should come back really fast! If not then display an error
        this.client.setResponseTimeout(10000);
    }


    public void addHeader(Context ctx){

        this.client.addHeader("x-device-type", "android");

        // identify the app to the server
        this.client.addHeader("APP-KEY", "YOUR_APP_KEY");


        // check for user details in the app
        if(AppUserItem.getUserDetails(ctx)){

            // apply the user details to the request
            this.client.setBasicAuth(
                    String.valueOf(AppUserItem.getUserId(ctx)),
                    AppUserItem.getApiKey(ctx)
            );

        }

    }




    public static void get(Context ctx, String url, RequestParams params, CreateaResponseHandler handler){
        RestClient.get(ctx, url, params, handler, true);
    }

    public static void get(Context ctx, String url, RequestParams params, CreateaResponseHandler handler, boolean shouldProgress) {
        RestClient.get(ctx, url, params, handler, shouldProgress, false, 0);
    }

    /**
     * The cache key defaults to the absolute URL.
     */
    public static void get(Context ctx, String url, RequestParams params, CreateaResponseHandler handler, boolean shouldProgress,
            boolean shouldCache, int resendTime){
        String internalUrl = RestClient.getAbsoluteUrl(url);
        get(ctx, url, params, handler, shouldProgress, shouldCache, resendTime, internalUrl);
    }

        /**
         *
         * Carry out a get request, but with the option of caching the response using the $internalUrl as the key
         *
         */
    public static void get(Context ctx, String url, RequestParams params, CreateaResponseHandler handler, boolean shouldProgress,
            boolean shouldCache, int resendTime, String internalUrl){

        String fullUrl = RestClient.getAbsoluteUrl(url);

        // should we check if we have already cached this data?
        if(shouldCache){

            // has our data expired?
            if(!getIsOutdated(ctx, internalUrl, resendTime)){

                // A missing or unparseable file returns null and falls through to the network.
                JSONObject cached = getFile(ctx, internalUrl);
                if(cached != null){
                    // This answers with null headers and never calls handler.start, so no progress
                    // is shown on a cache hit.
                    handler.onSuccess(200, null, cached);
                    return;
                }

            }

        }
        // update the progress dialog
        handler.start(shouldProgress, false);

        // now we call
        RestClient restClient = new RestClient();

        // This is set before preStart, so a handler can override it.
        restClient.client.setUserAgent("Createadroid");

        // allow a sub-class to intercept this process
        handler.preStart(restClient);

        // let the handler know if this data should be cached
        handler.shouldCache = shouldCache;
        // Only the flag and the key are handed over. This method never writes the cache itself.
        handler.url = internalUrl;

        // Added after preStart, so these values are applied after anything the handler set up.
        restClient.addHeader(ctx);

        restClient.client.get(fullUrl, params, handler);

    }




    public static void post(Context ctx, String url, RequestParams params, CreateaResponseHandler handler) {
        RestClient.post(ctx, url, params, handler, true, false);
    }

    /**
     * handler may be null here. shouldCache only reaches handler.start.
     */
    public static void post(Context ctx, String url, RequestParams params, CreateaResponseHandler handler, boolean shouldProgress,
            boolean shouldCache){

        // update the progress dialog
        if(handler!=null)
            handler.start(shouldProgress, shouldCache);

        // now we call
        RestClient restClient = new RestClient();

        restClient.client.setUserAgent("Createadroid");

        // allow a sub-class to intercept this process
        if(handler!=null)
            handler.preStart(restClient);

        // set authorization headers whenever possible
        restClient.addHeader(ctx);

        restClient.client.post(RestClient.getAbsoluteUrl(url), params, handler);

    }

    public static void put(Context ctx, String url, RequestParams params, CreateaResponseHandler handler){

        // update the progress dialog
        handler.start();

        // now we call
        RestClient restClient = new RestClient();

        restClient.client.setUserAgent("Createadroid");

        // allow a sub-class to intercept this process
        if(handler!=null)
            handler.preStart(restClient);

        // set authorization headers whenever possible
        restClient.addHeader(ctx);

        restClient.client.put(RestClient.getAbsoluteUrl(url), params, handler);

    }


    public void delete(Context ctx, String url, CreateaResponseHandler handler){

        // update the progress dialog
        handler.start();

        // set authorization headers whenever possible
        addHeader(ctx);

        client.delete(RestClient.getAbsoluteUrl(url), handler);

    }

    private static String getAbsoluteUrl(String resource)
    {

        Log.d("RestClient", "Requesting URL: " + BASE_URL + resource);

        return BASE_URL + resource;
    }






    /**
     * Returns null on a missing file, a read error or invalid JSON.
     */
    public static JSONObject getFile(Context con, String file){

        try {

            InputStreamReader in = new InputStreamReader(con.openFileInput(cleanFile(file)), "UTF-8");

            int c;
            StringBuilder temp = new StringBuilder();

            try {
                while((c = in.read()) != -1){
                    temp.append((char)c);
                }
            } finally {
                in.close();
            }

            return new JSONObject(temp.toString());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }



    /**
     * The timestamp key uses the raw type, but the file name uses the cleaned type. type must
     * equal the internalUrl used in get for the cache to hit.
     */
    public static void writeObjectsToDisk(Context ctx, JSONObject response, String type){

        storeDateUpdated(ctx, type);
        writeToFile(ctx, type, response.toString());

    }


    private static void writeToFile(Context con, String file, String response){

        try {

            OutputStreamWriter out = new OutputStreamWriter(con.openFileOutput(cleanFile(file), Context.MODE_PRIVATE), "UTF-8");
            try {
                out.write(response);
            } finally {
                out.close();
            }

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    private static String cleanFile(String file){

        // Every character but letters, digits and _-!.~'()* is percent-encoded, so each URL gets
        // its own file name with no path separator in it.
        return Uri.encode(file);

    }






    private static void storeDateUpdated(Context ctx, String type) {

        // The preferences name must match the one in getIsOutdated.
        SharedPreferences myPrefs = ctx.getSharedPreferences("PASSWORPDIG", ctx.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putLong("updated_"+type, new Date().getTime());
        prefsEditor.commit();

    }

    /**
     * Returns true when no timestamp exists (0). time*1000 is int arithmetic, so keep time at or
     * below 2147483 seconds.
     */
    private static boolean getIsOutdated(Context ctx, String type, int time) {

        SharedPreferences myPrefs = ctx.getSharedPreferences("PASSWORPDIG", ctx.MODE_PRIVATE);

        // get the last called time
        long lastUpdate = myPrefs.getLong("updated_"+type, 0);

        // check to see if it is beyond the window
        return new Date().getTime() - lastUpdate > time*1000;

    }


}
