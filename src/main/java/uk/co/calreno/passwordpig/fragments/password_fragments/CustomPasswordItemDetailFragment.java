/*
 * Shows, creates and edits one custom password item: a title, an image, a category, any number of
 * named field values and notes. Field values and notes are encrypted with AESCrypt before they
 * reach the database or the server. newInstance packs mode, action and item id into arguments,
 * onCreate unpacks them, and onCreateView either loads the item into disabled views or prepares
 * editable ones. The save button validates the input, writes through Database, then hands a
 * RequestParams bundle to ServerSync, whose callback finishes the host through
 * OnFragmentInteractionListener. Picked photos arrive through receiveImageFromCameraOrGallery and
 * are copied into the app's images folder only when the item is saved.
 */
package uk.co.calreno.passwordpig.fragments.password_fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.scottyab.aescrypt.AESCrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.activities.PasswordActivity;
import uk.co.calreno.passwordpig.lib.Constants;
import uk.co.calreno.passwordpig.lib.Database;
import uk.co.calreno.passwordpig.lib.MGDialog;
import uk.co.calreno.passwordpig.lib.ServerSync;
import uk.co.calreno.passwordpig.models.AppUserItem;
import uk.co.calreno.passwordpig.models.PasswordListItem;

/**
 * mode can change from READ_MODE to WRITE_MODE while the fragment lives, but action is assigned
 * only in onCreate and never changes afterwards.
 */
public class CustomPasswordItemDetailFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its four arguments and onCreate reads them back.
     */
    private static final String MODE = "mode";
    private static final String ACTION = "action";
    private static final String ITEM_ID = "item_id";
    private static final String TYPE_OF_ITEM = "type_of_item";

    /**
     * Values for mode: read mode shows a stored item with its inputs disabled, write mode enables
     * them and shows the save button.
     */
    public static final int READ_MODE = 1;
    public static final int WRITE_MODE = 2;

    /**
     * Values for action, checked by the save button to choose between inserting a new item and
     * updating item_id in place, and by onCreateOptionsMenu to skip the menu for a new item.
     */
    public static final int TO_ADD = 1;
    public static final int TO_EDIT = 2;

    /**
     * Request code passed to ActivityCompat.requestPermissions; the outcome of that request is
     * delivered to the activity under this code.
     */
    public static final int REQUESTING_PERMISSIONS = 192;

    private int mode;
    private int action;
    private int item_id;
    private int type_of_item;

    /**
     * Stays 0 until a category is loaded or picked, and the save button refuses any value below 1.
     */
    private int category_selected_id;
    private Database database;
    private MenuItem fav_menu_item;
    private boolean is_favourite = false;

    private LayoutInflater layoutInflater;
    /**
     * Image file name stored with the item; the save button sets it either from the picked photo
     * or from the selected category.
     */
    private String filename;
    /**
     * Every custom field row view, in the same order as in the layout; save reads titles and
     * values from here, and the position in this list becomes the stored order.
     */
    private ArrayList<View> custom_fields;
    /**
     * Photo file handed over by receiveImageFromCameraOrGallery; save copies it into the images
     * folder and then deletes it.
     */
    private File image_back_from_source;

    private ImageView image_upload;
    /**
     * image_has_changed tells the edit path to rewrite the image column. custom_image_set makes
     * save use image_back_from_source instead of the category image, and stops a category pick
     * from replacing the preview.
     */
    private boolean image_has_changed = false;
    private boolean custom_image_set = false;
    /**
     * Read from the item's is_synced column in read mode and passed to the server delete and edit
     * calls.
     */
    private boolean is_synced = false;

    private OnFragmentInteractionListener mListener;

    public CustomPasswordItemDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mode actual mode (read or write).
     * @param action button selected.
     * @param item_id item selected.
     * @return A new instance of fragment CustomPasswordItemDetailFragment.
     */
    public static CustomPasswordItemDetailFragment newInstance(int mode, int action, int item_id, int type_of_item) {
        // Arguments go into a Bundle rather than fields so that Android can restore them when it
        // recreates the fragment through the empty constructor.
        CustomPasswordItemDetailFragment fragment = new CustomPasswordItemDetailFragment();
        Bundle args = new Bundle();
        args.putInt(MODE, mode);
        args.putInt(ACTION, action);
        args.putInt(ITEM_ID, item_id);
        args.putInt(TYPE_OF_ITEM, type_of_item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays 0, which matches neither mode, so onCreateView then
        // neither loads data nor calls setReadMode or setWriteMode.
        if (getArguments() != null) {
            mode = getArguments().getInt(MODE);
            action = getArguments().getInt(ACTION);
            item_id = getArguments().getInt(ITEM_ID);
            type_of_item = getArguments().getInt(TYPE_OF_ITEM);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_item_detail_custom, container, false);

        // The inflater is kept for the add-field listener in setWriteMode. A fresh field list and
        // database helper are made each time the view is built.
        layoutInflater = inflater;
        custom_fields = new ArrayList<>();
        database = new Database(getActivity());

        // All of these views are final so that the query callbacks and click listeners below can
        // reach them.
        final EditText input_title = (EditText) view.findViewById(R.id.input_title);
        final LinearLayout layout_photo_upload = (LinearLayout) view.findViewById(R.id.layout_photo_upload);
        image_upload = (ImageView) view.findViewById(R.id.image_upload);
        final ImageView image_upload_edit_photo = (ImageView) view.findViewById(R.id.image_upload_edit_photo);
        final Button button_category = (Button) view.findViewById(R.id.button_category);
        final LinearLayout layout_custom_fields = (LinearLayout) view.findViewById(R.id.layout_custom_fields);
        final ImageView image_add_field = (ImageView) view.findViewById(R.id.image_add_field);
        final EditText input_notes = (EditText) view.findViewById(R.id.input_notes);
        final Button save_button = (Button) view.findViewById(R.id.button_save);
        final Button edit_delete_button = (Button) view.findViewById(R.id.button_edit_delete);

        // The values query is started only from inside the item query's callback, so field rows
        // are built after the title, image and category have been filled in.
        if (mode == READ_MODE) {
            save_button.setVisibility(View.GONE);
            // Read data from DB and populate UI
            // Get Item details
            database.getItemData(item_id, new Database.QueryListener() {
                @Override
                public void onQueryComplete(Cursor cursor) {
                    // An empty cursor leaves the views blank. Otherwise each row writes into the
                    // same views, so the last row is the one shown.
                    if (cursor.getCount() > 0) {
                        do {
                            String title = cursor.getString(cursor.getColumnIndex("title"));
                            int category_id = cursor.getInt(cursor.getColumnIndex("category_id"));
                            String category_name = cursor.getString(cursor.getColumnIndex("category_name"));

                            // The flag is stored as the text y, and any other text leaves the
                            // boolean false. The options menu is requested only here, after
                            // is_favourite is known, so onCreateOptionsMenu can pick the right
                            // icon.
                            if (cursor.getString(cursor.getColumnIndex("is_favourite")).equals("y")) {
                                is_favourite = true;
                            }
                            setHasOptionsMenu(true);

                            if (cursor.getString(cursor.getColumnIndex("is_synced")).equals("y")) {
                                is_synced = true;
                            }

                            String image = cursor.getString(cursor.getColumnIndex("image"));
                            // The image is read from the images folder under the app's files
                            // directory. A name matching a category image marks the item as having
                            // no custom photo; for example, categorybanks.png gives
                            // custom_image_set false.
                            Bitmap bitmap_img = BitmapFactory.decodeFile(new File(getActivity().getFilesDir() + "/images/" + image).getAbsolutePath()); // read the file
                            custom_image_set = !isDefaultImage(image);

                            input_title.setText(title);
                            image_upload.setImageBitmap(bitmap_img);
                            // Keeping the loaded id lets save pass validation without the user
                            // picking the category again.
                            category_selected_id = category_id;
                            button_category.setText(category_name);

                            // Get Item values (custom fields and notes)
                            database.getItemValueData(item_id, new Database.QueryListener() {
                                @Override
                                public void onQueryComplete(Cursor values_cursor) {
                                    if (values_cursor.getCount() > 0) {
                                        do {
                                            String name = values_cursor.getString(values_cursor.getColumnIndex("name"));
                                            // The stored value is ciphertext and is decrypted with
                                            // the app salt obtained from AppUserItem.
                                            String encrypted_value = values_cursor.getString(values_cursor.getColumnIndex("value"));
                                            String value;
                                            try {
                                                // Values are encrypted with the app salt. A failed
                                                // decryption shows the stored value as it is, so a
                                                // save keeps it, rather than aborting the load.
                                                value = AESCrypt.decrypt(AppUserItem.getAppSalt(getActivity()), encrypted_value);
                                            } catch (GeneralSecurityException e) {
                                                e.printStackTrace();
                                                value = encrypted_value;
                                            }

                                            // The row named notes fills the notes box. Every other
                                            // row becomes a new field view, added both to the
                                            // layout and to custom_fields so that save sees it.
                                            if (name.equals("notes")) {
                                                input_notes.setText(value);
                                            } else {
                                                // Inflated with no parent, then attached by addView
                                                // on the next line.
                                                View field_custom = inflater.inflate(R.layout.field_custom_item, null);
                                                layout_custom_fields.addView(field_custom);
                                                custom_fields.add(field_custom);

                                                EditText input_field_title = (EditText) field_custom.findViewById(R.id.input_field_title);
                                                EditText input_field_value = (EditText) field_custom.findViewById(R.id.input_field_value);
                                                input_field_title.setText(name);
                                                input_field_value.setText(value);
                                            }
                                        } while (values_cursor.moveToNext());

                                        // Fields are disabled only after all value rows have been
                                        // inflated, because setReadMode walks custom_fields. When
                                        // there are no value rows, this call is not made.
                                        setReadMode(input_title, layout_photo_upload, image_upload, image_upload_edit_photo, button_category, image_add_field, input_notes);
                                    }
                                }
                            });
                        } while (cursor.moveToNext());
                    }
                }
            });
        } else if (mode == WRITE_MODE) {
            // A fragment that starts in write mode hides this button, so delete can only be
            // reached by switching over from read mode.
            edit_delete_button.setVisibility(View.GONE);
            setWriteMode(input_title, layout_photo_upload, image_upload, image_upload_edit_photo, button_category, image_add_field, input_notes, layout_custom_fields);

            if (action == TO_ADD) {
                // Start with one empty custom field
                View field_custom = inflater.inflate(R.layout.field_custom_item, null);
                custom_fields.add(field_custom);
                layout_custom_fields.addView(field_custom);
            }
        }

        // In read mode the first tap switches to write mode and relabels both buttons. In write
        // mode a tap asks for confirmation before deleting.
        edit_delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == READ_MODE) {
                    save_button.setVisibility(View.VISIBLE);
                    save_button.setText("Save");
                    edit_delete_button.setText("Delete");
                    // Changing mode here is what makes the next tap on this button open the delete
                    // dialog instead.
                    mode = WRITE_MODE;
                    setWriteMode(input_title, layout_photo_upload, image_upload, image_upload_edit_photo, button_category, image_add_field, input_notes, layout_custom_fields);
                } else if (mode == WRITE_MODE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Delete Password Item");
                    builder.setMessage("Are you sure you want to delete this password item?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // On Yes, deletion goes through ServerSync with item_id and
                                    // is_synced, and the host is finished only from its callback.
                                    ServerSync.deleteItem(getActivity(), database, 1, item_id, is_synced, new ServerSync.Callback() {
                                        @Override
                                        public void onCloseActivity() {
                                            mListener.finishActivity();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                }
            }
        });

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String title = input_title.getText().toString();
                final String notes = input_notes.getText().toString();

                // The title must be non-empty and a category chosen. Each failure marks the
                // offending view and returns before anything is written.
                if (title.length() == 0) {
                    input_title.setError("Please enter custom title.");
                    input_title.requestFocus();
                    return;
                }

                if (category_selected_id < 1) {
                    button_category.setError("Please select a category.");
                    button_category.requestFocus();
                    return;
                }

                // Notes are encrypted up front because both branches store them. If encryption
                // throws, an empty string is used in their place.
                String encrypted_notes;
                try {
                    encrypted_notes = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), notes);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    encrypted_notes = "";
                }

                // When adding, the item row is inserted first, then its new id is fetched so the
                // value rows and the server request can use it.
                if (action == TO_ADD) {
                    final RequestParams params = new RequestParams();

                    // A picked photo is copied into the images folder under its own name and
                    // attached to the request as custom_image. Without one, the category image
                    // name is stored instead; for example, category 4 stores categorycards.png.
                    if (custom_image_set) {
                        filename = image_back_from_source.getName();
                        File images_dir = new File(getActivity().getFilesDir() + "/images/");
                        File image_file = new File(images_dir, filename);
                        try {
                            copyFileUsingStream(image_back_from_source, image_file);
                            // The source is deleted only after the copy succeeds, so a failed copy
                            // keeps the picked photo available for another save.
                            image_back_from_source.delete();
                            database.insertItem(title, filename, category_selected_id, "custom");
                            params.put("custom_image", image_file);
                        } catch (IOException e) {
                            // Without the picture no item row is inserted, so nothing is saved.
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "The picture could not be saved.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        filename = getCategoryImageName(category_selected_id);
                        database.insertItem(title, filename, category_selected_id, "custom");
                    }

                    // A final copy lets the query callback below read the encrypted notes.
                    final String final_notes = encrypted_notes;
                    // This must run after insertItem above, because the id it reads is used for
                    // both the local value rows and the server request.
                    database.getLastItemId(new Database.QueryListener() {
                        @Override
                        public void onQueryComplete(Cursor cursor) {
                            // params already holds custom_image when a photo was set, so the item
                            // fields are added to the same request.
                            if (cursor.getCount() > 0) {
                                do {
                                    int new_item_id = cursor.getInt(cursor.getColumnIndex("_id"));

                                    params.put("item[id]", new_item_id);
                                    params.put("item[title]", title);
                                    params.put("item[image]", filename);
                                    params.put("item[category_id]", category_selected_id);
                                    params.put("item[type]", "custom");

                                    // order counts from 1 and each params index is order minus 1,
                                    // so values take consecutive slots. Two fields get orders 1
                                    // and 2 at indexes 0 and 1, and notes then take order 3 at
                                    // index 2.
                                    int order = 1;
                                    for (View field_custom : custom_fields) {
                                        EditText input_field_title = (EditText) field_custom.findViewById(R.id.input_field_title);
                                        EditText input_field_value = (EditText) field_custom.findViewById(R.id.input_field_value);
                                        String field_title = input_field_title.getText().toString();
                                        String field_value = input_field_value.getText().toString();

                                        // Blank titles and values are saved as a dash, so every
                                        // field passes the length check below and gets a row. A
                                        // completely blank field is stored with a dash for both
                                        // name and value.
                                        if (field_title.isEmpty()) {
                                            field_title = "-";
                                        }
                                        if (field_value.isEmpty()) {
                                            field_value = "-";
                                        }

                                        // If encryption throws, the value stays an empty string
                                        // and is still written.
                                        String encrypted_value = "";
                                        try {
                                            encrypted_value = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), field_value);
                                        } catch (GeneralSecurityException e) {
                                            e.printStackTrace();
                                        }

                                        if (field_title.length() > 0 && field_value.length() > 0) {
                                            database.insertItemValue(new_item_id, field_title, encrypted_value, order);
                                            int index = order - 1;
                                            params.put("item_values[" + index + "][name]", field_title);
                                            params.put("item_values[" + index + "][value]", encrypted_value);
                                            params.put("item_values[" + index + "][order]", order);
                                            order++;
                                        }
                                    }

                                    // Notes get a row only when the box is not empty, placed after
                                    // the last field. order is not advanced because nothing
                                    // follows.
                                    if (notes.length() > 0) {
                                        database.insertItemValue(new_item_id, "notes", final_notes, order);
                                        int index = order - 1;
                                        params.put("item_values[" + index + "][name]", "notes");
                                        params.put("item_values[" + index + "][value]", final_notes);
                                        params.put("item_values[" + index + "][order]", order);
                                    }

                                    // ServerSync receives the filled params and the new id, and
                                    // the host is finished from its callback.
                                    ServerSync.addItem(getActivity(), database, params, 1, new_item_id, new ServerSync.Callback() {
                                        @Override
                                        public void onCloseActivity() {
                                            mListener.finishActivity();
                                        }
                                    });
                                } while (cursor.moveToNext());
                            }
                        }
                    });
                } else if (action == TO_EDIT) {
                    // When editing, the item row is updated in place. The image column is
                    // rewritten only when image_has_changed is set, which happens after a new
                    // photo or after a category pick while no custom photo is set.
                    RequestParams params = new RequestParams();
                    String type_of_update;

                    if (image_has_changed) {
                        if (custom_image_set) {
                            // This repeats the add path's copy-then-delete, but updates the
                            // existing row and marks the update as custom_with_image so the image
                            // file is sent too.
                            filename = image_back_from_source.getName();
                            File images_dir = new File(getActivity().getFilesDir() + "/images/");
                            File image_file = new File(images_dir, filename);
                            try {
                                copyFileUsingStream(image_back_from_source, image_file);
                                image_back_from_source.delete();
                                database.updateCustomItemWithImage(item_id, title, filename, category_selected_id);
                                params.put("custom_image", image_file);
                                params.put("type_of_update", "custom_with_image");
                                params.put("item[id]", item_id);
                                params.put("item[title]", title);
                                params.put("item[image]", filename);
                                params.put("item[category_id]", category_selected_id);
                            } catch (IOException e) {
                                // The item and its values are left as they were.
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "The picture could not be saved.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            // Reached after a category pick while no photo is set, so that
                            // category's image name replaces the stored one.
                            filename = getCategoryImageName(category_selected_id);
                            database.updateCustomItemWithImage(item_id, title, filename, category_selected_id);
                            params.put("type_of_update", "custom_with_image");
                            params.put("item[id]", item_id);
                            params.put("item[title]", title);
                            params.put("item[image]", filename);
                            params.put("item[category_id]", category_selected_id);
                        }
                        // type_of_update is sent inside params and also passed as its own argument
                        // to editItem.
                        type_of_update = "custom_with_image";
                    } else {
                        // Without an image change, only the title and category are updated and no
                        // image name is sent.
                        database.updateCustomItem(item_id, title, category_selected_id);
                        params.put("type_of_update", "custom");
                        params.put("item[id]", item_id);
                        params.put("item[title]", title);
                        params.put("item[category_id]", category_selected_id);
                        type_of_update = "custom";
                    }

                    // Values are rewritten from scratch
                    database.deleteAllItemValues(item_id);

                    // Fields and notes are written under the existing item_id, using the same dash
                    // filling, order numbering and params indexes as the add path.
                    int order = 1;
                    for (View field_custom : custom_fields) {
                        EditText input_field_title = (EditText) field_custom.findViewById(R.id.input_field_title);
                        EditText input_field_value = (EditText) field_custom.findViewById(R.id.input_field_value);
                        String field_title = input_field_title.getText().toString();
                        String field_value = input_field_value.getText().toString();

                        if (field_title.isEmpty()) {
                            field_title = "-";
                        }
                        if (field_value.isEmpty()) {
                            field_value = "-";
                        }

                        String encrypted_value = "";
                        try {
                            encrypted_value = AESCrypt.encrypt(AppUserItem.getAppSalt(getActivity()), field_value);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        }

                        if (field_title.length() > 0 && field_value.length() > 0) {
                            database.insertItemValue(item_id, field_title, encrypted_value, order);
                            int index = order - 1;
                            params.put("item_values[" + index + "][name]", field_title);
                            params.put("item_values[" + index + "][value]", encrypted_value);
                            params.put("item_values[" + index + "][order]", order);
                            order++;
                        }
                    }

                    if (notes.length() > 0) {
                        database.insertItemValue(item_id, "notes", encrypted_notes, order);
                        int index = order - 1;
                        params.put("item_values[" + index + "][name]", "notes");
                        params.put("item_values[" + index + "][value]", encrypted_notes);
                        params.put("item_values[" + index + "][order]", order);
                    }

                    // The edit is handed over with is_synced as loaded from the row, and the host
                    // is finished from its callback.
                    ServerSync.editItem(getActivity(), database, params, 1, item_id, type_of_update, is_synced, new ServerSync.Callback() {
                        @Override
                        public void onCloseActivity() {
                            mListener.finishActivity();
                        }
                    });
                }
            }
        });

        return view;
    }

    /**
     * Lets showCategoryDialog hand the picked category's id and title back to its caller.
     */
    private interface CategorySelectedListener {
        void onCategorySelected(int id, String title);
    }

    /**
     * Builds a list dialog of the categories returned by getAllPasswordCategories. Tapping a row
     * reports it to the listener and closes the dialog.
     */
    private void showCategoryDialog(final CategorySelectedListener listener) {
        // Shared by the query callback that fills it and the click listener that reads it by
        // position, so list positions match rows in query order.
        final ArrayList<PasswordListItem> categories = new ArrayList<>();

        MGDialog myDialog = new MGDialog(getActivity(), R.layout.dialog_listview, false) {
            @Override
            protected void initView(final Dialog dialog, View view) {

                final ListView list = (ListView) view.findViewById(R.id.list);

                // Read data from DB and populate UI
                database.getAllPasswordCategories(new Database.QueryListener() {
                    @Override
                    public void onQueryComplete(Cursor cursor) {

                        if (cursor.getCount() > 0) {
                            do {
                                PasswordListItem item = new PasswordListItem(getActivity(), cursor, "category");
                                categories.add(item);

                                // A new adapter over the rows gathered so far is set after each
                                // row, so once the loop ends the adapter covers every category.
                                CategoryAdapter adapter = new CategoryAdapter(getActivity(), R.layout.row_category_item, categories);
                                list.setAdapter(adapter);
                            } while (cursor.moveToNext());
                        }
                    }
                });

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes categories directly, which matches because the
                        // adapter draws its rows from this same list.
                        int category_id = categories.get(position).getId();
                        String category_title = categories.get(position).getTitle();
                        listener.onCategorySelected(category_id, category_title);
                        dialog.dismiss();
                    }
                });
            }
        };
        // Only a row tap calls the listener, so cancelling the dialog leaves the selected category
        // unchanged.
        myDialog.setCancelable(true);
        myDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A new item gets no menu. For other items the favourite icon starts as selected when
        // is_favourite is true, and otherwise keeps the menu's own icon.
        if (action != TO_ADD) {
            inflater.inflate(R.menu.menu_password_item, menu);
            fav_menu_item = menu.findItem(R.id.action_favourite);

            if (is_favourite) {
                fav_menu_item.setIcon(getResources().getDrawable(R.drawable.icon_favourite_selected));
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_favourite:

                // Toggles the flag, the icon and the local row, then reports the new state to
                // ServerSync. Its callback does nothing, so the screen stays open.
                if (is_favourite) {
                    fav_menu_item.setIcon(getResources().getDrawable(R.drawable.icon_favourite));
                    is_favourite = false;
                    database.setItemAsNotFavourite(item_id);
                } else {
                    fav_menu_item.setIcon(getResources().getDrawable(R.drawable.icon_favourite_selected));
                    is_favourite = true;
                    database.setItemAsFavourite(item_id);
                }

                ServerSync.favouriteItem(getActivity(), database, item_id, is_favourite, new ServerSync.Callback() {
                    @Override
                    public void onCloseActivity() {

                    }
                });

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Disables every input, including each row in custom_fields, and removes the click listeners
     * that setWriteMode attaches.
     */
    private void setReadMode(EditText input_title, LinearLayout layout_photo_upload, ImageView image_upload, ImageView image_upload_edit_photo, final Button button_category, ImageView image_add_field, EditText input_notes) {
        input_title.setEnabled(false);
        layout_photo_upload.setOnClickListener(null);
        image_upload.setOnClickListener(null);
        image_upload_edit_photo.setOnClickListener(null);
        button_category.setOnClickListener(null);
        image_add_field.setOnClickListener(null);

        input_notes.setEnabled(false);

        for (View field_custom : custom_fields) {
            EditText input_field_title = (EditText) field_custom.findViewById(R.id.input_field_title);
            EditText input_field_value = (EditText) field_custom.findViewById(R.id.input_field_value);

            input_field_title.setEnabled(false);
            input_field_value.setEnabled(false);
        }
    }

    /**
     * Only permissions not yet granted are requested. setSkipTimer(true) is called first; when
     * nothing is missing, it is set back to false right before the activity's image selector is
     * shown.
     */
    public void requestCameraAndStoragePermissions() {
        ((PasswordActivity) getActivity()).setSkipTimer(true);

        ArrayList<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.CAMERA");
        }
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), REQUESTING_PERMISSIONS);
        } else {
            ((PasswordActivity) getActivity()).setSkipTimer(false);
            ((PasswordActivity) getActivity()).showImageSelector();
        }
    }

    /**
     * Enables the inputs and attaches the photo, category and add-field listeners. It also looks
     * up the category for category_selected_id, which is still 0 when a fragment starts in write
     * mode.
     */
    private void setWriteMode(EditText input_title, LinearLayout layout_photo_upload, final ImageView image_upload, ImageView image_upload_edit_photo, final Button button_category, ImageView image_add_field, EditText input_notes, final LinearLayout layout_custom_fields) {

        input_title.setEnabled(true);
        // Image
        View.OnClickListener image_onclick_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraAndStoragePermissions();
            }
        };
        layout_photo_upload.setOnClickListener(image_onclick_listener);
        image_upload.setOnClickListener(image_onclick_listener);
        image_upload_edit_photo.setOnClickListener(image_onclick_listener);

        // Category
        // Get the category that has been selected. This in turn makes the category selected.
        database.getPasswordCategory(new Database.QueryListener() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                if (cursor.getCount() > 0) {
                    PasswordListItem category_selected = new PasswordListItem(getActivity(), cursor, "category");
                    button_category.setText(category_selected.getTitle());
                    category_selected_id = category_selected.getId();
                }
            }
        }, category_selected_id);

        button_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryDialog(new CategorySelectedListener() {
                    @Override
                    public void onCategorySelected(int category_id, String title) {
                        button_category.setText(title);
                        category_selected_id = category_id;

                        // With no custom photo, picking a category also swaps the preview to that
                        // category's image and flags the image for rewriting on edit; for example,
                        // picking category 6 shows categorytravel.png.
                        if(!custom_image_set) {
                            String category_img_name = getCategoryImageName(category_id);

                            Bitmap bitmap_img = BitmapFactory.decodeFile(new File(getActivity().getFilesDir() + "/images/" + category_img_name).getAbsolutePath()); // read the file
                            image_upload.setImageBitmap(bitmap_img);
                            image_has_changed = true;
                        }
                    }
                });
            }
        });

        // Custom fields
        image_add_field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New rows go into both the layout and custom_fields, so save picks them up in the
                // order they were added.
                View field_custom = layoutInflater.inflate(R.layout.field_custom_item, null);
                layout_custom_fields.addView(field_custom);
                custom_fields.add(field_custom);
            }
        });

        // Notes
        input_notes.setEnabled(true);

        // Rows loaded in read mode are enabled again when the fragment switches to write mode.
        for (View field_custom : custom_fields) {
            EditText input_field_title = (EditText) field_custom.findViewById(R.id.input_field_title);
            EditText input_field_value = (EditText) field_custom.findViewById(R.id.input_field_value);

            input_field_title.setEnabled(true);
            input_field_value.setEnabled(true);
        }
    }

    /**
     * Returns true only for an exact match with one of the listed category image names. Any other
     * name, such as a saved photo's file name, counts as custom.
     */
    private boolean isDefaultImage(String image_filename) {
        boolean is_default = false;

        String[] default_images = {"categorysocial.png", "categoryshopping.png", "categoryloyalty.png", "categorycards.png", "categorybanks.png", "categorytravel.png", "categoryother.png", "categorysocial.png"};

        for(String image : default_images) {
            if(image_filename.equals(image))
                is_default = true;
        }

        return is_default;
    }

    // param is the file from the SOURCE.
    public void receiveImageFromCameraOrGallery(File file){
        // Overwrites the file with a copy whose longer side is 1200 pixels, keeping its ratio,
        // turned by its EXIF orientation and saved as JPEG at quality 85. For example, 3000 wide
        // by 4000 high gives a ratio of 0.75 and a result of 900 by 1200. Smaller images are
        // scaled up the same way, and a square becomes 1200 by 1200.
        image_back_from_source = file;

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(image_back_from_source.getAbsolutePath()); // read the file

            int bitmapHeight = bitmap.getHeight();
            int bitmapWidth = bitmap.getWidth();
            int newWidth = 1200;
            int newHeight = 1200;

            if (bitmapHeight > bitmapWidth) {
                //calculate ratio
                float newRatio = (float) bitmapWidth / bitmapHeight;
                /* Get new resized width, calculate it based on new ratio */
                newWidth = Math.round(newWidth * newRatio);
            } else if (bitmapWidth > bitmapHeight) {
                //calculate ratio
                float newRatio = (float) bitmapHeight / bitmapWidth;
                /* Get new resized height, calculate it based on new ratio */
                newHeight = Math.round(newHeight * newRatio);
            }

            /* Specify new image size */
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

            // Orientation is read from the source file before it is overwritten. Only the three
            // rotation values change the bitmap; any other value leaves it as it is.
            ExifInterface ei;
            ei = new ExifInterface(image_back_from_source.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = Constants.rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = Constants.rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = Constants.rotateBitmap(bitmap, 270);
                    break;
            }

            /* Write the resized image back to the same file (overwrite) */
            try {
                // Write failures are only logged, and the preview below is then decoded from
                // whatever the file now holds.
                FileOutputStream fOut = new FileOutputStream(image_back_from_source);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                fOut.flush();
                fOut.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The preview is decoded from the file on disk. Both flags are set even when an
        // IOException was caught above, so save will still copy this file.
        Bitmap myBitmap = BitmapFactory.decodeFile(image_back_from_source.getPath());
        image_upload.setImageBitmap(myBitmap);

        image_has_changed = true;
        custom_image_set = true;
    }

    /**
     * Keeps its own category list, which getCount and getView read instead of the ArrayAdapter's
     * internal list, left empty by the two-argument constructor.
     */
    private class CategoryAdapter extends ArrayAdapter {
        private ArrayList<PasswordListItem> categories;

        public CategoryAdapter(Context context, int textViewResourceId, ArrayList<PasswordListItem> categories) {
            super(context, textViewResourceId);
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new row only otherwise.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.row_category_item, null);
            }

            PasswordListItem category = categories.get(position);

            // A null entry leaves whatever text the recycled row already showed.
            if (category != null) {
                ((TextView) convertView.findViewById(R.id.name)).setText(category.getTitle());
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, and any other context fails at
        // attach time. This lets the save and delete callbacks call mListener while the fragment
        // is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the activity once it is detached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void finishActivity();
    }

    /**
     * Copies the file in 1024-byte chunks until read signals the end of the stream, overwriting
     * dest. Both streams are closed in finally, even when a read or write throws.
     */
    private static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) is.close();
            if (os != null) os.close();
        }
    }

    /**
     * Ids 1 to 7 map to the category image names. Any other id, including 0, falls back to
     * categorysocial.png.
     */
    private String getCategoryImageName(int category_id) {
        switch (category_id) {
            case 1:
                return "categorysocial.png";
            case 2:
                return "categoryshopping.png";
            case 3:
                return "categoryloyalty.png";
            case 4:
                return "categorycards.png";
            case 5:
                return "categorybanks.png";
            case 6:
                return "categorytravel.png";
            case 7:
                return "categoryother.png";
            default:
                return "categorysocial.png";
        }
    }
}
