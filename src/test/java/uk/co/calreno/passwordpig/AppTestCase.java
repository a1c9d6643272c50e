package uk.co.calreno.passwordpig;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import uk.co.calreno.passwordpig.activities.LoginActivity;
import uk.co.calreno.passwordpig.activities.MainActivity;
import uk.co.calreno.passwordpig.activities.RegisterActivity;
import uk.co.calreno.passwordpig.lib.Database;
import uk.co.calreno.passwordpig.models.AppUserItem;
import uk.co.calreno.passwordpig.stubs.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in on loopback once and points the app's base addresses at it, before
 * any app class reads them.
 */
public abstract class AppTestCase
{
    protected static final StubServer server;

    static
    {
        try
        {
            // a fixed free port, so a test can stop the server and start it again where the app looks
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            server = new StubServer(port);
            server.start();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        System.setProperty("passwordpig.server", server.baseUrl());
    }

    /** Starts each test as a fresh launch would: no user held in memory from an earlier test. */
    @Before
    public void forgetUser()
    {
        AppUserItem.setStillLoggedIn(false);
        AppUserItem.getUserDetails(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the background requests and queries have answered. */
    protected static void idle()
    {
        for (int i = 0; i < 30; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static Activity follow(Activity from)
    {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        try
        {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            idle();
            return activity;
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Launches the app, signs up a new account on the stand-in through the sign-up form and
     * returns the MainActivity it lands on. The master password is "Secret123".
     */
    protected static MainActivity signUp(String username)
    {
        Robolectric.buildActivity(MainActivity.class).setup();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.input_name, "Test User");
        type(register, R.id.input_username, username);
        type(register, R.id.input_email_address, username + "@example.com");
        type(register, R.id.input_confirm_email_address, username + "@example.com");
        type(register, R.id.input_password, "Secret123");
        type(register, R.id.input_confirm_password, "Secret123");
        type(register, R.id.input_security_question, "First pet?");
        type(register, R.id.input_security_answer, "Rex");
        ((CheckBox) register.findViewById(R.id.checkox_terms)).setChecked(true);
        register.findViewById(R.id.button_register).performClick();
        idle();
        return (MainActivity) follow(register);
    }

    protected static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in on a new login screen; returns the screen it opens, or null when it stays. */
    protected static Activity logIn(String username, String password)
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_username, username);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.button_login).performClick();
        idle();
        return login.isFinishing() ? follow(login) : null;
    }

    /** The titles of the local vault items, in id order. */
    protected static List<String> itemTitles(Activity activity)
    {
        List<String> titles = new ArrayList<>();
        Cursor c = new Database(activity).runSQL("SELECT title FROM item ORDER BY _id");
        while (c.moveToNext())
            titles.add(c.getString(0));
        c.close();
        return titles;
    }

    /** Prints the screen: the activity and each visible view with an id or text. */
    protected static void print(Activity activity)
    {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (id != null || (text != null && text.length() > 0))
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "") + (text != null ? " \"" + text + "\"" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
