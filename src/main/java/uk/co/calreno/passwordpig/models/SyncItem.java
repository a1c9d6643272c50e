/*
 * Copies one row of a local item table into a plain object, reading each column by name from the
 * cursor's current row. Flag-like columns such as is_favourite, is_synced and
 * to_delete_from_server are kept as the raw strings stored in the row, not converted to booleans.
 * Child values start empty and are added one at a time with addToValues, and getValues returns
 * that same list.
 */
package uk.co.calreno.passwordpig.models;

import android.database.Cursor;

import java.util.ArrayList;

public class SyncItem {
    private int item_id, category_id;
    private String title, image, type, is_favourite, is_synced, sync_date, to_delete_from_server, is_favourite_synced, sync_type;

    private ArrayList<SyncItemValue> values;

    /**
     * The cursor must already be on the wanted row. Only that row is read, and the cursor is
     * neither moved nor closed here.
     */
    public SyncItem(Cursor c) {
        item_id = c.getInt(c.getColumnIndex("_id"));
        title = c.getString(c.getColumnIndex("title"));
        image = c.getString(c.getColumnIndex("image"));
        category_id = c.getInt(c.getColumnIndex("category_id"));
        type = c.getString(c.getColumnIndex("type"));
        is_favourite = c.getString(c.getColumnIndex("is_favourite"));
        is_synced = c.getString(c.getColumnIndex("is_synced"));
        sync_date = c.getString(c.getColumnIndex("sync_date"));
        to_delete_from_server = c.getString(c.getColumnIndex("to_delete_from_server"));
        is_favourite_synced = c.getString(c.getColumnIndex("is_favourite_synced"));
        sync_type = c.getString(c.getColumnIndex("sync_type"));

        // Values are not read from the cursor; the caller fills them afterwards through
        // addToValues.
        values = new ArrayList<>();
    }

    public void addToValues(SyncItemValue value) {
        values.add(value);
    }

    public int getItemId() {
        return item_id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getCategoryId() {
        return category_id;
    }

    public String getType() {
        return type;
    }

    public String getIsFavourite() {
        return is_favourite;
    }

    public String getIsSynced() {
        return is_synced;
    }

    public String getSyncDate() {
        return sync_date;
    }

    public String getToDeleteFromServer() {
        return to_delete_from_server;
    }

    public String getSyncType() {
        return sync_type;
    }

    public String getIsFavouriteSynced() {
        return is_favourite_synced;
    }

    public ArrayList<SyncItemValue> getValues() {
        return values;
    }
}
