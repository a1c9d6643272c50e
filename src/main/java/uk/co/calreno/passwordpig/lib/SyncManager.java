/*
 * Every two minutes, for as long as the creating activity lives, this loads the items the local
 * Database marks as unsynced and pushes each one to the server through ServerSync. Each item may
 * need a general request (add, edit or delete, chosen by its sync type), a favourite-state
 * request, or both; when both are needed, the favourite request starts only after the general one
 * reports back. The background_sync_in_progress flag is shared by the timer and the callbacks, and
 * it stops a new round from starting while the previous one is still running. The constructor
 * starts the first round at once.
 */
package uk.co.calreno.passwordpig.lib;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import uk.co.calreno.passwordpig.models.SyncItem;
import uk.co.calreno.passwordpig.models.SyncItemValue;

/**
 * Background sync manager that syncs unsynced items to server every time interval
 */
public class SyncManager {

    /**
     * The delay in milliseconds between one pass of the runnable and the next: 1000 * 60 * 2 =
     * 120000.
     */
    private static final int INTERVAL = 1000 * 60 * 2; // 2 minutes
    private Handler handler;
    private Runnable runnable;
    private Database mDatabase;
    private Activity mActivity;
    /**
     * Set when a round starts. It is cleared only when the query finds no items, or by the
     * callbacks of the last item in the list.
     */
    private boolean background_sync_in_progress = false;

    public SyncManager(Database database, Activity activity) {
        mDatabase = database;
        mActivity = activity;
        // A Handler built with no Looper argument binds to the constructing thread's Looper, so
        // the runnable and its reposts run on that thread.
        handler = new Handler();

        runnable = new Runnable(){
            @Override
            public void run() {
                // The loop ends with the activity that created it.
                if(mActivity.isDestroyed()) return;
                // A busy round skips this pass, but the repost below still happens, so the check
                // is tried again one interval later.
                if(!background_sync_in_progress) attemptToSyncItems();
                // Reposting from inside run keeps the loop going. The return above is the only way
                // it stops.
                handler.postDelayed(runnable, INTERVAL); // set interval for this runnable
            }
        };

        // The runnable field is assigned before this call, so the postDelayed inside run already
        // has a non-null target.
        runnable.run(); // start runnable
    }

    private void attemptToSyncItems() {
        // The flag is raised before the query is issued, so a timer pass that fires while the
        // query is pending will skip.
        background_sync_in_progress = true;
        mDatabase.getAllUnsyncedItems(new Database.QueryListener() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // do nothing. Not needed.
            }

            @Override
            public void onSyncQueryComplete(final ArrayList<SyncItem> sync_items) {
                // The counter starts at 1, so final_count equals sync_items.size() only for the
                // last item in the list. For three items, the item whose count is 3 is the one
                // that clears the flag.
                int count = 1;
                for(final SyncItem item : sync_items) {

                    // Only the exact string "y" counts as synced. Any other value, including
                    // "in_progress", sends the item again.
                    boolean need_to_sync_item = !item.getIsSynced().equals("y");
                    final boolean final_is_favourite_synced = item.getIsFavouriteSynced().equals("y");
                    // These are final copies so the anonymous callbacks below can capture them.
                    final int final_count = count;

                    // if item is unsynced then we need to sync the item
                    if(need_to_sync_item) {
                        // set that item is being synced
                        mDatabase.setItemSyncState(item.getItemId(), "in_progress", item.getSyncType());

                        // The second argument is always false here, because this branch runs only
                        // for items that are not synced.
                        generalSync(item, !need_to_sync_item, new OnGeneralItemSynced() {
                            @Override
                            public void finishedSyncing() {
                                // The favourite request is chained inside the general request's
                                // callback, so the two requests for one item never run at the same
                                // time.
                                if(!final_is_favourite_synced) { // item is also unsynced as a favourite so we need to deal with this too
                                    favouriteSync(item.getItemId(), item.getIsFavourite(), new OnGeneralItemSynced() {
                                        @Override
                                        public void finishedSyncing() {
                                            // check if we have completely finished
                                            if(final_count == sync_items.size()) background_sync_in_progress = false;
                                        }
                                    });
                                } else {
                                    // check if we have completely finished
                                    if(final_count == sync_items.size()) background_sync_in_progress = false;
                                }
                            }
                        });
                    } else {
                        // The item itself is synced, so only its favourite state is sent. An item
                        // synced in both ways sends nothing.
                        if(!final_is_favourite_synced) {
                            // if item is only unsynced as a favourite
                            favouriteSync(item.getItemId(), item.getIsFavourite(), new OnGeneralItemSynced() {
                                @Override
                                public void finishedSyncing() {
                                    // check if we have completely finished
                                    if(final_count == sync_items.size()) background_sync_in_progress = false;
                                }
                            });
                        }
                    }

                    count++;
                }
            }

            @Override
            public void onQueryNoResults() {
                // When there are no unsynced items, the round ends here without any callbacks.
                background_sync_in_progress = false;
            }
        });
    }

    /**
     * Turns the stored "y"/other string into a boolean and forwards completion to the listener
     * once ServerSync's callback fires.
     */
    private void favouriteSync(int item_id, String is_favourite, final OnGeneralItemSynced listener){
        boolean item_is_favourite = is_favourite.equals("y");
        ServerSync.favouriteItem(mActivity, mDatabase, item_id, item_is_favourite, new ServerSync.Callback() {
            @Override
            public void onCloseActivity() {
                listener.finishedSyncing();
            }
        });
    }

    /**
     * Builds the request for the item's sync type and calls listener.finishedSyncing from the
     * ServerSync callback. A sync type that matches no case sends nothing and never calls the
     * listener.
     */
    private void generalSync(SyncItem item, boolean is_synced, final OnGeneralItemSynced listener) {
        // Each branch has its own value index, and both start at 0, so the values go out as
        // indices 0, 1, 2 in list order.
        int count = 0;
        int count_values = 0;
        switch (item.getSyncType()) {
            case "add":
                RequestParams items_rp = new RequestParams();
                items_rp.put("item[id]", item.getItemId()); // add item id from local database
                items_rp.put("item[title]", item.getTitle());
                items_rp.put("item[image]", item.getImage());
                items_rp.put("item[category_id]", item.getCategoryId());
                items_rp.put("item[type]", item.getType());
                items_rp.put("item[is_favourite]", item.getIsFavourite());

                // Custom items also upload their picture, which is read from the images folder
                // under the app's private files directory.
                if (item.getType().equals("custom")) {
                    try {
                        String file_name = item.getImage();
                        File dir = new File(mActivity.getFilesDir() + "/" + "images/");
                        File custom_file = new File(dir, file_name);

                        // Putting a File throws FileNotFoundException when the file is absent. The
                        // catch below then lets the request go out without the upload.
                        items_rp.put("custom_image", custom_file);
                        items_rp.put("item[title]", item.getTitle());
                        items_rp.put("item[image]", item.getImage());

                    } catch (FileNotFoundException fnfe) {
                        fnfe.printStackTrace();
                    }

                }

                // put item values using RequestParams
                for (SyncItemValue item_value : item.getValues()) {
                    // The index goes between the brackets along with spaces, so the third value
                    // produces name, value and order keys that carry index 2.
                    items_rp.put("item_values[" + " " + count_values + " " + "][name]", item_value.getName()); //name of item
                    items_rp.put("item_values[" + " " + count_values + " " + "][value]", item_value.getValue()); // value of item
                    items_rp.put("item_values[" + " " + count_values + " " + "][order]", item_value.getOrder()); // order of item

                    count_values++;
                }

                // The listener fires only from ServerSync's callback, so the caller's chaining
                // waits for the request to finish.
                ServerSync.addItem(mActivity, mDatabase, items_rp, 2, item.getItemId(), new ServerSync.Callback() {
                    @Override
                    public void onCloseActivity() {
                        listener.finishedSyncing();
                    }
                });

                break;
            case "standard":
            case "custom":
            case "custom_with_image":
                RequestParams edit_rp = new RequestParams();
                // type_of_update carries the sync type, which tells the receiver which optional
                // fields below are present.
                edit_rp.put("type_of_update", item.getSyncType());
                edit_rp.put("item[id]", item.getItemId());
                edit_rp.put("item[category_id]", item.getCategoryId());
                edit_rp.put("item[is_favourite]", item.getIsFavourite());

                // "standard" adds nothing more, "custom" adds only the title, and
                // "custom_with_image" adds the title, the image name and the file.
                switch (item.getSyncType()) {
                    case "custom":
                        edit_rp.put("item[title]", item.getTitle());
                        break;
                    case "custom_with_image":
                        try {
                            String file_name = item.getImage();
                            File dir = new File(mActivity.getFilesDir() + "/" + "images/");
                            File custom_file = new File(dir, file_name);

                            // The title and image name go in first, so a missing file leaves
                            // out only the file.
                            edit_rp.put("item[title]", item.getTitle());
                            edit_rp.put("item[image]", item.getImage());
                            edit_rp.put("custom_image", custom_file);

                        } catch (FileNotFoundException fnfe) {
                            fnfe.printStackTrace();
                        }
                        break;
                }

                // put item values using RequestParams
                for (SyncItemValue item_value : item.getValues()) {
                    edit_rp.put("item_values[" + " " + count + " " + "][name]", item_value.getName()); //name of item
                    edit_rp.put("item_values[" + " " + count + " " + "][value]", item_value.getValue()); // value of item
                    edit_rp.put("item_values[" + " " + count + " " + "][order]", item_value.getOrder()); // order of item

                    count++;
                }

                // Unlike add, an edit also passes the sync type and the is_synced flag on to
                // ServerSync.
                ServerSync.editItem(mActivity, mDatabase, edit_rp, 2, item.getItemId(), item.getSyncType(), is_synced, new ServerSync.Callback() {
                    @Override
                    public void onCloseActivity() {
                        listener.finishedSyncing();
                    }
                });

                break;
            // A delete sends only the item id, with no RequestParams. It is only queued for an
            // item the server holds, so the request is always sent.
            case "delete":
                ServerSync.deleteItem(mActivity, mDatabase, 2, item.getItemId(), true, new ServerSync.Callback() {
                    @Override
                    public void onCloseActivity() {
                        listener.finishedSyncing();
                    }
                });
                break;
        }
    }

    /**
     * Listener interface for when sync is complete
     */
    private interface OnGeneralItemSynced {
        /**
         * Called once, after the request chain for an item has come back through ServerSync's
         * onCloseActivity.
         */
        void finishedSyncing();
    }
}
