/*
 * Runs the main screen after login: it sets up the toolbar, navigation drawer and password list,
 * and puts an expired-trial or expired-subscription overlay over them when AppUserItem reports
 * that access has lapsed. SubscriptionManager callbacks refresh the subscribe button's price text
 * and hide that overlay once a purchase goes through. On startup it copies bundled assets into
 * files/images and the database into the files directory when they are absent, then opens Database
 * and SyncManager over them. Logging out wipes the item tables and saved credentials before
 * handing back to LoginActivity.
 */
package uk.co.calreno.passwordpig.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.fragments.AccountFragment;
import uk.co.calreno.passwordpig.fragments.PasswordListFragment;
import uk.co.calreno.passwordpig.fragments.password_fragments.SearchOrFavouritesFragment;
import uk.co.calreno.passwordpig.lib.CreateaResponseHandler;
import uk.co.calreno.passwordpig.lib.Database;
import uk.co.calreno.passwordpig.lib.DatabaseManager;
import uk.co.calreno.passwordpig.lib.FragmentPopperActivity;
import uk.co.calreno.passwordpig.lib.RestClient;
import uk.co.calreno.passwordpig.lib.SubscriptionManager;
import uk.co.calreno.passwordpig.lib.SyncManager;
import uk.co.calreno.passwordpig.models.AppUserItem;

/**
 * Takes drawer selections plus callbacks from the search/favourites and account fragments, so
 * logout can come from either the drawer or the account screen.
 */
public class MainActivity extends FragmentPopperActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        SearchOrFavouritesFragment.OnFragmentInteractionListener,
        AccountFragment.OnFragmentInteractionListener {

    private FragmentManager fragment_manager;
    private ActionBar action_bar;
    /**
     * Built early in onCreate because setupSubscribeButtonText dereferences it, including when it
     * is called from the overlay branches.
     */
    private SubscriptionManager mSubscriptionManager;

    /**
     * Assigned only when an expired overlay is shown, so it stays null for users in trial or with
     * an active subscription; every use checks for null.
     */
    private LinearLayout mSubscriptionExpiredOverlayLayout;

    SyncManager mSyncManager;

    /**
     * Assigned at the end of onCreate and used by onLogoutUser to clear the stored items.
     */
    private Database database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initilise the variables
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The yearly product may not be loaded when the overlay is first set up, so
        // onProductsUpdated calls setupSubscribeButtonText again to fill in the price once details
        // arrive.
        mSubscriptionManager = new SubscriptionManager(this, new SubscriptionManager.OnSubscriptionEventListener() {
            @Override
            public void onProductsUpdated(SkuDetails mSubscriptionDetail) {
                setupSubscribeButtonText();
            }

            @Override
            public void onPurchasesUpdated(Purchase p) {
                // A completed purchase removes the overlay on the spot, without waiting for the
                // subscription state to be read again.
                if(mSubscriptionExpiredOverlayLayout != null)
                    mSubscriptionExpiredOverlayLayout.setVisibility(View.GONE);
            }
        });

        // The overlay logic runs only for a logged-in user, and the last subscription type chooses
        // between the trial rules and the paid rules; any other type shows no overlay.
        if(AppUserItem.getStillLoggedIn()) {

            // Check if the user is in trail or not
            if(AppUserItem.getLastSubTypeSubscription(this).equals("trial")){
                // During the trial only a countdown banner is shown. If getDaysUntilTrialExpiry
                // returns 3, the text reads "3 Days Until Your Free Trial Expires"; Locale.ENGLISH
                // keeps the digits in ASCII whatever the device locale.
                if(AppUserItem.isInTrail(this)){
                    TextView trail_expire_text = (TextView) findViewById(R.id.text_trial_expire);
                    long days = AppUserItem.getDaysUntilTrialExpiry(this);
                    trail_expire_text.setText(String.format(Locale.ENGLISH,"%d Days Until Your Free Trial Expires", days));
                    trail_expire_text.setVisibility(View.VISIBLE);
                } else {
                    // An expired trial blocks the screen with the overlay and offers both a
                    // subscribe button and a delete-account button.
                    mSubscriptionExpiredOverlayLayout = (LinearLayout) findViewById(R.id.layout_expired);
                    mSubscriptionExpiredOverlayLayout.setVisibility(View.VISIBLE);
                    TextView mTextExpiredMessage = (TextView) findViewById(R.id.text_expired_header);
                    mTextExpiredMessage.setText(R.string.trail_expired_message);

                    // The click action is wired before the text is set; if the product is not
                    // loaded yet, the button keeps its layout text until onProductsUpdated.
                    setupSubscribeButtonAction();
                    setupSubscribeButtonText();

                    setupDeleteAccountButton();

                }
            } else if(AppUserItem.getLastSubTypeSubscription(this).equals("subscription")){
                // Show the expired overlay when the subscription is no longer active
                if(!AppUserItem.isSubscribed(this)){
                    // A lapsed paid subscription shows the same overlay with its own message, but
                    // the delete-account button is not wired here.
                    mSubscriptionExpiredOverlayLayout = (LinearLayout) findViewById(R.id.layout_expired);
                    mSubscriptionExpiredOverlayLayout.setVisibility(View.VISIBLE);

                    TextView mTextExpiredMessage = (TextView) findViewById(R.id.text_expired_header);
                    mTextExpiredMessage.setText(R.string.subscription_expired_message);

                    setupSubscribeButtonAction();
                    setupSubscribeButtonText();
                }
            }
        }

        // Add the default fragment to the page
        fragment_manager = getSupportFragmentManager();
        action_bar = getSupportActionBar();

        // Make sure we have the navigation going
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens to the drawer so the toolbar icon follows its open and closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Set the action bar title
        action_bar.setTitle("Passwords & Stuff");

        // Add the default fragment
        fragment_manager.beginTransaction().replace(R.id.container, PasswordListFragment.newInstance()).commit();

        // amazon.png acts as the marker for the asset copy: when it is missing, every asset is
        // copied again, and copies overwrite existing files.
        File amazonImage = new File(this.getFilesDir() + "/images/amazon.png");
        if (!amazonImage.exists()) {
            copyAssetsLocally();
        }

        // The database is copied only when no local file exists, so stored items are never
        // replaced by the bundled copy.
        if (!new File(this.getFilesDir(), "database.db").exists()) {
            DatabaseManager.copyDatabaseLocally(this);
        }

        // Opened after the copy step so that on first run it finds the file DatabaseManager has
        // just placed.
        database = new Database(this);
        mSyncManager = new SyncManager(database, this);

    }

    /**
     * Called from onCreate and from onProductsUpdated. The null checks cover a layout without the
     * button and a product whose details have not loaded yet.
     */
    void setupSubscribeButtonText() {
        Button mButtonSubscribe = (Button) findViewById(R.id.button_subscribe);
        if(mButtonSubscribe != null && mSubscriptionManager.getYearlySubscriptionProduct() != null)
            mButtonSubscribe.setText(String.format("Purchase a 1 year subscription for %s", mSubscriptionManager.getYearlySubscriptionProduct().getPrice()));
    }

    /**
     * Reads the button without a null check, so it is only called from the overlay branches where
     * that layout is shown.
     */
    void setupSubscribeButtonAction() {
        Button mButtonSubscribe = (Button) findViewById(R.id.button_subscribe);
        mButtonSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before leaving for the purchase flow.
                setSkipTimer(true);
                mSubscriptionManager.purchaseSubscription(MainActivity.this, new SubscriptionManager.OnPurchaseListener() {
                    @Override
                    public void onSuccess(Purchase purchase, SkuDetails skuDetails) {
                        if(mSubscriptionExpiredOverlayLayout != null)
                            mSubscriptionExpiredOverlayLayout.setVisibility(View.GONE);
                    }
                    @Override
                    public void onFailure(Throwable e) {
                        // A purchase failure leaves the overlay in place and shows the error text.
                        Toast.makeText(MainActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Only reachable from the expired-trial overlay. Deletion runs only after the user confirms in
     * a dialog that cannot be dismissed by tapping outside it.
     */
    void setupDeleteAccountButton() {
        Button mButtonDeleteAccount = (Button) findViewById(R.id.button_delete_account);

        mButtonDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final AlertDialog.Builder alert_builder = new AlertDialog.Builder(MainActivity.this);
                alert_builder.setTitle("Delete Your Account");
                alert_builder.setMessage("Are you sure you want to delete your account? All account data will be permanently deleted.")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The request is sent with an empty parameter set.
                                RequestParams params = new RequestParams();

                                RestClient.post(MainActivity.this, "app_users/delete_account", params, new CreateaResponseHandler(MainActivity.this){
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        super.onSuccess(response);
                                        Toast.makeText(MainActivity.this, "Your account has been deleted", Toast.LENGTH_SHORT).show();
                                        // The local wipe happens only after the server reports
                                        // success, so a failed request leaves both the account and
                                        // the local data as they were.
                                        onLogoutUser();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        // On failure the dialog has already closed and the overlay
                                        // stays up, so the user can try again.
                                        Toast.makeText(MainActivity.this, "Unable to delete account, please check your connection.", Toast.LENGTH_SHORT).show();
                                    }

                                });

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = alert_builder.create();
                alert.show();

            }
        });
    }

    /**
     * Copies the images out of assets for loading up into the UI.
     */
    private void copyAssetsLocally() {

        // Now create an images folder
        File directory = new File(this.getFilesDir() + "/images/");
        // The result of mkdirs is ignored; if the folder cannot be made, each file open fails and
        // is logged in the per-file catch.
        directory.mkdirs();

        // The files and assets managers
        AssetManager assetManager = this.getAssets();
        String[] files = null;
        try {
            // Lists the root of the assets. If listing fails, files stays null and nothing is
            // copied.
            files = assetManager.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (files != null) for (String filename : files) {
            // database.db is left out here because DatabaseManager.copyDatabaseLocally copies it
            // to the files directory instead of the images folder.
            if(filename.equals("database.db")){
                // Skip this one
            } else {
                try {
                    // Each asset has its own try, so one file that cannot be opened or written is
                    // logged and the rest are still copied.
                    InputStream in = assetManager.open(filename);
                    File outFile = new File(directory, filename);
                    OutputStream out = new FileOutputStream(outFile);
                    try {
                        copyFile(in, out);
                        out.flush();
                    } finally {
                        in.close();
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                }
            }

        }
    }

    /**
     * Copies in 1024-byte chunks and writes only the bytes actually read; a 2500-byte asset goes
     * through as 1024, 1024 and 452 bytes, then read returns -1.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only otherwise falls through to the normal back
        // handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each section replaces the container without a back stack entry, so Back does not step
        // through earlier drawer sections.
        if (id == R.id.nav_passwords) {
            PasswordListFragment fragment = PasswordListFragment.newInstance();
            action_bar.setTitle("Passwords & Stuff");
            fragment_manager.beginTransaction().replace(R.id.container, fragment).commit();
        } else if (id == R.id.nav_favourites) {
            action_bar.setTitle("Favourites");
            fragment_manager.beginTransaction().replace(R.id.container, SearchOrFavouritesFragment.newInstanceFavourites(SearchOrFavouritesFragment.FAVOURITES_VIEW)).commit();
        } else if (id == R.id.nav_friend) {
            // Set before leaving for the share sheet; the share result clears it.
            setSkipTimer(true);

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
            i.putExtra(Intent.EXTRA_SUBJECT, "Password Pig");
            i.setType("text/plain");
            startActivityForResult(i, SHARE_INTENT_RESULT);
        } else if (id == R.id.nav_account) {
            action_bar.setTitle("My Account");
            fragment_manager.beginTransaction().replace(R.id.container, AccountFragment.newInstance()).commit();
        } else if (id == R.id.nav_web) {
            // Opens the web site in whatever app handles ACTION_VIEW for that URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/")));
        } else if (id == R.id.nav_logout) {
            onLogoutUser();
        }

        // The drawer is closed for every item, including logout, which has already called finish.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onLogoutUser() {

        // Delete all the password info from the database
        database.truncateItemTable();
        database.truncateItemValueTable();
        // Vacuuming after the truncates releases the space the deleted rows used.
        database.vacuumTables();

        // Logout the user
        AppUserItem.logout(this);

        SharedPreferences settings = getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("last_username");
        editor.remove("last_password");
        // apply commits the removal of the saved username and password in the background.
        editor.apply();

        // Restart the login activity
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * Search selections are not handled on this screen.
     */
    @Override
    public void onSearchItemSelected(int id, String type) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 10001 clears the skip timer; every result, including this one, is then
        // passed on to the parent.
        if (requestCode == 10001) {
            setSkipTimer(false);
        }

        // Pass the result on to the parent
        super.onActivityResult(requestCode, resultCode, data);
    }
}
