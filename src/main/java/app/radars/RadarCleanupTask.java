/*
 * Deletes stored radar data for each country code passed to execute() on a background thread, then
 * tells the listener whether it finished or was cancelled.
 */
package app.radars;

import android.content.Context;
import android.preference.PreferenceManager;

import app.radar.RadarDatabase;

public class RadarCleanupTask extends RadarsBaseTask<String, Void, Boolean> {
    public final Context context;
    public final RadarsTaskListener listener;

    public RadarCleanupTask(Context context, RadarsTaskListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public String getTaskName() {
        return RadarCleanupTask.class.getSimpleName();
    }

    @Override
    public Boolean doInBackground(String... params) {
        RadarDatabase database = new RadarDatabase(context);

        // Cancellation is checked before each country, so a cancel stops before the next removal.
        // An empty params list removes nothing and still returns true.
        for (int i = 0; (i < params.length) && !isCancelled(); i++) {
            database.removeCountry(params[i]);
        }

        database.release();

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        PreferenceManager.getDefaultSharedPreferences(context);
        // The listener always receives null here; the Boolean result is not passed on.
        listener.onFinished(this, null);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        listener.onCancelled(this);
    }
}
