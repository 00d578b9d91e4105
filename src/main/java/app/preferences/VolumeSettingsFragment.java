/*
 * Shows the volume preferences only after a background task has acquired the sound manager; until
 * then a centered spinner covers the empty list. Each onStart starts a new load task and onStop
 * cancels a running one. The active flag and the preference-screen check keep the screen from
 * being inflated after a stop or inflated twice. When the view is destroyed, the acquired sound
 * manager restores the audio.
 */
package app.preferences;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import app.radar.BaseActivity;
import com.fentelin.R;
import com.fentelin.RadarSoundManager;

public class VolumeSettingsFragment extends BasePreferenceFragment {

    /**
     * Set on the background thread by the load task and read in onDestroyView.
     */
    public RadarSoundManager volumeController;
    public FrameLayout progressContainer;
    public LoadVolumeTask loadTask;
    /**
     * Cleared in onStop so that a task finishing afterwards adds nothing.
     */
    public boolean active = true;

    public class LoadVolumeTask extends AsyncTask<Void, Void, Void> {
        public Void doInBackground(Void... args) {
            // Runs off the main thread; the focus listener is handed the task but keeps nothing
            // from it.
            volumeController = RadarSoundManager.acquire(requireActivity(), new AudioFocusListener(this), null);

            return null;
        }

        /**
         * Runs on the main thread, and does not run at all when the task was cancelled.
         */
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Exceptions while inflating are swallowed, which leaves the spinner shown.
            try {
                // The null-screen check stops a second inflation when a restart runs a new task.
                if (active && getPreferenceScreen() == null) {
                    addPreferencesFromResource(R.xml.volume);

                    // Remove loading spinner
                    if (getView() != null && progressContainer != null) {
                        ((ViewGroup) getView()).removeView(progressContainer);
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Left empty because the load task adds the preferences later.
     */
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager.getDefaultSharedPreferences(requireActivity());

        ActionBar actionBar = ((BaseActivity) requireActivity()).getSupportActionBar();

        actionBar.setTitle(R.string.notificationsVolume);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Show loading icon

        ViewGroup root = (ViewGroup) v;

        // A full-size container is laid over the list so the spinner sits centered until the task
        // removes it.
        progressContainer = new FrameLayout(root.getContext());

        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;

        ProgressBar progressBar = new ProgressBar(root.getContext());
        progressContainer.addView(progressBar, progressParams);

        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        root.addView(progressContainer, containerParams);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (volumeController != null) {
            // Audio is restored only when a task has already acquired the controller.
            volumeController.restoreAudio();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
        loadTask = new LoadVolumeTask();
        loadTask.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
        // A pending or finished task is left alone; cancel(true) may interrupt the background
        // acquire.
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }
}
