/*
 * Callbacks through which the first-download fragments and tasks report back to their host: the
 * outcome of a radar download, the chosen country, and which view to show next.
 */
package app.welcome;

import app.radar.model.CountryDescriptor;
import app.radars.RadarsBaseTask;

/**
 * Host of the first-download fragments (FirstRadarsDownloadActivity).
 */
public interface DownloadListener {

   void onDownloadError(RadarsBaseTask<?,?,?> task, int reason, Exception exception);
   void onDownloadCancelled(RadarsBaseTask<?,?,?> task);
   void onDownloadComplete(Integer changes);
   void onCountrySelected(String iso, String simIso, String name, CountryDescriptor country);
   void showDownloadLayout();
   void showDownloadFragment();
   void showProgressFragment();
}
