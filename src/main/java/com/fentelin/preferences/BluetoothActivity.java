/*
 * Lets the user tick the paired Bluetooth devices that should trigger auto start. Each ticked
 * device is stored in the default shared preferences under its address, and onPause saves how many
 * paired devices are ticked. DeviceAdapter, built first in onCreate, also fetches the Bluetooth
 * adapter, the paired list and the preferences that the rest of the activity uses. onResume
 * reflects the adapter state: a spinner while Bluetooth turns on or off, a non-cancelable dialog
 * offering to enable it when off, and a no-devices hint when it is on with nothing paired.
 * StateReceiver relaunches the activity when the state reaches on or off.
 */
package com.fentelin.preferences;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fentelin.R;

import app.radar.BaseActivity;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothActivity extends BaseActivity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Assigned in the DeviceAdapter constructor, not directly in onCreate.
     */
    public SharedPreferences preferences;

    public AlertDialog dialog;
    /**
     * Paired devices, reloaded on every notifyDataSetChanged; empty when the device has no
     * Bluetooth adapter.
     */
    public ArrayList<BluetoothDevice> devices;
    public DeviceAdapter deviceAdapter;
    public StateReceiver stateReceiver;
    public ProgressBar progressBar;
    /**
     * Null on hardware without Bluetooth; set by the DeviceAdapter constructor.
     */
    public BluetoothAdapter bluetoothAdapter;

    @Override
    @SuppressLint("DefaultLocale")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth);

        // Must come first: its constructor sets bluetoothAdapter, devices and preferences, which
        // the rest of the lifecycle reads.
        deviceAdapter = new DeviceAdapter();
        ListView listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(deviceAdapter);
        listView.setVerticalFadingEdgeEnabled(true);

        // register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateReceiver = new StateReceiver();
        // Registered for the whole activity lifetime and unregistered in onDestroy.
        registerReceiver(stateReceiver, filter);

        progressBar = findViewById(R.id.progressSpinner);

        // bluetooth settings button
        findViewById(R.id.buttonBluetoothSetings).setOnClickListener(this);

        // title bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.autoStart);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check and the reset prevent a second unregister, which would throw
        // IllegalArgumentException.
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // determine number of checked devices
        ArrayList<BluetoothDevice> bondedDevices = bluetoothAdapter != null ? new ArrayList<>(bluetoothAdapter.getBondedDevices()) : devices;
        int num = 0;
        for (int i = 0; i < bondedDevices.size(); i++) {
            // Example: three paired devices of which two have a stored address give num 2, which
            // is then written synchronously with commit.
            if (preferences.getString(bondedDevices.get(i).getAddress(), null) != null) num++;
        }

        // save number of checked devices in preferences
        preferences.edit().putInt("bluetoothAutostartNumDevices", num).commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the paired list in case pairing changed while the activity was paused.
        deviceAdapter.notifyDataSetChanged();

        // Without Bluetooth hardware there is no state to show and nothing to turn on.
        int state = bluetoothAdapter != null ? bluetoothAdapter.getState() : BluetoothAdapter.ERROR;

        // The transitional states only show the spinner; onNewIntent hides it again.
        if (state == BluetoothAdapter.STATE_TURNING_ON || state == BluetoothAdapter.STATE_TURNING_OFF) {
            progressBar.setVisibility(View.VISIBLE);

        } else if (state == BluetoothAdapter.STATE_OFF) {
            // Avoids stacking a second dialog when onResume runs while one is already showing.
            if (dialog == null || !dialog.isShowing()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the user must pick OK to enable Bluetooth or Cancel to leave.
                builder.setCancelable(false);

                // custom content view with the message
                View view = getLayoutInflater().inflate(R.layout.layout_dialog_bluetooth, null);
                ((TextView) view.findViewById(R.id.message)).setText(R.string.bluetoothRequired);
                builder.setView(view);

                builder.setTitle(R.string.bluetoothOff);
                builder.setIcon(R.drawable.icon_bluetooth_blue);
                builder.setNegativeButton(android.R.string.cancel, this);
                builder.setPositiveButton(android.R.string.ok, this);
                dialog = builder.create();
                dialog.show();
            }
        }

        // show no devices notification
        if (state == BluetoothAdapter.STATE_ON && devices.isEmpty()) {
            // The hint and the settings shortcut appear only when Bluetooth is on and nothing is
            // paired; in every other state, including ERROR without hardware, both are hidden.
            findViewById(R.id.buttonBluetoothSetings).setVisibility(View.VISIBLE);
            findViewById(R.id.textNoDevices).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.buttonBluetoothSetings).setVisibility(View.GONE);
            findViewById(R.id.textNoDevices).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads the list and hides the spinner shown while Bluetooth was turning on or off.
        deviceAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the settings shortcut is registered with this listener, so any click here opens the
        // system Bluetooth settings.
        startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        // Reacts only to the state dialog built in onResume; BUTTON1 and BUTTON2 are its positive
        // (OK) and negative (Cancel) buttons.
        if (dialog == this.dialog) {
            if (id == DialogInterface.BUTTON1) {

                // enable Bluetooth
                bluetoothAdapter.enable();
                progressBar.setVisibility(View.VISIBLE);

            } else if (id == DialogInterface.BUTTON2) {
                finish();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's checkbox is not the touch target; its current state decides the toggle, and
        // the checkbox is flipped on screen afterwards.
        CheckBox checkBox = view.findViewById(android.R.id.checkbox);

        SharedPreferences.Editor editor = preferences.edit();

        if (checkBox.isChecked()) {
            // Unticking removes the address key, and ticking stores a non-null placeholder,
            // because every read only checks for non-null.
            editor.remove(devices.get(position).getAddress());
        } else {
            editor.putString(devices.get(position).getAddress(), " ");
        }

        // commit writes synchronously before the checkbox is flipped.
        editor.commit();
        checkBox.setChecked(!checkBox.isChecked());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CLEAR_TOP brings back this activity at the top of its task; the activity is started
            // only for the on and off states, and other values are ignored.
            Intent refresh = new Intent(context, BluetoothActivity.class);
            refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);

            // A missing extra is treated as STATE_OFF, which also triggers a relaunch.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

            // handling of Bluetooth states
            if (state == BluetoothAdapter.STATE_ON) {
                startActivity(refresh);

            } else if (state == BluetoothAdapter.STATE_OFF) {
                startActivity(refresh);
            }
        }
    }

    public class DeviceAdapter extends BaseAdapter {

        public class ViewHolder {
            public ImageView icon;
            public TextView title;
            public CheckBox checkBox;
        }

        public DeviceAdapter() {
            // Fetches the default Bluetooth adapter for the outer activity; it is null when the
            // device has no Bluetooth.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            Set<BluetoothDevice> bondedDevices = null;
            if (bluetoothAdapter != null) {
                bondedDevices = bluetoothAdapter.getBondedDevices();
            }
            if (bondedDevices != null) {
                devices = new ArrayList<>(bondedDevices);
            } else {
                devices = new ArrayList<>();
            }

            // Preferences are loaded here, so all code that reads preferences depends on this
            // constructor having run.
            preferences = PreferenceManager.getDefaultSharedPreferences(BluetoothActivity.this);
        }

        @Override
        public void notifyDataSetChanged() {
            // Without an adapter the list is reset to empty, so getCount returns 0.
            if (bluetoothAdapter != null) {
                devices = new ArrayList<>(bluetoothAdapter.getBondedDevices());
            } else {
                devices = new ArrayList<>();
            }
            // The list reads the new count when told, so the devices are reloaded first.
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated, and its views are cached in a ViewHolder tag, only when no
            // recycled row is passed in; recycled rows reuse their holder.
            if (view == null) {
                view = View.inflate(BluetoothActivity.this, R.layout.preference_row, null);
                holder = new ViewHolder();
                holder.icon = view.findViewById(android.R.id.icon);
                holder.title = view.findViewById(android.R.id.title);
                view.findViewById(android.R.id.summary).setVisibility(View.GONE);
                holder.checkBox = view.findViewById(android.R.id.checkbox);
                holder.checkBox.setVisibility(View.VISIBLE);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = devices.get(position);

            holder.title.setText(device.getName());
            // Ticked exactly when a value is stored under the device's address.
            holder.checkBox.setChecked(preferences.getString(device.getAddress(), null) != null);

            BluetoothClass bluetoothClass = device.getBluetoothClass();
            // -1 stands for "no class", since the major device class constants are non-negative.
            int majorDeviceClass = bluetoothClass != null ? bluetoothClass.getMajorDeviceClass() : -1;
            if (majorDeviceClass != -1) {
                switch (majorDeviceClass) {
                    case BluetoothClass.Device.Major.COMPUTER:
                        holder.icon.setImageResource(R.drawable.icon_bluetooth_computer);
                        break;
                    case BluetoothClass.Device.Major.PHONE:
                        holder.icon.setImageResource(R.drawable.icon_bluetooth_phone);
                        break;
                    case BluetoothClass.Device.Major.AUDIO_VIDEO:
                        holder.icon.setImageResource(R.drawable.icon_bluetooth_audio_video);
                        break;
                    default:
                        holder.icon.setImageResource(R.drawable.icon_bluetooth);
                        break;
                }

            } else {  // no device class available
                // A nameless device without a class is labelled with the bluetoothOff string.
                if (device.getName() == null) {
                    holder.title.setText(R.string.bluetoothOff);
                }

                holder.icon.setImageResource(R.drawable.icon_bluetooth);
            }

            return view;
        }
    }
}
