/*
 * Abstract type combining zzb and zze, with a static n set to 0.
 */
package com.google.android.gms.internal.ads_identifier;

public abstract class zzf extends zzb implements zze {

   public static final int n;

   static {
      n = 0;
   }
}
