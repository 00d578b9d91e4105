// Stand-in for the payment SDK's settings store: a plain map of the values the checkout screen keeps.
package com.elnerio.android.lib;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

public class AppSettings {
    private static final AppSettings instance = new AppSettings();
    private final Map<String, Object> values = new HashMap<>();
    private Activity activity;

    public static AppSettings getInstance() {
        return instance;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** Keeps a model under its class name. */
    public void put(Object model) {
        values.put(model.getClass().getName(), model);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public TelephonyManager getTelephonyManager() {
        return activity == null ? null : (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
