package com.fentelin.fragments.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fentelin.R;

import app.radar.BaseActivity;

import java.util.Calendar;
import java.util.HashMap;

public class ContactAndAboutFragment extends Fragment implements View.OnClickListener {

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.preferences_contact_and_about_fragment, container, false);

        rootView.findViewById(R.id.buttonContact).setOnClickListener(this);
        rootView.findViewById(R.id.buttonRate).setOnClickListener(this);

        TextView textVersion = rootView.findViewById(R.id.textVersion);
        String version = null;
        try {
            // Reads the versionName of this app's own package; the text is left empty only when
            // the lookup throws NameNotFoundException.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            textVersion.setText(getString(R.string.version) + " " + version);

        } catch (PackageManager.NameNotFoundException e) {
            textVersion.setText("");
        }

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // The year comes from the device clock, so a clock set earlier than 2012, for example to
        // 1970, still shows 2012.
        if (year < 2012) year = 2012;
        TextView textCopyright = rootView.findViewById(R.id.textCopyright);
        textCopyright.setText(getString(R.string.textCopyright) + " " + year);

        // title bar
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.contactAndAbout);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        HashMap<String, String> analytics = new HashMap<>();

        // email
        if (id == R.id.buttonContact) {
            // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; recipient and
            // subject are supplied as extras.
            Intent intentFeedback = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

            intentFeedback.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contactEmailSubject));
            intentFeedback.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.emailAndroid)});

            // add version information
            String appVersion = null;
            try {
                // If the lookup fails appVersion stays null, and the string concatenation below
                // then prints "App: null".
                appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            String deviceModel = android.os.Build.MODEL;
            // Combines the release name with the API level, e.g. release 10 on API 29 gives "10
            // (29)".
            String osVersion = android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")";

            // Starts with two blank lines and wraps the Device, OS and App lines, each on its own
            // line, between dash rows.
            String versionInfo = "\n\n----"
                    + "\nDevice: " + deviceModel
                    + "\nOS: " + osVersion
                    + "\nApp: " + appVersion
                    + "\n----\n\n";
            intentFeedback.putExtra(Intent.EXTRA_TEXT, versionInfo);
            try {
                // Without any email app ActivityNotFoundException is thrown and swallowed, so the
                // tap does nothing.
                startActivity(intentFeedback);
            } catch (ActivityNotFoundException e) { }

            // analytics
            analytics.put("Clicked", "Email");
            analytics.put("Clicked", "Yask.it");

            // rate application
        } else if (id == R.id.buttonRate) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName()));
            // NO_HISTORY keeps the store screen off the back stack once the user leaves it, and
            // NEW_DOCUMENT opens it as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) { }

            // analytics
            analytics.put("Clicked", "Google Play");
        }
    }
}
