// Stand-in for the payment SDK's subscription actions.
package com.elnerio.android.lib.e.a;

public enum SubscriptionAction {
    cancel, check
}
