// Stand-in for the payment SDK's holder of the checkout's extras.
package com.elnerio.android.lib.e;

import android.app.Activity;
import android.os.Bundle;

public class IntentExtrasHolder {
    private final Bundle extras;

    public IntentExtrasHolder(Bundle extras, Activity activity) {
        this.extras = extras;
    }
}
