// Stand-in for the payment SDK's profile task: there is no saved profile, so it does nothing.
package com.elnerio.android.lib.a;

import android.app.Activity;

public class ProfileDialogTask {
    public ProfileDialogTask(Activity activity, boolean show) {
    }

    public void execute() {
    }
}
