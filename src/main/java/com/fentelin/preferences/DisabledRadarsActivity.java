/*
 * Shows disabled radars and lets the user re-enable them, either as a list built around the
 * device's last known location or, when no fix exists, as a map. onCreate, or the permission
 * result when a request was needed, reads the fix (network provider first, GPS second) and
 * installs one fragment into R.id.content. The two menu items then swap between the views.
 * onRadarSelected and onRadarsSelected confirm with a dialog, write the enabled flag through
 * RadarDatabase and refresh whichever fragment is first in the fragment manager. Menu items exist
 * only after onCreateOptionsMenu, so code that can run earlier checks them for null.
 */
package com.fentelin.preferences;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fentelin.R;

import java.util.ArrayList;

import app.radar.BaseActivity;
import app.radar.RadarDatabase;
import app.settings.VoiceSelectionListener;
import app.radar.model.Radar2;
import app.preferences.DisabledRadarsFragment;
import app.preferences.DisabledRadarsMapFragment;

public class DisabledRadarsActivity extends BaseActivity implements VoiceSelectionListener {

    /**
     * Null until onCreateOptionsMenu inflates the menu. Exactly one of the two is meant to be
     * visible while the other view is showing.
     */
    public MenuItem seeAsListItem;
    public MenuItem seeAsMapItem;
    /**
     * Created only once a fix is known or when the user asks for the list, whereas mapFragment is
     * built in onCreate on every start.
     */
    public DisabledRadarsFragment listFragment;
    public DisabledRadarsMapFragment mapFragment;
    public LocationManager locationManager;
    /**
     * A null value means no fix was found. That selects the map view and hides both menu items in
     * onCreateOptionsMenu.
     */
    public android.location.Location lastLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disabled_radars);

        // Built before any branch so it can serve as the fallback view in onCreate and in the
        // permission callback.
        mapFragment = DisabledRadarsMapFragment.newInstance(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runtime permission checks exist only from API 23. Older versions grant at install time,
        // so the else branch reads the location directly.
        if (Build.VERSION.SDK_INT >= 23) {
            // The request is made only when neither permission is held. Either one is enough to
            // read a fix in the else branch.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ArrayList<String> permissionsToAsk = new ArrayList();
                // Coarse is listed before fine, and the result loop relies on that order to keep
                // network-first priority.
                permissionsToAsk.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissionsToAsk.add(Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionsToAsk.size() > 0) {
                    String[] permissionsArray = new String[permissionsToAsk.size()];
                    permissionsToAsk.toArray(permissionsArray);
                    // Request code 1234 must match the check in onRequestPermissionsResult. Until
                    // that callback runs, nothing is placed in R.id.content.
                    requestPermissions(permissionsArray, 1234);
                }
            } else {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // The network fix is preferred. GPS is consulted only when the network provider is
                // disabled or has no cached fix, because getLastKnownLocation can return null even
                // for an enabled provider.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (lastLocation == null) {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
                // Without a fix the map is shown, since the list fragment is constructed around a
                // location.
                if (lastLocation == null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content, mapFragment, "fragment");
                    fragmentTransaction.commit();
                    // The menu is normally created after onCreate, so these items are usually
                    // still null here. onCreateOptionsMenu then sets visibility from lastLocation.
                    if (seeAsMapItem != null) {
                        seeAsMapItem.setVisible(false);
                    }
                    if (seeAsListItem != null) {
                        seeAsListItem.setVisible(true);
                    }
                } else {
                    // The list fragment receives the fix at construction, so a later fix needs a
                    // new instance, as made in onRequestPermissionsResult.
                    listFragment = DisabledRadarsFragment.newInstance(lastLocation);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content, listFragment, "fragment");
                    fragmentTransaction.commit();
                    if (seeAsMapItem != null) {
                        seeAsMapItem.setVisible(true);
                    }
                    if (seeAsListItem != null) {
                        seeAsListItem.setVisible(false);
                    }
                }
            }
        } else {
            // Same selection as the API 23 branch. Changes to one branch must be mirrored in the
            // other.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (lastLocation == null) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }
            if (lastLocation == null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content, mapFragment, "fragment");
                fragmentTransaction.commit();
                if (seeAsMapItem != null) {
                    seeAsMapItem.setVisible(false);
                }
                if (seeAsListItem != null) {
                    seeAsListItem.setVisible(true);
                }
            } else {
                listFragment = DisabledRadarsFragment.newInstance(lastLocation);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content, listFragment, "fragment");
                fragmentTransaction.commit();
                if (seeAsMapItem != null) {
                    seeAsMapItem.setVisible(true);
                }
                if (seeAsListItem != null) {
                    seeAsListItem.setVisible(false);
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.disabled_radars, menu);
        seeAsMapItem = menu.findItem(R.id.action_see_as_map);
        seeAsListItem = menu.findItem(R.id.action_see_as_list);
        // With no fix both items are hidden, so the map cannot be switched away from. With a fix
        // the list is showing, so only "see as map" is offered.
        if (lastLocation == null) {
            seeAsMapItem.setVisible(false);
            seeAsListItem.setVisible(false);
        } else {
            seeAsMapItem.setVisible(true);
            seeAsListItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_see_as_list) {
            // Built lazily with the current lastLocation when the list was never created.
            if (listFragment == null) {
                listFragment = DisabledRadarsFragment.newInstance(lastLocation);
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The current fragment is removed in its own commit, then replaced under the tag
            // "fragment". The menu items flip so the hidden view is the one offered.
            fragmentTransaction.remove(mapFragment);
            fragmentTransaction.commit();
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content, listFragment, "fragment");
            fragmentTransaction.commit();
            seeAsMapItem.setVisible(true);
            seeAsListItem.setVisible(false);
        } else if (item.getItemId() == R.id.action_see_as_map) {
            if (mapFragment == null) {
                mapFragment = DisabledRadarsMapFragment.newInstance(null);
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Mirror of the list switch: drop the list fragment, install the map and flip the
            // items.
            fragmentTransaction.remove(listFragment);
            fragmentTransaction.commit();
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content, mapFragment, "fragment");
            fragmentTransaction.commit();
            seeAsMapItem.setVisible(false);
            seeAsListItem.setVisible(true);
        }
        // Handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRadarSelected(final Radar2 radar, final Integer position) {
        final RadarDatabase radarDatabase = new RadarDatabase(this);
        final Radar2.RadarData rd = new Radar2.RadarData();
        // Coordinates are stored as integer millionths of a degree. For example, 48.856614 ×
        // 1000000 = 48856614.0, which Math.round keeps as 48856614. The long result is boxed as a
        // Double and truncated to int, and ±180 degrees gives at most 180000000, within int range.
        rd.latitude = new Double(Math.round(radar.position.latitude * 1000000)).intValue();
        rd.longitude = new Double(Math.round(radar.position.longitude * 1000000)).intValue();
        rd.speed = radar.speed;
        rd.type = radar.type;
        rd.zoomLevel = radar.zoomLevel;
        rd.countryCode = radar.countryCode;
        rd.orientation = radar.orientation;
        rd.count = radar.count;
        rd.setUuid(radar.getUuid());

        // Nothing is written until OK is pressed. The cancel button's null listener only dismisses
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enable_radar);
        builder.setMessage(R.string.sure_to_enable);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                radarDatabase.setRadarEnabled(rd.countryCode, rd, true);
                // The first fragment in the manager is compared by identity to tell which view is
                // showing, so at most one of the two refresh branches runs.
                if (getSupportFragmentManager().getFragments().get(0) == mapFragment) {
                    // The map reloads its visible radars from the source rather than removing one
                    // marker in place.
                    mapFragment.loadVisibleRadars();
                }
                if (getSupportFragmentManager().getFragments().get(0) == listFragment) {
                    DisabledRadarsFragment.RadarAdapter adapter = listFragment.radarAdapter;
                    // Remove by index, not by object
                    adapter.radars.remove(position.intValue());
                    adapter.notifyDataSetChanged();
                    // Removing a row shifts later rows up, so stored checked positions would point
                    // at the wrong radars. For example, after index 2 goes, the old index 3
                    // becomes 2.
                    listFragment.checkedPositions.clear();
                    // An emptied list swaps to the tvEmpty message. Otherwise the fragment
                    // recomputes its list and map sizes.
                    if (listFragment.radarAdapter.getCount() <= 0) {
                        listFragment.rootView.findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
                        listFragment.getListView().setVisibility(View.GONE);
                    } else {
                        listFragment.resizeListAndMap();
                    }
                }

            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onRadarsSelected(Radar2[] radars, Integer[] positions) {
        final Radar2[] finalRadars = radars;
        final RadarDatabase radarDatabase = new RadarDatabase(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enable_radars);
        builder.setMessage(R.string.sure_to_enable_all);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each radar is converted and enabled the same way as in onRadarSelected, one
                // database write per radar.
                for (int i = 0; i < finalRadars.length; ++i) {
                    final Radar2.RadarData rd = new Radar2.RadarData();
                    rd.latitude = new Double(Math.round(finalRadars[i].position.latitude * 1000000)).intValue();
                    rd.longitude = new Double(Math.round(finalRadars[i].position.longitude * 1000000)).intValue();
                    rd.speed = finalRadars[i].speed;
                    rd.type = finalRadars[i].type;
                    rd.zoomLevel = finalRadars[i].zoomLevel;
                    rd.countryCode = finalRadars[i].countryCode;
                    rd.orientation = finalRadars[i].orientation;
                    rd.count = finalRadars[i].count;
                    rd.setUuid(finalRadars[i].getUuid());
                    radarDatabase.setRadarEnabled(rd.countryCode, rd, true);
                    if (getSupportFragmentManager().getFragments().get(0) == listFragment) {
                        DisabledRadarsFragment.RadarAdapter adapter = listFragment.radarAdapter;
                        // Rows are removed by object rather than index, so earlier removals in the
                        // loop cannot shift later targets.
                        adapter.radars.remove(finalRadars[i]);
                        adapter.notifyDataSetChanged();
                        // The empty check runs after every removal, so the empty message appears
                        // as soon as the last row goes.
                        if (listFragment.radarAdapter.getCount() <= 0) {
                            listFragment.rootView.findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
                            listFragment.getListView().setVisibility(View.GONE);
                        } else {
                            listFragment.resizeListAndMap();
                        }
                    }
                }
                // The map is reloaded once, after all writes, instead of per radar.
                if (getSupportFragmentManager().getFragments().get(0) == mapFragment) {
                    mapFragment.loadVisibleRadars();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1234) {
            // The manager is still null when onCreate took the permission-request path.
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }
            // Results arrive in request order, coarse then fine. A coarse grant sets lastLocation
            // from the network provider, possibly to null. A fine grant then tries GPS only while
            // lastLocation is still null, which keeps the network-first order. For example, with
            // both granted and no network fix, the GPS fix is used.
            for (int i = 0; i < permissions.length; ++i) {
                if (permissions[i].compareTo(Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (lastLocation == null) {
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            }
                        }
                    }
                }
                if (permissions[i].compareTo(Manifest.permission.ACCESS_COARSE_LOCATION) == 0) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    }
                }
            }
            // Same view choice as onCreate, made now that the permission outcome is known. With no
            // fix, both menu items are hidden.
            if (lastLocation == null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content, mapFragment, "fragment");
                fragmentTransaction.commit();
                if (seeAsMapItem != null) {
                    seeAsMapItem.setVisible(false);
                }
                if (seeAsListItem != null) {
                    seeAsListItem.setVisible(false);
                }
            } else {
                listFragment = DisabledRadarsFragment.newInstance(lastLocation);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content, listFragment, "fragment");
                fragmentTransaction.commit();
                if (seeAsMapItem != null) {
                    seeAsMapItem.setVisible(true);
                }
                if (seeAsListItem != null) {
                    seeAsListItem.setVisible(false);
                }
            }
        }
    }
}
