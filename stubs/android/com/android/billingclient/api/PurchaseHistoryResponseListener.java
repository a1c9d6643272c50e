// A stand-in for the billing library 1.x, which no registry serves with this API.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
