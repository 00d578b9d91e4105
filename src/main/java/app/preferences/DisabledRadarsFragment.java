/*
 * Lists disabled radars by distance from a starting location, above a map that pins the chosen
 * ones, and hands radars the user wants enabled again to the activity's VoiceSelectionListener.
 * newInstance stores the location, onCreate reads it, onCreateView sets up the MapView, and
 * onViewCreated starts LoadRadarsTask, which reads the database in the background and then fills
 * the list and pins the nearest radar. Map work waits for onMapReady, which also pins the first
 * row if the list loaded first. A tap pins one row; a long press starts an action mode that tracks
 * checked rows in checkedPositions. Each pin's snippet holds its radar as JSON.
 */
package app.preferences;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fentelin.R;
import com.fentelin.view.AutoResizeTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import app.radar.ActivityHelper;
import app.radar.RadarDatabase;
import app.radar.model.Radar2;
import app.util.AppIcons;
import app.settings.VoiceSelectionListener;


/**
 * Lists the disabled radars next to a map that shows the selected ones.
 * <p/>
 * Activities containing this fragment must implement {@link VoiceSelectionListener}.
 */
public class DisabledRadarsFragment extends ListFragment implements OnMapReadyCallback, AdapterView.OnItemClickListener, GoogleMap.OnMarkerClickListener, AbsListView.MultiChoiceModeListener {

    /**
     * Set to the host activity in onAttach; it receives single radars from the info dialog's
     * show-again button and batches from the action mode.
     */
    public VoiceSelectionListener radarListener;

    public View rootView;
    public GoogleMap map;
    public MapView mapView;
    public RadarAdapter radarAdapter;
    public Dialog infoDialog;
    /**
     * Adapter positions of the rows checked in the action mode; being a HashSet, its iteration
     * order is not the list order.
     */
    public HashSet<Integer> checkedPositions = new HashSet<Integer>();
    /**
     * Built from the "lat" and "lon" arguments in onCreate; it is both the first camera target and
     * the origin for the distance sort.
     */
    public LatLng userLocation;
    /**
     * Row of the last radar tapped in the list or matched by the info dialog; passed along with
     * the radar to onRadarSelected.
     */
    public int selectedIndex;
    /**
     * Radar rebuilt from the JSON snippet of the last tapped marker; stays null when that snippet
     * fails to parse.
     */
    public Radar2 selectedRadar;

    /**
     * Pin icons are built in onMapReady and picked by getMarkerIcon; all eight are null until the
     * map is ready.
     */
    public BitmapDescriptor fixedRadarPin;
    public BitmapDescriptor mobileRadarPin;
    public BitmapDescriptor sectionRadarPin;
    public BitmapDescriptor trafficLightPin;
    public BitmapDescriptor trafficLightPhotoPin;
    public BitmapDescriptor policeControlPin;
    public BitmapDescriptor dangerousPointPin;
    public BitmapDescriptor unknownRadarPin;

    /**
     * Puts the location's latitude and longitude into the arguments that onCreate reads back, so
     * an instance made without this factory has null arguments and fails in onCreate.
     */
    public static DisabledRadarsFragment newInstance(Location location) {
        DisabledRadarsFragment fragment = new DisabledRadarsFragment();
        Bundle args = new Bundle();
        args.putDouble("lat", location.getLatitude());
        args.putDouble("lon", location.getLongitude());
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException when the host does not implement
		// VoiceSelectionListener; it is rethrown with the host's toString in the message.
		try {
			this.radarListener = (VoiceSelectionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement DisabledRadarsInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundle.getDouble returns 0.0 for a missing key, so absent coordinates give LatLng(0, 0)
		// rather than an error.
		this.userLocation = new LatLng(getArguments().getDouble("lat"), getArguments().getDouble("lon"));
	}

	@Override
	public void onDetach() {
	    super.onDetach();
		this.radarListener = null;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // MapView needs the host's lifecycle calls forwarded to it; this pairs with onPause below
	    // and onDestroy in onDestroyView.
	    this.mapView.onResume();
	}

	@Override
	public void onPause() {
	    super.onPause();
	    this.mapView.onPause();
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    this.mapView.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.rootView = inflater.inflate(R.layout.disabled_radars_list_fragment, container, false);

        this.mapView = (MapView)rootView.findViewById(R.id.mapView);
        // The MapView gets onCreate and an immediate onResume right after inflation, ahead of the
        // fragment's own onResume forwarding the same call again.
        this.mapView.onCreate(savedInstanceState);
	    this.mapView.onResume();

		// A failed initialization is only printed; getMapAsync is still called afterwards.
		try {
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
		    e.printStackTrace();
		}

        // onMapReady is called back later with the map; until then this.map stays null and every
        // map step is skipped.
        this.mapView.getMapAsync(this);
		return this.rootView;
	}

    /**
     * Swaps the form and the progress spinner; INVISIBLE keeps each view's space in the layout,
     * unlike GONE.
     */
    public void setLoaded(boolean loaded) {
		this.rootView.findViewById(R.id.linearForm).setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
		this.rootView.findViewById(R.id.progress).setVisibility(loaded ? View.INVISIBLE : View.VISIBLE);
	}

    // sizes the list to its rows, up to half of the screen height, and gives the rest to the map
    public final void resizeListAndMap() {
        ArrayList<Radar2> radars = this.radarAdapter.radars;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        // Each row is counted as 80dp; at 480dpi one dp is 3px, so 5 rows need 1200px.
        float listSize = dpToPixels(80.0f, getActivity()) * radars.size();
        LinearLayout.LayoutParams listViewLayout, mapViewLayout;
        // On a 1920px-tall screen half is 960, so 1200px of rows gives list and map weight 1 each
        // and they split the height; 3 rows (720px) take the else branch, giving the list 723px
        // and the map the rest.
        if (listSize >= height / 2) {
            listViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            mapViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        } else {
            listViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (dpToPixels(1, getActivity()) + listSize));
            mapViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        }
        getListView().setLayoutParams(listViewLayout);
        this.mapView.setLayoutParams(mapViewLayout);
        this.radarAdapter.notifyDataSetChanged();
    }

	/**
	 * Replaces every pin on the map with this radar's pin and centres the camera on it at zoom 15;
	 * with no map yet it does nothing.
	 */
	public final void showRadarOnMap(Radar2 radar) {
		if (this.map == null) return; // onMapReady shows it
		MarkerOptions marker = new MarkerOptions();
        // The snippet stores the radar as JSON so onMarkerClick can rebuild a Radar2 from the
        // tapped marker.
        marker.snippet(radar.toJson().toString());
        marker.icon(getMarkerIcon(radar));
        // Anchors the icon's bottom centre on the position, so the tip of the pin marks the spot.
        marker.anchor(0.5f, 1);
        marker.position(radar.position);

        // remove the previous markers
        this.map.clear();

        this.map.addMarker(marker);
        // move camera
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(radar.position, 15));
	}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        // Built here, after the map exists; getMarkerIcon returns these fields, which are null
        // before this runs.
        this.fixedRadarPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_fixed_dis);
        this.mobileRadarPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_mobile_dis);
        this.sectionRadarPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_section_dis);
        this.trafficLightPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_traffic_light_dis);
        this.trafficLightPhotoPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_traffic_light_photo_dis);
        this.policeControlPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_police_control_dis);
        this.dangerousPointPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_dangerous_point_dis);
        this.unknownRadarPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_unknown_dis);

        if (this.map != null){
            this.map.setMyLocationEnabled(true);
            this.map.setTrafficEnabled(false);
            // Starts centred on userLocation; the showRadarOnMap call below moves the camera to
            // the first row when the adapter already has rows.
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 15));

            // Marker taps go to onMarkerClick, which opens the info dialog.
            this.map.setOnMarkerClickListener(this);
            // the radars may have loaded before the map was ready
            if (this.radarAdapter != null && this.radarAdapter.getCount() > 0) showRadarOnMap(this.radarAdapter.getItem(0));
        }
    }

    /**
     * Maps a radar's type code to a pin: 41 and 42 share the section pin with 4, and every code
     * not listed, such as -1, gets the unknown pin.
     */
    public final BitmapDescriptor getMarkerIcon(Radar2 radar) {
        switch (radar.type) {
            case 1:
                return fixedRadarPin;
            case 5:
                return mobileRadarPin;
            case 4:
            case 41:
            case 42:
                return sectionRadarPin;
            case 2:
                return trafficLightPin;
            case 3:
                return trafficLightPhotoPin;
            case 9:
                return policeControlPin;
            case 10:
                return dangerousPointPin;
            default:
                return unknownRadarPin;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new task is made on each call, since an AsyncTask instance can be executed only once.
        LoadRadarsTask loadTask = new LoadRadarsTask();

        if (userLocation!=null){
            loadTask.execute(new LatLng[]{userLocation});
        }

        // deshabilitados mostrar
        // In modal multi-choice mode, a long press starts an action mode driven by the
        // MultiChoiceModeListener methods below.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
    }

    /**
     * doInBackground reads the database off the main thread; onPreExecute and onPostExecute run on
     * the main thread, toggling the spinner and filling the views.
     */
    public class LoadRadarsTask extends AsyncTask<LatLng, Void, Radar2[]> {

        /**
         * Orders radars nearest first by distance from userLocation, recomputing both distances on
         * each comparison; radars 2km and 500m away sort as 500m, then 2km.
         */
        public Comparator<Radar2> byDistance = new Comparator<Radar2>() {
            public int compare(Radar2 first, Radar2 second) {
                // distanceBetween writes the distance in metres to index 0 and the bearings to
                // indexes 1 and 2, hence size 3.
                float[] firstDistance = new float[3];
                Location.distanceBetween(userLocation.latitude, userLocation.longitude, first.position.latitude, first.position.longitude, firstDistance);
                Float firstMetres = firstDistance[0];

                float[] secondDistance = new float[3];
                Location.distanceBetween(userLocation.latitude, userLocation.longitude, second.position.latitude, second.position.longitude, secondDistance);
                Float secondMetres = secondDistance[0];

                // Negative when the first radar is nearer, so ascending order puts the nearest
                // first.
                return firstMetres.compareTo(secondMetres);
         }
        };

        @Override
        public Radar2[] doInBackground(LatLng... params) {
            // Stays null when the database call throws, which onPostExecute handles the same way
            // as an empty result.
            Radar2[] newRadars = null;
            try {
                RadarDatabase db = new RadarDatabase(DisabledRadarsFragment.this.getActivity());
                newRadars = db.loadDisabledRadars();
            }catch (Exception e){

            }
            return newRadars;
        }

        @Override
        public void onPostExecute(Radar2[] radars) {
            super.onPostExecute(radars);
            // the user left the screen while loading
            if (DisabledRadarsFragment.this.getView() == null) return;
            // The spinner is hidden in both branches; with no radars, tvEmpty is shown and the map
            // stays as it was.
            DisabledRadarsFragment.this.setLoaded(true);
            if (radars ==null || radars.length<=0){
                DisabledRadarsFragment.this.rootView.findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
            }else{

                // RadarAdapter takes an ArrayList and keeps it as its radars, so the array is
                // copied into one before sorting.
                ArrayList<Radar2> sortedRadars = new ArrayList<Radar2>(Arrays.asList(radars));
                Collections.sort(sortedRadars, this.byDistance);
                DisabledRadarsFragment.this.radarAdapter = new RadarAdapter(DisabledRadarsFragment.this.getActivity(), R.layout.disabled_radar_row, sortedRadars);

                DisabledRadarsFragment.this.setListAdapter(DisabledRadarsFragment.this.radarAdapter);
                DisabledRadarsFragment.this.radarAdapter.notifyDataSetChanged();

                DisabledRadarsFragment.this.getListView().setOnItemClickListener(DisabledRadarsFragment.this);
                // The list is not empty here, so row 0, the nearest radar, is pinned; if the map
                // is not ready yet, onMapReady pins it instead.
                showRadarOnMap(DisabledRadarsFragment.this.radarAdapter.getItem(0));
                DisabledRadarsFragment.this.getListView().setSelection(0);
                // Same sizing as resizeListAndMap, but the half height is computed before the
                // comparison.
                Display display = DisabledRadarsFragment.this.getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int height = size.y;
                height /= 2;
                float listSize = dpToPixels(80.0f, DisabledRadarsFragment.this.getActivity()) * sortedRadars.size();
                LinearLayout.LayoutParams listViewLayout, mapViewLayout;
                // At 320dpi (2px per dp) on a 1280px screen half is 640; 4 rows make exactly 640px
                // and take weight 1, while 3 rows give the list 480 + 2 = 482px.
                if (listSize >= height) {
                    listViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    mapViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                } else {
                    listViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (listSize + dpToPixels(1, DisabledRadarsFragment.this.getActivity())));
                    mapViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                }
                DisabledRadarsFragment.this.getListView().setLayoutParams(listViewLayout);
                DisabledRadarsFragment.this.mapView.setLayoutParams(mapViewLayout);

                // The map is made visible only once there are radars to show.
                DisabledRadarsFragment.this.mapView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Hides the form and shows the spinner before the background load starts.
            DisabledRadarsFragment.this.setLoaded(false);
        }
    }

    /**
     * Scales by densityDpi / 160 (DENSITY_DEFAULT); 80dp at 480dpi is 80 × 3 = 240px, and the
     * float cast keeps fractional ratios such as 1.5 at 240dpi.
     */
    public static float dpToPixels(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Rows show each radar's type name, type icon, disabled date and, when it has a positive
     * speed, that speed with units for its country.
     */
    public class RadarAdapter extends ArrayAdapter<Radar2> {

        public final int rowLayout;
        /**
         * The same list the ArrayAdapter was built on, so getItem(i) and radars.get(i) agree;
         * resizeListAndMap also reads its size.
         */
        public final ArrayList<Radar2> radars;
        public Context context;
        public final SimpleDateFormat dateFormat;
        /**
         * One Calendar shared by all rows; getView sets it to each radar's disabled_date right
         * before formatting.
         */
        public final Calendar calendar;
        public Typeface radarTypeface;

        public RadarAdapter(Context context, int layoutResource, ArrayList<Radar2> objects) {
            super(context, layoutResource, objects);
            this.context = context;

            this.radars = objects;
            this.rowLayout = layoutResource;
            this.radarTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/alarm_clock.ttf");

            this.calendar = Calendar.getInstance();
            // The pattern gives short weekday, two-digit day, full month name and year, using the
            // device's default locale.
            this.dateFormat = new SimpleDateFormat("E dd MMMM yyyy");
        }

        @Override
        public int getCount() {
            return radars.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View radarView = inflater.inflate(rowLayout, parent, false);

            TextView tvTitle = (TextView) radarView.findViewById(R.id.tvTitle);
            TextView tvDate = (TextView) radarView.findViewById(R.id.tvDate);
            TextView tvUnits = (TextView) radarView.findViewById(R.id.tvUnits);

            ImageView imgView = (ImageView) radarView.findViewById(R.id.ivRadar);

            // The number view is an AutoResizeTextView in the row layout and gets the font loaded
            // once in the constructor.
            TextView number = (AutoResizeTextView) radarView.findViewById(R.id.markerNumber);
            number.setTypeface(radarTypeface);

            tvTitle.setText(radars.get(position).getTypeName(this.context));
            this.calendar.setTimeInMillis(radars.get(position).disabled_date);
            tvDate.setText(DisabledRadarsFragment.this.getString(R.string.disabled_on) + " " + this.dateFormat.format(this.calendar.getTime()));
            // With a speed of 0 or below, the number and units keep whatever text the row layout
            // gives them.
            if (radars.get(position).speed>0){
                number.setText(String.valueOf(radars.get(position).speed));
                // Units follow the locale of each radar's own country code.
                tvUnits.setText(ActivityHelper.getUnits(ActivityHelper.getCountryLocale(radars.get(position).countryCode)));
            }

            imgView.setImageResource(radars.get(position).getTypeImageResourceId());

            return radarView;
        }
    }

    /**
     * Opens a dialog for a tapped pin, built from its JSON snippet, with the radar's icon, type
     * name, a number and a show-again button; returning true keeps the map from running its
     * default marker handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // When marker.getSnippet() is null, returning false hands the click to the map's default behaviour.
        if (marker.getSnippet()==null)
            return false;

        LayoutInflater vi = getActivity().getLayoutInflater();

        // Inflated with a null parent since the view becomes a Dialog's content.
        View radarView = vi.inflate(R.layout.radar_map_radar_info, null);
        selectedRadar = null;
        try {
            // A snippet that fails to parse is printed and the tap is consumed with no dialog;
            // selectedRadar stays null.
            selectedRadar=new Radar2(new JSONObject(marker.getSnippet()));
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }

        final ImageView ivMarker = (ImageView) radarView.findViewById(R.id.markerImage);

        ivMarker.setImageResource(selectedRadar.getTypeImageResourceId());

        final TextView tvMarker = (TextView) radarView.findViewById(R.id.markerTitle);
        tvMarker.setText(selectedRadar.getTypeName(getActivity()));

				final TextView tvDontShow = (TextView) radarView.findViewById(R.id.tvDontShow);

				// Label and icon are set in code so this view acts as a show-again button.
				tvDontShow.setText(R.string.show_again);
        final Drawable showAgainIcon = AppIcons.DrawableLoader.load(getActivity(), R.drawable.ic_visibility_black_24dp);
        tvDontShow.setCompoundDrawablesWithIntrinsicBounds(showAgainIcon, null, null, null);
        tvDontShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is cancelled first, then the row is searched so onRadarSelected gets
                // both the radar and its position.
                infoDialog.cancel();
                // the row of this pin (checked rows show their pins too)
                for (int p = 0; p < radarAdapter.getCount(); p++) {
                    // Compares JSON strings; the last equal row wins, and if none matches,
                    // selectedIndex keeps its earlier value.
                    if (radarAdapter.getItem(p).toJson().toString().equals(marker.getSnippet())) selectedIndex = p;
                }
                radarListener.onRadarSelected(selectedRadar, selectedIndex);
            }
        });

        // Type -1 shows its count with radar units, a positive speed shows the speed with country
        // units, and anything else hides the whole number area.
        if ((selectedRadar.type==-1) || selectedRadar.speed>0){
            final TextView number = (TextView) radarView.findViewById(R.id.markerNumber);
            final TextView numberUnits = (TextView) radarView.findViewById(R.id.markerNumberUnits);
            number.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/alarm_clock.ttf"));
            if (selectedRadar.type==-1){
                number.setText(String.valueOf(selectedRadar.count));
                numberUnits.setText(R.string.markerRadarUnits);
            }else {
                number.setText(String.valueOf(selectedRadar.speed));
                numberUnits.setText(ActivityHelper.getUnits(ActivityHelper.getCountryLocale(selectedRadar.countryCode)));
            }
        }else{
            radarView.findViewById(R.id.markerNumberLayout).setVisibility(View.GONE);
        }

        // A new dialog is made on each tap; infoDialog points to the latest one, which the
        // show-again listener cancels.
        this.infoDialog = new Dialog(getActivity());
        this.infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Back presses and taps outside both cancel it.
        this.infoDialog.setCancelable(true);
        this.infoDialog.setCanceledOnTouchOutside(true);

        this.infoDialog.setContentView(radarView);

        this.infoDialog.show();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false leaves the menu built in onCreateActionMode unchanged.
        return false;
    }

    /**
     * action_enable sends only the checked rows and action_enable_all sends every row; both reach
     * the activity through onRadarsSelected with null as the second argument.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_enable) {
            Radar2[] radars = new Radar2[this.checkedPositions.size()];
            int i = 0;
            // HashSet iteration, so the radars arrive in no particular row order.
            for (Integer pos : this.checkedPositions) {
                radars[i++] = this.radarAdapter.getItem(pos);
            }
            this.radarListener.onRadarsSelected(radars, null);
        } else if (item.getItemId() == R.id.action_enable_all) {
            Radar2[] radars = new Radar2[this.radarAdapter.getCount()];
            for (int i = 0, len = radars.length; i < len; i++) {
                radars[i] = this.radarAdapter.getItem(i);
            }
            this.radarListener.onRadarsSelected(radars, null);
        }

        // Finishing ends the mode through onDestroyActionMode, which clears the checked pins.
        mode.finish(); // Action picked, so close the CAB
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.enable_choice_menu, menu);
        mode.setTitle(getString(R.string.enable_radar));
        // Clears earlier pins so the map shows only radars checked during this mode.
        if (this.map != null) this.map.clear();
        // Each action mode starts with an empty selection.
        this.checkedPositions = new HashSet<Integer>();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Removes the checked pins when the mode ends; the map stays empty until a row is tapped.
        if (this.map != null) this.map.clear();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Each check adds a pin and moves the camera to it, so checking 3 rows leaves 3 pins with
        // the view on the last; unchecking only drops the position, and its pin stays until the
        // map is next cleared.
        if (checked) {
            // highlight disabled radar programmatically
            checkedPositions.add(position);
            MarkerOptions marker = new MarkerOptions();
            marker.snippet(this.radarAdapter.getItem(position).toJson().toString());
            marker.icon(this.getMarkerIcon(this.radarAdapter.getItem(position)));
            marker.anchor(0.5f, 1);
            marker.position(this.radarAdapter.getItem(position).position);
            // Options are built even before the map is ready, but a pin is added only once
            // this.map exists.
            if (this.map != null) {
                this.map.addMarker(marker);
                this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(this.radarAdapter.getItem(position).position, 15));
            }
        } else {
            // remove radar from programmatical selection
            checkedPositions.remove(position);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Replaces all pins with this row's radar and records the row for the info dialog.
        this.showRadarOnMap(this.radarAdapter.getItem(position));
        this.selectedIndex = position;
    }
}
