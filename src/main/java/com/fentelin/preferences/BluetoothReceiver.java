/*
 * Reacts to Bluetooth connection broadcasts for devices ticked in BluetoothActivity, that is,
 * devices whose address has a stored preference value. On ACL connect it opens RadarMapActivity
 * flagged with init_from_bluetooth when bluetoothWithMaps is true or unset, and otherwise starts
 * RadarDetectionService alone. On ACL disconnect it stops the service and opens
 * ApplicationCloseActivity. Any exception, such as the NullPointerException from a broadcast
 * without a device extra, is caught and ignored.
 */
package com.fentelin.preferences;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fentelin.ApplicationCloseActivity;
import com.fentelin.RadarDetectionService;
import com.fentelin.RadarMapActivity;

public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Devices without a stored address key are ignored for both actions.
            if (preferences.getString(device.getAddress(), null) != null) {

                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                    if (preferences.getBoolean("bluetoothWithMaps", true)) {
                        // NEW_TASK is required because a receiver's context has no task to start
                        // the activity in.
                        context.startActivity(new Intent(context, RadarMapActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND)
                                .putExtra("init_from_bluetooth", true));
                    } else {
                        context.startService(new Intent(context, RadarDetectionService.class));
                    }

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                    // The service is stopped before the close screen is shown.
                    context.stopService(new Intent(context, RadarDetectionService.class));
                    context.startActivity(new Intent(context, ApplicationCloseActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND)
                    );
                }
            }

        } catch (Exception ignored) {
        }
    }
}
