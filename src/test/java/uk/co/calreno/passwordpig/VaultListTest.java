/*
 * Robolectric tests of the password list and the add screen, checked both on screen and in the
 * server's copy of each item. One test signs up, adds a credit card after a failed save without a
 * name, and checks where the card's row appears, what it shows and what the server stored, then
 * opens and closes the help dialog. The other walks the add screen's template list, saves an Email
 * entry one missing field at a time, and checks that the server holds the password only in
 * encrypted form. Values on the server are read back through value, which decrypts them with the
 * app salt.
 */
package uk.co.calreno.passwordpig;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.calreno.passwordpig.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The password list and the add screens. */
@RunWith(RobolectricTestRunner.class)
public class VaultListTest extends VaultTestCase
{
    @Test
    public void listShowsCategoriesEntriesCardsAndHelp() throws Exception
    {
        MainActivity main = signUp("list_user");
        // the new account's example entry has no values yet
        assertEquals(1, position(main, "Email (Example)"));
        // An entry with no values hides its display line instead of showing an empty one.
        assertEquals(View.GONE, row(main, "Email (Example)").findViewById(R.id.display).getVisibility());

        // The empty name makes the first save fail, so the add screen stays open with an error on
        // the name field.
        Activity add = addCard(main, "4111 1111 1111 1111", "");
        assertEquals("Please enter your name on card.", error(add, R.id.input_name_on_card));
        type(add, R.id.input_name_on_card, "A N Other");
        add.findViewById(R.id.button_save).performClick();
        idle();
        // back requires the add screen to be finishing, so this asserts that the second save
        // closed it.
        back(main, add);

        // a card shows its decrypted number under its category, synced
        assertEquals(position(main, "cards") + 1, position(main, "Credit Card"));
        View card = row(main, "Credit Card");
        assertEquals("4111 1111 1111 1111", text(card, R.id.display));
        // The sync icon shows that the saved card reached the server.
        assertEquals(R.drawable.icon_synced, drawable(card, R.id.image_sync));
        assertEquals("A N Other", value(serverItem("list_user", "Credit Card"), "name_on_card"));

        shadowOf(main).clickMenuItem(R.id.action_help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The OK button is expected to dismiss the dialog, not just hide its content.
        help.findViewById(R.id.button_ok).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void addEncryptsStoresAndPostsEntry() throws Exception
    {
        MainActivity main = signUp("add_user");
        main.findViewById(R.id.fab).performClick();
        Activity add = open(main);
        // the templates follow the "Custom" rows, each under its category
        assertEquals(1, position(add, "Add a custom password"));
        assertEquals(position(add, "social") + 1, position(add, "Email"));
        assertEquals(position(add, "shopping") + 1, position(add, "Amazon"));

        row(add, "Email").performClick();
        idle();
        // Choosing the Email template relabels the username field as Email Address.
        assertEquals("Email Address", text(add, R.id.text_username));
        // Save checks one field at a time, username before password, so each attempt reports only
        // the first missing field.
        add.findViewById(R.id.button_save).performClick();
        assertEquals("Please enter your username.", error(add, R.id.input_username));
        type(add, R.id.input_username, "me@example.com");
        add.findViewById(R.id.button_save).performClick();
        assertEquals("Please enter your password.", error(add, R.id.input_password));
        type(add, R.id.input_password, "pw1");
        type(add, R.id.input_notes, "work mail");
        add.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals("Your changes have been saved", ShadowToast.getTextOfLatestToast());
        back(main, add);

        // A row shows username and password joined by " : ".
        assertEquals("me@example.com : pw1", text(row(main, "Email"), R.id.display));
        // stored encrypted with the account's key
        JSONObject item = serverItem("add_user", "Email");
        // Searching the raw JSON for the plain password proves that no field carries it
        // unencrypted.
        assertFalse(item.toString().contains("pw1"));
        assertEquals("pw1", value(item, "password"));
        assertEquals("work mail", value(item, "notes"));
        // The Email template puts the entry in category 1.
        assertEquals(1, item.getInt("category_id"));
    }
}
