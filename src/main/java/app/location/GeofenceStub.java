/*
 * Final, empty subclass of the location library type zzaw; it adds no members.
 */
package app.location;

import com.google.android.gms.location.zzaw;

public final class GeofenceStub extends zzaw {}
