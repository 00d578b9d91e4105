/*
 * Wraps a zzi client and supplies its y() result, cast to zzam, through the zzbg method a().
 */
package app.location;

import com.google.android.gms.internal.location.zzam;
import com.google.android.gms.internal.location.zzbg;
import com.google.android.gms.internal.location.zzi;

public final class LocationResultProvider implements zzbg<com.google.android.gms.internal.location.zzam> {
 public final zzi client;

 public LocationResultProvider(zzi client) {
  this.client = client;
 }

 public final zzam a() {
  // The cast throws ClassCastException if y() returns an object of another type.
  return (zzam) this.client.y();
 }
}
