/*
 * Wraps a Play Billing client for checking whether in-app products are owned. connect builds a
 * client and starts its connection, passing setup and disconnection on to the BillingCallback.
 * Once setup reports OK (checked with isResultOk), queryPurchaseState asks for owned in-app
 * purchases and reports a state code, and disconnect ends the connection. A separate cached state
 * per product lives in the private "purchases" shared preferences; savePurchase writes it and
 * getPurchaseState reads it.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Opens and ends Play Billing connections, checks their results and tells whether an in-app product
 * is owned (0 owned, 1 not owned, 2 not known yet), keeping the purchases the app was told of.
 */
public final class BillingHelper {
    /**
     * Name of the private SharedPreferences file that holds one int state per product id.
     */
    private static final String PURCHASES = "purchases";

    public static BillingClient connect(Context context, final BillingCallback callback) {
        // The purchases-updated listener does nothing, so purchase flows on this client report
        // nothing through it; ownership reaches callers only from queryPurchaseState.
        BillingClient client = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            }
        }).enablePendingPurchases().build();
        // The connection is asynchronous: the client is returned at once and is ready only after
        // onSetupFinished reports OK.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                callback.onSetupFinished(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                callback.onBillingDisconnected();
            }
        });
        return client;
    }

    /**
     * True only for response code OK; any other code returns false and, if asked, shows the
     * library's debug message as a short toast.
     */
    public static boolean isResultOk(Context context, BillingResult result, boolean showError) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return true;
        }
        if (showError) {
            Toast.makeText(context, result.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public static void disconnect(BillingClient client) {
        // A null client is accepted, so callers may disconnect a client that was never created.
        if (client != null) {
            client.endConnection();
        }
    }

    public static void queryPurchaseState(Context context, BillingClient client, final String productId, final BillingCallback callback) {
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                // Starts as 2 (not known), so a failed query reports unknown rather than not
                // owned.
                int state = 2;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    state = 1;
                    // Every purchase naming productId is checked and the last one wins: purchased
                    // gives 0, any other state gives 2, and with no match the state stays 1.
                    for (Purchase purchase : purchases) {
                        if (purchase.getSkus().contains(productId)) {
                            state = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? 0 : 2;
                        }
                    }
                }
                callback.onPurchaseState(productId, state);
            }
        });
    }

    public static int getPurchaseState(Context context, String productId) {
        // A product that was never saved reads as 1 (not owned).
        return context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).getInt(productId, 1);
    }

    public static void savePurchase(Context context, String productId, Purchase purchase) {
        SharedPreferences preferences = context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE);
        // Uses the same codes as queryPurchaseState: 0 for purchased, 2 for any other state; apply
        // writes in the background.
        preferences.edit().putInt(productId, purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? 0 : 2).apply();
    }
}
