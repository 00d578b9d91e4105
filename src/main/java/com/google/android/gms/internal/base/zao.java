/*
 * Holds one static volatile zam, a, that starts as new d_2(2).
 */
package com.google.android.gms.internal.base;

import v.d_2;

public final class zao {

   public static volatile zam a = new d_2(2);

}
