package uk.co.calreno.passwordpig.models;

import android.database.Cursor;

/**
 * One item_value row of an item waiting to be synced.
 */
public class SyncItemValue {
    private String name, value;
    private int order;

    /**
     * Reads the row the cursor is on, from a query selecting name, value and `order`.
     */
    public SyncItemValue(Cursor c) {
        name = c.getString(c.getColumnIndex("name"));
        value = c.getString(c.getColumnIndex("value"));
        order = c.getInt(c.getColumnIndex("order"));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getOrder() {
        return order;
    }
}
