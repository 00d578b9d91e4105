// Stand-in for Google Mobile Ads' AdListener; no ad is ever served, so the stand-in never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
