// Stand-in for the payment SDK's PaymentTask: a request the stand-in tasks never send.
package com.elnerio.android.lib.a;

import android.app.Activity;

public class PaymentTask {
    public PaymentTask(Activity activity) {
    }
}
