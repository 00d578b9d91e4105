/*
 * Runs once at process start to set up app-wide helpers and the ads SDK, then migrates stored
 * notification settings and inspects the package's signing certificates. The migration reads the
 * last recorded version from the default shared preferences. When that version is below 87, it
 * rewrites six notification keys from integer to string values and records the current version.
 * The certificate check parses each package signature and compares its subject with the Android
 * debug principal.
 */
package com.fentelin;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import app.radar.ActivityHelper;
import app.radar.PreferenceUtils;

public class FenteLinApplication extends Application {
    /**
     * Seventeen distance values kept as strings in ascending order, from "1" up to "100".
     */
    public static final String[] distanceOptions = {"1", "2", "3", "4", "5", "7", "10", "12", "15", "20", "25", "30", "40", "50", "65", "85", "100"};
    public static final String[] adFreeProductIds = {"remove_adverts"};
    /**
     * distanceChoices refers to the same array as distanceOptions, so changing an element of one also changes the other.
     */
    public static final String[] distanceChoices = distanceOptions;
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so these helpers receive the application
        // context before any screen uses them.
        RadarSoundManager.getInstance(this);
        ActivityHelper.init(this);
        // If GPS is unavailable, the exception is swallowed and the remaining setup still runs.
        try {
            LocationHelper.init(this);
        } catch (LocationHelper.GpsUnavailableException e) {
        }

        RadarDetectedDialogManager.startRadarDialog(this);
        // The completion listener is empty, so nothing here waits for ad initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // 300 is used only if the package lookup below fails.
        int versionCode = 300;

        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                e.getMessage();
            }
        }
        // When versionCheck was never stored, the default is the current versionCode, so a fresh
        // install skips the migration unless its own code is below 87. versionCheck is written
        // only inside the migration block.
        int lastSavedVersion = sharedPref.getInt("versionCheck", versionCode);

        if (lastSavedVersion < 87) {
            // Each key follows the same rule: an int of 0 or 1, or a missing key read as 0,
            // becomes the string "0", and anything larger becomes "2". For example, a stored 3
            // becomes "2". If the key already holds a string, getInt throws ClassCastException and
            // the catch writes "0" instead.
            try {
                int value = sharedPref.getInt("notifyFixedRadar", 0);
                if (value <= 1)
                    sharedPref.edit().putString("notifyFixedRadar", "0").commit();
                else
                    sharedPref.edit().putString("notifyFixedRadar", "2").commit();
            } catch (Exception ex) {
                PreferenceUtils.putPreference(sharedPref, "notifyFixedRadar", "0");
            }
            try {
                int value = sharedPref.getInt("notifyMobileRadar", 0);
                if (value <= 1)
                    sharedPref.edit().putString("notifyMobileRadar", "0").commit();
                else
                    sharedPref.edit().putString("notifyMobileRadar", "2").commit();

            } catch (Exception ex) {
                PreferenceUtils.putPreference(sharedPref, "notifyMobileRadar", "0");
            }
            try {
                int value = sharedPref.getInt("notifySectionRadar", 0);
                if (value <= 1)
                    sharedPref.edit().putString("notifySectionRadar", "0").commit();
                else
                    sharedPref.edit().putString("notifySectionRadar", "2").commit();
            } catch (Exception ex) {
                PreferenceUtils.putPreference(sharedPref, "notifySectionRadar", "0");
            }
            try {
                int value = sharedPref.getInt("notifyTrafficLightRadar", 0);
                if (value <= 1)
                    sharedPref.edit().putString("notifyTrafficLightRadar", "0").commit();
                else
                    sharedPref.edit().putString("notifyTrafficLightRadar", "2").commit();

            } catch (Exception ex) {
                PreferenceUtils.putPreference(sharedPref, "notifyTrafficLightRadar", "0");
            }
            try {
                int value = sharedPref.getInt("notifyPoliceControl", 0);
                if (value <= 1)
                    sharedPref.edit().putString("notifyPoliceControl", "0").commit();
                else
                    sharedPref.edit().putString("notifyPoliceControl", "2").commit();

            } catch (Exception ex) {
                PreferenceUtils.putPreference(sharedPref, "notifyPoliceControl", "0");
            }
            try {
                int value = sharedPref.getInt("notifyDangerousPoint", 0);
                if (value <= 1)
                    sharedPref.edit().putString("notifyDangerousPoint", "0").commit();
                else
                    sharedPref.edit().putString("notifyDangerousPoint", "2").commit();

            } catch (Exception ex) {
                PreferenceUtils.putPreference(sharedPref, "notifyDangerousPoint", "0");
            }
            // Storing the current version here means later launches skip the block, provided
            // versionCode is 87 or more.
            sharedPref.edit().putInt("versionCheck", versionCode).commit();
        }
        try {
            // GET_SIGNATURES makes the package manager fill packageInfo.signatures. Any
            // certificate parse failure inside isDebug also ends in the catch below.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = packageInfo.signatures;
            // The result of the debug-certificate check is not used
            isDebug(signatures);
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ex.getMessage();
            }
        }
    }
    /**
     * Returns true as soon as one signature's certificate subject equals the debug principal. It
     * returns false when none match or the array is empty, and throws if a signature cannot be
     * parsed as X.509.
     */
    private boolean isDebug(Signature[] signatures) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X500Principal debugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");
        boolean apkDebuggable = false;
        for (Signature signature : signatures) {
            InputStream stream = new ByteArrayInputStream(signature.toByteArray());
            X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
            apkDebuggable = cert.getSubjectX500Principal().equals(debugPrincipal);
            stream.close();
            // The break matters because apkDebuggable is overwritten on each pass. Without it, a
            // later non-debug signature would reset a match back to false.
            if (apkDebuggable) {
                break;
            }
        }
        return apkDebuggable;
    }

}
