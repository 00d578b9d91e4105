// Stand-in for the payment SDK's activity lock: never locked.
package com.elnerio.android.lib.b.c;

public class ActivityLock {
    public static boolean isLocked() {
        return false;
    }
}
