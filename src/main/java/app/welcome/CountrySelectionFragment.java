package app.welcome;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.radar.model.CountryDescriptor;
import app.radar.model.RadarCatalog;
import app.radar.DialogBuilder;
import app.radar.RadarDatabase;
import app.radars.RadarUpdateTask;
import app.radars.RadarsBaseTask;
import app.radars.RadarsTaskListener;
import app.sorting.CountryComparator;

import com.fentelin.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * Fetches the radar catalog, lets the user pick a country, and hands the choice to the listener.
 */
public class CountrySelectionFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, RadarsTaskListener{
	
	public View rootView;
	public ViewGroup layout;
	public Button selectButton;
	public RadarUpdateTask configTask = null;
	public RadarCatalog countryConfig;
	public String selectedIso, simIso;
	public CountryDescriptor selectedCountry;
	public DownloadListener listener;
	public AlertDialog dialog;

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
	public View onCreateView (LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate (R.layout.first_radars_country_fragment,container,false);
		layout = (ViewGroup) rootView.findViewById (R.id.layoutSelectCountry);
		
		selectButton = (Button) rootView.findViewById (R.id.buttonSelectCountry);
		selectButton.setOnClickListener (this);
		this.rootView.findViewById (R.id.buttonContinue).setOnClickListener (this);
		// Continue stays hidden until the catalog loads, so a click cannot open the picker while
		// countryConfig is null.
		this.rootView.findViewById (R.id.buttonContinue).setVisibility (View.INVISIBLE);

		// Inflate the layout for this fragment
		return rootView;
	}

	@Override
	public void onDetach () {
		super.onDetach ();
		
		// Remove event listener
		listener = null;
	}
	
	@Override
	public void onPause () {
		super.onPause ();
	}
	
	@Override
	public void onResume () {
		super.onResume ();
		
		// The catalog is fetched only while none is held and no fetch is already in flight.
		if (countryConfig == null) {
			// Disable country selection button
			selectButton.setEnabled (false);
			
			// If it's not running yet
			if (configTask == null) {
				// Stored radar data is cleared before the new configuration is requested.
				RadarDatabase db = new RadarDatabase (getActivity ());
				db.clearAll ();
				db.release ();

				configTask = new RadarUpdateTask (this,getActivity ());
				configTask.execute (new String[] {getString (R.string.configurationUrl)});
			}
		}
	}

	@Override
	public void onProgress (RadarsBaseTask <?, ?, ?> task,int percent) {}

	@Override
	public void onFailed (RadarsBaseTask <?, ?, ?> task,int reason,Exception e) {
		// Clearing configTask lets the next call start a fresh fetch.
		if (this.listener != null)
			this.listener.onDownloadError (task,reason,e);
		
		// Clear
		configTask = null;
	}

	@Override
	public void onCancelled (RadarsBaseTask <?, ?, ?> task) {}

	@Override
	public void onFinished (RadarsBaseTask <?, ?, ?> task,Object result) {
		// Clear
		configTask = null;
		
		// If we got the result
		if (result != null) {
			try {
				// Configuration loaded, display country selection
				this.rootView.findViewById (R.id.buttonContinue).setVisibility (View.VISIBLE);
				this.selectButton.setEnabled (true);
				
				// Store result
				countryConfig = (RadarCatalog) result;
				
				// Store last update
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());
				// commit() writes synchronously on the calling thread.
				prefs.edit ().putLong ("configurationLastUpdate",System.currentTimeMillis ()).commit ();
				
				// Get SIM country
				TelephonyManager tm = (TelephonyManager) getActivity ().getSystemService (Context.TELEPHONY_SERVICE);
				// Preselection requires an exact, case-sensitive match with a catalog ISO.
				simIso = tm.getSimCountryIso ();

				// Iterate countries to search for SIM country
				for (int i = 0;i < countryConfig.countries.length;i++) {
					// Get ISO
					String iso = countryConfig.countries [i].countryIso;
					
					// Get country name for this ISO
					Locale locale = new Locale ("",iso);
					// An empty language gives the country name in the default locale. It is stored
					// on the descriptor so the picker can list it.
					String name = locale.getDisplayCountry ();
					countryConfig.countries [i].displayName = name;

					// If country found
					if (iso.equals (simIso)) {
						// Set button text to country and select it
						this.selectButton.setText (name);
						selectedIso = iso;
						// This keeps the descriptor object, so sorting the array afterwards does
						// not invalidate the selection.
						selectedCountry = countryConfig.countries [i];
					}
				}

				// Sort countries
				Arrays.sort (countryConfig.countries,CountryComparator.INSTANCE);
				
				// Notify host activity that we've finished
				if (this.listener != null)
					this.listener.showDownloadLayout ();
			} catch (Exception e) {
				// configTask was already cleared above, so the listener receives a null task here.
				onFailed (configTask,1,e);
			}
		} else
			// Process error
			onFailed (null,1,null);
	}

	@Override
	public void onItemClick (AdapterView <?> adapter,View view,int item,long id) {
		// item indexes the sorted array, the same order the picker used to build its adapter.
		selectedIso = countryConfig.countries [item].countryIso;
		
		// Dismiss country list dialog
		dialog.dismiss ();
		
		// Set button text to country
		this.selectButton.setText (countryConfig.countries [item].displayName);
		selectedCountry = countryConfig.countries [item];
	}

	@Override
	public void onClick (View v) {
		switch (v.getId ()) {
		// Continue without a chosen country opens the picker instead of proceeding.
		case R.id.buttonContinue :
			// If no country is selected
			if (selectedIso == null)
				// Show country list
				showCountryPicker ();
			else if (selectedCountry != null)
				// Notify host activity
				this.listener.onCountrySelected (selectedIso,simIso,
									this.selectButton.getText ().toString (),selectedCountry);
			break;
		case R.id.buttonSelectCountry :
			// Show country list
			showCountryPicker ();
			break;
		}
	}

	/**
	 * Reads countryConfig without a null check, so it must be reached only after the catalog has
	 * loaded.
	 */
	public final void showCountryPicker () {
		// Create country list
		ListView listview = new ListView (getActivity ());
		listview.setChoiceMode (ListView.CHOICE_MODE_SINGLE);
		listview.setCacheColorHint (Color.WHITE);
		listview.setOnItemClickListener (this);
		
		// Set content
		String [] countries = new String [countryConfig.countries.length];
		// Stays -1 when no ISO matches, leaving every row unchecked.
		int checkedIndex = -1;
		for (int i = 0;i < countries.length;i++) {
			// Get localized name
			countries [i] = countryConfig.countries [i].displayName;
			
			// If it matches selected country ISO
			if (countryConfig.countries [i].countryIso.equalsIgnoreCase (selectedIso))
				checkedIndex = i;
		}
		
		// Set list contents
		listview.setAdapter (new ArrayAdapter <String> (
						getActivity (),R.layout.custom_dialog_radio_row,countries));
		
		// Set selected item
		if (checkedIndex >= 0)
			listview.setItemChecked (checkedIndex,true);
		
		// Get special countries lists
		Arrays.asList (this.getResources ().getStringArray (R.array.americaCountries));
		Arrays.asList (this.getResources ().getStringArray (R.array.asiaCountries));
		
		// Build selection dialog
		dialog = DialogBuilder.create (getActivity (),R.string.selectCountry,R.drawable.ic_language_black_48dp,listview,null,null,getString (android.R.string.cancel),null,null,null);
		// dialog is kept so onItemClick can dismiss it.
		dialog.show ();
	}
}
