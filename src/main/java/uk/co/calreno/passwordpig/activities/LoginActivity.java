/*
 * Drives sign-in and account recovery. A login click validates the fields and calls newLogin,
 * which asks the server through UserApiManager. On success it resyncs the local vault database,
 * saves a salted PBKDF2 hash of the password and opens MainActivity. On failure it checks the
 * typed details against the last accepted credentials held in the "PASSWORPDIG" preferences. The
 * forgotten-username and forgotten-password dialogs each fetch a security question from the server
 * and then open a shared security-question dialog that requests the reset, with API results posted
 * to the main looper before they touch views, toasts or navigation.
 */
package uk.co.calreno.passwordpig.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.lib.Constants;
import uk.co.calreno.passwordpig.lib.CreateaResponseHandler;
import uk.co.calreno.passwordpig.lib.Database;
import uk.co.calreno.passwordpig.lib.DatabasePopulater;
import uk.co.calreno.passwordpig.lib.MGDialog;
import uk.co.calreno.passwordpig.lib.RestClient;
import uk.co.calreno.passwordpig.models.AppUserItem;
import uk.co.calreno.passwordpig.networking.BaseApiManager;
import uk.co.calreno.passwordpig.networking.LoginResponse;
import uk.co.calreno.passwordpig.networking.SubscriptionInformation;
import uk.co.calreno.passwordpig.networking.UserApiManager;

public class LoginActivity extends AppCompatActivity
{
    /**
     * Selects the dialog title in showSecurityQuestionDialog and is passed unchanged to
     * requestLoginInformationReset.
     */
    public enum ResetType {USERNAME, PASSWORD}

    /**
     * Created in onCreate and used by the login success path to clear or update the locally stored
     * vault items.
     */
    private Database mDatabase;

    /**
     * Built in the constructor, so it exists before onCreate; newLogin reuses this one instance
     * for every login attempt.
     */
    UserApiManager mUserApiManager;

    public LoginActivity()
    {
        mUserApiManager = new UserApiManager();
    }

    /**
     * Derives a 256-bit (32-byte) key with PBKDF2-HMAC-SHA1 over 10000 iterations and returns
     * base64(salt) + ":" + base64(hash). With a 16-byte salt that is 24 + 1 + 44 = 69 characters.
     * NO_WRAP keeps line breaks out of both parts, and ':' never occurs in base64, so the string
     * splits cleanly into exactly two fields.
     */
    private static String hashPassword(String password, byte[] salt) throws GeneralSecurityException
    {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        // Clears the spec's internal copy of the password characters once the key has been
        // derived.
        spec.clearPassword();
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    /**
     * Hashes with a fresh 16-byte random salt, so two calls with the same password give different
     * strings; checking a password must reuse the stored salt through passwordMatches rather than
     * compare two new hashes. Returns null if the algorithm is unavailable.
     */
    private static String newPasswordHash(String password)
    {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try
        {
            return hashPassword(password, salt);
        }
        catch (GeneralSecurityException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Recognises only the exact shape hashPassword produces: two colon-separated base64 fields
     * that decode to 16 and 32 bytes. The -1 limit keeps trailing empty strings, so "abc:" splits
     * into two parts and then fails the length test; "a:b:c" gives three parts and is rejected.
     * stored must not be null.
     */
    private static boolean isPasswordHash(String stored)
    {
        String[] parts = stored.split(":", -1);
        if(parts.length != 2) {
            return false;
        }
        try
        {
            return Base64.decode(parts[0], Base64.NO_WRAP).length == 16 && Base64.decode(parts[1], Base64.NO_WRAP).length == 32;
        }
        catch (IllegalArgumentException e)
        {
            // Malformed base64 in either field means the value is not treated as a hash.
            return false;
        }
    }

    /**
     * A value not in salt:hash form is treated as a password kept as typed and compared directly.
     * A hashed value is checked by re-hashing the candidate with the stored salt and comparing the
     * complete salt:hash strings; both share the same salt prefix, so only the hash part can
     * differ.
     */
    private static boolean passwordMatches(String password, String stored)
    {
        if(!isPasswordHash(stored)) {
            return password.equals(stored);
        }
        try
        {
            // The salt is the text before the first colon; isPasswordHash has already confirmed
            // there is exactly one.
            byte[] salt = Base64.decode(stored.substring(0, stored.indexOf(':')), Base64.NO_WRAP);
            // MessageDigest.isEqual compares the full byte arrays of both strings; a
            // security-provider failure is logged and counts as no match.
            return MessageDigest.isEqual(hashPassword(password, salt).getBytes(), stored.getBytes());
        }
        catch (GeneralSecurityException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Set again on every resume so fullscreen is restored each time the activity comes back to
        // the front, such as after the introduction closes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mDatabase = new Database(this);

        // The introduction is started on top of this activity only once: the flag is stored
        // straight after startActivity, so leaving the introduction early still counts as having
        // seen it.
        boolean hasSeenIntro = AppUserItem.getHasSeenIntro(this);

        if(!hasSeenIntro)
        {
            Intent intent = new Intent(LoginActivity.this, IntroductionActivity.class);
            startActivity(intent);
            AppUserItem.setHasSeenIntro(this, true);
        }

        final EditText input_username = (EditText)findViewById(R.id.input_username);
        final CheckBox checkbox_remember_username = (CheckBox)findViewById(R.id.checkbox_remember_username);
        final EditText input_password = (EditText)findViewById(R.id.input_password);
        Button button = (Button)findViewById(R.id.button_login);

        Constants.fixPasswordFieldFont(input_password);

        // This preferences file name must match the one in newLogin. The remembered username,
        // last_username and last_password all live in this file.
        SharedPreferences sharedPreferences = getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE);

        // A stored username means the box was ticked at the last server-accepted login; newLogin
        // writes or removes this key to match the checkbox.
        String savedUsername = sharedPreferences.getString("saved_username_for_login", null);

        if(savedUsername != null)
        {
            checkbox_remember_username.setChecked(true);
            input_username.setText(savedUsername);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                final String username = input_username.getText().toString();
                final String password = input_password.getText().toString();

                // Username is checked before password, so at most one field shows an error per
                // click and focus moves to the first empty one.
                if(username.length() == 0)
                {
                    input_username.setError("Please enter your username.");
                    input_username.requestFocus();
                    return;
                }

                if(password.length() == 0)
                {
                    input_password.setError("Please enter your password.");
                    input_password.requestFocus();
                    return;
                }

                final boolean rememberUsername = checkbox_remember_username.isChecked();

                // The checkbox value is captured now but written to preferences only when the
                // server accepts the login; the offline path leaves the saved username unchanged.
                newLogin(username, password, rememberUsername);
            }
        });

        TextView text_forgotten_username = (TextView)findViewById(R.id.text_forgotten_username);
        text_forgotten_username.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showForgottenUsernameDialog();
            }
        });

        TextView text_forgotten_password = (TextView)findViewById(R.id.text_forgotten_password);
        text_forgotten_password.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showForgottenPasswordDialog();
            }
        });

        LinearLayout layout_sign_up = (LinearLayout)findViewById(R.id.layout_sign_up);
        layout_sign_up.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * First step of username recovery: sends the email address to the server and, when the reply
     * carries a security question, replaces this dialog with the security-question dialog in
     * USERNAME mode with no username.
     */
    private void showForgottenUsernameDialog()
    {
        MGDialog dialog = new MGDialog(this, R.layout.dialog_forgotten_username, false)
        {
            @Override
            protected void initView(final Dialog openDialog, final View view)
            {
                final EditText input_email_address = (EditText) view.findViewById(R.id.input_email_address);
                Button button_cancel = (Button)view.findViewById(R.id.button_cancel);
                Button button_submit = (Button)view.findViewById(R.id.button_submit);

                button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDialog.dismiss();
                    }
                });

                button_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        final String email_address = input_email_address.getText().toString();

                        // An empty address is rejected locally and no request is sent.
                        if(email_address.length() == 0)
                        {
                            input_email_address.setError("Please enter your email address.");
                            input_email_address.requestFocus();
                            return;
                        }

                        RequestParams params = new RequestParams();
                        params.put("email_address", email_address);

                        RestClient.post(LoginActivity.this, "app_users/forgotten_username", params, new CreateaResponseHandler(LoginActivity.this)
                        {
                            @Override
                            public void onSuccess(JSONObject response)
                            {
                                // The base handler runs before the reply is parsed.
                                super.onSuccess(response);

                                try
                                {
                                    // The expected reply holds Data.security_question; if either
                                    // key is missing the exception is only logged and this dialog
                                    // stays open.
                                    JSONObject data = response.getJSONObject("Data");

                                    String security_question = data.getString("security_question");
                                    openDialog.dismiss();
                                    showSecurityQuestionDialog(ResetType.USERNAME, security_question, email_address, null);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                            {
                                // A null errorResponse gives a generic message; otherwise the
                                // first entry of the Error array is shown, and a reply without
                                // that array falls back to the invalid-email message.
                                if(errorResponse != null) {
                                    try
                                    {
                                        JSONArray jsonArray = errorResponse.getJSONArray("Error");
                                        Toast.makeText(LoginActivity.this, jsonArray.getString(0), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        Toast.makeText(LoginActivity.this, "Invalid email address", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(LoginActivity.this, "Unable to log you in", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        };

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Same flow as username recovery but needs both username and email; the username is carried
     * into the security-question dialog and on to the reset request.
     */
    private void showForgottenPasswordDialog()
    {
        MGDialog dialog = new MGDialog(this, R.layout.dialog_forgotten_password, false)
        {
            @Override
            protected void initView(final Dialog openDialog, final View view)
            {
                final EditText input_username = (EditText) view.findViewById(R.id.input_username);
                final EditText input_email_address = (EditText) view.findViewById(R.id.input_email_address);
                Button button_cancel = (Button) view.findViewById(R.id.button_cancel);
                Button button_submit = (Button) view.findViewById(R.id.button_submit);

                button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDialog.dismiss();
                    }
                });

                button_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        final String username = input_username.getText().toString();
                        final String email_address = input_email_address.getText().toString();

                        // Username is validated first, so an empty username is reported even when
                        // the email is also empty.
                        if(username.length() == 0)
                        {
                            input_username.setError("Please enter your username.");
                            input_username.requestFocus();
                            return;
                        }

                        if(email_address.length() == 0)
                        {
                            input_email_address.setError("Please enter your email address.");
                            input_email_address.requestFocus();
                            return;
                        }

                        RequestParams params = new RequestParams();
                        params.put("username", username);
                        params.put("email_address", email_address);

                        RestClient.post(LoginActivity.this, "app_users/forgotten_password", params, new CreateaResponseHandler(LoginActivity.this)
                        {
                            @Override
                            public void onSuccess(JSONObject response)
                            {
                                super.onSuccess(response);

                                try
                                {
                                    JSONObject data = response.getJSONObject("Data");

                                    String security_question = data.getString("security_question");
                                    openDialog.dismiss();
                                    showSecurityQuestionDialog(ResetType.PASSWORD, security_question, email_address, username);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                            {
                                // Same error handling as the username dialog, written with an
                                // early return for the null case.
                                if(errorResponse == null)
                                {
                                    Toast.makeText(LoginActivity.this, "Unable to log you in", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                try
                                {
                                    JSONArray jsonArray = errorResponse.getJSONArray("Error");
                                    Toast.makeText(LoginActivity.this, jsonArray.getString(0), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e)
                                {
                                    Toast.makeText(LoginActivity.this, "Invalid email address", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        };

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Shared final step for both recovery flows. type chooses the title; email_address and
     * username (null for USERNAME) are passed with the typed answer to
     * requestLoginInformationReset.
     */
    private void showSecurityQuestionDialog(final ResetType type, final String security_question, final String email_address, final String username)
    {
        MGDialog dialog = new MGDialog(this, R.layout.dialog_forgotten_security, false)
        {
            @Override
            protected void initView(final Dialog openDialog, final View view)
            {
                TextView text_title = (TextView)view.findViewById(R.id.text_title);
                TextView text_security_question = (TextView)view.findViewById(R.id.text_security_question);
                final EditText input_security_answer = (EditText) view.findViewById(R.id.input_security_answer);
                Button button_cancel = (Button) view.findViewById(R.id.button_cancel);
                Button button_submit = (Button) view.findViewById(R.id.button_submit);

                if(type == ResetType.USERNAME) {
                    text_title.setText(R.string.reset_username_title);
                }
                else if(type == ResetType.PASSWORD) {
                    text_title.setText(R.string.reset_password_title);
                }

                text_security_question.setText(security_question);

                button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDialog.dismiss();
                    }
                });

                button_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        final String security_answer = input_security_answer.getText().toString();

                        if(security_answer.length() == 0)
                        {
                            input_security_answer.setError("Please enter your security answer.");
                            input_security_answer.requestFocus();
                            return;
                        }

                        UserApiManager userApiManager = new UserApiManager();
                        // The progress handler is tied to the activity, not this dialog. Results
                        // are posted to the main looper before they touch the dialog or show
                        // toasts, whichever thread delivers them.
                        userApiManager.requestLoginInformationReset(type, email_address, security_answer, username, LoginActivity.this, new BaseApiManager.ActivityDialogProgressHandler(LoginActivity.this),
                                new BaseApiManager.OnCompletionHandler<SubscriptionInformation>()
                                {
                                    @Override
                                    public void onSuccess(SubscriptionInformation object)
                                    {
                                        new Handler(Looper.getMainLooper()).post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Only success closes the dialog; on failure it
                                                // stays open so another answer can be tried.
                                                openDialog.dismiss();
                                                Toast.makeText(LoginActivity.this, "Please check your emails", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(final Throwable e)
                                    {
                                        new Handler(Looper.getMainLooper()).post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(LoginActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                });
                    }
                });
            }
        };

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Expects non-empty username and password, which the login click handler checks before
     * calling. Every outcome, online or offline, is handled inside the completion handler below.
     */
    void newLogin(final String username, final String password, final boolean rememberUsername)
    {
        mUserApiManager.login(username, password, this, new BaseApiManager.ActivityDialogProgressHandler(this),
                new BaseApiManager.OnCompletionHandler<LoginResponse>()
        {
            @Override
            public void onSuccess(final LoginResponse object)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The remembered username follows the checkbox only after the server
                        // accepts the login: ticked stores it, unticked removes any earlier value.
                        if(rememberUsername) {
                            SharedPreferences.Editor editor = getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE).edit();
                            editor.putString("saved_username_for_login", username);
                            editor.commit();
                        }
                        else {
                            SharedPreferences.Editor editor = getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE).edit();
                            editor.remove("saved_username_for_login");
                            editor.commit();
                        }

                        // Built on every success and used by either the update or the add path
                        // below.
                        DatabasePopulater databasePopulater = new DatabasePopulater(mDatabase, LoginActivity.this);

                        // The account last stored on the device decides whether local items are
                        // merged or replaced.
                        String local_username = AppUserItem.getUsername(LoginActivity.this);

                        boolean is_same_account = false;

                        // A null local username, as on a first login, counts as a different
                        // account. The match is case-sensitive, so "Alice" after "alice" also
                        // takes the wipe path.
                        if(local_username != null && local_username.equals(username)) {
                            is_same_account = true;
                        }

                        // Same account: existing rows are updated from the server's vault items.
                        // Different account: both item tables are emptied and compacted and the
                        // previous user is logged out, so the two item tables start empty before
                        // the new items are added.
                        if(is_same_account)
                        {
                            AppUserItem.setStillLoggedIn(true);
                            databasePopulater.updateItems(object.getVaultItems());
                        }
                        else
                        {
                            mDatabase.truncateItemTable();
                            mDatabase.truncateItemValueTable();
                            mDatabase.vacuumTables();
                            // logout runs here, before storeUserData further down, so the new
                            // account's user data is written after logout has run.
                            AppUserItem.logout(LoginActivity.this);
                            databasePopulater.addItems(object.getVaultItems());
                        }

                        // Offline credentials are written on every login the server accepts, so a
                        // password changed on the server replaces the old one here too.
                        // The password is stored in salt:hash form, not as typed.
                        SharedPreferences.Editor editor = getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE).edit();
                        editor.putString("last_username", username);
                        editor.putString("last_password", newPasswordHash(password));
                        // commit writes synchronously, so the cached credentials are in place
                        // before this activity finishes.
                        editor.commit();

                        // Marked logged in and user data stored only after the local database and
                        // cached credentials have been written.
                        AppUserItem.setStillLoggedIn(true);
                        AppUserItem.storeUserData(LoginActivity.this, object.getAppUser());

                        Toast.makeText(LoginActivity.this, String.format(LoginActivity.this.getString(R.string.logged_in_message), username), Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // CLEAR_TOP removes anything above an existing MainActivity in the task,
                        // and finish takes this screen off the back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(final Throwable e)
            {
                // Logged for every cause; the offline check below does not tell a network error
                // apart from rejected credentials.
                e.printStackTrace();

                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Offline fallback: accept the credentials stored from the last successful login
                        SharedPreferences sharedPreferences = getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE);
                        // Both values must exist. Before the first online login there is nothing
                        // to check against, and the network error is shown.
                        String last_username = sharedPreferences.getString("last_username", null);
                        String last_password = sharedPreferences.getString("last_password", null);

                        if(last_username != null && last_password != null)
                        {
                            // Offline acceptance needs an exact, case-sensitive username match and
                            // a password that verifies against the cached value, hashed or not.
                            if(username.equals(last_username) && passwordMatches(password, last_password))
                            {
                                // A match against a value still kept as typed is upgraded in place
                                // to salt:hash form, so later checks take the hash path.
                                if(!isPasswordHash(last_password)) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("last_password", newPasswordHash(password));
                                    editor.commit();
                                }

                                // Offline sign-in leaves the database, the remembered username and
                                // the stored user data untouched; MainActivity opens with whatever
                                // the last online login synced.
                                AppUserItem.setStillLoggedIn(true);

                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                            else
                            {
                                // A wrong offline password shows the original server or network
                                // error message, not a password error.
                                Toast.makeText(LoginActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(LoginActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
