/*
 * Wraps one row of the passwords list. It is built either from a database cursor or by hand for a
 * placeholder custom entry. For cursor rows of type "item", it reads the image name, the optional
 * display and count columns, the item type and the sync flag, and it decrypts the display pair
 * with the user's app salt from AppUserItem. For other types it keeps only the id and the title.
 * The accessors then serve these values, and the image path is rebuilt on demand under the app's
 * private images folder.
 */
package uk.co.calreno.passwordpig.models;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;

import com.scottyab.aescrypt.AESCrypt;

import java.io.File;
import java.security.GeneralSecurityException;

public class PasswordListItem {

    private int _id;
    private String title;
    private String type;
    private String type_of_item;
    private int item_value_count;
    /**
     * This is set only by the cursor constructor. getImageFile uses it only when image_name is
     * set, which happens only on that path.
     */
    private Activity activity;
    private String image_name;
    private File mImageFile;
    /**
     * Holds either the decrypted "first : second" text, the word "Custom", or the value read from
     * the cursor when decryption was skipped or failed.
     */
    private String display;
    private String is_synced;

    /**
     * PasswordListItem represents the passwords list items within the passwords fragment.
     */
    public PasswordListItem (Activity activity, Cursor cursor, String type) {
        this.activity = activity;
        this.type = type;
        this._id = cursor.getInt(cursor.getColumnIndex("_id"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        if(type.equals("item")) {
            this.image_name = cursor.getString(cursor.getColumnIndex("image"));
            // getColumnIndex returns -1 for a column the query did not select, so both display and
            // item_value_count are optional.
            if(cursor.getColumnIndex("display") > -1) {
                this.display = cursor.getString(cursor.getColumnIndex("display"));
                // Display text equal to "Custom" is kept as it is and is never decrypted.
                if(this.display != null && !this.display.equals("Custom")) {
                    try {
                        // Both the salt and the display_password column must be non-null. If the
                        // two decrypted parts are "A" and "B", display becomes "A : B".
                        if(AppUserItem.getAppSalt(activity) != null && cursor.getString(cursor.getColumnIndex("display_password")) != null)
                            this.display = AESCrypt.decrypt(AppUserItem.getAppSalt(activity), this.display) + " : " + AESCrypt.decrypt(AppUserItem.getAppSalt(activity), cursor.getString(cursor.getColumnIndex("display_password")));
                    } catch (GeneralSecurityException gse) {
                        // The assignment runs only after both decrypts succeed, so on failure
                        // display keeps the value read from the cursor.
                        gse.printStackTrace();
                    }
                }
            }
            // When the column is absent, the count stays at its default of 0.
            if(cursor.getColumnIndex("item_value_count") > -1) this.item_value_count = cursor.getInt(cursor.getColumnIndex("item_value_count"));
            this.type_of_item = cursor.getString(cursor.getColumnIndex("type"));
            this.is_synced = cursor.getString(cursor.getColumnIndex("is_synced"));
        }
    }

    /**
     * This is used when adding custom items to fake item for custom functionality
     */
    public PasswordListItem (Activity activity, int id, String title, String type) {
        this._id = id;
        this.title = title;
        this.type = type;
        if(type.equals("item")) {
            // A hand-built item points at a fixed custom.png image in the images folder and is
            // marked "custom".
            mImageFile = new File(activity.getFilesDir() + "/" + "images/" + "custom.png");
            this.type_of_item = "custom";
        }
    }

    public int getId() {
        return _id;
    }

    public String getTitle() {
        return title;
    }

    @Nullable
    public File getImageFile() {
        // When the row had an image name, the file is rebuilt on every call. Otherwise the
        // placeholder set by the second constructor is returned, or null.
        if(image_name != null) mImageFile = new File(activity.getFilesDir() + "/" + "images/" + image_name);
        return mImageFile;
    }

    public String getType() {
        return type;
    }

    public String getTypeOfItem() {
        return type_of_item;
    }

    public int getItemValueCount() {
        return item_value_count;
    }

    public String getDisplay(Context context) {
        // Only "credit" items decrypt display again here, using the user's salt. If that fails,
        // the stored text is returned unchanged.
        if (this.getTypeOfItem().equals("credit")) {
            try {
                return AESCrypt.decrypt(AppUserItem.getAppSalt(context), this.display);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return this.display;
            }
        } else {
            return this.display;
        }
    }

    public String getIsSynced() {
        return is_synced;
    }
}
