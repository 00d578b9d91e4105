// Stand-in for the payment SDK's CancelSubscriptionTask: a request the stand-in tasks never send.
package com.elnerio.android.lib.a;

import android.app.Activity;

public class CancelSubscriptionTask {
    public CancelSubscriptionTask(Activity activity) {
    }
}
