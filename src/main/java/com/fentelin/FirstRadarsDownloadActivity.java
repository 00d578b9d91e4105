package com.fentelin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.radar.model.CountryDescriptor;
import app.errors.RetryAction;
import app.radar.ActivityHelper;
import app.radar.BaseActivity;
import app.radars.RadarsBaseTask;
import app.welcome.CountrySelectionFragment;
import app.welcome.DownloadListener;
import app.welcome.DownloadProgressFragment;
import app.welcome.ErrorFragment;
import app.welcome.ProgressFragment;

import java.util.Calendar;

/**
 * First-run screen. The user picks a country, its radars are downloaded, and then the map opens.
 * Every step replaces the single fragment in content_download.
 */
public class FirstRadarsDownloadActivity extends BaseActivity implements DownloadListener {

   // the images layout
   public ViewGroup imagesLayout;
   // the mask element over the images layout
   public View imagesMask;
   // the progress spinner (to be hidden after start)
   public View progressSpinner;

   // the fragments shown
   public ErrorFragment errorFragment;
   public ProgressFragment progressFragment;
   /**
    * the download fragment that allows selection and configuration of
    * the initial radars to be downloaded.
    */
   public CountrySelectionFragment downloadFragment;
   /**
    * the fragment that shows the downloading progress of an
    * initial country after that has been selected.
    */
   public DownloadProgressFragment radarFragment;

   public String countryIso;
   public String countryName;
   /**
    * the country currently selected for download
    */
   public CountryDescriptor selectedCountry;

   /**
    * the number of retries done in case of a download
    * or configuration download error.
    */
   public int errorRetryCount = 0;


   /**
    * Handles a failure of any task, where task may be null. Reasons other than 2, 1 and 3 show
    * nothing and only clear the task reference below.
    */
   @Override
   public void onDownloadError(RadarsBaseTask<?,?,?> task,int reason,Exception exception) {
      // blend in the images view if needed
      if (imagesLayout.getVisibility() != View.VISIBLE) {
         // Set visible at alpha 0 first so the fade to 1 over 800 ms does not flash. The check
         // keeps repeated errors from restarting the fade.
         imagesLayout.setVisibility(View.VISIBLE);
         imagesLayout.setAlpha(0f);
         imagesLayout.animate().setDuration(800).alpha(1f).start();
         // show the mask over the images
         imagesMask.setVisibility(View.VISIBLE);
      }

      // param task refers to the current task that errored
      if (reason == 2) {
         // connection error: retry once before showing an error screen
         if (errorRetryCount < 1) {
            // Only a failing config task rebuilds the selection fragment. Any other task,
            // including null, retries the country download.
            if ((downloadFragment != null) && (downloadFragment.configTask == task)) {
               // reshow the entire country download fragment
               downloadFragment = new CountrySelectionFragment();

               // replace the currently shown entire download fragment again
               FragmentManager fragmentManager = getSupportFragmentManager();
               FragmentTransaction transaction = fragmentManager.beginTransaction();
               transaction.replace(R.id.content_download, downloadFragment, null);
               transaction.commitAllowingStateLoss();
            } else {
               // retry the selected country download
               showRadarFragment();
            }
            // Only one retry is allowed. The next connection error shows the error screen and
            // resets the count to 0, so the error after that retries again.
            ++errorRetryCount;
         } else {
            // show a connection error message
            errorFragment = ErrorFragment.newInstance(getString(R.string.connectionErrorText));
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_download, errorFragment, null);
            transaction.commitAllowingStateLoss();

            errorRetryCount = 0;
         }
      } else if (reason == 1) {
         // internal error: let the user report it
         errorFragment = ErrorFragment.newInstance(getString(R.string.internalErrorText));
         // The report action keeps the failing task and exception for the error screen.
         errorFragment.reportListener = new RetryAction(this,task,exception);

         // show the error screen
         FragmentManager fragmentManager = getSupportFragmentManager();
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         transaction.replace(R.id.content_download,errorFragment,null);
         transaction.commitAllowingStateLoss();

         if (exception == null) {
            exception = new Exception("Internal error in FirstRadarsDownloadActivity");
            errorFragment.reportListener = new RetryAction(this,task,exception);
            String message = exception.getMessage();
            if (message != null) {
               // the message is not used
               int gah = 0;
            }
         }

      } else if (reason == 3) {
         // show a storage error message
         errorFragment = ErrorFragment.newInstance(getString(R.string.storageErrorText));
         FragmentManager fragmentManager = getSupportFragmentManager();
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         transaction.replace(R.id.content_download,errorFragment,null);
         transaction.commitAllowingStateLoss();
      }

      // now end the task processing for the currently given task
      if ((radarFragment != null) && (task == radarFragment.downloadTask)) {
         radarFragment.downloadTask = null;
      } else if ((downloadFragment != null) && (downloadFragment.configTask == task)) {
         // hide progress spinner
         progressSpinner.setVisibility(View.GONE);

         downloadFragment.configTask = null;
      }
   }

   /**
    * Stores the selection before showRadarFragment, which reads these fields.
    */
   @Override
   public void onCountrySelected(String iso,String simIso,String name,CountryDescriptor country) {
      countryIso = iso;
      // the second argument is not used
      countryName = name;
      selectedCountry = country;

      showRadarFragment();
   }

   @Override
   public void showProgressFragment() {
      // show a progress bar
      progressFragment = new ProgressFragment();
      // If the first commit throws, the same fragment is committed again allowing state loss, and the
      // exception is only logged.
      try {
         FragmentManager fragmentManager = getSupportFragmentManager();
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         transaction.replace(R.id.content_download, progressFragment, null);
         transaction.commit();
      } catch (Exception e) {
         // retry with the other commit variant
         FragmentManager fragmentManager = getSupportFragmentManager();
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         transaction.replace(R.id.content_download, progressFragment, null);
         transaction.commitAllowingStateLoss();
         e.printStackTrace();
      }
   }

   /**
    * Always builds a new selection fragment, so no earlier selection state is carried over.
    */
   @Override
   public void showDownloadFragment() {
      // switch to the country selection fragment again
      downloadFragment = new CountrySelectionFragment();

      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
        // remove old error fragment and set new download fragment instead
      transaction.replace(R.id.content_download,downloadFragment,null);
      transaction.commit();
   }

   // display a radar download fragment for the current country
   public void showRadarFragment () {
      // require a valid selected radar descriptor for the fragment
      if (selectedCountry == null) {
         // Without a selection, this reports reason 1 with a null task instead of building the
         // fragment.
         Exception exception = new Exception("Null selectedRadarDescriptor");
         onDownloadError(null,1,exception);
         return;
      }
      CountryDescriptor country = selectedCountry;

      String iso = countryIso;
      String name = countryName;

      // create a store radar download fragment for the selected country
      DownloadProgressFragment fragment = new DownloadProgressFragment();
      Bundle arguments = new Bundle();
      arguments.putString("country_iso", iso);
      arguments.putString("country_name", name);
      fragment.setArguments(arguments);
      radarFragment = fragment;
      radarFragment.countryConfig = country;

      // text suffix to be displayed for the current country progress
      radarFragment.progressSuffix = " / " + country.numRadars;
      // Example: numRadars 500 and numPins 100 give the suffix " / 500", a progressFactor
      // of 5.0 and a percentFactor of 0.2. This is float division, so a zero divisor gives
      // infinity and does not throw.
      radarFragment.progressFactor = (float) country.numRadars / (float) country.numPins;
      radarFragment.percentFactor = 100f / (float) country.numRadars;

      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // replace the active fragment with the current country download fragment
      transaction.replace(R.id.content_download, radarFragment, null);
      // Replaces whatever is shown in content_download, including an error screen on a retry.
      transaction.commitAllowingStateLoss();
   }

   /**
    * The changes are handed over through ActivityHelper before the map starts. finish() keeps back
    * navigation from returning here.
    */
   @Override
   public void onDownloadComplete (Integer changes) {
      // pass on download change information to the map activity that is to follow
      ActivityHelper.init(this);
      ActivityHelper.setRadarChanges(changes);

      // download is complete, go on to the main map activity
      Intent intent = new Intent(this,RadarMapActivity.class);
      startActivity(intent);
      finish();
   }

   /**
    * Only a cancel of the current country download returns to selection. downloadFragment is set
    * in onCreate, so it is non-null here. Its countryConfig is cleared so it starts without a
    * country.
    */
   @Override
   public void onDownloadCancelled(RadarsBaseTask<?,?,?> task) {
      // react only if it was the store radar task
      if ((radarFragment != null) && (task == radarFragment.downloadTask)) {
         radarFragment.downloadTask = null;
         FragmentManager fragmentManager = getSupportFragmentManager();
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         // go back to radar selection
         // clear the current radarConfig
         downloadFragment.countryConfig = null;
         transaction.replace(R.id.content_download,downloadFragment,null);
         transaction.commitAllowingStateLoss();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.first_radars_download);

      // fill with images
      imagesLayout = findViewById(R.id.layoutImages);
      // the mask element over the images view
      imagesMask = findViewById(R.id.viewImagesMask);

      progressSpinner = findViewById(R.id.progressSpinner);

      FragmentManager fragmentManager;
      // register the version code for version check purposes
      int versionCode = 0;
      // If the package is not found, versionCode stays 0, and that value is still stored.
      try {
         PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),0);
         if (info != null) {
            versionCode = info.versionCode;
         }
      } catch (PackageManager.NameNotFoundException e) {
         // assume version 0
      }
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      // commit() writes synchronously, so the value is saved before the layout continues.
      pref.edit().putInt("versionCheck",versionCode).commit();

      // set the copyright (today's year)
      int year = Calendar.getInstance().get(Calendar.YEAR);
      // Clamped to 2012, so a device clock set earlier cannot show an older year.
      if (year < 2012) {
         year = 2012;
      }
      TextView copyrightView = findViewById(R.id.textCopyright);
      String copyrightText = getString(R.string.textCopyright) + " " + year;
      copyrightView.setText(copyrightText);


      // show the country selection fragment
      downloadFragment = new CountrySelectionFragment();
         // Committed with commit(), the same as in showDownloadFragment.
         fragmentManager = getSupportFragmentManager();
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         transaction.replace(R.id.content_download, downloadFragment, null);
         transaction.commit();
   }

   /**
    * Also reached after errors. The visibility check keeps a second call from restarting the 800
    * ms fade.
    */
   @Override
   public void showDownloadLayout() {
      progressSpinner.setVisibility(View.GONE);
      if (imagesLayout.getVisibility() != View.VISIBLE) {
         imagesLayout.setVisibility(View.VISIBLE);
         imagesLayout.setAlpha(0f);
         imagesLayout.animate().setDuration(800).alpha(1f).start();

         // show the mask over the images
         imagesMask.setVisibility(View.VISIBLE);
      }
   }

}
