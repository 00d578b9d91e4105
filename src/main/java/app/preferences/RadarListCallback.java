package app.preferences;

/**
 * Lets callers check for radar updates (reload), ask whether that check started (isUpdateStarted) and buy the ad removal (release).
 */
public interface RadarListCallback {

    void reload();
    boolean isUpdateStarted();
    void release();
}
