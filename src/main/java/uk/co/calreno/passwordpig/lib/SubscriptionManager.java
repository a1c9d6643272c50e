/*
 * Connects to the Play Billing Library for one subscription product, lets the user buy it, and
 * reports purchases to the app's server, storing the returned subscription type and expiry through
 * AppUserItem. The constructor starts the billing connection; once setup returns OK, it loads the
 * product details and replays the purchase history so that the newest past purchase is sent to the
 * server again. A new purchase arrives in onPurchasesUpdated, is matched against the loaded
 * product and, for a subscription, sent on through subscribeOnServer. Server replies are moved to
 * the main thread before any listener is called.
 */
package uk.co.calreno.passwordpig.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.calreno.passwordpig.models.AppUserItem;
import uk.co.calreno.passwordpig.networking.BaseApiManager;
import uk.co.calreno.passwordpig.networking.SubscriptionInformation;
import uk.co.calreno.passwordpig.networking.UserApiManager;

public class SubscriptionManager implements PurchasesUpdatedListener {

    /**
     * This is the only SKU that gets queried and the only one getProductDetailsForSku recognises.
     */
    private static final String SUBSCRIPTION_SKU_STANDARD = "six_yearly_subscription";

    /**
     * Filled by fetchSubscriptionProductDetails, and null until a query returns at least one
     * product. While it is null, purchaseSubscription starts nothing and handlePurchase ignores
     * every purchase.
     */
    private SkuDetails mCurrentPurchasableSubscriptionProduct = null;

    /**
     * Set by purchaseSubscription together with mOnPurchaseListener, and both are cleared when the
     * user cancels. While it is set, subscribeOnServer shows its progress dialog on this activity.
     */
    private Activity mPurchaseActivity;
    private OnPurchaseListener mOnPurchaseListener;
    private OnSubscriptionEventListener mOnSubscriptionEventListener;
    private BillingClient mBillingClient;
    private Activity mContext;
    private UserApiManager mUserApiManager = new UserApiManager();

    public SubscriptionManager(@NonNull Activity context, OnSubscriptionEventListener onSubscriptionEventListener) {
        mContext = context;
        mOnSubscriptionEventListener = onSubscriptionEventListener;

        // Registering this object as the listener sends the results of launchBillingFlow to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mContext).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Product loading and the history restore run only after a successful setup. With
                // any other code neither one is attempted and no listener is told.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    fetchProducts();
                    restorePurchases();
                }

                System.out.print(responseCode);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void fetchProducts() {
        fetchSubscriptionProductDetails();
    }

    /**
     * The store answers asynchronously, so getYearlySubscriptionProduct can still return null
     * right after this call.
     */
    public void fetchSubscriptionProductDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(SUBSCRIPTION_SKU_STANDARD);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                        if (responseCode == BillingClient.BillingResponse.OK) {

                            // An empty list keeps whatever product was stored before, and the
                            // listener below is still called, possibly with null.
                            if (skuDetailsList.size() > 0){
                                mCurrentPurchasableSubscriptionProduct = skuDetailsList.get(0);
                            }
                            if (mOnSubscriptionEventListener != null){
                                mOnSubscriptionEventListener.onProductsUpdated(mCurrentPurchasableSubscriptionProduct);
                            }
                        }
                    }
                });
    }

    public SkuDetails getYearlySubscriptionProduct() {
        return mCurrentPurchasableSubscriptionProduct;
    }

    /**
     * Maps a purchased SKU back to the loaded details. Returns null for any other SKU, or before
     * the details have loaded.
     */
    @Nullable
    private SkuDetails getProductDetailsForSku(String sku) {
        switch (sku){
            case SUBSCRIPTION_SKU_STANDARD:
                return mCurrentPurchasableSubscriptionProduct;
            default:
                return null;
        }
    }

    /**
     * The activity and listener are kept for the later onPurchasesUpdated callback. If the product
     * has not loaded, no billing flow starts and the listener is never called.
     */
    public void purchaseSubscription(Activity activity, OnPurchaseListener onPurchaseListener) {
        mPurchaseActivity = activity;
        mOnPurchaseListener = onPurchaseListener;

        SkuDetails skuDetails = mCurrentPurchasableSubscriptionProduct;
        if (skuDetails != null) {
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSku(skuDetails.getSku())
                    .setType(skuDetails.getType())
                    .build();
            mBillingClient.launchBillingFlow(activity, purchaseParams);
        }
    }

    /**
     * Sends the newest subscription purchase from the store's history to the server each time
     * billing setup succeeds, so AppUserItem gets the server's current subscription data.
     */
    private void restorePurchases() {
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchaseHistory) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    if (purchaseHistory.size() > 0) {
                        // Sort ascending by purchase time so the latest purchase is last
                        Collections.sort(purchaseHistory, new Comparator<Purchase>() {
                            @Override
                            public int compare(Purchase purchase, Purchase purchase2) {
                                return Long.compare(purchase.getPurchaseTime(), purchase2.getPurchaseTime());
                            }
                        });
                        // Example: purchase times 100, 300 and 200 sort to 100, 200, 300, so the
                        // purchase made at 300 is picked.
                        Purchase latestValidPurchase = purchaseHistory.get(purchaseHistory.size() - 1);
                        updateSubscriptionOnServer(latestValidPurchase);
                    }
                }
            }
        });
    }

    /**
     * Only purchases whose SKU matches the loaded product reach a handler. With the SUBS type used
     * in the query, that handler is handleSubscriptionPurchase.
     */
    private void handlePurchase(Purchase purchase) {
        SkuDetails skuDetails = getProductDetailsForSku(purchase.getSku());
        if (skuDetails != null) {
            if (skuDetails.getType().equals(BillingClient.SkuType.INAPP)) {
                handleInAppPurchase(purchase);
            } else if (skuDetails.getType().equals(BillingClient.SkuType.SUBS)) {
                handleSubscriptionPurchase(purchase);
            }
        }
    }

    private void handleInAppPurchase(Purchase purchase) {
    }

    private void handleSubscriptionPurchase(Purchase purchase) {
        subscribeOnServer(purchase);
    }

    /**
     * Called by the Billing Library when purchases are updated.
     * On a user cancellation the pending purchase activity and listener are cleared.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // One successful update can carry several purchases, and each one goes to the server
        // separately. Response codes other than OK and USER_CANCELED are ignored.
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // Clearing these keeps a later purchase from showing a dialog on, or reporting to, the
            // screen that cancelled.
            mPurchaseActivity = null;
            mOnPurchaseListener = null;
        }
    }

    /**
     * On success, the returned type and expiry are written to AppUserItem and both listeners are
     * told. On failure, only the purchase listener is told.
     */
    private void subscribeOnServer(final Purchase purchase) {
        BaseApiManager.ActivityDialogProgressHandler progressHandler = null;
        // A progress dialog is shown only while an activity stored by purchaseSubscription is
        // still set; otherwise null is passed.
        if (mPurchaseActivity != null) {
            progressHandler = new BaseApiManager.ActivityDialogProgressHandler(mPurchaseActivity);
        }
        mUserApiManager.subscribeOnServer(purchase, mContext, progressHandler, new BaseApiManager.OnCompletionHandler<SubscriptionInformation>() {

            @Override
            public void onSuccess(final SubscriptionInformation response) {
                // Posting to the main looper lets the callbacks touch UI state whichever thread
                // the API manager replies on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppUserItem.updateSubscription(mContext, response.getLastSubscriptionType(), response.getSubscriptionExpiryDate());
                        if (mOnPurchaseListener != null) {
                            mOnPurchaseListener.onSuccess(purchase, mCurrentPurchasableSubscriptionProduct);
                        }
                        if (mOnSubscriptionEventListener!=null){
                            mOnSubscriptionEventListener.onPurchasesUpdated(purchase);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Throwable error) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnPurchaseListener != null) {
                            mOnPurchaseListener.onFailure(error);
                        }
                    }
                });
            }
        });
    }

    private void updateSubscriptionOnServer(final Purchase purchase) {
        // The progress handler stays null, so the restore runs with no dialog shown.
        BaseApiManager.ActivityDialogProgressHandler progressHandler = null;
        mUserApiManager.updateSubscriptionOnServer(purchase, mContext, progressHandler, new BaseApiManager.OnCompletionHandler<SubscriptionInformation>() {

            @Override
            public void onSuccess(final SubscriptionInformation response) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppUserItem.updateSubscription(mContext, response.getLastSubscriptionType(), response.getSubscriptionExpiryDate());
                        // The event listener hears of a restored purchase only when
                        // AppUserItem.isSubscribed reports an active subscription after the
                        // update.
                        if (AppUserItem.isSubscribed(mContext) && mOnSubscriptionEventListener!=null) {
                            mOnSubscriptionEventListener.onPurchasesUpdated(purchase);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Throwable error) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        error.printStackTrace();
                    }
                });
            }
        });
    }

    /**
     * Receives the result of a purchase started by purchaseSubscription. onSuccess gets the
     * purchase together with the loaded product.
     */
    public interface OnPurchaseListener {

        void onSuccess(Purchase purchase, SkuDetails skuDetails);

        void onFailure(Throwable throwable);

    }

    /**
     * Listener given in the constructor. It is told when product details load and when the server
     * confirms a purchase, whether new or restored.
     */
    public interface OnSubscriptionEventListener {

        void onProductsUpdated(SkuDetails yearlySubscriptionProduct);

        void onPurchasesUpdated(Purchase purchase);

    }
}
