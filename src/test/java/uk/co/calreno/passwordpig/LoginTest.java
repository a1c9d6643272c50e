/*
 * Exercises the login screen's jobs with Robolectric against the test server from AppTestCase:
 * signing up, logging in online and offline, and recovering a forgotten username or password.
 * Offline cases stop the server and restart it in a finally block, so later tests find it on the
 * same port. Accounts come from signUp, which leaves the new account as the one last used on the
 * device. addOnServer posts items straight to the server through RestClient, as another device
 * would. Results are read from toasts, field errors, remaining dialogs, stored preferences, the
 * item table and the emails the server records.
 */
package uk.co.calreno.passwordpig;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import uk.co.calreno.passwordpig.activities.LoginActivity;
import uk.co.calreno.passwordpig.activities.MainActivity;
import uk.co.calreno.passwordpig.activities.RegisterActivity;
import uk.co.calreno.passwordpig.lib.CreateaResponseHandler;
import uk.co.calreno.passwordpig.lib.RestClient;
import uk.co.calreno.passwordpig.models.AppUserItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the login screen: sign up, log in (also offline) and the forgotten username and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestCase
{
    @Test
    public void signUpFromLoginScreen()
    {
        // With no user held, the main screen starts the login screen, which follow builds.
        LoginActivity login = (LoginActivity) follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        login.findViewById(R.id.layout_sign_up).performClick();
        RegisterActivity register = (RegisterActivity) follow(login);
        register.findViewById(R.id.text_terms).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        String shown = shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // The terms are checked by the end of the HTML loaded into the web view.
        assertTrue(shown.endsWith("conditions of our Privacy Policy.</p>"));
        terms.findViewById(R.id.button_ok).performClick();
        assertFalse(terms.isShowing());

        type(register, R.id.input_name, "Reg User");
        type(register, R.id.input_username, "reg1");
        // Only name and username are filled, so validation stops at the email field.
        register.findViewById(R.id.button_register).performClick();
        idle();
        assertEquals("Please enter your email address.", ((EditText) register.findViewById(R.id.input_email_address)).getError());
        assertNull(ShadowToast.getLatestToast()); // a request would have toasted the server's answer

        for (int id : new int[] {R.id.input_email_address, R.id.input_confirm_email_address})
            type(register, id, "reg1@example.com");
        for (int id : new int[] {R.id.input_password, R.id.input_confirm_password})
            type(register, id, "Secret123");
        type(register, R.id.input_security_question, "Colour?");
        type(register, R.id.input_security_answer, "Blue");
        ((CheckBox) register.findViewById(R.id.checkox_terms)).setChecked(true);
        register.findViewById(R.id.button_register).performClick();
        idle();
        MainActivity main = (MainActivity) follow(register);
        assertEquals("Registered as reg1", ShadowToast.getTextOfLatestToast());
        assertEquals("reg1", AppUserItem.getUsername(main));
        // A new account shows the full 30-day trial countdown.
        assertEquals("30 Days Until Your Free Trial Expires", ((TextView) main.findViewById(R.id.text_trial_expire)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_trial_expire).getVisibility());
    }

    @Test
    public void logInSameOrOtherAccountAndOffline() throws IOException
    {
        // login1 is signed up last, so it is the device's current account and login2 is the other
        // one; each gets one item on the server.
        addOnServer(signUp("login2"), 2, "Bank B");
        addOnServer(signUp("login1"), 1, "Shop A");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_username, "login1");
        type(login, R.id.input_password, "wrong");
        login.findViewById(R.id.button_login).performClick();
        idle();
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // A refused login keeps the login screen, and its fields, for the next attempt.
        assertFalse(login.isFinishing());

        // the same account: its local items are brought up to date from the server
        type(login, R.id.input_password, "Secret123");
        ((CheckBox) login.findViewById(R.id.checkbox_remember_username)).setChecked(true);
        login.findViewById(R.id.button_login).performClick();
        idle();
        // For the current account the list holds just its server item.
        assertEquals("[Shop A]", itemTitles(follow(login)).toString());

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Ticking remember username fills in the username on the next login screen.
        assertEquals("login1", ((EditText) login.findViewById(R.id.input_username)).getText().toString());

        // another account (with its example entry) replaces them, and its password is kept salted and hashed
        assertEquals("[Email, Bank B]", itemTitles(logIn("login2", "Secret123")).toString());
        String stored = login.getSharedPreferences("PASSWORPDIG", 0).getString("last_password", "");
        // Two Base64 strings joined by a colon: 22 characters plus "==" encode 16 bytes, and 43
        // plus "=" encode 32 bytes.
        assertTrue(stored, stored.matches("[A-Za-z0-9+/]{22}==:[A-Za-z0-9+/]{43}="));

        // With the server down, logIn can only succeed against the stored offline password.
        server.stop();
        try
        {
            // One character short of the stored password is refused offline.
            assertNull(logIn("login2", "Secret12"));
            assertTrue(logIn("login2", "Secret123") instanceof MainActivity);
        }
        finally
        {
            server.start();
        }
    }

    @Test
    public void offlineLogInRehashesPlainStoredPassword() throws IOException
    {
        MainActivity main = signUp("plain1");
        SharedPreferences prefs = main.getSharedPreferences("PASSWORPDIG", 0);
        // A plain-text stored password is planted for the offline check to find.
        prefs.edit().putString("last_username", "plain1").putString("last_password", "Old12345").commit();
        server.stop();
        try
        {
            assertNull(logIn("Plain1", "Old12345")); // the username must match exactly
            assertNull(logIn("plain1", "Secret123")); // only the stored password counts offline
            assertTrue(logIn("plain1", "Old12345") instanceof MainActivity);
            String stored = prefs.getString("last_password", "");
            // The first offline login replaced the plain text with a hash.
            assertNotEquals("Old12345", stored);
            assertTrue(logIn("plain1", "Old12345") instanceof MainActivity);
            assertEquals(stored, prefs.getString("last_password", "")); // a hash is kept as it is
        }
        finally
        {
            server.start();
        }
    }

    @Test
    public void forgottenUsernameAndPassword() throws IOException
    {
        signUp("forgot1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.text_forgotten_username).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_email_address)).setText("forgot1@example.com");
        // Submitting the email opens the security question dialog for that account.
        dialog.findViewById(R.id.button_submit).performClick();
        idle();
        Dialog question = ShadowDialog.getLatestDialog();
        answer(question, "Cat");
        assertEquals("Incorrect security answer", ShadowToast.getTextOfLatestToast());
        // A wrong answer leaves the question dialog open, so the same dialog takes the second try.
        answer(question, "Rex");
        assertEquals("Please check your emails", ShadowToast.getTextOfLatestToast());
        // The server records each email it would send; the newest is last in the list.
        assertEquals("email to forgot1@example.com: your username is forgot1", server.emails.get(server.emails.size() - 1));

        login.findViewById(R.id.text_forgotten_password).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_username)).setText("forgot1");
        ((EditText) dialog.findViewById(R.id.input_email_address)).setText("forgot1@example.com");
        dialog.findViewById(R.id.button_submit).performClick();
        idle();
        answer(ShadowDialog.getLatestDialog(), "Rex");
        assertEquals("Please check your emails", ShadowToast.getTextOfLatestToast());
        String email = server.emails.get(server.emails.size() - 1);
        assertTrue(email, email.startsWith("email to forgot1@example.com: your temporary master password is "));
        // The temporary password is the last space-separated word of the email.
        String temporary = email.substring(email.lastIndexOf(' ') + 1);
        assertTrue(logIn("forgot1", temporary) instanceof MainActivity);

        // offline, the temporary password now stands where the old one did
        server.stop();
        try
        {
            // The old password is refused offline, so the online login with the temporary one
            // replaced what was stored.
            assertNull(logIn("forgot1", "Secret123"));
            assertTrue(logIn("forgot1", temporary) instanceof MainActivity);
        }
        finally
        {
            server.start();
        }
    }

    /** Answers the security question dialog on screen, checking it shows the account's question. */
    private static void answer(Dialog question, String answer)
    {
        assertEquals("First pet?", ((TextView) question.findViewById(R.id.text_security_question)).getText().toString());
        ((EditText) question.findViewById(R.id.input_security_answer)).setText(answer);
        question.findViewById(R.id.button_submit).performClick();
        idle();
        // The dialog closes only on the signed-up answer "Rex"; any other answer leaves it
        // showing.
        assertEquals(!answer.equals("Rex"), question.isShowing());
    }

    /** Adds an item to the signed-in account on the server, as another device would. */
    private static void addOnServer(Activity activity, int id, String title)
    {
        RequestParams p = new RequestParams();
        // Fields go as item[...] form parameters, and the caller picks the id.
        p.put("item[id]", id);
        p.put("item[title]", title);
        p.put("item[image]", "amazon.png");
        p.put("item[category_id]", 2);
        p.put("item[type]", "standard");
        // The caller's next steps rely on the item already being stored, so idle() waits for the
        // answer.
        RestClient.post(activity, "items/add", p, new CreateaResponseHandler(activity), false, false);
        idle();
    }
}
