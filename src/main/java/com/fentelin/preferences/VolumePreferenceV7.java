/*
 * Binds a seek bar and percentage label and saves every slider position with persistInt. With the
 * key soundVolumeMaster, binding takes the position from RadarSoundManager.scaledVolume, stores
 * this instance in activeInstance and registers VolumeChangeReceiver; releasing the slider then
 * sets the stream volume. With the voice or beep key, releasing the slider posts feedbackTask to
 * play a sample. VolumeChangeReceiver pushes outside volume changes into activeInstance, and
 * onDetached clears it and unregisters the receiver.
 */
package com.fentelin.preferences;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.fentelin.R;
import com.fentelin.AsyncExecutor;
import com.fentelin.RadarSoundManager;

/**
 * Seek bar preference whose meaning depends on its key: "soundVolumeMaster" drives the stream volume
 * directly, while "soundVolumeVoice" and "soundVolumeBeep" play a sample after each drag.
 */
public class VolumePreferenceV7 extends Preference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Callbacks for the voice sample: playback begins only from onPrepared, and returning false
	 * from onError tells MediaPlayer the error was not handled.
	 */
	public final RadarSoundManager.PlayerCallback playerListener = new RadarSoundManager.PlayerCallback() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(null, "onCompletion");
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(null, "onError");
			return false;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d(null, "onPrepared");
			mp.start();
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			Log.d(null, "onSeekComplete");
		}

	};
	/**
	 * Runs on AsyncExecutor.mainHandler after a non-master slider is released; the key picks the
	 * sample, and any other key plays nothing.
	 */
	public final AsyncExecutor.PrioritizedTask feedbackTask = new AsyncExecutor.PrioritizedTask() {

		@Override
		public void run() {

			final RadarSoundManager soundManager = RadarSoundManager.getInstance(VolumePreferenceV7.this.getContext());

			/** Force play of all sound types */
			soundManager.chimeEnabled = true;
			// These flags are left set on the shared RadarSoundManager after the task returns.
			soundManager.beepEnabled = true;
			soundManager.voiceEnabled = true;

			final String key = VolumePreferenceV7.this.getKey();

			// The voice sample starts through playerListener, whose onPrepared calls start.
			if ("soundVolumeVoice".equals(key)) {
				/** Play a simple voice message */
				soundManager.playVoice(soundManager.getSoundFileName((short) 1), playerListener);

			} else if ("soundVolumeBeep".equals(key)) {
				soundManager.playBeep();
			}

		}
	};
	public Context context;
	/**
	 * Last progress given to onProgressChanged; onStopTrackingTouch turns it into a stream level,
	 * and the receiver compares against it to skip redundant updates.
	 */
	public int currentProgress;
	public SeekBar volumeSlider;
	public TextView volumeText;
	/**
	 * True only after a bind with the master key; it selects the stream-volume path in
	 * onStopTrackingTouch and stops onSetInitialValue from persisting.
	 */
	public boolean masterVolume = false;
	public ComponentName mediaButtonReceiver;

	/**
	 * Goes through the three-argument constructor so the custom layout resource is set; the
	 * one-argument constructor does not set it.
	 */
	public VolumePreferenceV7(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	public VolumePreferenceV7(Context context, AttributeSet attrs,
							  int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		setLayoutResource(R.layout.volume_bar_layout);

	}

	public VolumePreferenceV7(Context context) {
		super(context);
		this.context = context;
	}

	/* Preference Save/Load */
	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 100);
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// The master slider skips persistInt here; its position comes from the stream volume when bound.
		if (!masterVolume) {
			// With restoreValue the stored value, or 100 if none, is written back; otherwise the
			// value from onGetDefaultValue is written.
			persistInt(restoreValue ? getPersistedInt(100) : ((Integer) defaultValue)
					.intValue());
		}

	}

	@Override
	public final void onDetached() {
		super.onDetached();
		// Only the registered instance clears the static, so detaching another preference leaves a
		// bound master slider in place.
		if (activeInstance == this) {
			activeInstance = null;
		}
		if (mediaButtonReceiver != null) {
			AudioManager am = (AudioManager) this.context
					.getSystemService(Context.AUDIO_SERVICE);
			am.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
		}
	}

	/**
	 * Custom view definition
	 */
	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		Context ctx = getContext();
		Log.d(null, "onBindViewHolder");

		// A value under soundVolume is copied into this preference's key on every bind, so
		// soundVolume 40 puts a non-master slider at 40.
		if (getSharedPreferences().contains("soundVolume")) {
			persistInt(getSharedPreferences().getInt("soundVolume", 100));
		}

		AudioManager am = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);

		{
			// The content area is forced to 200 dp tall, e.g. 400 px at density 2.0.
			RelativeLayout layout = (RelativeLayout) holder
					.findViewById(com.fentelin.R.id.content);
			Resources r = context.getResources();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int) (200 * r
					.getDisplayMetrics().density));
			layout.setLayoutParams(lp);
		}

		this.volumeText = ((TextView) holder.findViewById(R.id.volumeText));

		this.volumeSlider = ((SeekBar) holder.findViewById(R.id.volumeSlider));
		this.volumeSlider.setOnSeekBarChangeListener(this);

		/** Selective volume control / listening master volume changes */
		if (("soundVolumeMaster".equals(getKey()))) {

			// The master slider becomes the static activeInstance that VolumeChangeReceiver
			// updates; its progress comes from RadarSoundManager.scaledVolume rather than from getPersistedInt.
			activeInstance = this;
			this.mediaButtonReceiver = new ComponentName(getContext(),
					VolumeChangeReceiver.class);
			this.masterVolume = true;

			this.volumeSlider.setProgress(RadarSoundManager.scaledVolume(am, 100));
			am.registerMediaButtonEventReceiver(this.mediaButtonReceiver);

		} else {
			this.volumeSlider.setProgress(getPersistedInt(100));
		}
		// The slider calls onProgressChanged, which writes the label, only when its progress changes.
		onProgressChanged(this.volumeSlider, this.volumeSlider.getProgress(), false);

		am.adjustStreamVolume(RadarSoundManager.streamType,
				AudioManager.ADJUST_SAME, 0);

	}

	/**
	 * Handle changes of mastervolume (only one instance of this object should
	 * ever be active, and is stored here)
	 */
	public static VolumePreferenceV7 activeInstance;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		// Called by the slider, by onBindViewHolder and by VolumeChangeReceiver; the voice key at
		// 75 shows the volume_voice text followed by 75%, and an unknown key shows only the
		// number.
		String key = getKey();
		this.currentProgress = progress;

		// Values from the receiver are not on the slider yet; setProgress calls this method again
		// with the same value, and this check ends the recursion.
		if (this.volumeSlider.getProgress() != progress) {
			this.volumeSlider.setProgress(progress);
		}

		String name = key
				.equals("soundVolumeMaster") ? this.context
				.getString(R.string.volume_master) : (key
				.equals("soundVolumeVoice") ? this.context
				.getString(R.string.volume_voice) : (key
				.equals("soundVolumeBeep") ? this.context
				.getString(R.string.volume_beep) : ""));
		this.volumeText
				.setText(new StringBuilder(name).append(" ").append(
						Integer.toString(progress)).append("%").toString());
		this.volumeSlider.setSelected(true);

		/** Selective volume control */
		persistInt(progress);

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		/** Selective volume control */
		if (this.masterVolume) {
			AudioManager am = (AudioManager) this.context
					.getSystemService(Context.AUDIO_SERVICE);
			int stream = RadarSoundManager.streamType;
			// Truncates to the stream's range: 60 with a maximum of 15 gives 9, and 50 gives 7
			// from 7.5; FLAG_PLAY_SOUND plays a feedback tone.
			float volumeFraction = (float) (this.currentProgress) / 100;
			float newVolume = am.getStreamMaxVolume(stream) * volumeFraction;
			am.setStreamVolume(stream, (int) newVolume,
					AudioManager.FLAG_PLAY_SOUND);
		} else {
			// Scheduled for the current uptime with the token VOLUME_FEEDBACK, so the sample plays
			// on the main handler instead of inside the touch callback.
			AsyncExecutor.mainHandler
					.postAtTime(this.feedbackTask, "VOLUME_FEEDBACK",
							SystemClock.uptimeMillis());
		}

	}

	/**
	 * Listen volume change events to handle master volume
	 */
	public static class VolumeChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on VOLUME_CHANGED_ACTION that carries the new stream value, and only while
			// a master slider is bound.
			if ("android.media.VOLUME_CHANGED_ACTION"
					.compareTo(intent.getAction()) == 0) {
				if (intent.hasExtra("android.media.EXTRA_VOLUME_STREAM_VALUE")) {

					if (VolumePreferenceV7.activeInstance != null) {

						AudioManager audioManager = (AudioManager) context
								.getSystemService(Context.AUDIO_SERVICE);
						int oldVol = audioManager.getStreamVolume(
								RadarSoundManager.streamType);

						int vol = (Integer) intent.getExtras().get(
								"android.media.EXTRA_VOLUME_STREAM_VALUE");
						int scaledVolume = RadarSoundManager.scaledVolume(audioManager, 100);
						// The slider moves only when the stream's level equals the broadcast value
						// and the scaled level differs from currentProgress, e.g. scaled 47
						// against progress 40 moves it to 47, which is also persisted.
						boolean forceRefresh = (oldVol == vol);

						if (forceRefresh) {
							VolumePreferenceV7 pref = VolumePreferenceV7.activeInstance;
							if (pref.currentProgress != scaledVolume) {
								pref.onProgressChanged(pref.volumeSlider,
										scaledVolume, true);
							}
						}

					}
				}
			}
		}
	}

}
