/*
 * Shows an NFC introduction in the layout shared with the GPS integration screen, retitled with
 * the NFC string, with a Next button that opens the sticker selection activity.
 */
package com.fentelin.fragments.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fentelin.R;
import com.fentelin.preferences.NfcBuySelectStickersActivity;

import app.radar.BaseActivity;

public class NfcExplicationFragment extends Fragment implements View.OnClickListener {

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.integration_gps_navigation_fragment, container, false);

        // title
        TextView titleTextView = rootView.findViewById(R.id.title);
        // Uppercasing uses the device's default locale.
        titleTextView.setText(getString(R.string.nfc).toUpperCase());

        // next
        rootView.findViewById(R.id.buttonNext).setOnClickListener(this);
        rootView.findViewById(R.id.buttonNext).setVisibility(View.VISIBLE); // the shared layout hides it for the GPS page

        // title bar
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.nfc);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Only the Next button is registered with this listener, so any other id is ignored.
        if (v.getId() == R.id.buttonNext) {
            startActivity(new Intent(getActivity(), NfcBuySelectStickersActivity.class));
        }
    }
}
