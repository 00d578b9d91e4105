// Stand-in for the payment SDK's subscription model.
package com.elnerio.android.lib.e;

import java.io.Serializable;

public class Subscription implements Serializable {
    private String subscriptionId;

    public String getSubscriptionId() {
        return subscriptionId;
    }
}
