/*
 * Two fixed UUID groups and a membership test that tells whether a device's advertised UUIDs
 * include any UUID from a group.
 */
package bluetooth;

import android.os.ParcelUuid;

/**
 * Bluetooth profile UUIDs of audio devices, and the check whether a device offers any of them.
 */
public final class BluetoothUuids {

    public static final ParcelUuid[] A2DP_UUIDS = {
            ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB"),
            ParcelUuid.fromString("0000110D-0000-1000-8000-00805F9B34FB")
    };

    public static final ParcelUuid[] SCO_UUIDS = {
            ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB"),
            ParcelUuid.fromString("00001112-0000-1000-8000-00805F9B34FB"),
            ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB"),
            ParcelUuid.fromString("0000111F-0000-1000-8000-00805F9B34FB")
    };

    public static boolean containsAny(ParcelUuid[] uuids, ParcelUuid[] wanted) {
        // Either array being null returns false; an empty array also ends with false after the
        // loops.
        if (uuids == null || wanted == null) {
            return false;
        }
        for (ParcelUuid uuid : uuids) {
            for (ParcelUuid w : wanted) {
                // equals is called on the wanted entry, so a null inside uuids is compared rather
                // than dereferenced.
                if (w.equals(uuid)) {
                    return true;
                }
            }
        }
        return false;
    }
}
