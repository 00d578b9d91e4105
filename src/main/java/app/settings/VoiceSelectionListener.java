package app.settings;

import app.radar.model.Radar2;

/**
 * Callback for choosing one voice with its file, or several at once.
 */
public interface VoiceSelectionListener {
	public void onVoiceSelected(Radar2 voice, Integer file);
	public void onVoicesSelected(Radar2[] voices, Integer[] files);
}
