/*
 * Called from BillingHelper's listeners: the first two by the connection's state listener, the
 * third once per purchases query with the state it computed.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

/**
 * Answers of BillingHelper: the setup result of a connection, its loss, and the owned state of a
 * product (0 owned, 1 not owned, 2 not known yet). A caller overrides only what it waits for.
 */
public interface BillingCallback {
    default void onSetupFinished(BillingResult result) {
    }

    default void onBillingDisconnected() {
    }

    default void onPurchaseState(String productId, int state) {
    }
}
