/*
 * Drives the account screen, the drawer's log out and the background lock through Robolectric,
 * against the test server started in AppTestCase. Each test creates accounts with signUp, reaches
 * the account screen through openAccount and works its dialogs with submit. It calls idle() after
 * every click so server answers and database work land before the next step. Outcomes are read
 * from the latest toast, the dialogs still showing, the "PASSWORPDIG" preferences and the local
 * item table. Every account from signUp has master password "Secret123" and answers "Rex" to
 * "First pet?".
 */
package uk.co.calreno.passwordpig;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import uk.co.calreno.passwordpig.activities.LoginActivity;
import uk.co.calreno.passwordpig.activities.MainActivity;
import uk.co.calreno.passwordpig.activities.PasswordActivity;
import uk.co.calreno.passwordpig.lib.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen (drawer "My Account"), the drawer's log out and the app lock. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestCase
{
    @Test
    public void saveDetailsChangeQuestionAndPassword()
    {
        MainActivity main = openAccount(signUp("acct1"));
        type(main, R.id.input_name, "Ann Smith");
        type(main, R.id.input_email_address, "ann@example.com");
        // Saving sends the edited name and email; they are checked at the end by logging in again,
        // which loads them afresh.
        main.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals("Your account has been updated", ShadowToast.getTextOfLatestToast());
        // the trial countdown still shows when the main screen opens again
        main = openAccount(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_trial_expire).getVisibility());

        // A new security question takes two dialogs in turn: the master password first, then
        // question, answer and confirmation.
        main.findViewById(R.id.button_new_question).performClick();
        submit(new String[] {"Secret123"}, R.id.input_password);
        submit(new String[] {"Town?", "Leeds", "Leeds"}, R.id.input_security_question, R.id.input_security_answer, R.id.input_confirm_security_answer);
        assertEquals("Your security question has been updated", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.button_update_password).performClick();
        idle();
        // The password change first asks the question set just above, which shows the account now
        // holds "Town?".
        assertEquals("Town?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_security_question)).getText().toString());
        submit(new String[] {"Leeds"}, R.id.input_security_answer);
        submit(new String[] {"Newpass1", "Newpass1"}, R.id.input_password, R.id.input_confirm_password);
        assertEquals("Your master password has been updated", ShadowToast.getTextOfLatestToast());

        // logIn returns null when the login screen stays open, so the old password no longer
        // works.
        assertNull(logIn("acct1", "Secret123"));
        main = openAccount((MainActivity) logIn("acct1", "Newpass1"));
        assertEquals("Ann Smith", ((EditText) main.findViewById(R.id.input_name)).getText().toString());
        assertEquals("ann@example.com", ((EditText) main.findViewById(R.id.input_email_address)).getText().toString());
    }

    @Test
    public void accountChangesStopAtTheServersRefusal()
    {
        signUp("taken1");
        MainActivity main = openAccount(signUp("acct2"));
        type(main, R.id.input_username, "taken1");
        main.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals("That username is already taken", ShadowToast.getTextOfLatestToast());
        // After the server's refusal the stored username is still the original one.
        assertEquals("acct2", main.getSharedPreferences("PASSWORPDIG", 0).getString("username", null));

        main.findViewById(R.id.button_new_question).performClick();
        Dialog stage = submit(new String[] {"Wrong123"}, R.id.input_password);
        assertEquals("Incorrect master password", ShadowToast.getTextOfLatestToast());
        // A wrong password keeps the same dialog open, so the question step is never reached.
        assertTrue(stage.isShowing());

        main.findViewById(R.id.button_update_password).performClick();
        idle();
        // The signed-up answer is "Rex", so "Cat" is refused at the first step.
        stage = submit(new String[] {"Cat"}, R.id.input_security_answer);
        assertEquals("Incorrect security answer", ShadowToast.getTextOfLatestToast());
        assertTrue(stage.isShowing());
        // Both refusals left the master password unchanged.
        assertTrue(logIn("acct2", "Secret123") instanceof MainActivity);
    }

    @Test
    public void deleteAccount()
    {
        MainActivity main = openAccount(signUp("del1"));
        // A local item is added so the test can see that deleting the account empties the item
        // table.
        new Database(main).insertItem("Mail", "amazon.png", 1, "standard");
        main.findViewById(R.id.button_delete_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Your account has been deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(follow(main) instanceof LoginActivity);
        assertEquals(0, itemTitles(main).size());
        assertNull(logIn("del1", "Secret123"));
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutFromDrawer()
    {
        signUp("out2");
        signUp("out1");
        MainActivity main = (MainActivity) logIn("out2", "Secret123"); // another account: its password is kept for offline use
        SharedPreferences prefs = main.getSharedPreferences("PASSWORPDIG", 0);
        assertTrue(prefs.contains("last_password"));
        new Database(main).insertItem("Mail", "amazon.png", 1, "standard");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertTrue(follow(main) instanceof LoginActivity);
        assertEquals(0, itemTitles(main).size());
        // Every login key is cleared, including the offline password found above.
        for (String key : new String[] {"last_username", "last_password", "username", "api_key"})
            assertFalse(key, prefs.contains(key));
    }

    @Test
    public void backgroundLocksButOwnScreensDoNot()
    {
        signUp("lock1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The floating button starts the add screen; main pauses before that screen resumes, as in
        // a switch between the app's own screens.
        main.get().findViewById(R.id.fab).performClick();
        main.pause();
        ActivityController<PasswordActivity> add = Robolectric.buildActivity(PasswordActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        main.stop();
        // Five seconds is past MyApplication's 2000 ms timeout, so only a stopped timer leaves the
        // user logged in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the add screen's resume stopped the timer
        add.pause();
        main.restart().resume();
        // No lock happened, so resuming main does not send it to the login screen.
        assertFalse(main.get().isFinishing());

        main.pause().stop();
        // This time no other screen resumes, so the timer fires and marks the user as logged out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        main.restart().resume();
        // On resume, main finishes and starts the login screen.
        assertTrue(main.get().isFinishing());
        assertTrue(follow(main.get()) instanceof LoginActivity);
    }

    private static MainActivity openAccount(MainActivity main)
    {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
        // idle() lets the account details load before the caller reads or edits the fields.
        idle();
        return main;
    }

    /** Fills the fields of the dialog on screen, submits it and returns it. */
    private static Dialog submit(String[] values, int... ids)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // values and ids are paired by index, so values needs at least as many entries as ids.
        for (int i = 0; i < ids.length; i++)
            ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        dialog.findViewById(R.id.button_submit).performClick();
        idle();
        return dialog;
    }
}
