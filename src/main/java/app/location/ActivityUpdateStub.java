/*
 * Final, empty subclass of the location library type zzbc; it adds no members.
 */
package app.location;

import com.google.android.gms.location.zzbc;

public final class ActivityUpdateStub extends zzbc {}
