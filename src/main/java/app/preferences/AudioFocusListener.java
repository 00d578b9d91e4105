/*
 * Receives audio focus changes for the volume screen's load task, but keeps nothing and reacts to
 * no change.
 */
package app.preferences;

import android.media.AudioManager;

public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public AudioFocusListener(VolumeSettingsFragment.LoadVolumeTask loadVolume) {
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
    }

}
