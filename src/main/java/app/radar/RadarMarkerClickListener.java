/*
 * Turns a click on a radar marker into an info dialog built from the JSON in the marker's snippet.
 * The parsed radar goes into the activity's selectedRadar and the dialog into its dialog field,
 * and the toggle's click handler reads both again later. That handler flips the radar's enabled
 * flag through RadarDatabase, then closes the dialog and calls updateCamera(true). When the radar
 * is being hidden, it first shows a confirming alert.
 */
package app.radar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.AppIcons;
import app.radar.model.Radar2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.fentelin.R;
import com.fentelin.RadarMapActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener shows a popup when a radar marker is clicked
 */
public class RadarMarkerClickListener implements GoogleMap.OnMarkerClickListener {
    public final RadarMapActivity activity;

    public RadarMarkerClickListener(RadarMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves a marker without a snippet to the map's default click behaviour;
        // returning true consumes the click.
        if(marker.getSnippet()==null) return false;
        LayoutInflater inflater=activity.getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.radar_map_radar_info,null);
        // Cleared first so that a parse failure leaves selectedRadar null rather than pointing at
        // the previous radar. That failure returns true, so no dialog opens.
        activity.selectedRadar=null;
        try {
            activity.selectedRadar=new Radar2(new JSONObject(marker.getSnippet()));
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
        ImageView image=(ImageView)view.findViewById(R.id.markerImage);
        image.setImageResource(activity.selectedRadar.getTypeImageResourceId());

        TextView title=(TextView)view.findViewById(R.id.markerTitle);
        title.setText(activity.selectedRadar.getTypeName(activity));
        TextView dontShow=(TextView)view.findViewById(R.id.tvDontShow);
        // These checks run in order. Live radars keep the toggle's space but hide it and get the
        // accent background, disabled radars relabel it "show again", and type -1 removes it with
        // GONE, overriding both.
        if(activity.selectedRadar.isLive()) {//hide dont_show
            dontShow.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.linearBackground).setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
        }
        if(activity.selectedRadar.enabled==0) {//offer to show it again
            dontShow.setText(R.string.show_again);
            dontShow.setCompoundDrawablesWithIntrinsicBounds(AppIcons.DrawableLoader.load(activity,R.drawable.ic_visibility_black_24dp), null, null, null);
        }
        if(activity.selectedRadar.type==-1) {//hide dont_show
            dontShow.setVisibility(View.GONE);
        }
        dontShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Constructing an instance increments the shared open count and reuses the
                // connection if one is already open.
                final RadarDatabase db=new RadarDatabase(activity);
                Radar2.RadarData radar=new Radar2.RadarData();
                // Degrees become rounded micro-degrees, for example 12.3456789 gives 12345679.
                // setRadarEnabled finds the row by the uuid copied below, though, not by these
                // fields.
                double latitude=Math.round(activity.selectedRadar.position.latitude*1000000);
                radar.latitude=new Double(latitude).intValue();
                double longitude=Math.round(activity.selectedRadar.position.longitude*1000000);
                radar.longitude=new Double(longitude).intValue();
                radar.speed=activity.selectedRadar.speed;
                radar.type=activity.selectedRadar.type;
                radar.zoomLevel=activity.selectedRadar.zoomLevel;
                radar.countryCode=activity.selectedRadar.countryCode;
                radar.orientation=activity.selectedRadar.orientation;
                radar.count=activity.selectedRadar.count;
                radar.setUuid(activity.selectedRadar.getUuid());
                // Passes the opposite of the current state, so enabled 1 becomes a request to
                // disable.
                db.setRadarEnabled(activity.selectedRadar.countryCode,radar,(activity.selectedRadar.enabled==1?false:true));

                // selectedRadar.enabled still holds the state from before the toggle, so 1 here
                // means the radar was just hidden.
                if(activity.selectedRadar.enabled==1) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.radar_disabled));
                    builder.setCancelable(false);
                    builder.setMessage(activity.getString(R.string.radar_disabled_txt));
                    builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Closes both the alert and the info dialog, then refreshes the map so
                            // the change shows.
                            activity.dialog.cancel();
                            activity.updateCamera(true);
                        }
                    });
                    final AlertDialog alert=builder.create();
                    alert.show();
                } else {
                    activity.dialog.cancel();
                    activity.updateCamera(true);
                }
            }
        });
        // The number panel shows the count with radar units for type -1, or the speed with the
        // country name when speed is positive; otherwise it is hidden.
        if(activity.selectedRadar.type == -1 || activity.selectedRadar.speed>0) {
            TextView number = (TextView) view.findViewById(R.id.markerNumber);
            TextView numberUnits=(TextView)view.findViewById(R.id.markerNumberUnits);
            final Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/alarm_clock.ttf");
            number.setTypeface(typeface);
            if(activity.selectedRadar.type==-1) {
                number.setText(String.valueOf(activity.selectedRadar.count));
                numberUnits.setText(R.string.markerRadarUnits);
            } else {
                number.setText(String.valueOf(activity.selectedRadar.speed));
                numberUnits.setText(CountryNames.displayName(CountryNames.normalize(activity.selectedRadar.countryCode)));
            }
        } else {
            view.findViewById(R.id.markerNumberLayout).setVisibility(View.GONE);
        }
        // Each click replaces activity.dialog, and the toggle handler cancels whichever dialog is
        // stored there at that moment.
        activity.dialog=new Dialog(activity);
        activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.dialog.setCancelable(true);
        activity.dialog.setCanceledOnTouchOutside(true);
        activity.dialog.setContentView(view);
        activity.dialog.show();
        return true;
    }
}
