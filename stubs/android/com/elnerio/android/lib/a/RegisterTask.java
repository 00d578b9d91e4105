// Stand-in for the payment SDK's RegisterTask: a request the stand-in tasks never send.
package com.elnerio.android.lib.a;

import android.app.Activity;

public class RegisterTask {
    public RegisterTask(Activity activity) {
    }
}
