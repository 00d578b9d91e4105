// Stand-in for the payment SDK's string helpers.
package com.elnerio.android.lib.c;

import java.util.Locale;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** An amount with two decimals and a dot, as the payment requests take it. */
    public static String format(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }
}
