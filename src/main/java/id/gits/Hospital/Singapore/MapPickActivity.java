/*
 * Lets the user pick a map location and returns it to the caller together with an address. Tapping
 * the map drops a single marker, zooms to it and starts an AddressPicker task that
 * reverse-geocodes the point. The task's result updates the address label, the marker snippet and
 * the address field. Tapping the marker's info window finishes with the point's latitude and
 * longitude as strings, plus the current address: the geocoded one if a lookup has completed,
 * otherwise the one passed in. The map also centers once on the user's first location fix.
 */
package id.gits.Hospital.Singapore;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapPickActivity extends SherlockFragmentActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener {

    /**
     * Current reverse-geocoding task. Each map tap cancels it before starting a new one, so a
     * cancelled lookup's onPostExecute does not run.
     */
    private AddressPicker addressPicker;
    /**
     * The only marker on the map; null until the first tap.
     */
    private Marker currentMarker;

    private GoogleMap mMap;

    /**
     * Starts as the trimmed address extra and is overwritten by each successful geocode; returned
     * as the address extra.
     */
    private String address;

    private TextView mapAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_map);
        // The calling intent must carry an address string extra.
        address = getIntent().getExtras().getString("address").trim();
        mapAddress = (TextView) findViewById(R.id.map_address);
        mapAddress.setText(address);
        setTitle("Pick Location");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded() {
        // getMap can return null when the map is not ready; then setUpMap is skipped and mMap
        // stays null.
        if (mMap == null) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.map_activity);
            SupportMapFragment smf = (SupportMapFragment) fragment;
            mMap = smf.getMap();

            if (mMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.getCameraPosition();

        mMap.setMyLocationEnabled(true);

        // Center on the user's location once, then stop following it
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location arg0) {
                try {

                    // getMyLocation may still be null on early callbacks. The exception is
                    // swallowed and the listener stays registered, so the next change retries.
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(mMap.getMyLocation().getLatitude(),
                            mMap.getMyLocation().getLongitude())).zoom(15).bearing(0).tilt(0).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    // Removing the listener after one successful centering keeps later location
                    // updates from moving the camera.
                    mMap.setOnMyLocationChangeListener(null);

                } catch (NullPointerException e) {

                }

            }

        });

    }

    @Override
    public void onMapClick(LatLng arg0) {
        MarkerOptions MO;
        // The first tap has no marker yet, so the resulting NullPointerException is ignored.
        try {
            currentMarker.remove();
        } catch (NullPointerException e) {

        }

        MO = new MarkerOptions().position(arg0).title("Pick this location?").snippet("");
        currentMarker = mMap.addMarker(MO);
        currentMarker.showInfoWindow();
        CameraPosition cameraPosition = new CameraPosition.Builder().target(arg0).zoom(15).bearing(0).tilt(0).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Cancel any running address lookup and start one for the new point
        try {
            // addressPicker is null before the first tap, so the exception from cancel is ignored.
            addressPicker.cancel(true);
        } catch (Exception e) {

        }
        addressPicker = new AddressPicker();
        addressPicker.execute(arg0);

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Intent data = new Intent();

        // Coordinates are sent as strings, made by concatenating with an empty string.
        data.putExtra("longitude", marker.getPosition().longitude + "");
        data.putExtra("latitude", marker.getPosition().latitude + "");
        data.putExtra("address", address);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker arg0) {
        // Returning false keeps the map's default marker-click behaviour.
        return false;
    }

    private class AddressPicker extends AsyncTask<LatLng, List<Address>, String> {
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread; an empty result clears the label and the snippet.
            mapAddress.setText(result);
            currentMarker.setTitle("Pick this location?");
            currentMarker.setSnippet(result);
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(LatLng... params) {
            Geocoder geoCoder;
            List<Address> addresses = new ArrayList<Address>();
            String strAddr = "";
            try {
                geoCoder = new Geocoder(MapPickActivity.this, Locale.getDefault());
                // Asks for at most one result. An IOException leaves the list empty, so the method
                // returns an empty string and address is unchanged.
                addresses = geoCoder.getFromLocation(params[0].latitude, params[0].longitude, 1);
            } catch (IOException e) {

            }

            if (addresses != null && addresses.size() > 0) {

                // Joins every address line of the first match with a comma separator, then drops
                // the leading one: lines A and B give ", A, B" and then "A, B".
                for (int index = 0; index <= addresses.get(0).getMaxAddressLineIndex(); index++) {
                    strAddr = strAddr + ", " + addresses.get(0).getAddressLine(index);
                }

                strAddr = strAddr.replaceFirst(", ", "");

                address = strAddr;
                return strAddr;
            }
            return strAddr;
        }
    }

}
