package app.settings;

import app.radar.model.Radar2;

/**
 * Callback for choosing one radar with its list position, or several at once.
 */
public interface VoiceSelectionListener {
	public void onRadarSelected(Radar2 radar, Integer position);
	public void onRadarsSelected(Radar2[] radars, Integer[] positions);
}
