/*
 * Reports the outcome of a RadarUpdateTask as broadcasts by acting as its RadarsTaskListener: each
 * callback sends a matching UPDATE_ action. A finished update records configurationLastUpdate, the
 * key RadarDetectionService compares for its daily refresh. Clients reach the instance only by
 * binding with the CHECK_FOR_UPDATES action.
 */
package com.fentelin;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import app.radars.RadarsBaseTask;
import app.radars.RadarsTaskListener;
import app.radars.RadarUpdateTask;

public class RadarUpdateService extends Service implements RadarsTaskListener {

    public static final int defaultFlags = 0;
    public SharedPreferences preferences;
    /**
     * Cleared by each of the three terminal callbacks and cancelled in onDestroy.
     */
    public RadarUpdateTask updateTask;
    public final IBinder binder = new UpdateBinder();

    public class UpdateBinder extends Binder {
        public RadarUpdateService getService() {
            return RadarUpdateService.this;
        }
    }

    public RadarUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action gets null, so such a bind gives the client no binder.
        if ("fentelin.intent.action.CHECK_FOR_UPDATES".equals(intent.getAction())) {
            return binder;
        }
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Loaded here because onFinished writes the update time through it.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        this.preferences = null;
        if (updateTask != null) {
            updateTask.cancel(false);
            updateTask = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCancelled(RadarsBaseTask<?, ?, ?> task) {
        updateTask = null;
        Intent intent = new Intent("fentelin.intent.action.UPDATE_CANCELLED");
        sendBroadcast(intent);
    }

    @Override
    public void onProgress(RadarsBaseTask<?, ?, ?> task, int progress) {
        // The task's progress value is forwarded unchanged under the extra progress.
        final Intent intent = new Intent("fentelin.intent.action.UPDATE_PROGRESS");
        intent.putExtra("progress", progress);
        sendBroadcast(intent);
    }

    @Override
    public void onFailed(RadarsBaseTask<?, ?, ?> task, int exitCode, Exception e) {
        updateTask = null;
        String message;
        {
            // For a task named T failing with message M, the text is Context(RadarUpdateService)
            // {, then a tab and T, then a tab and M, then }, each on its own line. The M line is
            // left out when there is no exception.
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder
                    .append("Context")
                    .append("(")
                    .append(getClass().getSimpleName())
                    .append(") {\n");
            msgBuilder
                    .append("\t")
                    .append(task.getTaskName())
                    .append("\n");
            if (e != null) {
                msgBuilder
                        .append("\t")
                        .append(e.getMessage())
                        .append("\n");
            }
            message = msgBuilder
                    .append("}\n")
                    .toString();
        }

        final Intent intent = new Intent("fentelin.intent.action.UPDATE_FAILED");

        intent.putExtra("description", message);
        this.sendBroadcast(intent);
    }

    @Override
    public void onFinished(RadarsBaseTask<?, ?, ?> task, Object result) {
        updateTask = null;
        // Same key that RadarDetectionService compares against 24 h, so a finished update here
        // also postpones that service's refresh.
        preferences.edit().putLong("configurationLastUpdate", System.currentTimeMillis()).apply();
        Intent intent = new Intent("fentelin.intent.action.UPDATE_COMPLETED");
        sendBroadcast(intent);
    }
}
