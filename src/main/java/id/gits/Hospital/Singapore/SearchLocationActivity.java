/*
 * Turns a typed place name into the saved position. A click reads the trimmed text, and a
 * background thread asks Geocoder for at most one match. The UI thread then either shows a long
 * toast, or saves a Location with the match's coordinates, closes this screen and opens
 * HospitalPixActivity.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import id.gits.Hospital.Singapore.utils.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Asked for when no position was found: the place the user types is looked up, becomes the
 * position and the main screen opens.
 */
public class SearchLocationActivity extends Activity implements View.OnClickListener {

	EditText inpPlace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_location);
		inpPlace = (EditText) findViewById(R.id.inp_keyword);
		findViewById(R.id.btn_search).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final String place = inpPlace.getText().toString().trim();
		// Geocoder's lookup can block on the network, so it runs off the UI thread; the toast, the
		// saving and the navigation go back through runOnUiThread.
		new Thread() {
			public void run() {
				List<Address> found = null;
				try {
					found = new Geocoder(SearchLocationActivity.this).getFromLocationName(place, 1);
				} catch (IOException e) {
					// told below as not found
				}
				// An IOException, a null list and an empty list all end as null here, so every
				// failure takes the not-found path.
				final Address address = found == null || found.isEmpty() ? null : found.get(0);
				runOnUiThread(new Runnable() {
					public void run() {
						if (address == null) {
							Toast.makeText(SearchLocationActivity.this, "Location not found: " + place,
									Toast.LENGTH_LONG).show();
							return;
						}
						// The provider name only labels the Location; only latitude and longitude
						// are set before it is saved.
						Location location = new Location("search");
						location.setLatitude(address.getLatitude());
						location.setLongitude(address.getLongitude());
						Utils.saveMyLocation(SearchLocationActivity.this, location);
						// This screen is finished before the main screen starts, so it is not left
						// behind it on the back stack.
						finish();
						HospitalPixActivity.startThisActivity(SearchLocationActivity.this);
					}
				});
			}
		}.start();
	}
}
