// Stand-in for the payment SDK's screen manager: the stand-in has no screens of its own.
package com.elnerio.android.lib.c;

import android.app.Activity;

public class ScreenManager {
    private static final ScreenManager instance = new ScreenManager();

    public static ScreenManager getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
    }
}
