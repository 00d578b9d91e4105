/*
 * Forwards each camera move of the Google map it listens to to the fragment it was built with, by
 * calling that fragment's loadVisibleRadars.
 */
package app.preferences;

import com.google.android.gms.maps.GoogleMap;

    public class CameraMoveRefresher implements GoogleMap.OnCameraMoveListener {

        public final DisabledRadarsMapFragment fragment;

        public CameraMoveRefresher(DisabledRadarsMapFragment disabledRadarsMapFragment) {
            this.fragment = disabledRadarsMapFragment;
        }

        @Override
        public void onCameraMove() {
            this.fragment.loadVisibleRadars();
        }

    }
