// Stand-in for Google Mobile Ads' InitializationStatus (only the type).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
