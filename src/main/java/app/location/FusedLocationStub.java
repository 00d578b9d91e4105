/*
 * Final, empty subclass of the location library type zzaz; it adds no members.
 */
package app.location;

import com.google.android.gms.location.zzaz;

public final class FusedLocationStub extends zzaz {}
