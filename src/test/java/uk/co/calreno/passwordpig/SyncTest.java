/*
 * Checks that changes made while the server is stopped are sent once it is back, and that pictures
 * missing on the device are fetched at login. The first test favourites, edits, deletes and adds
 * entries offline and checks the sync icons in the list rows. It then advances the main looper two
 * minutes at a time through nextSync until synced sees every change. The second test logs out,
 * deletes the picture file and logs back in while holding the server's monitor, so the list opens
 * before the picture arrives. It then expects the same bytes on disk and an image in the row.
 */
package uk.co.calreno.passwordpig;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import uk.co.calreno.passwordpig.activities.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changes made while the server is down, and pictures fetched at login. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends VaultTestCase
{
    /**
     * Opens the entry from its row and presses the edit/delete button once, which puts the screen
     * in edit mode; the caller then saves or deletes on the returned activity.
     */
    static Activity edit(MainActivity main, String title)
    {
        row(main, title).performClick();
        Activity entry = open(main);
        entry.findViewById(R.id.button_edit_delete).performClick();
        return entry;
    }

    /**
     * Returns the drawable resource id shown in the row's sync icon, comparable with the
     * R.drawable icon constants.
     */
    static int icon(MainActivity main, String title)
    {
        return drawable(row(main, title), R.id.image_sync);
    }

    /** The list as it reads now, after SyncManager's next run (every two minutes). */
    static void nextSync(MainActivity main)
    {
        // idleFor runs every main-looper task due within two minutes of simulated time, and idle
        // then drains what those queued. Reopening the passwords list redraws the rows with their
        // new icons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        idle();
        drawer(main, R.id.nav_passwords);
    }

    static boolean synced(MainActivity main) throws Exception
    {
        // True only when all three rows show the synced icon and the server's Amazon item is
        // marked favourite.
        return icon(main, "Amazon") == R.drawable.icon_synced && icon(main, "Credit Card") == R.drawable.icon_synced
                && icon(main, "Loyalty Card") == R.drawable.icon_synced && serverItem("sync_user", "Amazon").getString("is_favourite").equals("y");
    }

    @Test
    public void changesMadeOfflineAreSentWhenServerIsBack() throws Exception
    {
        MainActivity main = signUp("sync_user");
        back(main, addEntry(main, "Amazon", "shopper", "pw1"));
        back(main, addEntry(main, "Online Banking", "saver", "pw1"));
        back(main, addCard(main, "4111", "A N Other"));
        server.stop();
        try
        {
            row(main, "Amazon").performClick();
            // clickMenuItem on the entry screen's shadow fires the favourite action as if it were
            // chosen from the menu.
            shadowOf(open(main)).clickMenuItem(R.id.action_favourite);
            Activity entry = edit(main, "Credit Card");
            type(entry, R.id.input_card_number, "5500");
            entry.findViewById(R.id.button_save).performClick();
            // Each offline save is awaited before going back, so its failed request has finished.
            await(entry);
            back(main, entry);
            // edit leaves the screen in edit mode, so delete's click on the same button now means
            // Delete.
            VaultEditTest.delete(entry = edit(main, "Online Banking"));
            await(entry);
            back(main, entry);
            await(entry = addEntry(main, "Loyalty Card", "member", "pw1"));
            back(main, entry);
            // position gives -1 when no row has the title, so the offline deletion has already
            // left the list.
            assertEquals(-1, position(main, "Online Banking"));
            assertEquals(R.drawable.icon_not_synced, icon(main, "Credit Card"));
            assertEquals(R.drawable.icon_not_synced, icon(main, "Loyalty Card"));

            // a sync while the server is still down leaves them to the next one
            nextSync(main);
            // Redraws up to 20 times while the icon still shows syncing, so the failed run has
            // ended before the icon is checked.
            for (int i = 0; i < 20 && icon(main, "Credit Card") == R.drawable.icon_syncing; i++)
                drawer(main, R.id.nav_passwords);
            assertEquals(R.drawable.icon_not_synced, icon(main, "Credit Card"));
        }
        finally
        {
            server.start();
        }
        // (the app's retries move the clock on, so a run may still be retrying when the server is back)
        for (int i = 0; i < 5 && !synced(main); i++)
            nextSync(main);
        for (String title : new String[]{"Amazon", "Credit Card", "Loyalty Card"})
            assertEquals(title, R.drawable.icon_synced, icon(main, title));
        assertEquals("y", serverItem("sync_user", "Amazon").getString("is_favourite"));
        assertEquals("5500", value(serverItem("sync_user", "Credit Card"), "card_number"));
        assertEquals("member", value(serverItem("sync_user", "Loyalty Card"), "username"));
        // serverItem gives null when the server holds no item with that title.
        assertNull(serverItem("sync_user", "Online Banking"));
    }

    @Test
    public void freshLoginFetchesCustomPicturesAndListRedraws() throws Exception
    {
        MainActivity main = signUp("picture_user");
        Activity add = addCustom(main, "Gym");
        pickCategory(add, 6);
        pickPicture(add, false, Color.RED);
        add.findViewById(R.id.button_save).performClick();
        idle();
        back(main, add);
        JSONObject item = serverItem("picture_user", "Gym");
        // The picture's file name comes from the item's image field on the server.
        File picture = new File(main.getFilesDir(), "images/" + item.getString("image"));
        byte[] uploaded = Files.readAllBytes(picture.toPath());

        // as on a fresh install: no vault and no picture on the device
        drawer(main, R.id.nav_logout);
        // assertTrue makes sure the file existed and is really gone before logging in.
        assertTrue(picture.delete());
        Activity login = follow(main);
        // Drops activities queued earlier, so the peek below sees only the one started by the
        // login.
        shadowOf(login.getApplication()).clearNextStartedActivities();
        type(login, R.id.input_username, "picture_user");
        type(login, R.id.input_password, "Secret123");
        login.findViewById(R.id.button_login).performClick();
        MainActivity list = null;
        while (list == null)
        {
            // the stand-in answers one request at a time: holding it keeps the picture back
            // until the list is up
            synchronized (server)
            {
                // Runs the main looper while the monitor is held; the login reply is handled, but
                // the picture request must wait for the lock.
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(login).peekNextStartedActivity() != null)
                {
                    // Builds the MainActivity from the intent the login started;
                    // getNextStartedActivity also removes it, so the loop ends after this pass.
                    list = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
                    // The row has no image yet because the picture has not been fetched.
                    assertNull(((ImageView) row(list, "Gym").findViewById(R.id.image)).getDrawable());
                }
            }
            // Sleeps outside the lock so the server's thread can answer the login request.
            Thread.sleep(20);
        }
        // Once the lock is no longer held, idling lets the picture download finish and the list
        // redraw.
        idle();
        assertArrayEquals(uploaded, Files.readAllBytes(picture.toPath()));
        assertNotNull(((ImageView) row(list, "Gym").findViewById(R.id.image)).getDrawable());
    }
}
