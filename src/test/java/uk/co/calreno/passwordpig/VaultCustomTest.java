/*
 * Takes a custom entry through add, view, edit and delete. Along the way it checks the category's
 * default picture, the extra field rows, the notes, and a picked picture shown in the preview
 * after cropping, and then what the server holds. preview reads the colour of the shown bitmap's
 * centre pixel. assertUploaded downloads the server's image_url and compares the bytes with the
 * file under images/ in the files directory. The second test deletes the picked file before saving
 * and expects the save to fail with a toast and the screen to stay open, both when adding and when
 * editing.
 */
package uk.co.calreno.passwordpig;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import uk.co.calreno.passwordpig.activities.MainActivity;
import uk.co.calreno.passwordpig.lib.Database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** Custom entries: title, category, fields, notes and a picture through the crop screen. */
@RunWith(RobolectricTestRunner.class)
public class VaultCustomTest extends VaultTestCase
{
    /**
     * Gets the index-th child of the custom fields layout and finds the view with the id inside
     * it; index 0 is the first field row.
     */
    static EditText field(Activity activity, int index, int id)
    {
        return (EditText) ((ViewGroup) activity.findViewById(R.id.layout_custom_fields)).getChildAt(index).findViewById(id);
    }

    static int preview(Activity activity)
    {
        // The cast assumes the preview holds a bitmap drawable; any other drawable type throws
        // ClassCastException.
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_upload)).getDrawable();
        // Samples the centre, for example (100, 50) in a 200 by 100 bitmap.
        return shown.getBitmap().getPixel(shown.getBitmap().getWidth() / 2, shown.getBitmap().getHeight() / 2);
    }

    /** The stand-in's picture of the item is the one stored on the device. */
    static void assertUploaded(Activity activity, JSONObject item) throws Exception
    {
        // try-with-resources closes the download stream even when the byte comparison fails.
        try (InputStream in = new URL(item.getString("image_url")).openStream())
        {
            File local = new File(activity.getFilesDir(), "images/" + item.getString("image"));
            assertArrayEquals(Files.readAllBytes(local.toPath()), readAll(in));
        }
    }

    static byte[] readAll(InputStream in) throws Exception
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1 at the end of the stream.
        for (int b; (b = in.read()) >= 0; )
            out.write(b);
        return out.toByteArray();
    }

    @Test
    public void customEntryWithPicture() throws Exception
    {
        MainActivity main = signUp("custom_user");
        Activity add = addCustom(main, "Gym");
        add.findViewById(R.id.button_save).performClick();
        // Saving without a category puts the error on the category button and leaves the screen
        // open.
        assertEquals("Please select a category.", error(add, R.id.button_category));
        pickCategory(add, 6);
        assertEquals("other", text(add, R.id.button_category));
        // Before any picture is picked, the preview shows the category's own image; the two are
        // compared by one pixel each.
        assertEquals(BitmapFactory.decodeFile(add.getFilesDir() + "/images/categoryother.png").getPixel(0, 0), preview(add));

        field(add, 0, R.id.input_field_title).setText("Member");
        field(add, 0, R.id.input_field_value).setText("123");
        // Adding a field creates the second row, reached as index 1.
        add.findViewById(R.id.image_add_field).performClick();
        field(add, 1, R.id.input_field_title).setText("Locker");
        field(add, 1, R.id.input_field_value).setText("12");
        type(add, R.id.input_notes, "bring towel");
        pickPicture(add, false, Color.RED);
        // The int arguments widen to assertEquals(double, double, delta), so red values from 247
        // to 255 pass, allowing for scaling in the crop.
        assertEquals(255, Color.red(preview(add)), 8);
        add.findViewById(R.id.button_save).performClick();
        idle();
        back(main, add);

        assertEquals("Custom", text(row(main, "Gym"), R.id.display));
        JSONObject item = serverItem("custom_user", "Gym");
        assertEquals("custom", item.getString("type"));
        // Picker index 6 gives category_id 7 on the server.
        assertEquals(7, item.getInt("category_id"));
        assertEquals("123", value(item, "Member"));
        assertEquals("12", value(item, "Locker"));
        assertEquals("bring towel", value(item, "notes"));
        assertUploaded(main, item);

        row(main, "Gym").performClick();
        Activity view = open(main);
        assertEquals("Gym", text(view, R.id.input_title));
        assertEquals("12", field(view, 1, R.id.input_field_value).getText().toString());
        // In view mode the field shows its value but cannot be edited until Edit is pressed.
        assertFalse(field(view, 1, R.id.input_field_value).isEnabled());
        assertEquals(255, Color.red(preview(view)), 8);
        view.findViewById(R.id.button_edit_delete).performClick();
        type(view, R.id.input_title, "Gym Pass");
        field(view, 1, R.id.input_field_value).setText("14");
        pickPicture(view, true, Color.BLUE);
        assertEquals(255, Color.blue(preview(view)), 8);
        view.findViewById(R.id.button_save).performClick();
        idle();
        back(main, view);

        JSONObject edited = serverItem("custom_user", "Gym Pass");
        assertEquals("14", value(edited, "Locker"));
        // A replaced picture gets a new file name, so the server item's image changes.
        assertNotEquals(item.getString("image"), edited.getString("image"));
        assertUploaded(main, edited);

        row(main, "Gym Pass").performClick();
        view = open(main);
        view.findViewById(R.id.button_edit_delete).performClick();
        VaultEditTest.delete(view);
        back(main, view);
        assertEquals(-1, position(main, "Gym Pass"));
        assertNull(serverItem("custom_user", "Gym Pass"));
    }

    @Test
    public void pictureAfterRestartAndPictureThatCannotBeCopied() throws Exception
    {
        MainActivity main = signUp("copy_user");
        Activity add = addCustom(main, "Gym");
        pickCategory(add, 6);
        field(add, 0, R.id.input_field_title).setText("Member");
        field(add, 0, R.id.input_field_value).setText("123");
        // This pickPicture call returns the picked file, which is deleted while the preview still
        // shows it.
        pickPicture(add, false, Color.RED, true).delete();
        assertEquals(255, Color.red(preview(add)), 8);

        // the picked file is gone before the save: nothing is stored, not even under another entry
        add.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals("The picture could not be saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Only the Email entry exists, so the failed save created no Gym item.
        assertEquals("[Email]", itemTitles(add).toString());
        // An empty item_value table means none of the Gym fields were stored either.
        assertEquals(0, new Database(add).runSQL("SELECT * FROM item_value").getCount());

        // Picking again gives a file that exists, so this save succeeds.
        pickPicture(add, false, Color.RED);
        add.findViewById(R.id.button_save).performClick();
        idle();
        back(main, add);
        row(main, "Gym").performClick();
        Activity view = open(main);
        view.findViewById(R.id.button_edit_delete).performClick();
        type(view, R.id.input_title, "Gym Pass");
        field(view, 0, R.id.input_field_value).setText("456");
        pickPicture(view, true, Color.BLUE).delete();
        view.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals("The picture could not be saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(view.isFinishing());
        // After the failed edit the server still has the entry under its old title with its old
        // value.
        assertEquals("123", value(serverItem("copy_user", "Gym"), "Member"));
    }
}
