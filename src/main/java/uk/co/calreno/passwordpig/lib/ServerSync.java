/*
 * Sends item changes to the server through RestClient.post and records each outcome in the local
 * Database, storing a sync state of "y" when the request succeeds and "n" when it fails. Each
 * method builds an anonymous CreateaResponseHandler whose success and failure callbacks update the
 * database, show a toast only when sync_timing is 1, and then call the Callback's onCloseActivity.
 * A sync_timing of 2 turns the progress indicator off for that request.
 */
package uk.co.calreno.passwordpig.lib;

import android.app.Activity;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ServerSync {



    /**
     * Posts the favourite flag as "y" or "n" for item_id with no progress indicator and no
     * caching. The sync state saved locally shows only whether this request succeeded, not which
     * value the flag has.
     */
    public static void favouriteItem(final Activity activity, final Database database, final int item_id, final boolean make_favourite, final Callback listener){

        String favourite = make_favourite ? "y" : "n";

        RequestParams rp = new RequestParams();

        rp.put("item_id", item_id);
        rp.put("favourite", favourite);

        RestClient.post(activity, "items/favourite", rp, new CreateaResponseHandler(activity) {

            @Override
            public void onSuccess(JSONObject response) {

                super.onSuccess(response);

                database.setItemFavouriteSyncState("y", item_id);

                listener.onCloseActivity();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {

                database.setItemFavouriteSyncState("n", item_id);
                listener.onCloseActivity();

            }

        }, false, false);

    }



    /**
     * Posts a new item whose fields the caller has already put into params. item_id is used only
     * to update the local row afterwards; it is not added to the request here.
     */
    public static void addItem(final Activity activity, final Database database, RequestParams params, final int sync_timing, final int item_id, final Callback listener){

        // Example: a sync_timing of 2 gives shouldProgress false, so the request runs with no
        // progress indicator; 1 or any other value shows one.
        boolean shouldProgress = sync_timing != 2;

        RestClient.post(activity, "items/add", params, new CreateaResponseHandler(activity) {

            @Override
            public void onSuccess(JSONObject response) {

                super.onSuccess(response);

                // The third argument names the change as "add". editItem passes its type_of_edit
                // in the same place, and deleteItem passes "delete".
                database.setItemSyncState(item_id, "y", "add");

                if(sync_timing == 1)
                    Toast.makeText(activity, "Your changes have been saved", Toast.LENGTH_SHORT).show();

                listener.onCloseActivity();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {

                database.setItemSyncState(item_id, "n", "add");

                if(sync_timing == 1)
                    Toast.makeText(activity, "Your changes have been saved and will be synced next time Password Pig is online", Toast.LENGTH_LONG).show();

                listener.onCloseActivity();

            }

        }, shouldProgress, true);

    }


    /**
     * Posts an edited item, and is_synced chooses how the result is recorded. With true, the state
     * is set together with type_of_edit; with false, setItemSyncStateNotType sets the state
     * without passing a type.
     */
    public static void editItem(final Activity activity, final Database database, RequestParams params, final int sync_timing,
            final int item_id, final String type_of_edit, final boolean is_synced, final Callback listener){

        boolean shouldProgress = sync_timing != 2;

        RestClient.post(activity, "items/edit", params, new CreateaResponseHandler(activity) {

            @Override
            public void onSuccess(JSONObject response) {

                super.onSuccess(response);

                if(is_synced)
                    database.setItemSyncState(item_id, "y", type_of_edit);
                else
                    database.setItemSyncStateNotType(item_id, "y");

                if(sync_timing == 1)
                    Toast.makeText(activity, "Your changes have been saved", Toast.LENGTH_SHORT).show();

                listener.onCloseActivity();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {

                if(is_synced)
                    database.setItemSyncState(item_id, "n", type_of_edit);
                else
                    database.setItemSyncStateNotType(item_id, "n");

                if(sync_timing == 1)
                    Toast.makeText(activity, "Your changes have been saved and will be synced next time Password Pig is online", Toast.LENGTH_LONG).show();

                listener.onCloseActivity();

            }

        }, shouldProgress, true);

    }



    /**
     * An item with is_synced false is deleted from the local tables straight away and no request
     * is sent. Otherwise the server is asked first, and the local rows are removed only after that
     * request succeeds.
     */
    public static void deleteItem(final Activity activity, final Database database, final int sync_timing, final int item_id,
            boolean is_synced, final Callback listener){

        boolean shouldProgress = sync_timing != 2;

        if(!is_synced){

            database.deleteItem(item_id);
            database.deleteItemValues(item_id);

            if(sync_timing == 1)
                Toast.makeText(activity, "Your password item has been deleted", Toast.LENGTH_SHORT).show();

            listener.onCloseActivity();

        } else {

            RequestParams rp = new RequestParams();
            rp.put("item_id", item_id);

            RestClient.post(activity, "items/delete", rp, new CreateaResponseHandler(activity) {

                @Override
                public void onSuccess(JSONObject response) {

                    super.onSuccess(response);

                    database.deleteItem(item_id);
                    database.deleteItemValues(item_id);

                    if(sync_timing == 1)
                        Toast.makeText(activity, "Your password item has been deleted", Toast.LENGTH_SHORT).show();

                    listener.onCloseActivity();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {

                    // On failure the row stays in the database, marked with state "n" and type
                    // "delete" and flagged by setItemToBeDeleted. The toast still tells the user
                    // the item has been deleted.
                    database.setItemSyncState(item_id, "n", "delete");
                    database.setItemToBeDeleted(item_id);

                    if(sync_timing == 1)
                        Toast.makeText(activity, "Your password item has been deleted and will be synced next time Password Pig " +
                                "is online", Toast.LENGTH_LONG).show();

                    listener.onCloseActivity();

                }

            }, shouldProgress, true);

        }

    }



    /**
     * Every path in these methods ends with this call, whether the request succeeds or fails, and
     * also on the local-only delete path.
     */
    public interface Callback {

        public void onCloseActivity();

    }

}
