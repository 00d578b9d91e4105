// Stand-in for the payment SDK's encrypted preferences: plain shared preferences under the same name.
package com.elnerio.android.lib.c;

import android.content.Context;

public class SecurePreferences {
    public static final String PREFS_NAME = "zooz_secure_preferences";

    public static void init() {
    }

    public static String get(Context context, String prefsName, String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
    }
}
