/*
 * Sends HTTP requests with OkHttp and turns the server's JSON envelope into typed results.
 * performRequest starts an optional ProgressHandler and queues the call. On the reply it reads the
 * "Response" field: "Success" sends the "Data" value through a ResponseConverter, and anything
 * else wraps the first message of the "Error" array in an Error. The outcome goes to an
 * OnCompletionHandler as onSuccess or onFailure. ListResponseConverter applies a single-object
 * converter to each element of an array, and NullResponseConverter marks calls whose data is
 * ignored.
 */
package uk.co.calreno.passwordpig.networking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseApiManager {
    private OkHttpClient mHttpClient;

    public BaseApiManager() {
        mHttpClient = new OkHttpClient();
    }

    /**
     * U is cast unchecked. Callers must choose U as T when the server returns a single object and
     * as List<T> when it returns an array; otherwise a ClassCastException appears where the result
     * is used. onStart runs on the calling thread before the call is queued. onEnd and the
     * completion handler run later on an OkHttp worker thread, with onEnd first.
     */
    @SuppressWarnings("unchecked")
    <T, U> void performRequest(@NonNull final Request request, @Nullable final ProgressHandler progressHandler, @NonNull final ResponseConverter<T> responseConverter, final OnCompletionHandler<U> completionHandler) {
        // Start the progress handler.
        if(progressHandler != null)
            progressHandler.onStart();

        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // End the progress handler.
                if(progressHandler != null)
                    progressHandler.onEnd();

                // Call the failure.
                if(completionHandler != null)
                    completionHandler.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // End the progress handler.
                if(progressHandler != null)
                    progressHandler.onEnd();

                // With no completion handler the body is never read, so ending the progress
                // handler is the only effect.
                if(completionHandler == null)
                    return;

                // try-with-resources closes the body on every path, including when parsing throws.
                try(ResponseBody body = response.body()) {
                    String data = body.string();

                    JSONObject jsonObject = new JSONObject(data);

                    // Check the success response.
                    if(jsonObject.getString("Response").equals("Success")) {
                        // Get the data object and convert it to the appropriate type.
                        if(jsonObject.has("Data")) {
                            // Handle a single object response.
                            if(jsonObject.get("Data") instanceof JSONObject) {
                                // Check if the response converter is non-null.
                                if(responseConverter instanceof NullResponseConverter)
                                    completionHandler.onSuccess(null);
                                else {
                                    // Get the JSON object, parse it and pass it on the completion handler.
                                    JSONObject dataJsonObject = jsonObject.getJSONObject("Data");
                                    // A converter that throws, for example on a missing key, lands
                                    // in the catch below and becomes onFailure.
                                    T result = responseConverter.createFromResponse(dataJsonObject);
                                    completionHandler.onSuccess((U) result);
                                }
                            }
                            // Handle a list response.
                            else if(jsonObject.get("Data") instanceof JSONArray) {
                                // Check if the response converter is non-null.
                                if(responseConverter instanceof NullResponseConverter)
                                    completionHandler.onSuccess(null);
                                else {
                                    // Get the JSON array, parse it and pass it on the completion handler.
                                    JSONArray dataJsonArray = jsonObject.getJSONArray("Data");
                                    // An empty array gives an empty list, not null.
                                    List<T> result = new ListResponseConverter<>(responseConverter).createFromResponse(dataJsonArray);
                                    completionHandler.onSuccess((U) result);
                                }
                            }
                            // Handle a different type of response such as null.
                            else {
                                // Reached when "Data" is JSON null, a string or a number; the
                                // value is dropped.
                                completionHandler.onSuccess(null);
                            }
                        }
                        // An action call with nothing to return sends no "Data" at all.
                        else
                            completionHandler.onSuccess(null);
                    } else if(completionHandler != null) {
                        // Only the first error message is passed on. An empty or missing "Error"
                        // array throws instead and is reported through the catch.
                        JSONArray errorJsonArray = jsonObject.getJSONArray("Error");
                        Error error = new Error(errorJsonArray.getString(0));
                        completionHandler.onFailure(error);
                    }
                } catch(Throwable e) {
                    // Catches everything, including a missing "Response" key or a body that is not
                    // JSON, so such replies end as onFailure instead of escaping the callback.
                    e.printStackTrace();
                    if(completionHandler != null)
                        completionHandler.onFailure(e);
                }
            }
        });
    }

    public interface ResponseConverter<T> {
        T createFromResponse(JSONObject json) throws Throwable;
    }

    /**
     * Converts elements in array order. The first element that fails aborts the whole list.
     */
    public static class ListResponseConverter<T> {
        private ResponseConverter<T> mResponseConverter;

        public ListResponseConverter(ResponseConverter<T> responseConverter) {
            mResponseConverter = responseConverter;
        }

        public List<T> createFromResponse(JSONArray array) throws Throwable {
            List<T> result = new ArrayList<>();
            for(int i = 0; i < array.length(); i++)
                result.add(mResponseConverter.createFromResponse(array.getJSONObject(i)));

            return result;
        }
    }

    /**
     * performRequest detects this class with instanceof and passes null to onSuccess without
     * calling it.
     */
    public static class NullResponseConverter implements ResponseConverter<Void> {
        @Override
        public Void createFromResponse(JSONObject json) {
            return null;
        }
    }

    public interface OnCompletionHandler<T> {
        void onSuccess(T result);
        void onFailure(Throwable error);
    }

    public interface ProgressHandler {
        void onStart();
        void onEnd();
    }

    /**
     * Shows a non-cancelable ProgressDialog while a request runs. onStart must run before onEnd.
     * Each request needs its own instance, because onStart replaces the stored dialog.
     */
    public static class ActivityDialogProgressHandler implements ProgressHandler {
        private Activity mActivity;
        private ProgressDialog mDialog;
        private String mMessage;

        public ActivityDialogProgressHandler(Activity activity) {
            this(activity, "Loading...");
        }

        public ActivityDialogProgressHandler(Activity activity, String message) {
            mActivity = activity;
            mMessage = message;
        }

        @Override
        public void onStart() {
            mDialog = new ProgressDialog(mActivity);
            mDialog.setMessage(mMessage);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        public void onEnd() {
            // Uses the dialog made in onStart, so calling this first throws NullPointerException.
            mDialog.dismiss();
        }
    }
}
