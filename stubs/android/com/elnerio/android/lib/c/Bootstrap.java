// Stand-in for the payment SDK's start-up: nothing to set up without the SDK.
package com.elnerio.android.lib.c;

import android.app.Activity;

public class Bootstrap {
    public static void init(Activity activity) {
    }
}
