/*
 * Declares a legacy Preference that is also a SeekBar listener, with all three seek-bar callbacks
 * left empty. A nested receiver reacts only to the system volume-changed action when it carries a
 * stream value extra. defaultVolume is fixed at 0 in a static block, and the protected constructor
 * passes a null context to Preference.
 */
package com.fentelin.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.widget.SeekBar;

public class VolumePreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public static class VolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.media.VOLUME_CHANGED_ACTION".compareTo(intent.getAction()) == 0) {
                if (intent.hasExtra("android.media.EXTRA_VOLUME_STREAM_VALUE")) {
                    final int volume = VolumePreference.defaultVolume;
                }

            }
        }

    }

    public static final int defaultVolume;

    static {
        defaultVolume = 0;
    }

    protected VolumePreference() {
        super(null);
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
    @Override public void onStopTrackingTouch(SeekBar seekBar) { }

}
