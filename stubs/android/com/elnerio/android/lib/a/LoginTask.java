// Stand-in for the payment SDK's LoginTask: a request the stand-in tasks never send.
package com.elnerio.android.lib.a;

import android.app.Activity;

public class LoginTask {
    public LoginTask(Activity activity) {
    }
}
