// Stand-in for the payment SDK's subscription task: there is no payment service, so it never approves; the checkout ends unpaid, as the payment task does.
package com.elnerio.android.lib;

import android.app.Activity;
import android.content.Context;

public class SubscriptionAsyncTask extends PaymentAsyncTask {
    public SubscriptionAsyncTask(Context context, Activity activity, int mode) {
        super(context, activity, mode);
    }
}
