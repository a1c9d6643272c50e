/*
 * Turns lists of server vault items into rows of a Database. addItems writes every item as
 * restored; updateItems looks up each item by id and either updates it (when the stored sync date
 * is older) or inserts it, then deletes local items whose ids the server did not return. Each item
 * becomes one item row built as a string array plus one value row per attribute. Custom-type items
 * also start an image download through FileDownloader, whose success callback copies the file into
 * files/images and sends a broadcast with Constants.BROADCAST_ACTION.
 */
package uk.co.calreno.passwordpig.lib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.calreno.passwordpig.models.ServerVaultItem;

public class DatabasePopulater
{
    /**
     * Same pattern that updateItems uses to parse stored sync dates, so written and parsed strings
     * match.
     */
    private DateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private Database mDatabase;
    private Context mContext;

    public DatabasePopulater(Database db, Context context)
    {
        mDatabase = db;
        mContext = context;
    }

    /**
     * Compares canonical paths, so a name such as "../x" that resolves outside root is rejected.
     * The appended separator keeps a sibling like "images2" from passing as inside "images".
     */
    private static void checkImageFile(File root, File file) throws IOException
    {
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(rootPath))
        {
            throw new IOException("Invalid image name: " + file.getName());
        }
    }

    /**
     * Sent after each downloaded image is stored, so receivers learn that a new image file is in
     * place.
     */
    public void sendBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_ACTION);
        mContext.sendBroadcast(intent);
    }

    public void addItems(List<ServerVaultItem> items)
    {
        for(final ServerVaultItem item : items)
        {
            // getID and getCategoryID are unboxed, so a null value throws NullPointerException
            // here.
            final int id = item.getID().intValue();
            String title = item.getTitle();
            final String image = item.getImageName();
            String image_url = item.getImageUrl();
            int category_id = item.getCategoryID().intValue();

            // Any type outside the three cases keeps "standard".
            String item_type = "standard";
            switch (item.getType()) {
                case STANDARD:
                    item_type = "standard";
                    break;
                case CREDIT_CARD:
                    item_type = "credit";
                    break;
                case CUSTOM:
                    item_type = "custom";
                    break;
            }

            String is_favourite = (item.isFavorited()) ? "y" : "n";

            String last_updated = mDateFormatter.format(item.getLastSyncDate());

            // Column order is id, title, image, category, type, favourite flag, literal "y", sync
            // date, literal "n"; restoreItemFromServer receives the values in this order.
            String[] item_to_insert = {String.valueOf(id),title,image,String.valueOf(category_id),item_type,is_favourite,"y",last_updated,"n"};

            mDatabase.restoreItemFromServer(item_to_insert);

            // One value row per attribute, keyed by the item id, with the order stored as a
            // string.
            for(ServerVaultItem.Attribute attribute : item.getAttributes())
            {
                String field_name = attribute.getName();
                String field_value = attribute.getValue();
                int field_order = attribute.getOrder();

                String[] attribute_to_insert = {String.valueOf(id),field_name,field_value,String.valueOf(field_order)};

                mDatabase.restoreItemValueFromServer(attribute_to_insert);
            }

            // Only custom items download an image; FileDownloader saves it under the image name in
            // the cache directory first.
            if(item_type.equals("custom"))
            {
                FileDownloader.FileDownloadResponseListener listener = new FileDownloader.FileDownloadResponseListener()
                {
                    @Override
                    public void success(String file_url, String file_title, File file) {
                            File root = new File(mContext.getFilesDir() + "/images/");
                            File file_to_copy_to = new File(root, image);
                        // The target is checked before copying, so a name resolving outside images
                        // is refused. The cache file is deleted and the broadcast sent only after
                        // the copy succeeds; on failure the cache file stays.
                        try
                            {
                                checkImageFile(root, file_to_copy_to);
                                Constants.copyFileUsingStream(file,file_to_copy_to);
                                file.delete();
                                sendBroadcast();

                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                    }

                    @Override
                    public void failed(String file_url, String file_title, int what) {
                        Log.d(Constants.TAG_APP, String.valueOf(what));
                    }
                };

                FileDownloader.downloadFile(mContext,
                        image_url,
                        image,
                        listener);
            }
        }
    }

    public void updateItems(List<ServerVaultItem> items)
    {
        // An empty list marks every item as needing sync and returns before the deletion pass, so
        // an empty response never deletes local rows.
        if(items.size() == 0)
        {
            // no items found for current item range passed down from server
            mDatabase.markAllItemsAsNeedingSync();
            return;
        }

        // Every id the server returned; passed to deleteItemsNotBackFromServer after the loop.
        ArrayList<Integer> ids_from_server = new ArrayList<>();

        for (final ServerVaultItem item : items)
        {
            ids_from_server.add(item.getID().intValue());

            final int id = item.getID().intValue();
            final String title = item.getTitle();
            final String image = item.getImageName();
            final String image_url = item.getImageUrl();
            final int category_id = item.getCategoryID().intValue();
            String item_type = "standard";

            switch (item.getType()) {
                case STANDARD:
                    item_type = "standard";
                    break;
                case CREDIT_CARD:
                    item_type = "credit";
                    break;
                case CUSTOM:
                    item_type = "custom";
                    break;
            }

            final String is_favourite = (item.isFavorited()) ? "y" : "n";

            final String last_updated = mDateFormatter.format(item.getLastSyncDate());

            // item_type is reassigned by the switch, so the anonymous listener captures this final
            // copy instead.
            final String final_item_type = item_type;

            // The callback decides between updating an existing row and inserting a new one for
            // this id.
            mDatabase.getLastSyncedTimeAndImageNameForItem(item.getID().intValue(), new Database.QueryListener() {
                @Override
                public void onQueryComplete(Cursor cursor)
                {
                    if(cursor.getCount() > 0)
                    {
                        do
                        {
                            String lastSyncedInApp = cursor.getString(cursor.getColumnIndex("sync_date"));
                            String currentImageName = cursor.getString(cursor.getColumnIndex("image"));
                            // A formatter per row with the same pattern as mDateFormatter, so
                            // stored strings parse back.
                            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            try
                            {
                                Date d = f.parse(lastSyncedInApp);
                                // Updates only when the stored date is strictly earlier: stored
                                // 10:00:00 against server 10:00:05 updates; equal times leave the
                                // row untouched.
                                if(d.before(item.getLastSyncDate()))
                                {
                                    // The update array puts the id last and carries neither type
                                    // nor sync date, unlike the insert arrays.
                                    String[] finalDetails = {title,image,String.valueOf(category_id),is_favourite,String.valueOf(id)};

                                    mDatabase.updateItemFromServer(finalDetails);
                                    // Old value rows are removed before reinserting, so attributes
                                    // dropped on the server don't linger and none are duplicated.
                                    mDatabase.deleteItemValues(id);

                                    for (ServerVaultItem.Attribute attribute : item.getAttributes()) {
                                        String field_name = attribute.getName();
                                        String field_value = attribute.getValue();
                                        int field_order = attribute.getOrder();

                                        String[] attribute_to_insert = {String.valueOf(id), field_name, field_value, String.valueOf(field_order)};

                                        mDatabase.restoreItemValueFromServer(attribute_to_insert);
                                    }
                                    if(item.getType() == ServerVaultItem.Type.CUSTOM)
                                    {
                                        // The image is downloaded again only when its name
                                        // changed.
                                        if(!currentImageName.equals(image))
                                        {
                                            // This listener keeps the base failed handler, which
                                            // calls end and logs the URL and title.
                                            FileDownloader.FileDownloadResponseListener listener = new FileDownloader.FileDownloadResponseListener() {
                                                @Override
                                                public void success(String file_url, String file_title, File file) {
                                                    File root = new File(mContext.getFilesDir() + "/images/");
                                                    File file_to_copy_to = new File(root, image);
                                                    try {
                                                        checkImageFile(root, file_to_copy_to);
                                                        Constants.copyFileUsingStream(file, file_to_copy_to);
                                                        file.delete();
                                                        sendBroadcast();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            };

                                            FileDownloader.downloadFile(mContext,
                                                    image_url,
                                                    image,
                                                    listener);
                                        }
                                    }
                                }
                            } catch (ParseException e1)
                            {
                                // A stored date that fails to parse skips this row's update, with
                                // the error only printed.
                                e1.printStackTrace();
                            }
                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                    else
                    {
                        // No stored row: the item is new locally and is inserted with the same
                        // column layout as addItems, via insertItemFromServer.
                        cursor.close();

                        String[] item_to_insert = {String.valueOf(id),title,image,String.valueOf(category_id),final_item_type,is_favourite,"y",last_updated,"n"};

                        mDatabase.insertItemFromServer(item_to_insert);

                        for(ServerVaultItem.Attribute attribute : item.getAttributes())
                        {
                            String field_name = attribute.getName();
                            String field_value = attribute.getValue();
                            int field_order = attribute.getOrder();

                            String[] attribute_to_insert = {String.valueOf(id),field_name,field_value,String.valueOf(field_order)};

                            mDatabase.restoreItemValueFromServer(attribute_to_insert);
                        }

                        if(item.getType() == ServerVaultItem.Type.CUSTOM)
                        {
                            FileDownloader.FileDownloadResponseListener listener = new FileDownloader.FileDownloadResponseListener() {
                                @Override
                                public void success(String file_url, String file_title, File file) {
                                    File root = new File(mContext.getFilesDir() + "/images/");
                                    File file_to_copy_to = new File(root, image);
                                    try {
                                        checkImageFile(root, file_to_copy_to);
                                        Constants.copyFileUsingStream(file, file_to_copy_to);
                                        file.delete();
                                        sendBroadcast();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };

                            FileDownloader.downloadFile(mContext,
                                    image_url,
                                    image,
                                    listener);
                        }
                    }
                }
            });
        }
        // check for items to delete
        mDatabase.deleteItemsNotBackFromServer(ids_from_server);
    }
}
