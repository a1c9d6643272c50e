/*
 * Wraps the app's SQLite database, opened from a bundled asset through SQLiteAssetHelper, with the
 * queries behind the password list, search, favourites, item editing and server sync. Reads that
 * feed screens each run on a new Thread and hand their result back on the UI thread through
 * runOnUiThread to a QueryListener, whose overloads take a Cursor, a column map, a list of
 * PasswordListItem or a list of SyncItem. Writes go through writeSQL and run at once on the
 * caller's thread. The methods that show a loading dialog share one lazily created dialog in
 * pDialog, and dismiss it on the UI thread before calling the listener.
 */
package uk.co.calreno.passwordpig.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.models.PasswordListItem;
import uk.co.calreno.passwordpig.models.SyncItem;
import uk.co.calreno.passwordpig.models.SyncItemValue;

/**
 * Extends SQLiteAssetHelper, so the database file comes from a prepackaged asset rather than from
 * schema SQL; each instance is tied to one Activity for its dialog and UI-thread callbacks.
 */
public class Database extends SQLiteAssetHelper {

    /**
     * Used both to build the loading dialog and to post results back with runOnUiThread, so it has
     * to be an Activity, not a plain Context.
     */
    private Activity context;

    /**
     * The helper stores this in the database file; raising it above the stored value makes the
     * next open call onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Tables dropped by onUpgrade, in this order; a table not listed here is kept across an
     * upgrade.
     */
    private final String[] tables = new String[]{
            "access_symbols",
            "classifications",
            "section",
            "section_answer",
            "section_answer_detail",
            "section_images",
            "venue",
            "access_symbols_to_venue"
    };

    /**
     * One dialog shared by runSQLAsync and the two list-screen queries; it is created on first
     * need and then reused, so overlapping calls show and dismiss the same window.
     */
    private Dialog pDialog;

    public Database(Activity context) {

        // DatabaseManager.getDatabasePath is split into the file name and its parent directory,
        // which SQLiteAssetHelper takes as separate name and storage-directory arguments; a path
        // ending in db/vault.db gives the name vault.db and the directory db. The null factory
        // selects the default cursor factory.
        super(
                context,
                new File(DatabaseManager.getDatabasePath(context)).getName(),
                new File(DatabaseManager.getDatabasePath(context)).getParentFile().getAbsolutePath(),
                null,
                DATABASE_VERSION);

        this.context = context;
    }

    /**
     * Discards rather than migrates: each table in tables is dropped if present, then onCreate is
     * given the same connection, so any data in those tables is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drop old tables
        for (String table : tables) {
            // IF EXISTS lets the loop continue when a listed table was never created.
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }

        onCreate(db);

    }

    /**
     * Convenience form for statements without placeholders; the empty array binds nothing. The
     * returned cursor is open and the caller must close it.
     */
    public Cursor runSQL(String sql)
    {
        return this.runSQL(sql, new String[0]);
    }

    /**
     * Runs synchronously on the caller's thread and returns only the first row, as column name to
     * string value; an empty result gives an empty map, a SQL NULL is stored as a null value, and
     * any further rows are ignored.
     */
    public HashMap<String, String> runSQLSingle(String sql, String[] params)
    {
        Cursor c = getReadableDatabase().rawQuery(sql, params);

        // A fresh cursor sits before the first row, so one moveToNext lands on row 0 when there is
        // one.
        c.moveToNext();

        HashMap<String, String> resultSet = new HashMap<>();

        // Guards the reads, since with no rows the cursor is past the end and getString would
        // throw.
        if(c.getCount() > 0)
        {
            int numCols = c.getColumnCount();

            for(int i = 0; i < numCols; i++)
            {
                // Duplicate column names in the query collapse to one key, and the later column
                // wins.
                resultSet.put(c.getColumnName(i), c.getString(i));
            }
        }

        c.close();

        return resultSet;
    }

    /**
     * Cursor result with no parameters; through the chain below this means singleRow false and the
     * loading dialog shown.
     */
    public void runSQLAsync(final String sql, QueryListener listener)
    {
        this.runSQLAsync(sql, new String[0], listener);
    }

    public void runSQLAsync(final String sql, final String[] params, QueryListener listener)
    {
        this.runSQLAsync(sql, params, listener, false);
    }

    /**
     * The dialog setting defaults to the opposite of singleRow: multi-row queries show it,
     * single-row lookups do not.
     */
    public void runSQLAsync(final String sql, final String[] params, QueryListener listener, final boolean singleRow)
    {
        this.runSQLAsync(sql, params, listener, singleRow, !singleRow);
    }

    /**
     * Runs sql on a new Thread and reports back on the UI thread. With singleRow the first row is
     * copied into a map and the cursor closed; otherwise the open cursor itself goes to
     * onQueryComplete(Cursor), and closing it becomes the listener's job. params must be non-null
     * because they are joined for the debug log.
     */
    public void runSQLAsync(final String sql, final String[] params, final QueryListener listener, final boolean singleRow, final boolean showDialog) {

        // Checked up front so a missing listener fails on the caller's thread instead of after the
        // worker has run the query.
        if (listener == null) {
            throw new InvalidParameterException("QueryListener must not be null");
        }

        if (showDialog) {
            if (pDialog == null) {
                pDialog = new ProgressDialog(context);
            }

            // setContentView comes after show() because the progress dialog installs its own
            // layout when it is first shown and would replace a layout set earlier.
            pDialog.show();

            pDialog.setContentView(R.layout.dialog_loading);
        }

        Log.d("FFQuery", sql);
        Log.d("FFQuery", "Params: " + TextUtils.join(", ", params));

        final Thread t = new Thread() {
            public void run() {

                // The cursor is built here, off the UI thread.
                final Cursor c = runSQL(sql, params);

                final HashMap<String, String> resultSet = new HashMap<>();

                if(singleRow)
                {
                    // With no rows the map stays empty, and the listener still receives it.
                    if (c.getCount() > 0) {
                        c.moveToFirst();

                        int numCols = c.getColumnCount();

                        for(int i = 0; i < numCols; i++)
                        {
                            resultSet.put(c.getColumnName(i), c.getString(i));
                        }
                    }

                    // Only the map reaches the listener, so the cursor is closed here.
                    c.close();
                }
                else
                {
                    // getCount makes SQLite run the query and fill the cursor's first window on
                    // this worker thread, so the UI thread does not pay for it; the cursor then
                    // sits on the first row, or stays before it when there are none.
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                    }

                }

                // Dismissal and callback are posted together, so the dialog is gone before the
                // listener sees the result; the dismiss happens whenever pDialog is showing, even
                // if this call did not show it.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            try {
                                pDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                // Dialog no longer attached to a window
                            }
                        }

                        // Callback to the activity that called the query
                        if (listener != null) {
                            // The same singleRow flag picks the overload: the map for single-row
                            // calls, the cursor otherwise.
                            if(singleRow)
                            {
                                listener.onQueryComplete(resultSet);
                            }
                            else
                            {
                                listener.onQueryComplete(c);
                            }
                        }
                    }
                });
            }
        };
        t.start();

    }

    /**
     * Builds one flat list for the add screen from item_template: each category row followed by
     * the templates that belong to it, in the order SQLite returns them. For example, category 1
     * with templates A and B and category 2 with none gives [category 1, A, B, category 2]. The
     * list reaches the listener through onQueryComplete(ArrayList) after the dialog is dismissed.
     */
    public void passwordAddListScreenQuery(final Activity activity, final QueryListener listener)
    {
        // Filled by the worker thread and handed over whole once both loops finish.
        final ArrayList<PasswordListItem> password_items = new ArrayList<>();

        if (listener == null) {
            throw new InvalidParameterException("QueryListener must not be null");
        }

        if (pDialog == null) {
            pDialog = new ProgressDialog(context);
        }

        pDialog.show();

        pDialog.setContentView(R.layout.dialog_loading);

        final Thread t = new Thread() {
            public void run() {

                // name is aliased to title so category rows carry the same column name as the item
                // rows read below.
                Cursor cursor = runSQL("SELECT _id, name AS title FROM category", new String[]{});

                if(cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    do
                    {

                        // The third argument marks the kind of row; the category's own id is read
                        // back from it to fetch its templates.
                        PasswordListItem category = new PasswordListItem(activity, cursor, "category");

                        password_items.add(category);

                        // Get items in category
                        Cursor results = runSQL("SELECT _id, title, image, type, 'n' AS is_synced FROM item_template WHERE category_id = ?", new String[]{
                                String.valueOf(category.getId())
                        });

                        if(results.getCount() > 0)
                        {
                            results.moveToFirst();

                            do
                            {
                                // Template rows take is_synced from the constant 'n' in the query,
                                // so they expose the same column as the item rows built in
                                // passwordListScreenQuery.
                                PasswordListItem item = new PasswordListItem(activity, results, "item");

                                password_items.add(item);
                            }
                            while(results.moveToNext());
                        }

                        // Each inner cursor is closed before the next category is read, so at most
                        // two cursors are open at a time.
                        results.close();
                    }
                    while(cursor.moveToNext());

                    cursor.close();

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialog != null && pDialog.isShowing()) {
                                try {
                                    pDialog.dismiss();
                                } catch (IllegalArgumentException e) {
                                    // Dialog no longer attached to a window
                                }
                            }

                            // Callback to the activity that called the query
                            if (listener != null)
                            {
                                listener.onQueryComplete(password_items);
                            }
                        }
                    });

                }
            }
        };
        t.start();

    }

    /**
     * Same flattening as passwordAddListScreenQuery, but the items come from the item table: each
     * category is followed by its items that are not marked for deletion from the server. Each
     * item row also carries the number of its values and two preview columns whose source depends
     * on the item's type.
     */
    public void passwordListScreenQuery(final Activity activity, final QueryListener listener)
    {
        final ArrayList<PasswordListItem> password_items = new ArrayList<>();

        if (listener == null) {
            throw new InvalidParameterException("QueryListener must not be null");
        }

        if (pDialog == null) {
            pDialog = new ProgressDialog(context);
        }

        pDialog.show();

        pDialog.setContentView(R.layout.dialog_loading);

        final Thread t = new Thread() {
            public void run() {

                Cursor cursor = runSQL("SELECT _id, name AS title FROM category", new String[]{});

                if(cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    do
                    {

                        // The category's id fills all three placeholders below, one per UNION
                        // branch. The branches differ only in their preview columns: standard
                        // takes the username and password values, credit takes card_number and the
                        // literal 'Custom', and custom uses 'Custom' for both, with a missing
                        // value giving NULL from its subquery. A type other than these three is
                        // left out. COLLATE NOCASE sorts the combined result, so apple comes
                        // before Bank.
                        PasswordListItem category = new PasswordListItem(activity, cursor, "category");

                        password_items.add(category);

                        // Get items in category
                        Cursor results = runSQL(
                                "SELECT " +
                                        "i._id AS _id, " +
                                        "i.title AS title, " +
                                        "i.image AS image, " +
                                        "i.type AS type, " +
                                        "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                                        "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'username') AS display, " +
                                        "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'password') AS display_password, " +
                                        "i.is_synced AS is_synced " +
                                        "FROM item i " +
                                        "WHERE i.category_id = ? AND i.type = 'standard' AND i.to_delete_from_server = 'n' " +

                                        "UNION " +

                                        "SELECT " +
                                        "i._id AS _id, " +
                                        "i.title AS title, " +
                                        "i.image AS image, " +
                                        "i.type AS type, " +
                                        "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                                        "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'card_number') AS display, " +
                                        "'Custom' AS display_password, " +
                                        "i.is_synced AS is_synced " +
                                        "FROM item i " +
                                        "WHERE i.category_id = ? AND i.type = 'credit' AND i.to_delete_from_server = 'n' " +

                                        "UNION " +

                                        "SELECT " +
                                        "i._id AS _id, " +
                                        "i.title AS title, " +
                                        "i.image AS image, " +
                                        "i.type AS type, " +
                                        "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                                        "'Custom' AS display, " +
                                        "'Custom' AS display_password, " +
                                        "i.is_synced AS is_synced " +
                                        "FROM item i " +
                                        "WHERE i.category_id = ? AND i.type = 'custom' AND i.to_delete_from_server = 'n' " +

                                        "ORDER BY title COLLATE NOCASE",
                                new String[]{
                                        String.valueOf(category.getId()),
                                        String.valueOf(category.getId()),
                                        String.valueOf(category.getId())
                        });

                        if(results.getCount() > 0)
                        {
                            results.moveToFirst();

                            do
                            {
                                PasswordListItem item = new PasswordListItem(activity, results, "item");

                                password_items.add(item);
                            }
                            while(results.moveToNext());
                        }

                        results.close();
                    }
                    while(cursor.moveToNext());

                    cursor.close();

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialog != null && pDialog.isShowing()) {
                                try {
                                    pDialog.dismiss();
                                } catch (IllegalArgumentException e) {
                                    // Dialog no longer attached to a window
                                }
                            }

                            // Callback to the activity that called the query
                            if (listener != null)
                            {
                                listener.onQueryComplete(password_items);
                            }
                        }
                    });

                }
            }
        };
        t.start();
    }

    /**
     * Returns an open cursor positioned before the first row, which the caller owns and must
     * close; the query itself runs lazily, when the cursor is first counted or moved.
     */
    public Cursor runSQL(String sql, String[] params) {

        return getReadableDatabase().rawQuery(sql, params);

    }

    /**
     * Runs a statement that returns no rows through rawQuery, binding placeholders from params, on
     * the caller's thread and without a transaction.
     */
    public void writeSQL(String sql, String[] params) {

        Cursor c = getReadableDatabase().rawQuery(sql, params);

        // rawQuery only prepares the statement; moving the cursor makes SQLite step it, so without
        // this call an INSERT, UPDATE or DELETE would never be applied.
        c.moveToFirst();

        c.close();

    }

    /**
     * Returns all password categories in a cursor
     */
    public void getAllPasswordCategories(QueryListener listener) {

        // Delivered as a cursor with the dialog shown, because the three-argument runSQLAsync is
        // the multi-row form.
        runSQLAsync("SELECT _id, name AS title FROM category", new String[]{}, listener);

    }

    /**
     * Returns a password category in a cursor
     *
     * @param id   category id
     * @param listener
     */
    public void getPasswordCategory(QueryListener listener, int id) {

        // Arrives as a cursor, not as a map, because this overload is the multi-row form.
        runSQLAsync("SELECT _id, name AS title FROM category WHERE _id = ?", new String[]{
                String.valueOf(id)
        }, listener);

    }

    /**
     * Gets one template item in a cursor
     *
     * @param id   item id
     * @param listener
     */
    public void getTemplateItemData(int id, QueryListener listener) {

        // The INNER JOIN drops a template whose category_id matches no category, which gives an
        // empty cursor.
        runSQLAsync("SELECT i._id, i.title, i.image, i.category_id, i.type, c.name AS category_name FROM item_template i " +
                "INNER JOIN category c ON c._id = i.category_id " +
                "WHERE i._id = ?", new String[]{
                String.valueOf(id)
        }, listener);

    }

    /**
     * Gets one item in a cursor
     *
     * @param id   item id
     * @param listener
     */
    public void getItemData(int id, QueryListener listener) {

        // Same join as getTemplateItemData, over the item table, adding the favourite and sync
        // flags.
        runSQLAsync("SELECT i._id, i.title, i.image, i.category_id, i.type, i.is_favourite, i.is_synced, c.name AS category_name FROM item i " +
                "INNER JOIN category c ON c._id = i.category_id " +
                "WHERE i._id = ?", new String[]{
                String.valueOf(id)
        }, listener);

    }

    /**
     * Returns the values for an item in a cursor
     *
     * @param id  item id
     * @param listener
     */
    public void getItemValueData(int id, QueryListener listener) {

        // order is quoted with backticks because it is an SQL keyword; rows come back sorted by
        // it.
        runSQLAsync("SELECT name, value, `order` FROM item_value WHERE item_id = ? ORDER BY `order`", new String[]{
                String.valueOf(id)
        }, listener);

    }

    /**
     * Inserts a new item to the local database
     *
     * @param title       Title of the item
     * @param image       Image file name
     * @param category_id Category ID
     * @param type        Item type
     */
    public void insertItem(String title, String image, int category_id, String type) {
        // Add item
        writeSQL("INSERT INTO item (title, image, category_id, type, is_favourite, is_synced, sync_date, to_delete_from_server, is_favourite_synced) VALUES(?, ?, ?, ?, 'n', 'y', '2016-04-01 00:00:00', 'n', 'y')", new String[]{
                title,
                image,
                String.valueOf(category_id),
                type
        });

    }

    /**
     * Gets the last item id from the local database
     *
     * @param listener
     */
    public void getLastItemId(QueryListener listener) {

        // Cursor holding the highest _id in item, or no row when the table is empty; any row
        // counts, not only one inserted by this caller.
        runSQLAsync("SELECT _id FROM item ORDER BY _id DESC LIMIT 1", listener);

    }

    /**
     * Insert a new field (item value) to an item
     *
     * @param item_id Item ID
     * @param name    Field name
     * @param value   Field value
     * @param order   Display order
     */
    public void insertItemValue(int item_id, String name, String value, int order) {
        // Every value is bound as a string; item_id and order go through String.valueOf first.
        writeSQL("INSERT INTO item_value (item_id, name, `value`, `order`) VALUES(?, ?, ?, ?)", new String[]{
                String.valueOf(item_id),
                name,
                value,
                String.valueOf(order)
        });
    }

    /**
     * Update a standard or credit card item
     *
     * @param item_id     Item ID
     * @param category_id Category ID
     */
    public void updateItem(int item_id, int category_id) {
        // Only the category changes here; title and image keep their values.
        writeSQL("UPDATE item SET category_id = ? WHERE _id = ?", new String[]{
                String.valueOf(category_id),
                String.valueOf(item_id)
        });
    }

    /**
     * Update a custom item
     *
     * @param item_id     Item ID
     * @param title       Title
     * @param category_id Category ID
     */
    public void updateCustomItem(int item_id, String title, int category_id) {
        // Title and category change while the image is kept; updateCustomItemWithImage changes all
        // three.
        writeSQL("UPDATE item SET title = ?, category_id = ? WHERE _id = ?", new String[]{
                title,
                String.valueOf(category_id),
                String.valueOf(item_id)
        });
    }

    /**
     * Update a custom item
     *
     * @param item_id     Item ID
     * @param title       Title
     * @param image       Image
     * @param category_id Category ID
     */
    public void updateCustomItemWithImage(int item_id, String title, String image, int category_id) {
        // Parameters bind in the order title, image, category, then the id to match.
        writeSQL("UPDATE item SET title = ?, image = ?, category_id = ? WHERE _id = ?", new String[]{
                title,
                image,
                String.valueOf(category_id),
                String.valueOf(item_id)
        });
    }

    /**
     * Deletes all item values for an item
     *
     * @param item_id Item ID
     */
    public void deleteAllItemValues(int item_id) {
        // Removes every value row of the item in one statement; the item row itself stays.
        writeSQL("DELETE FROM item_value WHERE item_id = ?", new String[]{
                String.valueOf(item_id)
        });
    }

    /**
     * Sets an item as a favourite
     *
     * @param item_id Item ID
     */
    public void setItemAsFavourite(int item_id)
    {
        // Only is_favourite changes; is_favourite_synced is not touched here.
        writeSQL("UPDATE item SET is_favourite = 'y' WHERE _id = ?", new String[] {
                String.valueOf(item_id)
        });
    }

    /**
     * Sets an item as not a favourite
     *
     * @param item_id Item ID
     */
    public void setItemAsNotFavourite(int item_id)
    {
        // Only is_favourite changes; is_favourite_synced is not touched here.
        writeSQL("UPDATE item SET is_favourite = 'n' WHERE _id = ?", new String[] {
                String.valueOf(item_id)
        });
    }

    /**
     * Searches passwords by title
     *
     * @param search_string Text to look for in the item title
     * @param listener Callback to the search page
     */
    public void searchPasswords(String search_string, QueryListener listener)
    {
        // Wraps the text in % wildcards so it matches anywhere in the title; for example, mail
        // becomes %mail% and matches Gmail. SQLite's LIKE ignores case for ASCII letters by
        // default.
        String pattern = "%" + search_string + "%";

        // Same three-branch shape and preview columns as passwordListScreenQuery, with the pattern
        // bound once per branch. Sorting is plain ascending title without NOCASE, so titles
        // starting upper case come before those starting lower case.
        runSQLAsync(
        "SELECT " +
                "i._id AS _id, " +
                "i.title AS title, " +
                "i.image AS image, " +
                "i.type AS type, " +
                "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'username') AS display, " +
                "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'password') AS display_password, " +
                "i.is_synced AS is_synced " +
                "FROM item i " +
                "WHERE i.title LIKE ? AND i.type = 'standard' AND i.to_delete_from_server = 'n' " +

                "UNION " +

                "SELECT " +
                "i._id AS _id, " +
                "i.title AS title, " +
                "i.image AS image, " +
                "i.type AS type, " +
                "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'card_number') AS display, " +
                "'Custom' AS display_password, " +
                "i.is_synced AS is_synced " +
                "FROM item i " +
                "WHERE i.title LIKE ? AND i.type = 'credit' AND i.to_delete_from_server = 'n' " +

                "UNION " +

                "SELECT " +
                "i._id AS _id, " +
                "i.title AS title, " +
                "i.image AS image, " +
                "i.type AS type, " +
                "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                "'Custom' AS display, " +
                "'Custom' AS display_password, " +
                "i.is_synced AS is_synced " +
                "FROM item i " +
                "WHERE i.title LIKE ? AND i.type = 'custom' AND i.to_delete_from_server = 'n' " +

                "ORDER BY title ASC", new String[] {
                        pattern,
                        pattern,
                        pattern
                }, listener);
    }

    /**
     * Searches for all favourite passwords
     *
     * @param listener Callback to the search page
     */
    public void getFavourites(QueryListener listener)
    {
        // The two-argument runSQLAsync binds no parameters, so the query holds none; each branch
        // filters on is_favourite = 'y'.
        runSQLAsync(
                "SELECT " +
                "i._id AS _id, " +
                "i.title AS title, " +
                "i.image AS image, " +
                "i.type AS type, " +
                "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'username') AS display, " +
                "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'password') AS display_password, " +
                "i.is_synced AS is_synced " +
                "FROM item i " +
                "WHERE i.is_favourite = 'y' AND i.type = 'standard' AND i.to_delete_from_server = 'n' " +

                "UNION " +

                "SELECT " +
                "i._id AS _id, " +
                "i.title AS title, " +
                "i.image AS image, " +
                "i.type AS type, " +
                "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'card_number') AS display, " +
                "'Custom' AS display_password, " +
                "i.is_synced AS is_synced " +
                "FROM item i " +
                "WHERE i.is_favourite = 'y' AND i.type = 'credit' AND i.to_delete_from_server = 'n' " +

                "UNION " +

                "SELECT " +
                "i._id AS _id, " +
                "i.title AS title, " +
                "i.image AS image, " +
                "i.type AS type, " +
                "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                "'Custom' AS display, " +
                "'Custom' AS display_password, " +
                "i.is_synced AS is_synced " +
                "FROM item i " +
                "WHERE i.is_favourite = 'y' AND i.type = 'custom' AND i.to_delete_from_server = 'n' " +

                "ORDER BY title ASC", listener);
    }

    /**
     * Delete an item
     *
     * @param item_id Item ID
     */
    public void deleteItem(int item_id)
    {
        // Removes the item row only; its item_value rows stay unless deleteItemValues is also
        // called.
        writeSQL("DELETE FROM item WHERE _id = ?", new String[] {
                String.valueOf(item_id)
        });
    }

    /**
     * Delete item values for an item
     *
     * @param item_id Item ID
     */
    public void deleteItemValues(int item_id)
    {
        // Runs the same statement as deleteAllItemValues.
        writeSQL("DELETE FROM item_value WHERE item_id = ?", new String[] {
                String.valueOf(item_id)
        });
    }

    /**
     * Sets an item as to be deleted from the server
     *
     * @param item_id Item ID
     */
    public void setItemToBeDeleted(int item_id)
    {
        // The row stays in place, but the list, search and favourites queries skip rows whose
        // to_delete_from_server is 'y'.
        writeSQL("UPDATE item SET to_delete_from_server = ? WHERE _id = ?", new String[] {
                "y",
                String.valueOf(item_id)
        });
    }

    /**
     * Sets the item sync status
     *
     * @param item_id Item ID
     * @param is_synced Sync status
     * @param sync_type Sync type
     */
    public void setItemSyncState(int item_id, String is_synced, String sync_type)
    {
        // getAllUnsyncedItems picks up rows whose is_synced is 'n' and returns their sync_type
        // with them.
        writeSQL("UPDATE item SET is_synced = ?, sync_type = ? WHERE _id = ?", new String[]{
                is_synced,
                sync_type,
                String.valueOf(item_id)
        });
    }

    /**
     * Sets the item sync status when no sync type is provided
     *
     * @param item_id Item ID
     * @param is_synced Sync status
     */
    public void setItemSyncStateNotType(int item_id, String is_synced)
    {
        // Leaves sync_type as it was.
        writeSQL("UPDATE item SET is_synced = ? WHERE _id = ?", new String[]{
                is_synced,
                String.valueOf(item_id)
        });
    }

    /**
     * params gives nine values in column order, from _id to to_delete_from_server, and
     * is_favourite_synced is fixed to 'y'. REPLACE deletes a row that clashes on a unique
     * constraint before inserting, so a restore can overwrite an existing item.
     */
    public void restoreItemFromServer(String[] params)
    {
         writeSQL("REPLACE INTO item (_id, title, image, category_id, type, is_favourite, is_synced, sync_date, to_delete_from_server, is_favourite_synced) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 'y')", params);
    }

    public void restoreItemValueFromServer(String[] params)
    {
        // Four params in order: item_id, name, value, order.
        writeSQL("REPLACE INTO item_value (item_id, name, value, `order`) VALUES(?, ?, ?, ?)", params);
    }

    public void updateItemFromServer(String[] params)
    {
        // params are title, image, category_id, is_favourite, then the _id to match; the statement
        // itself sets is_synced to 'y'.
        writeSQL("UPDATE item SET title = ?, image = ?, category_id = ?, is_favourite = ?, is_synced = 'y'  WHERE _id = ?", params);
    }

    public void markAllItemsAsNeedingSync()
    {
        // With no WHERE clause every item row gets is_synced 'n' and sync_type 'add', so each
        // standard, credit or custom item then matches getAllUnsyncedItems.
        writeSQL("UPDATE item SET is_synced = 'n', sync_type = 'add'", new String[0]);
    }

    public void updateItemValueFromServer(String[] params)
    {
        // The row is matched on item_id and its order (?3 is the order param again), so the item's
        // other value rows keep theirs. The params are name, value, order, then item_id.
        writeSQL("UPDATE item_value SET name = ?, value = ?, `order` = ? WHERE item_id = ? AND `order` = ?3", params);
    }

    public void insertItemFromServer(String[] params)
    {
        // Same columns and params as restoreItemFromServer, but a plain INSERT, which fails on a
        // clash instead of replacing the row.
        writeSQL("INSERT INTO item (_id, title, image, category_id, type, is_favourite, is_synced, sync_date, to_delete_from_server, is_favourite_synced) " +
                "      VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 'y')", params);
    }

    public void insertItemValueFromServer(String[] params)
    {
        // Plain INSERT counterpart of restoreItemValueFromServer, with the same four params.
        writeSQL("INSERT INTO item_value (item_id, name, value, `order`) VALUES(?, ?, ?, ?)", params);
    }

    public void truncateItemTable()
    {
        // Empties item without touching item_value.
        writeSQL("DELETE FROM item", new String[0]);
    }

    /*
     * Truncate (empty) the item value table
     */
    public void truncateItemValueTable() {
        writeSQL("DELETE FROM item_value", new String[0]);
    }

    public void vacuumTables() {
        // Rebuilds the database file to release space freed by deletes; VACUUM cannot run inside
        // an open transaction.
        writeSQL("VACUUM", new String[0]);
    }

    public void getLastSyncedTimeAndImageNameForItem(int item_id, QueryListener listener)
    {
        // Cursor with the item's sync_date and image, or no row if the id is absent.
        runSQLAsync("SELECT sync_date, image FROM item WHERE _id = ?", new String[] {
                String.valueOf(item_id)
        }, listener);
    }

    /**
     * Get items that need to be synced back to the server
     *
     */
    public void getAllUnsyncedItems(final QueryListener listener)
    {
        // Unlike the other background queries, this shows no dialog and calls the listener without
        // a null check, so the listener must be non-null. An empty result goes to onQueryNoResults
        // instead of arriving as an empty list.
        final ArrayList<SyncItem> sync_items = new ArrayList<>();

        final Thread t = new Thread() {
            public void run() {

                // Selects items still waiting to be pushed, where is_synced or is_favourite_synced
                // is 'n'. Unlike the list queries, rows marked for deletion from the server are
                // not filtered out, and their to_delete_from_server value comes back with them.
                Cursor cursor = runSQL(
                        "SELECT " +
                        "i._id AS _id, " +
                                "i.title AS title, " +
                                "i.image AS image, " +
                                "i.type AS type, " +
                                "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                                "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'username') AS display, " +
                                "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'password') AS display_password, " +
                                "i.sync_type AS sync_type, " +
                                "i.category_id AS category_id, " +
                                "i.is_favourite AS is_favourite, " +
                                "i.is_synced AS is_synced, " +
                                "i.sync_date AS sync_date, " +
                                "i.to_delete_from_server AS to_delete_from_server, " +
                                "i.is_favourite_synced AS is_favourite_synced " +
                        "FROM item i " +
                        "WHERE i.type = 'standard' AND (i.is_synced = 'n' OR i.is_favourite_synced = 'n') " +

                        "UNION " +

                        "SELECT " +
                                "i._id AS _id, " +
                                "i.title AS title, " +
                                "i.image AS image, " +
                                "i.type AS type, " +
                                "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                                "(SELECT `value` FROM item_value WHERE item_id = i._id AND name = 'card_number') AS display, " +
                                "'Custom' AS display_password, " +
                                "i.sync_type AS sync_type, " +
                                "i.category_id AS category_id, " +
                                "i.is_favourite AS is_favourite, " +
                                "i.is_synced AS is_synced, " +
                                "i.sync_date AS sync_date, " +
                                "i.to_delete_from_server AS to_delete_from_server, " +
                                "i.is_favourite_synced AS is_favourite_synced " +
                        "FROM item i " +
                        "WHERE i.type = 'credit' AND (i.is_synced = 'n' OR i.is_favourite_synced = 'n') " +

                        "UNION " +

                        "SELECT " +
                        "i._id AS _id, " +
                                "i.title AS title, " +
                                "i.image AS image, " +
                                "i.type AS type, " +
                                "(SELECT COUNT(*) FROM item_value WHERE item_id = i._id) AS item_value_count, " +
                                "'Custom' AS display, " +
                                "'Custom' AS display_password, " +
                                "i.sync_type AS sync_type, " +
                                "i.category_id AS category_id, " +
                                "i.is_favourite AS is_favourite, " +
                                "i.is_synced AS is_synced, " +
                                "i.sync_date AS sync_date, " +
                                "i.to_delete_from_server AS to_delete_from_server, " +
                                "i.is_favourite_synced AS is_favourite_synced " +
                                "FROM item i " +
                                "WHERE i.type = 'custom' AND (i.is_synced = 'n' OR i.is_favourite_synced = 'n') ",
                        new String[] {
                        });

                if(cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    do
                    {

                        // The SyncItem is built from the current row before cursor2 opens; the
                        // outer cursor stays on that row while the values are read.
                        SyncItem item = new SyncItem(cursor);

                        sync_items.add(item);

                        // There is no ORDER BY, so values arrive in whatever order SQLite returns
                        // them, with their order column still selected. An item with three values
                        // yields one SyncItem holding three SyncItemValue entries.
                        Cursor cursor2 = runSQL(
                                "SELECT " +
                                    "name, " +
                                    "value, " +
                                    "`order` " +
                                    "FROM item_value WHERE item_id = ?", new String[] {
                                        String.valueOf(item.getItemId())
                                });

                        if(cursor2.getCount() > 0)
                        {
                            cursor2.moveToFirst();

                            do
                            {
                                item.addToValues(new SyncItemValue(cursor2));
                            }
                            while(cursor2.moveToNext());
                        }

                        cursor2.close();
                    }
                    while(cursor.moveToNext());

                    cursor.close();

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Callback to the activity that called the query
                            listener.onSyncQueryComplete(sync_items);
                        }
                    });
                }
                else
                {
                    // Closed on this path as well before the no-results callback is posted.
                    cursor.close();

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Callback to the activity that called the query
                            listener.onQueryNoResults();
                        }
                    });
                }
            }
        };

        t.start();
    }

    /**
     * status is stored as given; getAllUnsyncedItems treats 'n' as pending.
     */
    public void setItemFavouriteSyncState(String status, int item_id)
    {
        writeSQL("UPDATE item SET is_favourite_synced = ? WHERE _id = ?", new String[]{
                status,
                String.valueOf(item_id)
        });
    }

    /**
     * Parses the comma-separated ids into numbers before building the NOT IN list, so only numeric
     * text reaches the SQL. Blank pieces are skipped and a non-numeric piece throws
     * NumberFormatException. For example, " 3,,5,7" gives 3, 5 and 7 and the statement DELETE FROM
     * item WHERE _id NOT IN (3, 5, 7).
     */
    public void deleteItemsNotBackFromServer(String item_ids)
    {
        List<Long> ids = new ArrayList<>();

        for (String id : item_ids.split(",")) {
            String trimmed = id.trim();

            if (!trimmed.isEmpty()) {
                ids.add(Long.parseLong(trimmed));
            }
        }

        // With no ids the list is empty; SQLite accepts NOT IN (), which is true for every row, so
        // all items are deleted.
        writeSQL("DELETE FROM item WHERE _id NOT IN (" + TextUtils.join(", ", ids) + ")", new String[0]);
    }

    public void deleteItemsNotBackFromServer(List<Integer> item_ids)
    {
        // The Integer values are joined through their toString into the SQL text; an empty list
        // behaves as in the String overload.
        writeSQL("DELETE FROM item WHERE _id NOT IN (" + TextUtils.join(", ", item_ids) + ")", new String[0]);
    }

    /**
     * VACUUM runs last so it compacts the file after both tables have been emptied.
     */
    public void removeAllVaultItems() {

        this.truncateItemTable();
        this.truncateItemValueTable();
        this.vacuumTables();
    }

    /**
     * Only the Cursor overload is abstract; the others default to doing nothing, so a subclass
     * overrides just the result form its call produces.
     */
    public static abstract class QueryListener {

        /**
         * Receives the open cursor from multi-row runSQLAsync calls; the receiver must close it.
         */
        public abstract void onQueryComplete(Cursor cursor);
        /**
         * Called by the two list-screen queries with the flattened list of categories and items.
         */
        public void onQueryComplete(ArrayList<PasswordListItem> results) {

        }

        /**
         * Called by single-row runSQLAsync with the first row's columns, or an empty map when no
         * row matched.
         */
        public void onQueryComplete(HashMap<String, String> results) {

        }

        /**
         * Called only by getAllUnsyncedItems, when nothing is pending.
         */
        public void onQueryNoResults() {

        }

        /**
         * Called by getAllUnsyncedItems with a list holding at least one SyncItem.
         */
        public void onSyncQueryComplete(ArrayList<SyncItem> sync_items) {

        }
    }

}
