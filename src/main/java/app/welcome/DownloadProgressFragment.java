package app.welcome;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.radar.model.CountryDescriptor;
import app.radars.RadarsBaseTask;
import app.radars.RadarsDownloadTask;
import app.radars.RadarsTaskListener;

import com.fentelin.R;

import java.net.URLConnection;
import java.util.HashMap;

/**
 * Downloads the chosen country's radars, shows progress, and stores map defaults when finished.
 */
public class DownloadProgressFragment extends Fragment implements View.OnClickListener, RadarsTaskListener {

	public View rootView;
	public TextView percentText, progressText, titleText;
	public ProgressBar progressBar;
	public ViewGroup layout;
	public int lastProgress;
	public float progressFactor, percentFactor;
	public String progressSuffix, countryName, countryIso;
	public CountryDescriptor countryConfig;
	public DownloadListener listener;
	public RadarsDownloadTask downloadTask;
	public URLConnection connection;

	@Override
	public void onAttach (Context context) {
		super.onAttach (context);
		
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the WelcomeInterface so we can send events to the host
			listener = (DownloadListener) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString()
					+ " must implement WelcomeInterface");
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		// Get country ISO and name
		countryIso = getArguments ().getString ("country_iso");
		countryName = getArguments ().getString ("country_name");
	}

	@Override
	public View onCreateView (LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate (R.layout.first_radars_download_fragment,container,false);
		layout = (ViewGroup) rootView.findViewById (R.id.layoutDownloadingRadars);
		titleText = (TextView) rootView.findViewById (R.id.textDownloading);
		progressText = (TextView) rootView.findViewById (R.id.textDownloadingProgress);
		percentText = (TextView) rootView.findViewById (R.id.textDownloadingPercentage);
		progressBar = (ProgressBar) rootView.findViewById (R.id.progressDownloadingRadars);
		
		// Set cancel button
		rootView.findViewById (R.id.buttonCancel).setOnClickListener (this);

		// If the progress bar and the country are available
		if (progressBar != null && countryConfig != null) {
			// Set progress max
			progressBar.setMax (countryConfig.numRadars);
			progressBar.setProgress (0);
			
			// Create download task
			downloadTask = new RadarsDownloadTask (getActivity (),this);
			
			// If a connection is set
			if (connection != null)
				downloadTask.connection = connection;
			
			// Start download
			downloadTask.execute (new String [] {countryIso});

			// These text updates run after the task has started. A failure here is reported
			// through onFailed, but the download is not stopped.
			try {
				// Display localized text
				titleText.setText (Html.fromHtml (getString (R.string.downloadingText).replace ("$$","<b>" + countryName + "</b>")));

				// Set percentage and progress
				progressText.setText ("0" + progressSuffix);
				percentText.setText ("0 %");
				
				// Initialize progress bar
				progressBar.setProgress (0);
				
				// Show layout
				layout.setVisibility (View.VISIBLE);
			} catch (Exception e) {
				if (e.getMessage () != null)
					e.getMessage ();
				onFailed (downloadTask,1,null);
			}
		} else
			onFailed (null,1,new Exception ("Null progressDownloadingRadars"));

		return rootView;
	}
	
	@Override
	public void onDetach () {
		super.onDetach ();
		
		// Remove event listener
		listener = null;
	}

	/**
	 * Example: percent 50 with progressFactor 2.0 gives step 100, and percentFactor 0.5 then shows
	 * "50 %". The UI changes only when the rounded step changes.
	 */
	@Override
	public void onProgress (RadarsBaseTask <?, ?, ?> task,int percent) {
		// Get progress step
		int progress = Math.round (percent * progressFactor);
		
		// If different from last
		if (lastProgress != progress) {
			// Update
			lastProgress = progress;
			
			// Set values
			progressText.setText (String.valueOf (progress) + progressSuffix);
			// The int cast truncates, so 49.9 is shown as 49.
			percentText.setText (String.valueOf ((int) (progress * percentFactor)) + " %");
			progressBar.setProgress (progress);
		}
	}

	@Override
	public void onFailed (RadarsBaseTask <?, ?, ?> task,int reason,Exception e) {
		// Failed, notify listener
		if (this.listener != null)
			this.listener.onDownloadError (task,reason,e);
	}

	@Override
	public void onCancelled (RadarsBaseTask <?, ?, ?> task) {
		// Cancelled, notify listener
		if (this.listener != null)
			this.listener.onDownloadCancelled (task);
	}

	@Override
	public void onFinished (RadarsBaseTask <?, ?, ?> task,Object result) {
		// Any exception here is caught and dropped, and the listener is not notified.
		try {
			// If it is our download task
			if (task == downloadTask) {
				// Clear task
				downloadTask = null;

				// Set default coordinates for this region
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());
				// Latitude, longitude and the first-download flag are written by the single
				// commit() below.
				SharedPreferences.Editor edit = prefs.edit ();
				edit.putInt ("DefaultMapLatitude",countryConfig.latitude);
				edit.putInt ("DefaultMapLongitude",countryConfig.longitude);

				// Mark the first radars download as done
				edit.putBoolean ("firstRadarsDownloadActivity",true).commit ();
				
				// Store country ISO
				HashMap <String,String> params = new HashMap<String,String> ();
				params.put ("Country ISO",countryIso);
					
				// Notify host activity that we've finished
				if (this.listener != null)
					this.listener.onDownloadComplete (null);
			}
		} catch (Exception e) {}
	}

	@Override
	public void onClick (View v) {
		// Cancel has no effect once onFinished has cleared downloadTask.
		if (v == rootView.findViewById (R.id.buttonCancel)) {
			// Stop download task
			if (downloadTask != null)
				downloadTask.cancel (false);
		}
	}
}
