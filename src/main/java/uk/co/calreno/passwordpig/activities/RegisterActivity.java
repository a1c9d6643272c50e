/*
 * Shows a sign-up form, checks that every field is filled in and the terms box is ticked, and then
 * posts the values to the app_users/register endpoint through RestClient. Tapping the terms text
 * opens a dialog whose WebView renders terms HTML held inline. On a successful reply, the account
 * details and item list are read from the response's "Data" object. The local item tables are
 * emptied, logout runs, each listed item is restored into the Database and the user details are
 * stored, and then MainActivity opens and this screen finishes. On a failed reply, the first entry
 * of the response's "Error" array is shown as a toast, or a generic connection message if it
 * cannot be read.
 */
package uk.co.calreno.passwordpig.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.lib.Constants;
import uk.co.calreno.passwordpig.lib.CreateaResponseHandler;
import uk.co.calreno.passwordpig.lib.Database;
import uk.co.calreno.passwordpig.lib.MGDialog;
import uk.co.calreno.passwordpig.lib.RestClient;
import uk.co.calreno.passwordpig.models.AppUserItem;

/**
 * Activity behind the sign-up screen; it holds no state besides the Database, and all of its work
 * happens in listeners wired up inside onCreate.
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * Set in onCreate before the register button gets its listener, so the success callback always
     * finds it set; it is used there to empty the item tables and write the items returned by the
     * server.
     */
    private Database database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, since every view lookup
        // searches this layout.
        setContentView(R.layout.activity_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar is installed as the action bar first, so that getSupportActionBar returns a
        // bar for it; the null check skips the title setup if no bar is available.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            // Shows the up arrow and replaces the default title with the fixed sign-up text.
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle("Sign Up");

        }

        database = new Database(this);

        // The inputs are final because the anonymous click listener below still reads them after
        // onCreate has returned.
        final EditText input_name = (EditText) findViewById(R.id.input_name);

        final EditText input_username = (EditText) findViewById(R.id.input_username);

        final EditText input_email_address = (EditText) findViewById(R.id.input_email_address);

        final EditText input_confirm_email_address = (EditText) findViewById(R.id.input_confirm_email_address);

        final EditText input_password = (EditText) findViewById(R.id.input_password);

        final EditText input_confirm_password = (EditText) findViewById(R.id.input_confirm_password);

        final EditText input_security_question = (EditText) findViewById(R.id.input_security_question);

        final EditText input_security_answer = (EditText) findViewById(R.id.input_security_answer);

        // This checkbox is the last validation step; no request is built unless it is ticked.
        final CheckBox checkbox_terms = (CheckBox) findViewById(R.id.checkox_terms);

        TextView text_terms = (TextView) findViewById(R.id.text_terms);

        // Both password fields go through the same Constants helper once, when the screen is
        // created, before the user types anything.
        Constants.fixPasswordFieldFont(input_password);

        Constants.fixPasswordFieldFont(input_confirm_password);

        // Tapping the terms text only shows the terms; it does not tick the checkbox, so
        // acceptance still needs a separate tap on the box.
        text_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new MGDialog is built on every tap, with the terms layout and a flag of true,
                // and initView is overridden to fill that layout in. initView receives both the
                // dialog, which is kept to close it, and its view, which is searched for the
                // WebView and the button.
                MGDialog dialog = new MGDialog(RegisterActivity.this, R.layout.dialog_terms, true) {
                    @Override
                    protected void initView(final Dialog dialog, View view) {

                        // The WebView is looked up in the dialog's view rather than the activity,
                        // because it belongs to the dialog layout and not to activity_register.
                        WebView webView = (WebView) view.findViewById(R.id.webview);
                        // The terms are built inline as HTML, so entities such as &ldquo; and
                        // &amp; are rendered by the WebView and must stay escaped.
                        String text =
                                "<style>h3{color:#ed015a; " +
                                        "font-size:18px; margin:15px 0 5px 0;}</style>" +
                                        "<h3>Terms of Use</h3>\n" +
                                        "<p><strong>License Agreement</strong></p>\n" +
                                        "<p>Password Pig (the &ldquo;Application&rdquo;) is a software Application that provides users with a simple, secure place to store passwords and other private or important data across a number of hardware platforms, including mobile, tablet and desktop. All rights to the Application belong to Acme Software Co, registered in the United Kingdom.</p>\n" +
                                        "<p>This Password Pig End User License Agreement (\"Agreement\") sets forth a legally binding agreement between you and Acme Software Co (\"Acme Software\" or \"we\" or \"us\"). Please read this Agreement carefully before using the Application on any platform, operating system or hardware. If you do not agree to the terms contained in this Agreement, then you may not use the Application. Your use of the Application constitutes your acceptance of this Agreement. You acknowledge that you have read and agree to be bound by this Agreement.</p>\n" +
                                        "<p>The Application may only be used for lawful purposes and in using Password Pig, you agree:</p>\n" +
                                        "<ol>\n" +
                                        "<li>Not to upload any material that contains software viruses or any malware intended to interrupt, destroy, deface or limit the use, access or functionality of the Application.</li>\n" +
                                        "<li>Not to upload any material that is illegal, pornographic, abusive or obscene.</li>\n" +
                                        "<li>Not to upload any material that violates the privacy or intellectual property rights of others.</li>\n" +
                                        "<li>Not to change, modify, hack, translate, copy, distribute, or crack any part of the Application.</li>\n" +
                                        "<li>Acme Software, in its sole discretion, may remove content and block user access if the above conditions are not met.</li>\n" +
                                        "</ol>\n" +
                                        "<p>From time to time we may update the Application and this Agreement. Your use of this Application after we post any changes to this Agreement constitutes your agreement to those changes. You agree to review this Agreement periodically to ensure that you are familiar with the most recent version.</p>\n" +
                                        "<p>Acme Software may, in its sole discretion, and at any time, discontinue this Application or any part thereof, with or without notice, or may prevent your use of this Application with or without notice to you. You agree that you do not have any rights in this Application and Acme Software will have no liability to you if this Application is discontinued or your ability to access the Application is terminated.</p>\n" +
                                        "<h3>Your Master Password</h3>\n" +
                                        "<p>You will be required to create a \"Master Password\" in order to use Password Pig. The Master Password will only be used by you and only be known to you. You agree not to share the Master Password and to ensure it is not easily guessed. To help with this, Master Passwords must be at least 8 characters in length and include at least one uppercase letter, one lowercase letter and one number. You agree that it is your responsibility to keep this Master Password secure and secret and not to share it with anyone and that Acme Software Co or its agents has no liability to you if the Master Password is known to an unauthorized party.</p>\n" +
                                        "<p>Acme Software Co and/or its agents will never ask you for your Master Password, nor have access to it.</p>\n" +
                                        "<p>Please remember your Master Password. However, if you lose or forget your Master Password all is not lost. It can be reset by use of a Security Question. It is not possible to retrieve the original Master Password due to the security standards we employ.</p>\n" +
                                        "<h3>Your Security Question</h3>\n" +
                                        "<p>Unlike some other Password Applications, Password Pig <em>does&nbsp;</em>allow a user to recover from a lost Master Password situation. The Master Password can be reset with a new one as long as the user knows (and maintains) the email address used to register and has set a security question and answer.</p>\n" +
                                        "<p>It is, therefore, imperative that the security question is unique to you and unguessable. For this reason, Password Pig allows users to select their own unique Security Question and associated Answer. You agree to set a Security Question that only you can answer and that Acme Software has no liability to you if the Security Question or Answer is known to an unauthorized party.</p>\n" +
                                        "<h4>Secure Storage of Your Passwords and Secret Data</h4>\n" +
                                        "<p>The information you store in Password Pig (your &ldquo;data&rdquo;) will be stored by Acme Software Co in an encrypted format using AES-256, the strongest security standard in common use on the internet today. AES-256 has never been cracked, so your data is safe.</p>\n" +
                                        "<p>Acme Software Co will use the latest encryption technology to secure your data; on your device, in transmission and on our secure server space. The data is not accessible by anyone except you, providing you have your Master Password.</p>\n" +
                                        "<ul>\n" +
                                        "<li>\n" +
                                        "<h4>On Your device</h4>\n" +
                                        "<p>Your data is secured on your device in two ways</p>\n" +
                                        "<ul>\n" +
                                        "<li>\n" +
                                        "<p><strong>First</strong>, behind your <strong>Master Password</strong> - each time you start or return to Password Pig you will be asked for your Master Password. This prevents any unauthorised access by someone who obtains your device. Your Master Password is securely stored as a SHA-512 hash on the device and can never be read by us or anyone else.</p>\n" +
                                        "</li>\n" +
                                        "<li>\n" +
                                        "<p><strong>Second</strong>, the data you enter into Password Pig is also encrypted using AES-256 and, where applicable, the device&rsquo;s own Keychain technology. This means that the data on your device cannot be read by anyone else.</p>\n" +
                                        "</li>\n" +
                                        "</ul>\n" +
                                        "</li>\n" +
                                        "<li>\n" +
                                        "<h4>In transmission</h4>\n" +
                                        "<p>When your device is sending your data to the server, over WiFi, through a direct internet connection or using a mobile data connection, it is also protected in two ways.</p>\n" +
                                        "<p>First, the data is already encrypted using uncrackable AES-256. Second this encrypted data is then transmitted over an AES-128 bit SSL(TLS) connection to create a secure tunnel between your device and the server, for complete protection.</p>\n" +
                                        "</li>\n" +
                                        "<li>\n" +
                                        "<h4>On the server</h4>\n" +
                                        "<p>Your data is stored on our dedicated servers in its encrypted format so that it cannot be read by anyone except you, using your device and Master Password. There is no other way to access the data. The data on the servers are further protected by both hardware and software firewalls to prevent unauthorised access. They are also subject to a secure daily backup to assist in a disaster recovery situation, should this ever arise.</p>\n" +
                                        "</li>\n" +
                                        "</ul>\n" +
                                        "<h3>Service &amp; Fees</h3>\n" +
                                        "<p>The use of Password Pig is free for the first 30 days and then a nominal charge is made annually thereafter, until cancelled. Current charges are available on the Password Pig web site (<a href=\"http://www.vault-app.example\">www.vault-app.example</a>) and on the relevant App Stores for Apple, Android or Windows.</p>\n" +
                                        "<p>It is your responsibility to ensure the annual charge is paid to ensure continued service. It is also your responsibility to provide the hardware (mobile handset, PC, Mac etc) and an internet connection, in order for the Application to function correctly. Payment of any internet connections is your responsibility.</p>\n" +
                                        "<p>If your subscription expires and you choose not to renew within 90 days, Acme Software will delete any Password Pig data and account information. The account will be completely deleted and removed with no recovery possible. Notice will be sent to you prior to removal and deletion using the email address provided in the Password Pig account.</p>\n" +
                                        "<h3>Limitation of Liability</h3>\n" +
                                        "<p>Whilst we hope you love the Application and find it useful, we have to point out that it is made available on an &ldquo;as is&rdquo; basis. Acme Software Co disclaims all warranties, express or implied. We do not warrant that it will meet your requirements, provide uninterrupted service, be bug free or that all defects will be corrected. Under no circumstances will Acme Software Co or its agents be liable to you for any money damages.</p>\n" +
                                        "<h3>Privacy Policy</h3>\n" +
                                        "<p>The Password Pig Privacy Policy is located at <a href=\"http://www.vault-app.example/privacy\">www.vault-app.example/privacy</a>. By using our Application, you accept and agree to all terms, provisions and conditions of our Privacy Policy.</p>";

                        // The text is passed as HTML with an explicit UTF-8 encoding. With a base
                        // URL the data is not read as a URL, so the '#' in the style stays text.
                        webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);

                        // The OK button only dismisses the dialog; nothing about acceptance is
                        // recorded, and the checkbox state is left unchanged.
                        Button button = (Button) view.findViewById(R.id.button_ok);

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                    }
                };
                // The dialog is shown right after it is built; each tap of the terms text creates
                // and shows its own instance.
                dialog.show();

            }
        });

        Button button_register = (Button) findViewById(R.id.button_register);

        // Each tap reads all eight fields again, checks them in a fixed order, and sends one
        // request only if every check passes.
        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // name, username and email_address are final because the success callback later
                // passes them to storeUserData; the other values are only needed before the
                // request is sent.
                final String name = input_name.getText().toString();

                final String username = input_username.getText().toString();

                final String email_address = input_email_address.getText().toString();

                String confirm_email_address = input_confirm_email_address.getText().toString();

                String password = input_password.getText().toString();

                String confirm_password = input_confirm_password.getText().toString();

                String security_question = input_security_question.getText().toString();

                String security_answer = input_security_answer.getText().toString();

                // The checks run top to bottom and stop at the first empty field, which gets an
                // error and the focus. For example, with a name filled in but the username empty,
                // only the username is flagged, even if later fields are empty too. A value of
                // only spaces has a length above zero and passes.
                if (name.length() == 0) {

                    input_name.setError("Please enter your name.");

                    input_name.requestFocus();

                    return;

                }

                if (username.length() == 0) {

                    input_username.setError("Please enter your username.");

                    input_username.requestFocus();

                    return;

                }

                if (email_address.length() == 0) {

                    input_email_address.setError("Please enter your email address.");

                    input_email_address.requestFocus();

                    return;

                }

                // Only emptiness is checked for the confirmation fields; both the original and the
                // confirmation go into the params, so any comparison between them happens after
                // the request is sent.
                if (confirm_email_address.length() == 0) {

                    input_confirm_email_address.setError("Please confirm your email address.");

                    input_confirm_email_address.requestFocus();

                    return;

                }

                // No length or character rules are checked here for the password; any non-empty
                // text passes on to the request.
                if (password.length() == 0) {

                    input_password.setError("Please enter your password.");

                    input_password.requestFocus();

                    return;

                }

                if (confirm_password.length() == 0) {

                    input_confirm_password.setError("Please confirm your password.");

                    input_confirm_password.requestFocus();

                    return;

                }

                if (security_question.length() == 0) {

                    input_security_question.setError("Please enter your security question.");

                    input_security_question.requestFocus();

                    return;

                }

                if (security_answer.length() == 0) {

                    input_security_answer.setError("Please enter your security answer.");

                    input_security_answer.requestFocus();

                    return;

                }

                // Unlike the text fields, the checkbox gets an error but no focus request, and the
                // method returns without sending anything.
                if (!checkbox_terms.isChecked()) {

                    checkbox_terms.setError("You must accept terms and conditions");

                    return;

                }

                // The param names are the keys sent to the register endpoint; each value goes in
                // exactly as typed, with the password under master_password and its confirmation
                // under confirm_master_password.
                RequestParams params = new RequestParams();

                params.put("name", name);

                params.put("username", username);

                params.put("email_address", email_address);

                params.put("confirm_email_address", confirm_email_address);

                params.put("master_password", password);

                params.put("confirm_master_password", confirm_password);

                params.put("security_question", security_question);

                params.put("security_answer", security_answer);

                // The request uses this activity as its context, and the reply comes back through
                // the handler's onSuccess or onFailure. Nothing here disables the button, so each
                // tap that passes validation builds and sends another request.
                RestClient.post(RegisterActivity.this, "app_users/register", params, new CreateaResponseHandler(RegisterActivity.this) {

                    @Override
                    public void onSuccess(JSONObject response) {

                        // The parent handler's onSuccess runs first, before this override parses
                        // the body.
                        super.onSuccess(response);

                        try {

                            // All six account fields are read from the Data object before any
                            // local change. A missing key or wrong type raises JSONException and
                            // jumps to the catch, leaving the tables and the session untouched.
                            JSONObject logindata = response.getJSONObject("Data");

                            int id = logindata.getInt("id");

                            String api_key = logindata.getString("api_key");

                            String app_salt = logindata.getString("app_salt");

                            String date_added = logindata.getString("date_added");

                            String subscription_expiry_date = logindata.getString("subscription_expiry_date");

                            String last_subscription_type = logindata.getString("last_subscription_type");

                            // A missing "items" key throws here too, before anything is cleared.
                            JSONArray jArray = logindata.getJSONArray("items");

                            // The old items and their values are removed, then vacuumTables runs,
                            // then logout; all of this comes before the new user's items and
                            // details are written.
                            database.truncateItemTable();

                            database.truncateItemValueTable();

                            database.vacuumTables();

                            // logout runs before storeUserData below, so the new user's details
                            // are written after it and not before.
                            AppUserItem.logout(RegisterActivity.this);

                            // A missing field in one item throws below. By then the tables have
                            // been emptied and logout has run, but no new user data has been stored.

                            for (int i = 0; i < jArray.length(); i++) {

                                // Each entry of the items array becomes one restored row. An empty
                                // array restores nothing but still leaves the tables emptied and
                                // logout done.
                                JSONObject object = jArray.getJSONObject(i);

                                // item_id and category_id are read as ints and turned back into
                                // strings for the array. For example, item_id 12 and category_id 3
                                // become "12" and "3".
                                int item_id = object.getInt("item_id");

                                String title = object.getString("title");

                                String image = object.getString("image");

                                int category_id = object.getInt("category_id");

                                String type = object.getString("type");

                                String is_favourite = object.getString("is_favourite");

                                String last_updated = object.getString("last_updated");

                                // The array has a fixed positional order: id, title, image,
                                // category id, type, favourite flag, the literal "y", last
                                // updated, and the literal "n". restoreItemFromServer receives
                                // these by position, so reordering them changes which column each
                                // value lands in.
                                String[] values = {
                                        String.valueOf(item_id),
                                        title,
                                        image,
                                        String.valueOf(category_id),
                                        type,
                                        is_favourite,
                                        "y",
                                        last_updated,
                                        "n"
                                };

                                // One call per item; the stored row's content comes only from the
                                // values array built above.
                                database.restoreItemFromServer(values);

                            }

                            // These two calls run only if every item was restored without an
                            // exception; a failure inside the loop skips them and the screen
                            // switch.
                            AppUserItem.setStillLoggedIn(true);

                            // name, username and email_address come from the form, while the id,
                            // key, salt, dates and subscription type come from the server's Data
                            // object.
                            AppUserItem.storeUserData(RegisterActivity.this, id, name, username, email_address, api_key, app_salt, date_added, subscription_expiry_date, last_subscription_type);

                            // The registered_message string is used as a format pattern, with the
                            // username as its only argument.
                            Toast.makeText(RegisterActivity.this, String.format(RegisterActivity.this.getString(R.string.registered_message), username), Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(RegisterActivity.this, MainActivity.class);

                            // CLEAR_TOP removes any activities above an existing MainActivity in
                            // the task. finish then closes this form so that Back does not return
                            // to it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(intent);

                            finish();


                        } catch (JSONException e) {
                            // A malformed success body is logged and the generic message shown.
                            // The user stays on the form.
                            e.printStackTrace();
                            Toast.makeText(RegisterActivity.this, "Please check your connection", Toast.LENGTH_LONG).show();
                        }

                    }

                    // On failure, only the first message of the Error array in the JSON body is
                    // shown; the status code, headers and throwable are not read.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                        try {

                            // If errorResponse is null, has no Error array, or the array is empty,
                            // the exception goes to the catch below. For example, a body with
                            // Error ["first", "second"] shows only "first".
                            JSONArray jArray = errorResponse.getJSONArray("Error");

                            String errorMsg = jArray.getString(0);

                            Toast.makeText(RegisterActivity.this, errorMsg, Toast.LENGTH_LONG).show();

                        } catch (Exception ex) {

                            // The catch takes any Exception, not just JSONException, so a
                            // NullPointerException from a null errorResponse also ends up showing
                            // this generic message.
                            Toast.makeText(RegisterActivity.this, "Please check your connection", Toast.LENGTH_LONG).show();

                        }

                    }

                });

            }
        });

    }

}
