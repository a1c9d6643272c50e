/*
 * Tests the free trial and the subscription. The trial is aged by setting the account's added date
 * on the server backwards and logging in again, and the test then reads MainActivity's countdown
 * text and its expired overlay. Purchases are Purchase objects built from JSON that names the
 * product SubscriptionManager reports. They reach the app through onPurchasesUpdated on the
 * manager, which is read from MainActivity's private field. StoreWithHistory shadows BillingClient
 * so the purchase-history query made at start-up answers with a static list. Expiry dates are
 * compared as UTC strings built by date, one year after the purchase time.
 */
package uk.co.calreno.passwordpig;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.calreno.passwordpig.activities.LoginActivity;
import uk.co.calreno.passwordpig.activities.MainActivity;
import uk.co.calreno.passwordpig.lib.SubscriptionManager;
import uk.co.calreno.passwordpig.models.AppUserItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trial and subscription job: MainActivity's countdown and expired overlay, the store's
 * purchase flow, and purchases reaching the app (handed to SubscriptionManager by test code).
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends AppTestCase
{
    /**
     * The 24L makes the product a long, so larger spans such as 400 * DAY (34,560,000,000 ms) do
     * not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void trialCountsDownThenEndsOnDayThirty()
    {
        // A fresh sign-up shows the full 30 days.
        MainActivity main = signUp("sub_trial");
        assertEquals("30 Days Until Your Free Trial Expires", text(main, R.id.text_trial_expire));
        assertEquals(View.GONE, main.findViewById(R.id.layout_expired).getVisibility());

        // Added 29 days ago leaves 1 day; at 30 days ago the countdown is hidden and the overlay
        // shows, so day thirty itself counts as expired.
        server.setDateAdded("sub_trial", date(-29 * DAY));
        main = login("sub_trial");
        assertEquals("1 Days Until Your Free Trial Expires", text(main, R.id.text_trial_expire));
        assertEquals(View.GONE, main.findViewById(R.id.layout_expired).getVisibility());

        server.setDateAdded("sub_trial", date(-30 * DAY));
        main = login("sub_trial");
        assertEquals(View.GONE, main.findViewById(R.id.text_trial_expire).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_expired).getVisibility());
    }

    @Test
    public void expiredTrialOverlayStaysUnpaidAndDeletesAccount()
    {
        signUp("sub_expired");
        server.setDateAdded("sub_expired", date(-40 * DAY));
        MainActivity main = login("sub_expired");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_expired).getVisibility());
        assertEquals(main.getString(R.string.trail_expired_message), text(main, R.id.text_expired_header));
        assertEquals("Purchase a 1 year subscription for \u00a31.99", text(main, R.id.button_subscribe));

        // Nothing in the test completes the store's purchase flow, so the overlay stays and the
        // last subscription type remains "trial".
        main.findViewById(R.id.button_subscribe).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_expired).getVisibility());
        assertEquals("trial", AppUserItem.getLastSubTypeSubscription(main));

        main.findViewById(R.id.button_delete_account).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Your Account", shadowOf(ask).getTitle());
        // Confirming the dialog deletes the account; afterwards MainActivity starts LoginActivity
        // and the old password no longer logs in.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Your account has been deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(follow(main) instanceof LoginActivity);
        assertNull(logIn("sub_expired", "Secret123"));
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseIsRecordedForAYearAndLapses() throws Exception
    {
        signUp("sub_buyer");
        server.setDateAdded("sub_buyer", date(-40 * DAY));
        MainActivity main = login("sub_buyer");
        // now is read once, so the purchase time and the expected expiry come from the same
        // millisecond.
        long now = System.currentTimeMillis();
        manager(main).onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(purchase(main, now)));
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.layout_expired).getVisibility());
        // Expiry is purchase time plus one calendar year, formatted in UTC.
        assertEquals(date(now, 1), AppUserItem.getSubscriptionExpiryDate(main));

        // Logging in again shows the purchase survives a new start and is not held only in memory.
        main = login("sub_buyer");
        assertEquals("subscription", AppUserItem.getLastSubTypeSubscription(main));
        assertEquals(date(now, 1), AppUserItem.getSubscriptionExpiryDate(main));
        assertEquals(View.GONE, main.findViewById(R.id.layout_expired).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.text_trial_expire).getVisibility());

        // bought more than a year ago: the subscription has lapsed
        manager(main).onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(purchase(main, now - 400 * DAY)));
        // 400 days ago is more than any year's length, so the expiry one year on is already in the
        // past.
        idle();
        main = login("sub_buyer");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_expired).getVisibility());
        assertEquals(main.getString(R.string.subscription_expired_message), text(main, R.id.text_expired_header));
        assertEquals("Purchase a 1 year subscription for \u00a31.99", text(main, R.id.button_subscribe));
    }

    /** The store's purchase history, handed to the app's listener at start-up. */
    @Implements(BillingClient.class)
    public static class StoreWithHistory
    {
        /**
         * Static, because the test fills it before login and the shadow instance reads it; it
         * outlives a single test, so the last test resets it.
         */
        static List<Purchase> history = new ArrayList<>();

        @Implementation
        protected void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener)
        {
            // Answers synchronously with a copy of the list, so the listener runs before login
            // returns and cannot change the static list.
            listener.onPurchaseHistoryResponse(BillingClient.BillingResponse.OK, new ArrayList<>(history));
        }
    }

    @Test
    @Config(shadows = StoreWithHistory.class, instrumentedPackages = "com.android.billingclient.api")
    public void purchaseInHistoryIsValidatedAtStartUp() throws Exception
    {
        MainActivity main = signUp("sub_restore");
        long now = System.currentTimeMillis();
        server.setDateAdded("sub_restore", date(-40 * DAY));
        // Set before login, so the history query made at start-up sees the lapsed purchase.
        StoreWithHistory.history = Arrays.asList(purchase(main, now - 400 * DAY));
        main = login("sub_restore");
        // the only purchase has lapsed: recorded, but the overlay stays
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_expired).getVisibility());
        // The lapsed purchase's expiry is still stored, one year after its purchase time.
        assertEquals(date(now - 400 * DAY, 1), AppUserItem.getSubscriptionExpiryDate(main));

        // a purchase the server could not record leaves the overlay; the next start-up records it
        Purchase bought = purchase(main, now - 2 * DAY);
        // With the server stopped, recording the new purchase fails, so the app's state must stay
        // as it was.
        server.stop();
        manager(main).onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(bought));
        idle();
        // Restarted before the next login, which needs the server.
        server.start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_expired).getVisibility());
        assertEquals(date(now - 400 * DAY, 1), AppUserItem.getSubscriptionExpiryDate(main));

        // With both purchases in the history, the newer one sets the expiry: two days ago plus a
        // year.
        StoreWithHistory.history = Arrays.asList(bought, purchase(main, now - 400 * DAY));
        main = login("sub_restore");
        assertEquals(View.GONE, main.findViewById(R.id.layout_expired).getVisibility());
        assertEquals(date(now - 2 * DAY, 1), AppUserItem.getSubscriptionExpiryDate(main));
        // Clears the shared static list, so later tests see an empty history.
        StoreWithHistory.history = new ArrayList<>();
    }

    /**
     * Every account in these tests uses the password "Secret123".
     */
    private static MainActivity login(String username)
    {
        return (MainActivity) logIn(username, "Secret123");
    }

    private static SubscriptionManager manager(MainActivity main)
    {
        // Reads the private field by name through reflection, so renaming the field breaks this
        // helper.
        return ReflectionHelpers.getField(main, "mSubscriptionManager");
    }

    /** A purchase of the product the store lists, made at the given time. */
    private static Purchase purchase(MainActivity main, long time) throws Exception
    {
        // Takes the SKU from the manager's own product, so the purchase matches what the app
        // checks.
        String sku = manager(main).getYearlySubscriptionProduct().getSku();
        // The token is built from the time, so each purchase made in a test has its own token.
        return new Purchase(new JSONObject().put("productId", sku).put("purchaseTime", time).put("purchaseToken", "token" + time).toString(), "signature");
    }

    private static String text(MainActivity main, int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Formats now plus offset with no years added; for example, -29 * DAY gives the time 29 days
     * ago.
     */
    private static String date(long offset)
    {
        return date(System.currentTimeMillis() + offset, 0);
    }

    /** The server's date format (UTC) for the given time plus some years. */
    private static String date(long time, int years)
    {
        // The calendar works in UTC, so adding one year moves only the year and keeps month, day
        // and clock. The formatter is also set to UTC, so the string is not shifted by the
        // machine's time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.YEAR, years);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }
}
