/*
 * Shows one password item as a detail screen, either a standard login (username, password,
 * website, notes) or a credit card (card number, dates, name on card, notes), and lets the user
 * view, add, edit, delete or favourite it. onCreateView picks the layout from the item type, then
 * fills it through Database query callbacks: read mode loads a stored item and its encrypted
 * values, write mode loads a template. Saving encrypts each field with AESCrypt using the app
 * salt, writes the item and its ordered values locally, builds matching RequestParams and hands
 * them to ServerSync, whose callback calls finishActivity on the host. The fields mode,
 * category_selected_id, is_favourite and is_synced are shared by the view callbacks, the category
 * dialog and the options menu.
 */
package uk.co.calreno.passwordpig.fragments.password_fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.scottyab.aescrypt.AESCrypt;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.lib.Database;
import uk.co.calreno.passwordpig.lib.MGDialog;
import uk.co.calreno.passwordpig.lib.ServerSync;
import uk.co.calreno.passwordpig.models.AppUserItem;
import uk.co.calreno.passwordpig.models.PasswordListItem;

/**
 * A support-library Fragment that is created through newInstance. The host activity has to
 * implement OnFragmentInteractionListener, which onAttach checks.
 */
public class PasswordItemDetailFragment extends Fragment {

    /**
     * Values for mode. READ_MODE shows a stored item with its inputs disabled and Save hidden;
     * WRITE_MODE enables the inputs. The edit button can switch mode from READ_MODE to WRITE_MODE
     * at runtime, and nothing switches it back.
     */
    public static final int READ_MODE = 1;
    public static final int WRITE_MODE = 2;

    /**
     * Values for action, which only the Save handler and onCreateOptionsMenu read. TO_ADD makes
     * Save create a new item from the template with id template_or_item_id; TO_EDIT makes Save
     * rewrite the item with that id. action comes from the arguments and is never changed.
     */
    public static final int TO_ADD = 1;
    public static final int TO_EDIT = 2;

    /**
     * Values for type_of_item, which choose the layout and the set of fields in onCreateView. Only
     * TYPE_STANDARD and TYPE_CREDIT have a branch there.
     */
    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_CREDIT = 2;
    public static final int TYPE_CUSTOM = 3;

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides use these
     * constants, so they stay in step.
     */
    private static final String MODE = "mode";
    private static final String ACTION = "action";
    private static final String TEMPLATE_OR_ITEM_ID = "template_or_item_id";
    private static final String TYPE_OF_ITEM = "type_of_item";

    /**
     * Starts from the arguments but is not final, because the edit button changes it and every
     * click handler reads it again on each press.
     */
    private int mode;
    private int action;
    /**
     * Its meaning depends on the path: it is a template id when write mode loads a template and
     * when TO_ADD saves, and an item id for read mode, TO_EDIT, delete and favourite.
     */
    private int template_or_item_id;
    private int type_of_item;

    /**
     * Set in onCreateView, so it is null before the view is created; the category dialog and the
     * favourite menu action use it later.
     */
    private Database database;

    /**
     * Category id that Save writes. It is seeded from the loaded item or template row and replaced
     * when the user picks an entry in the category dialog.
     */
    private int category_selected_id;

    /**
     * Raised from the item row's is_favourite column when it reads "y", toggled by the favourite
     * menu action, and read while the menu is built to choose the icon.
     */
    private boolean is_favourite = false;
    /**
     * True when the loaded item's is_synced column is "y"; it is passed to ServerSync for edit and
     * delete. Write mode loads only a template and never reads the column, so there it stays
     * false.
     */
    private boolean is_synced = false;

    /**
     * Kept from onCreateOptionsMenu so onOptionsItemSelected can swap the icon. It is only
     * assigned when the menu is inflated.
     */
    private MenuItem fav_menu_item;

    /**
     * Host reference set in onAttach and cleared in onDetach; each ServerSync callback after add,
     * edit or delete calls finishActivity through it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Carries the id and title of the row picked in showCategoryDialog back to the write-mode
     * helpers, which update the button and category_selected_id.
     */
    private interface CategorySelectedListener
    {
        void onCategorySelected(int category_id, String category_title);
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them. Settings go
     * through the arguments Bundle from newInstance instead.
     */
    public PasswordItemDetailFragment() {
    }

    /**
     * Packs the four ints into the arguments Bundle, which the framework keeps when it recreates
     * the fragment. For example newInstance(READ_MODE, TO_EDIT, 42, TYPE_CREDIT) opens item 42 as
     * a read-only card whose Save, once shown, edits that item.
     */
    public static PasswordItemDetailFragment newInstance(int mode, int action, int template_or_item_id, int type_of_item) {
        PasswordItemDetailFragment fragment = new PasswordItemDetailFragment();
        Bundle args = new Bundle();
        args.putInt(MODE, mode);
        args.putInt(ACTION, action);
        args.putInt(TEMPLATE_OR_ITEM_ID, template_or_item_id);
        args.putInt(TYPE_OF_ITEM, type_of_item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field stays 0, which matches none of the mode, action or type
        // constants, so onCreateView inflates no layout.
        if (getArguments() != null) {
            mode = getArguments().getInt(MODE);
            action = getArguments().getInt(ACTION);
            template_or_item_id = getArguments().getInt(TEMPLATE_OR_ITEM_ID);
            type_of_item = getArguments().getInt(TYPE_OF_ITEM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null unless type_of_item is TYPE_STANDARD or TYPE_CREDIT, and that null is what
        // the method then returns.
        View view = null;

        // A new Database for each view creation. Every read below goes through a QueryListener
        // callback, so the views are filled inside those callbacks rather than right here.
        database = new Database(getActivity());

        if (type_of_item == TYPE_STANDARD) {
            view = inflater.inflate(R.layout.fragment_password_item_detail_standard, container, false);

            // The standard layout's views are held in final locals so the query callbacks and
            // click listeners below can write to them.
            final ImageView back_image = (ImageView) view.findViewById(R.id.back_image);
            final ImageView front_image = (ImageView) view.findViewById(R.id.front_image);

            final TextView text_title = (TextView) view.findViewById(R.id.title);
            final TextView text_username = (TextView) view.findViewById(R.id.text_username);

            final EditText input_username = (EditText) view.findViewById(R.id.input_username);
            final EditText input_password = (EditText) view.findViewById(R.id.input_password);

            final Button button_category = (Button) view.findViewById(R.id.button_category);

            final EditText input_notes = (EditText) view.findViewById(R.id.input_notes);
            final EditText input_website = (EditText) view.findViewById(R.id.input_website);

            final Button button_save = (Button) view.findViewById(R.id.button_save);
            final Button button_edit_delete = (Button) view.findViewById(R.id.button_edit_delete);


            // Read mode hides Save until the edit button switches modes, disables the inputs, then
            // loads the stored item by its id.
            if (mode == READ_MODE) {
                button_save.setVisibility(View.GONE);

                setStandardReadMode(input_username,input_password,button_category,input_website,input_notes);

                // The item row is read first. Its values are requested only from inside this
                // callback, so the title, category, flags and images are set before the decrypted
                // fields are filled.
                database.getItemData(template_or_item_id, new Database.QueryListener() {
                    @Override
                    public void onQueryComplete(Cursor cursor) {
                        // The do-while reads a row before calling moveToNext, so a non-empty
                        // cursor has to already sit on its first row when it is handed to the
                        // callback.
                        if (cursor.getCount() > 0) {
                            do {
                                String title = cursor.getString(cursor.getColumnIndex("title"));

                                int category_id = cursor.getInt(cursor.getColumnIndex("category_id"));
                                String category_name = cursor.getString(cursor.getColumnIndex("category_name"));

                                // Only an item titled exactly "Email" relabels the username field
                                // and its hint as an email address; any other title keeps the
                                // layout's own label.
                                if (title.equals("Email")) {
                                    text_username.setText("Email Address");
                                    input_username.setHint("Enter your email address...");
                                }

                                // Any value other than "y" counts as not favourite. The flag is
                                // only raised here and never cleared while loading.
                                if (cursor.getString(cursor.getColumnIndex("is_favourite")).equals("y")) {
                                    is_favourite = true;
                                }

                                // The options menu is enabled only once a stored item row has been
                                // read. Write-mode loading never calls this, so the favourite
                                // action appears only for loaded items, and onCreateOptionsMenu
                                // also skips it for TO_ADD.
                                setHasOptionsMenu(true);

                                if (cursor.getString(cursor.getColumnIndex("is_synced")).equals("y")) {
                                    is_synced = true;
                                }

                                String image = cursor.getString(cursor.getColumnIndex("image"));

                                // Images are files under the app's private files directory in
                                // images/, named by the row's image column.
                                // BitmapFactory.decodeFile returns null when the file cannot be
                                // decoded, which leaves both image views without a picture.
                                Bitmap bm = BitmapFactory.decodeFile(new File(getActivity().getFilesDir() + "/images/" + image).getAbsolutePath());

                                text_title.setText(title);
                                back_image.setImageBitmap(bm);
                                front_image.setImageBitmap(bm);

                                // Seeds the category that Save will use, so saving without opening
                                // the category dialog keeps the item's current category.
                                category_selected_id = category_id;
                                button_category.setText(category_name);

                                // Each value row is a name/value pair and the name picks the
                                // input. Names not listed below are ignored, and a repeated name
                                // leaves the input holding the last row's value.
                                database.getItemValueData(template_or_item_id, new Database.QueryListener() {
                                    @Override
                                    public void onQueryComplete(Cursor cursor) {
                                        if (cursor.getCount() > 0) {
                                            do {
                                                String name = cursor.getString(cursor.getColumnIndex("name"));
                                                String value = cursor.getString(cursor.getColumnIndex("value"));

                                                // If decryption throws, the field shows the
                                                // stored value as it is, so a save keeps it.
                                                String decrypted_value = value;
                                                try {
                                                    // The app salt is the AESCrypt password for every
                                                    // field here and at save time, so values saved under
                                                    // one salt only decrypt with that same salt.
                                                    decrypted_value = AESCrypt.decrypt(AppUserItem.getAppSalt(getActivity()), value);
                                                } catch (GeneralSecurityException e) {
                                                    e.printStackTrace();
                                                }

                                                if (name.equals("username")) {
                                                    input_username.setText(decrypted_value);
                                                }

                                                if (name.equals("password")) {
                                                    input_password.setText(decrypted_value);
                                                }

                                                if (name.equals("notes")) {
                                                    input_notes.setText(decrypted_value);
                                                }

                                                if (name.equals("website")) {
                                                    input_website.setText(decrypted_value);
                                                }
                                            }
                                            while (cursor.moveToNext());
                                        }
                                    }
                                });
                            }
                            while (cursor.moveToNext());
                        }
                    }
                });

            }
            else if (mode == WRITE_MODE){
                // Write mode starts from a template. The edit/delete button is hidden, so delete
                // cannot be reached on this path, and the inputs start enabled.
                button_edit_delete.setVisibility(View.GONE);

                setStandardWriteMode(input_username,input_password,button_category,input_website,input_notes);

                // Only the title, category and image come from the template row; is_favourite and
                // is_synced are not read and keep their defaults.
                database.getTemplateItemData(template_or_item_id, new Database.QueryListener() {
                    @Override
                    public void onQueryComplete(Cursor cursor) {
                        if (cursor.getCount() > 0) {
                            do {
                                String title = cursor.getString(cursor.getColumnIndex("title"));

                                // Same "Email" relabelling as in read mode, applied from the
                                // template's title.
                                if (title.equals("Email")) {
                                    text_username.setText("Email Address");
                                    input_username.setHint("Enter your email address...");
                                }

                                int category_id = cursor.getInt(cursor.getColumnIndex("category_id"));
                                String category_name = cursor.getString(cursor.getColumnIndex("category_name"));

                                // Seeds category_selected_id with the template's category, so a
                                // new item keeps it unless the user picks another.
                                category_selected_id = category_id;

                                button_category.setText(category_name);

                                String image = cursor.getString(cursor.getColumnIndex("image"));

                                Bitmap bm = BitmapFactory.decodeFile(new File(getActivity().getFilesDir() + "/images/" + image).getAbsolutePath());

                                text_title.setText(title);
                                back_image.setImageBitmap(bm);
                                front_image.setImageBitmap(bm);
                            }
                            while (cursor.moveToNext());
                        }
                    }
                });

            }

            // A two-step button. In READ_MODE the first press switches to WRITE_MODE, reveals Save
            // and relabels itself Delete; a later press, now in WRITE_MODE, asks for confirmation
            // before deleting.
            button_edit_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == READ_MODE) {
                        button_save.setVisibility(View.VISIBLE);

                        button_save.setText("Save");
                        button_edit_delete.setText("Delete");

                        // Because mode is a field, this assignment is what makes the next press of
                        // the same button take the delete branch.
                        mode = WRITE_MODE;

                        // Enables the inputs and the category picker only now, after the mode
                        // switch, so the values loaded in read mode become editable in place.
                        setStandardWriteMode(input_username,input_password,button_category,input_website,input_notes);

                    }
                    else if (mode == WRITE_MODE){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Delete Password Item");
                        // With setCancelable(false) the back key and taps outside do not close the
                        // dialog; only Yes or No do.
                        builder.setMessage("Are you sure you want to delete this password item?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Deletion is left to ServerSync, given the database, the
                                        // item id and is_synced; its callback asks the host to
                                        // finish.
                                        ServerSync.deleteItem(getActivity(), database, 1, template_or_item_id, is_synced, new ServerSync.Callback() {
                                            @Override
                                            public void onCloseActivity() {
                                                mListener.finishActivity();
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            // Validation runs before anything is encrypted or written: an empty username stops the
            // save first, then an empty password. Website and notes are optional. Only the first
            // failing field gets an error and focus.
            button_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String username = input_username.getText().toString();
                    final String password = input_password.getText().toString();
                    final String website = input_website.getText().toString();
                    final String notes = input_notes.getText().toString();

                    if (username.length() == 0) {
                        input_username.setError("Please enter your username.");
                        input_username.requestFocus();
                        return;
                    }
                    else if (password.length() == 0) {
                        input_password.setError("Please enter your password.");
                        input_password.requestFocus();
                        return;
                    }

                    // Initialised so they are definitely assigned after the try block, where each
                    // is used whether or not encryption succeeded.
                    String encrypted_username = "";
                    String encrypted_password = "";
                    String encrypted_website = "";
                    String encrypted_notes = "";

                    // All four fields are encrypted even when website or notes are empty; the
                    // empty ones are simply not written below.
                    try {
                        encrypted_username = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), username);
                        encrypted_password = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), password);
                        encrypted_website = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), website);
                        encrypted_notes = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), notes);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }

                    // A new item takes its title, image and type from the template row, and its
                    // category from category_selected_id.
                    if (action == TO_ADD) {
                        // Copied into final locals because the anonymous QueryListener classes
                        // below can only capture final or effectively final variables, and the
                        // encrypted_ variables were reassigned in the try block.
                        final String final_username = encrypted_username;
                        final String final_password = encrypted_password;
                        final String final_website = encrypted_website;
                        final String final_notes = encrypted_notes;

                        database.getTemplateItemData(template_or_item_id, new Database.QueryListener() {
                            @Override
                            public void onQueryComplete(Cursor cursor) {
                                if (cursor.getCount() > 0) {
                                    do{
                                        // A fresh RequestParams for each template row. It is
                                        // filled in the nested callback once the new item's id is
                                        // known.
                                        final RequestParams params = new RequestParams();

                                        final String title = cursor.getString(cursor.getColumnIndex("title"));
                                        final String image = cursor.getString(cursor.getColumnIndex("image"));
                                        final String type = cursor.getString(cursor.getColumnIndex("type"));

                                        // The return of insertItem is not used; the new row's id
                                        // is read back through getLastItemId, and both the value
                                        // rows and the request need that id, so the steps must run
                                        // in this order.
                                        database.insertItem(title, image, category_selected_id, type);

                                        database.getLastItemId(new Database.QueryListener() {
                                            @Override
                                            public void onQueryComplete(Cursor cursor) {
                                                if (cursor.getCount() > 0) {
                                                    do {
                                                        int id = cursor.getInt(cursor.getColumnIndex("_id"));

                                                        // Request fields use bracketed keys, item[...] for
                                                        // the item and item_values[i][...] for each value,
                                                        // which RequestParams sends as form fields.
                                                        params.put("item[id]", id);
                                                        params.put("item[title]", title);
                                                        params.put("item[image]", image);
                                                        params.put("item[category_id]", category_selected_id);
                                                        params.put("item[type]", type);

                                                        // Each value is stored with a fixed order: username
                                                        // 1, password 2, website 3, notes 4. The array index
                                                        // is order minus one and is not compacted, so with
                                                        // an empty website and notes "x" the request holds
                                                        // indexes 0, 1 and 3.
                                                        database.insertItemValue(id, "username", final_username, 1);
                                                        params.put("item_values[0][name]", "username");
                                                        params.put("item_values[0][value]", final_username);
                                                        params.put("item_values[0][order]", 1);

                                                        database.insertItemValue(id, "password", final_password, 2);
                                                        params.put("item_values[1][name]", "password");
                                                        params.put("item_values[1][value]", final_password);
                                                        params.put("item_values[1][order]", 2);

                                                        // The length check uses the plain text, not the
                                                        // ciphertext, so an empty website is left out both
                                                        // locally and in the request.
                                                        if (website.length() > 0) {
                                                            database.insertItemValue(id, "website", final_website, 3);
                                                            params.put("item_values[2][name]", "website");
                                                            params.put("item_values[2][value]", final_website);
                                                            params.put("item_values[2][order]", 3);
                                                        }

                                                        if (notes.length() > 0) {
                                                            database.insertItemValue(id, "notes", final_notes, 4);
                                                            params.put("item_values[3][name]", "notes");
                                                            params.put("item_values[3][value]", final_notes);
                                                            params.put("item_values[3][order]", 4);
                                                        }

                                                        // ServerSync.addItem gets the params together with
                                                        // the database and the new id; its callback asks the
                                                        // host to finish.
                                                        ServerSync.addItem(getActivity(), database, params, 1, id, new ServerSync.Callback() {
                                                            @Override
                                                            public void onCloseActivity() {
                                                                mListener.finishActivity();
                                                            }
                                                        });
                                                    }
                                                    while (cursor.moveToNext());
                                                }
                                            }
                                        });

                                    }
                                    while (cursor.moveToNext());
                                }
                            }
                        });
                    }
                    else if (action == TO_EDIT) {
                        // Edit changes only the category on the item row itself; the stored title,
                        // image and type are kept.
                        RequestParams params = new RequestParams();
                        params.put("type_of_update", "standard");

                        database.updateItem(template_or_item_id, category_selected_id);
                        params.put("item[id]", template_or_item_id);
                        params.put("item[category_id]", category_selected_id);

                        // All value rows are deleted and then rewritten, so a website or notes
                        // field that the user cleared disappears instead of keeping its old value.
                        // Orders and indexes follow the same scheme as the add path.
                        database.deleteAllItemValues(template_or_item_id);

                        // Values are rewritten under the existing item id, so no id lookup is
                        // needed here, unlike the add path.
                        database.insertItemValue(template_or_item_id, "username", encrypted_username, 1);
                        params.put("item_values[0][name]", "username");
                        params.put("item_values[0][value]", encrypted_username);
                        params.put("item_values[0][order]", 1);

                        database.insertItemValue(template_or_item_id, "password", encrypted_password, 2);
                        params.put("item_values[1][name]", "password");
                        params.put("item_values[1][value]", encrypted_password);
                        params.put("item_values[1][order]", 2);

                        if (website.length() > 0) {
                            database.insertItemValue(template_or_item_id, "website", encrypted_website, 3);
                            params.put("item_values[2][name]", "website");
                            params.put("item_values[2][value]", encrypted_website);
                            params.put("item_values[2][order]", 3);
                        }

                        if (notes.length() > 0) {
                            database.insertItemValue(template_or_item_id, "notes", encrypted_notes, 4);
                            params.put("item_values[3][name]", "notes");
                            params.put("item_values[3][value]", encrypted_notes);
                            params.put("item_values[3][order]", 4);
                        }

                        // ServerSync.editItem gets the params, the item id, the update kind and
                        // the is_synced flag read when the item loaded; its callback asks the host
                        // to finish.
                        ServerSync.editItem(getActivity(), database, params, 1, template_or_item_id, "standard", is_synced, new ServerSync.Callback() {
                            @Override
                            public void onCloseActivity() {
                                mListener.finishActivity();
                            }
                        });

                    }
                }
            });
        }
        else if (type_of_item == TYPE_CREDIT) {
            // Same structure as the standard branch with card fields in place of login fields; the
            // category, images, title and mode switch behave the same way.
            view = inflater.inflate(R.layout.fragment_password_item_detail_credit, container, false);

            final ImageView back_image = (ImageView) view.findViewById(R.id.back_image);
            final ImageView front_image = (ImageView) view.findViewById(R.id.front_image);

            final TextView text_title = (TextView) view.findViewById(R.id.title);

            final EditText input_card_number = (EditText) view.findViewById(R.id.input_card_number);
            final EditText input_valid_from_date = (EditText) view.findViewById(R.id.input_valid_from_date);
            final EditText input_expiry_date = (EditText) view.findViewById(R.id.input_expiry_date);
            final EditText input_name_on_card = (EditText) view.findViewById(R.id.input_name_on_card);

            final Button button_category = (Button) view.findViewById(R.id.button_category);

            final EditText input_notes = (EditText) view.findViewById(R.id.input_notes);

            final Button button_save = (Button) view.findViewById(R.id.button_save);
            final Button button_edit_delete = (Button) view.findViewById(R.id.button_edit_delete);

            // Read mode for a card: Save is hidden, the five inputs and the category picker are
            // locked, then the stored item is loaded by id.
            if (mode == READ_MODE) {
                button_save.setVisibility(View.GONE);

                setCreditReadMode(input_card_number,input_valid_from_date,input_expiry_date,input_name_on_card,button_category,input_notes);

                database.getItemData(template_or_item_id, new Database.QueryListener() {
                    @Override
                    public void onQueryComplete(Cursor cursor) {
                        if (cursor.getCount() > 0) {
                            do {
                                String title = cursor.getString(cursor.getColumnIndex("title"));

                                int category_id = cursor.getInt(cursor.getColumnIndex("category_id"));
                                String category_name = cursor.getString(cursor.getColumnIndex("category_name"));

                                // Same favourite and sync flag handling as the standard branch,
                                // and again the menu is enabled only after the row is read.
                                if (cursor.getString(cursor.getColumnIndex("is_favourite")).equals("y")) {
                                    is_favourite = true;
                                }

                                setHasOptionsMenu(true);

                                if (cursor.getString(cursor.getColumnIndex("is_synced")).equals("y")) {
                                    is_synced = true;
                                }

                                String image = cursor.getString(cursor.getColumnIndex("image"));

                                Bitmap bm = BitmapFactory.decodeFile(new File(getActivity().getFilesDir() + "/images/" + image).getAbsolutePath());

                                text_title.setText(title);
                                back_image.setImageBitmap(bm);
                                front_image.setImageBitmap(bm);

                                category_selected_id = category_id;
                                button_category.setText(category_name);

                                // Values are requested only after the item row has been read, as
                                // in the standard branch.
                                database.getItemValueData(template_or_item_id, new Database.QueryListener() {
                                    @Override
                                    public void onQueryComplete(Cursor cursor) {
                                        if (cursor.getCount() > 0) {
                                            do {
                                                String name = cursor.getString(cursor.getColumnIndex("name"));
                                                String value = cursor.getString(cursor.getColumnIndex("value"));

                                                // If decryption throws, the field shows the
                                                // stored value as it is, so a save keeps it.
                                                String decrypted_value = value;
                                                try {
                                                    decrypted_value = AESCrypt.decrypt(AppUserItem.getAppSalt(getActivity()), value);
                                                } catch (GeneralSecurityException e) {
                                                    e.printStackTrace();
                                                }

                                                // The names card_number, valid_from_date,
                                                // expiry_date, name_on_card and notes map to the
                                                // five inputs; any other name, such as a standard
                                                // item's username, is ignored here.
                                                if (name.equals("card_number")) {
                                                    input_card_number.setText(decrypted_value);
                                                }

                                                if (name.equals("valid_from_date")) {
                                                    input_valid_from_date.setText(decrypted_value);
                                                }

                                                if (name.equals("expiry_date")) {
                                                    input_expiry_date.setText(decrypted_value);
                                                }

                                                if (name.equals("name_on_card")) {
                                                    input_name_on_card.setText(decrypted_value);
                                                }

                                                if (name.equals("notes")) {
                                                    input_notes.setText(decrypted_value);
                                                }
                                            }
                                            while (cursor.moveToNext());
                                        }
                                    }
                                });
                            }
                            while (cursor.moveToNext());
                        }
                    }
                });

            }
            else if (mode == WRITE_MODE){
                // Write mode for a card starts from a template with the edit/delete button hidden
                // and the inputs enabled.
                button_edit_delete.setVisibility(View.GONE);

                setCreditWriteMode(input_card_number,input_valid_from_date,input_expiry_date,input_name_on_card,button_category,input_notes);

                // Loads the template's title, category and image; unlike the standard branch there
                // is no relabelling by title here.
                database.getTemplateItemData(template_or_item_id, new Database.QueryListener() {
                    @Override
                    public void onQueryComplete(Cursor cursor) {
                        if (cursor.getCount() > 0) {
                            do {
                                String title = cursor.getString(cursor.getColumnIndex("title"));

                                int category_id = cursor.getInt(cursor.getColumnIndex("category_id"));
                                String category_name = cursor.getString(cursor.getColumnIndex("category_name"));

                                category_selected_id = category_id;

                                button_category.setText(category_name);

                                String image = cursor.getString(cursor.getColumnIndex("image"));

                                Bitmap bm = BitmapFactory.decodeFile(new File(getActivity().getFilesDir() + "/images/" + image).getAbsolutePath());

                                text_title.setText(title);
                                back_image.setImageBitmap(bm);
                                front_image.setImageBitmap(bm);
                            }
                            while (cursor.moveToNext());
                        }
                    }
                });

            }

            // Same two-step behaviour as the standard button: the first press in READ_MODE
            // switches to editing, a press in WRITE_MODE opens the delete confirmation.
            button_edit_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == READ_MODE) {

                        button_save.setVisibility(View.VISIBLE);

                        button_save.setText("Save");
                        button_edit_delete.setText("Delete");

                        mode = WRITE_MODE;

                        setCreditWriteMode(input_card_number,input_valid_from_date,input_expiry_date,input_name_on_card,button_category,input_notes);
                    }
                    else if (mode == WRITE_MODE){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Delete Password Item");
                        builder.setMessage("Are you sure you want to delete this password item?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Deletes the card through ServerSync with the same
                                        // arguments as a standard item, then asks the host to
                                        // finish.
                                        ServerSync.deleteItem(getActivity(), database, 1, template_or_item_id, is_synced, new ServerSync.Callback() {
                                            @Override
                                            public void onCloseActivity() {
                                                mListener.finishActivity();
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            // Four required fields are checked in order: card number, valid from date, expiry
            // date, name on card. Notes is the only optional one. For example an empty expiry date
            // with everything else filled flags only the expiry field.
            button_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String card_number = input_card_number.getText().toString();
                    final String valid_from_date = input_valid_from_date.getText().toString();
                    final String expiry_date = input_expiry_date.getText().toString();
                    final String name_on_card = input_name_on_card.getText().toString();
                    final String notes = input_notes.getText().toString();

                    if (card_number.length() == 0) {
                        input_card_number.setError("Please enter your card number.");
                        input_card_number.requestFocus();
                        return;
                    }
                    else if (valid_from_date.length() == 0) {
                        input_valid_from_date.setError("Please enter your valid from date.");
                        input_valid_from_date.requestFocus();
                        return;
                    }
                    else if (expiry_date.length() == 0) {
                        input_expiry_date.setError("Please enter your expiry date.");
                        input_expiry_date.requestFocus();
                        return;
                    }
                    else if (name_on_card.length() == 0) {
                        input_name_on_card.setError("Please enter your name on card.");
                        input_name_on_card.requestFocus();
                        return;
                    }

                    // Initialised so each is definitely assigned after the try block.
                    String encrypted_card_number = "";
                    String encrypted_valid_from_date = "";
                    String encrypted_expiry_date = "";
                    String encrypted_name_on_card = "";
                    String encrypted_notes = "";

                    // Every field, notes included, is encrypted with the app salt before any
                    // write.
                    try {
                        encrypted_card_number = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), card_number);
                        encrypted_valid_from_date = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), valid_from_date);
                        encrypted_expiry_date = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), expiry_date);
                        encrypted_name_on_card = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), name_on_card);
                        encrypted_notes = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), notes);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }

                    // A new card copies the template's title, image and type and uses
                    // category_selected_id, through the same insert-then-fetch-id sequence as the
                    // standard add.
                    if (action == TO_ADD) {
                        final String final_card_number = encrypted_card_number;
                        final String final_valid_from_date = encrypted_valid_from_date;
                        final String final_expiry_date = encrypted_expiry_date;
                        final String final_name_on_card = encrypted_name_on_card;
                        final String final_notes = encrypted_notes;

                        database.getTemplateItemData(template_or_item_id, new Database.QueryListener() {
                            @Override
                            public void onQueryComplete(Cursor cursor) {
                                if (cursor.getCount() > 0) {
                                    do{
                                        // A fresh RequestParams for each template row, filled once
                                        // the new item's id is read back.
                                        final RequestParams params = new RequestParams();

                                        final String title = cursor.getString(cursor.getColumnIndex("title"));
                                        final String image = cursor.getString(cursor.getColumnIndex("image"));
                                        final String type = cursor.getString(cursor.getColumnIndex("type"));

                                        database.insertItem(title, image, category_selected_id, type);

                                        database.getLastItemId(new Database.QueryListener() {
                                            @Override
                                            public void onQueryComplete(Cursor cursor) {
                                                if (cursor.getCount() > 0) {
                                                    do {
                                                        int id = cursor.getInt(cursor.getColumnIndex("_id"));

                                                        params.put("item[id]", id);
                                                        params.put("item[title]", title);
                                                        params.put("item[image]", image);
                                                        params.put("item[category_id]", category_selected_id);
                                                        params.put("item[type]", type);

                                                        // Orders here are card_number 1, valid_from_date 2,
                                                        // expiry_date 3, name_on_card 4 and notes 5, with
                                                        // array index order minus one. The four required
                                                        // values are always written; notes only when the
                                                        // user typed something, at index 4.
                                                        database.insertItemValue(id, "card_number", final_card_number, 1);
                                                        params.put("item_values[0][name]", "card_number");
                                                        params.put("item_values[0][value]", final_card_number);
                                                        params.put("item_values[0][order]", 1);

                                                        database.insertItemValue(id, "valid_from_date", final_valid_from_date, 2);
                                                        params.put("item_values[1][name]", "valid_from_date");
                                                        params.put("item_values[1][value]", final_valid_from_date);
                                                        params.put("item_values[1][order]", 2);

                                                        database.insertItemValue(id, "expiry_date", final_expiry_date, 3);
                                                        params.put("item_values[2][name]", "expiry_date");
                                                        params.put("item_values[2][value]", final_expiry_date);
                                                        params.put("item_values[2][order]", 3);

                                                        database.insertItemValue(id, "name_on_card", final_name_on_card, 4);
                                                        params.put("item_values[3][name]", "name_on_card");
                                                        params.put("item_values[3][value]", final_name_on_card);
                                                        params.put("item_values[3][order]", 4);

                                                        if (notes.length() > 0) {
                                                            database.insertItemValue(id, "notes", final_notes, 5);
                                                            params.put("item_values[4][name]", "notes");
                                                            params.put("item_values[4][value]", final_notes);
                                                            params.put("item_values[4][order]", 5);
                                                        }

                                                        // Sends the new card through ServerSync.addItem; its
                                                        // callback asks the host to finish.
                                                        ServerSync.addItem(getActivity(), database, params, 1, id, new ServerSync.Callback() {
                                                            @Override
                                                            public void onCloseActivity() {
                                                                mListener.finishActivity();
                                                            }
                                                        });
                                                    }
                                                    while (cursor.moveToNext());
                                                }
                                            }
                                        });

                                    }
                                    while (cursor.moveToNext());
                                }
                            }
                        });
                    }
                    else if (action == TO_EDIT) {
                        // Rebuilds the card the same way as the standard edit: update the
                        // category, delete every value row, then reinsert the four required values
                        // and notes if present.
                        RequestParams params = new RequestParams();
                        params.put("type_of_update", "standard");

                        database.updateItem(template_or_item_id, category_selected_id);
                        params.put("item[id]", template_or_item_id);
                        params.put("item[category_id]", category_selected_id);

                        // Deleting first means a cleared notes field leaves no old notes row
                        // behind.
                        database.deleteAllItemValues(template_or_item_id);

                        database.insertItemValue(template_or_item_id, "card_number", encrypted_card_number, 1);
                        params.put("item_values[0][name]", "card_number");
                        params.put("item_values[0][value]", encrypted_card_number);
                        params.put("item_values[0][order]", 1);

                        database.insertItemValue(template_or_item_id, "valid_from_date", encrypted_valid_from_date, 2);
                        params.put("item_values[1][name]", "valid_from_date");
                        params.put("item_values[1][value]", encrypted_valid_from_date);
                        params.put("item_values[1][order]", 2);

                        database.insertItemValue(template_or_item_id, "expiry_date", encrypted_expiry_date, 3);
                        params.put("item_values[2][name]", "expiry_date");
                        params.put("item_values[2][value]", encrypted_expiry_date);
                        params.put("item_values[2][order]", 3);

                        database.insertItemValue(template_or_item_id, "name_on_card", encrypted_name_on_card, 4);
                        params.put("item_values[3][name]", "name_on_card");
                        params.put("item_values[3][value]", encrypted_name_on_card);
                        params.put("item_values[3][order]", 4);

                        if (notes.length() > 0) {
                            database.insertItemValue(template_or_item_id, "notes", encrypted_notes, 5);
                            params.put("item_values[4][name]", "notes");
                            params.put("item_values[4][value]", encrypted_notes);
                            params.put("item_values[4][order]", 5);
                        }

                        // Hands the edit to ServerSync with the is_synced flag read when the card
                        // loaded; its callback asks the host to finish.
                        ServerSync.editItem(getActivity(), database, params, 1, template_or_item_id, "standard", is_synced, new ServerSync.Callback() {
                            @Override
                            public void onCloseActivity() {
                                mListener.finishActivity();
                            }
                        });

                    }
                }
            });
        }

        // Returns the inflated layout; its fields are filled later as the query callbacks run.
        return view;
    }

    /**
     * Opens an MGDialog listing all password categories; tapping a row reports that row's id and
     * title to listener and dismisses the dialog. The list categories is shared by the adapter and
     * the click handler, so a tapped position indexes the same list that is shown.
     */
    private void showCategoryDialog (final CategorySelectedListener listener) {
        final ArrayList categories = new ArrayList();

        MGDialog category_dialog = new MGDialog(getActivity(), R.layout.dialog_listview, false) {

            @Override
            protected void initView(final Dialog dialog, View view) {
                final ListView list = (ListView) view.findViewById(R.id.list);

                // Each category row becomes a PasswordListItem built with the "category" tag.
                // After each added row the list gets a new CategoryAdapter over the same list, so
                // the adapter left in place shows every category.
                database.getAllPasswordCategories(new Database.QueryListener() {
                    @Override
                    public void onQueryComplete(Cursor cursor) {
                        if (cursor.getCount() > 0) {
                            do {
                                categories.add(new PasswordListItem(getActivity(), cursor, "category"));

                                CategoryAdapter adapter = new CategoryAdapter(getActivity(), R.layout.row_category_item, categories);
                                list.setAdapter(adapter);
                            }
                            while (cursor.moveToNext());
                        }
                    }
                });

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The casts are needed because categories is a raw ArrayList.
                        int category_id = ((PasswordListItem) categories.get(position)).getId();
                        String category_title = ((PasswordListItem) categories.get(position)).getTitle();

                        listener.onCategorySelected(category_id, category_title);

                        dialog.dismiss();
                    }
                });
            }
        };

        // Unlike the delete confirmation this dialog is cancelable, so back dismisses it without
        // calling listener and the category stays as it was.
        category_dialog.setCancelable(true);
        category_dialog.show();
    }

    /**
     * Runs only after setHasOptionsMenu(true), which is called when a stored item row is read. For
     * TO_ADD nothing is inflated, so fav_menu_item stays unset.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (action != TO_ADD) {
            inflater.inflate(R.menu.menu_password_item, menu);

            fav_menu_item = menu.findItem(R.id.action_favourite);

            // is_favourite is already set when this runs, because the menu was enabled in the same
            // callback after the flag was read from the row.
            if (is_favourite) {
                fav_menu_item.setIcon(getResources().getDrawable(R.drawable.icon_favourite_selected));
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Toggles favourite: the icon, the in-memory flag and the local row are updated first, then
     * ServerSync.favouriteItem receives the new state. For example a favourite item tapped once
     * shows icon_favourite, is marked not favourite locally and is sent with false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_favourite) {
            if (is_favourite) {
                fav_menu_item.setIcon(getResources().getDrawable(R.drawable.icon_favourite));

                is_favourite = false;

                database.setItemAsNotFavourite(template_or_item_id);
            }
            else {
                fav_menu_item.setIcon(getResources().getDrawable(R.drawable.icon_favourite_selected));

                is_favourite = true;

                database.setItemAsFavourite(template_or_item_id);
            }

            // The callback is empty, so the screen stays open after the favourite change is passed
            // on.
            ServerSync.favouriteItem(getActivity(), database, template_or_item_id, is_favourite, new ServerSync.Callback() {
                @Override
                public void onCloseActivity() {

                }
            });

            // Returning true marks the event handled; any other item falls through to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Disables the four inputs and removes the category button's click listener, so the category
     * cannot be changed while viewing.
     */
    private void setStandardReadMode(EditText username_input, EditText password_input, Button category_button, EditText website_input, EditText notes_input)
    {
        username_input.setEnabled(false);
        password_input.setEnabled(false);
        category_button.setOnClickListener(null);
        website_input.setEnabled(false);
        notes_input.setEnabled(false);
    }

    /**
     * Enables the inputs and wires the category button to the dialog; the chosen title replaces
     * the button text and its id becomes category_selected_id for the next save.
     */
    private void setStandardWriteMode(EditText username_input, EditText password_input, final Button button_category, EditText website_input, EditText notes_input)
    {
        username_input.setEnabled(true);
        password_input.setEnabled(true);

        button_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryDialog(new CategorySelectedListener() {
                    @Override
                    public void onCategorySelected(int category_id, String category_title) {
                        button_category.setText(category_title);

                        category_selected_id = category_id;
                    }
                });
            }
        });

        website_input.setEnabled(true);
        notes_input.setEnabled(true);
    }

    /**
     * The card counterpart of setStandardReadMode: disables all five inputs and removes the
     * category button's click listener.
     */
    private void setCreditReadMode(EditText card_number_input, EditText valid_from_date_input, EditText expiry_date_input, EditText name_on_card_input, Button category_button, EditText notes_input)
    {
        card_number_input.setEnabled(false);
        valid_from_date_input.setEnabled(false);
        expiry_date_input.setEnabled(false);
        name_on_card_input.setEnabled(false);
        category_button.setOnClickListener(null);
        notes_input.setEnabled(false);
    }

    /**
     * The card counterpart of setStandardWriteMode: enables the inputs and lets the category
     * dialog set both the button text and category_selected_id.
     */
    private void setCreditWriteMode(EditText card_number_input, EditText valid_from_date_input, EditText expiry_date_input, EditText name_on_card_input, final Button button_category, EditText notes_input)
    {
        card_number_input.setEnabled(true);
        valid_from_date_input.setEnabled(true);
        expiry_date_input.setEnabled(true);
        name_on_card_input.setEnabled(true);

        button_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryDialog(new CategorySelectedListener() {
                    @Override
                    public void onCategorySelected(int category_id, String category_title) {
                        button_category.setText(category_title);

                        category_selected_id = category_id;
                    }
                });
            }
        });

        notes_input.setEnabled(true);
    }

    /**
     * The host activity must implement OnFragmentInteractionListener, otherwise attaching fails
     * with a RuntimeException naming the context. Every add, edit and delete ends by calling its
     * finishActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Clears the host reference set in onAttach, so the fragment does not hold on to the activity
     * after it is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity; finishActivity is called from the ServerSync callbacks
     * after add, edit and delete.
     */
    public interface OnFragmentInteractionListener {
        void finishActivity();
    }

    /**
     * Reads straight from the list it is given: the superclass is built without data, so getCount
     * and getView are overridden to use categories instead.
     */
    private class CategoryAdapter extends ArrayAdapter
    {
        private ArrayList<PasswordListItem> categories;

        public CategoryAdapter(Context context, int textViewResourceId, ArrayList<PasswordListItem> categories)
        {
            super(context, textViewResourceId);
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is passed in and inflates row_category_item only
            // when convertView is null.
            View row = convertView;

            if (row == null)
            {
                row = View.inflate(getContext(), R.layout.row_category_item, null);
            }

            // The position indexes the same list the click handler reads, so the displayed title
            // and the reported id belong to the same entry.
            PasswordListItem category = categories.get(position);
            if (category != null) {
                TextView title = (TextView) row.findViewById(R.id.name);
                title.setText(category.getTitle());
            }

            return row;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * A single row layout, so the list can recycle any row for any position.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }
}
