/*
 * Shows whether radar detection is active for the GPS navigation integration. onCreateView
 * inflates the layout and sets the action bar title. onResume rereads the static
 * RadarDetectionService.isRunning flag each time the screen returns and switches the active or
 * inactive badge, the explanation text and the check image to match.
 */
package com.fentelin.fragments.preferences;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fentelin.R;
import com.fentelin.RadarDetectionService;

import app.radar.BaseActivity;

public class IntegrationGPSNavigationFragment extends Fragment {

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.integration_gps_navigation_fragment, container, false);

        // title bar
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.gpsNavigationIntegration);

        return rootView;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onResume() {
        super.onResume();

        // title bar
        TextView titleTextView = rootView.findViewById(R.id.title);
        // toUpperCase uses the device's default locale, which is why the DefaultLocale lint
        // warning is suppressed.
        titleTextView.setText(getString(R.string.gpsNavigationIntegration).toUpperCase());

        // badge
        TextView enabledTextView = rootView.findViewById(R.id.textIntegrationGPSActive);
        TextView disabledTextView = rootView.findViewById(R.id.textIntegrationGPSInactive);

        // explication view
        TextView explicationTextView = rootView.findViewById(R.id.textIntegrationExplication);

        // Read on every resume, so a service started or stopped elsewhere shows up when the user
        // comes back.
        if (RadarDetectionService.isRunning) {
            enabledTextView.setVisibility(View.VISIBLE);
            disabledTextView.setVisibility(View.GONE);
            explicationTextView.setText(R.string.gpsNavigationIntegrationActive);
            rootView.findViewById(R.id.imageCheck).setVisibility(View.VISIBLE);

        } else {
            enabledTextView.setVisibility(View.GONE);
            disabledTextView.setVisibility(View.VISIBLE);
            explicationTextView.setText(R.string.gpsNavigationIntegrationInactive);
            rootView.findViewById(R.id.imageCheck).setVisibility(View.GONE);
        }
    }
}
