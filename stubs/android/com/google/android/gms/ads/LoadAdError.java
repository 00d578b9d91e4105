// Stand-in for Google Mobile Ads' LoadAdError (only the type; no ad load is ever answered).
package com.google.android.gms.ads;

public final class LoadAdError {
    private LoadAdError() {
    }
}
