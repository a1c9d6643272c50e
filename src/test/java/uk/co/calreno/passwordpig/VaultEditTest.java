/*
 * Tests an entry's detail screen. The screen opens read-only; Edit enables the fields and turns
 * the button into Delete; category and password changes reach both the list and the server; and
 * deletion goes through a confirmation dialog. delete presses the button, checks the dialog's
 * message and confirms. A second test deletes an entry saved while the server was stopped and
 * expects the screen to close at once. A third writes a value that cannot be decrypted into the
 * local database and checks that a save sends it to the server unchanged.
 */
package uk.co.calreno.passwordpig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.calreno.passwordpig.activities.MainActivity;
import uk.co.calreno.passwordpig.lib.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Viewing, editing and deleting an entry from its list row. */
@RunWith(RobolectricTestRunner.class)
public class VaultEditTest extends VaultTestCase
{
    /**
     * Expects the screen already in edit mode, so the click means Delete; idle afterwards lets the
     * resulting request and toast finish.
     */
    static void delete(Activity view)
    {
        view.findViewById(R.id.button_edit_delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // shadowOf is fully qualified because it is not statically imported in this file.
        assertEquals("Are you sure you want to delete this password item?", org.robolectric.Shadows.shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void viewEditAndDeleteEntry() throws Exception
    {
        MainActivity main = signUp("edit_user");
        back(main, addEntry(main, "Amazon", "shopper", "pw1"));
        row(main, "Amazon").performClick();
        Activity view = open(main);
        EditText password = (EditText) view.findViewById(R.id.input_password);
        assertEquals("pw1", password.getText().toString());
        assertEquals("shopping", text(view, R.id.button_category));
        // read only: the category picker stays shut until Edit
        assertFalse(password.isEnabled());
        Dialog before = ShadowDialog.getLatestDialog();
        view.findViewById(R.id.button_category).performClick();
        // The latest dialog is the same object as before, so the click opened no picker.
        assertSame(before, ShadowDialog.getLatestDialog());

        view.findViewById(R.id.button_edit_delete).performClick();
        assertTrue(password.isEnabled());
        // After Edit the same button reads Delete, which is why delete clicks it again.
        assertEquals("Delete", text(view, R.id.button_edit_delete));
        pickCategory(view, 6);
        type(view, R.id.input_password, "pw2");
        view.findViewById(R.id.button_save).performClick();
        idle();
        back(main, view);
        // The list is grouped by category: Amazon now sits in the row right after the one titled
        // "other".
        assertEquals(position(main, "other") + 1, position(main, "Amazon"));
        // The row shows the username and password joined by " : ".
        assertEquals("shopper : pw2", text(row(main, "Amazon"), R.id.display));
        JSONObject item = serverItem("edit_user", "Amazon");
        // Picker index 6 maps to category_id 7 on the server.
        assertEquals(7, item.getInt("category_id"));
        assertEquals("pw2", value(item, "password"));

        row(main, "Amazon").performClick();
        view = open(main);
        view.findViewById(R.id.button_edit_delete).performClick();
        delete(view);
        assertEquals("Your password item has been deleted", ShadowToast.getTextOfLatestToast());
        back(main, view);
        assertEquals(-1, position(main, "Amazon"));
        assertNull(serverItem("edit_user", "Amazon"));
    }

    @Test
    public void entryNeverSyncedIsDeletedWithoutRequest() throws Exception
    {
        MainActivity main = signUp("local_user");
        // The server is stopped before the entry is added, so the entry is never synced.
        server.stop();
        try
        {
            Activity add = addEntry(main, "Amazon", "shopper", "pw1");
            await(add);
            assertEquals("Your changes have been saved and will be synced next time Password Pig is online", ShadowToast.getTextOfLatestToast());
            back(main, add);
            // The row's icon marks the entry as not yet synced.
            assertEquals(R.drawable.icon_not_synced, drawable(row(main, "Amazon"), R.id.image_sync));

            row(main, "Amazon").performClick();
            Activity view = open(main);
            view.findViewById(R.id.button_edit_delete).performClick();
            delete(view);
            // no request to wait for while the server is down, and nothing left to sync
            assertTrue(view.isFinishing());
            assertEquals("Your password item has been deleted", ShadowToast.getTextOfLatestToast());
            back(main, view);
            assertEquals(-1, position(main, "Amazon"));
        }
        finally
        {
            // Restarted in finally, so the server is running again even if an assert above fails.
            server.start();
        }
    }

    @Test
    public void valueThatFailsToDecryptIsKeptOnSave() throws Exception
    {
        MainActivity main = signUp("undecrypted_user");
        back(main, addEntry(main, "Amazon", "shopper", "pw1"));
        // a website the device can't decrypt: twelve bytes are no whole AES block
        String stored = "c2hvcC5leGFtcGxl";
        // INSERT ... SELECT looks up the item id by title and adds the website value at order 3.
        // The ? is bound from the array, so the raw string is stored as it is.
        new Database(main).writeSQL("INSERT INTO item_value (item_id, name, value, `order`) SELECT _id, 'website', ?, 3 FROM item WHERE title = 'Amazon'", new String[] {stored});
        row(main, "Amazon").performClick();
        Activity view = open(main);
        // The screen shows the stored string as it is, since it cannot be decrypted.
        assertEquals(stored, text(view, R.id.input_website));
        view.findViewById(R.id.button_edit_delete).performClick();
        type(view, R.id.input_password, "pw2");
        view.findViewById(R.id.button_save).performClick();
        idle();
        back(main, view);
        // Saving other changes passes the undecryptable website through to the server unchanged.
        assertEquals(stored, value(serverItem("undecrypted_user", "Amazon"), "website"));
    }
}
