package app.preferences;

/**
 * Lets callers reload the radar list, check if loaded, and release it.
 */
public interface RadarListCallback {

    void reload();
    boolean isLoaded();
    void release();
}
