/*
 * Answers Geocoder lookups from the fixed PLACES table, with no network.
 */
package id.gits.Hospital.Singapore;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder for tests and the start command (robolectric.properties names it): a few
 * places in and near Singapore; a position gives the nearest place, a name the places holding it.
 */
@Implements(Geocoder.class)
public class ShadowPlaces {

	/**
	 * Each row holds a name, then latitude and longitude as boxed Doubles that the lookups cast
	 * back.
	 */
	static final Object[][] PLACES = {
			{ "Raffles Place", 1.2840, 103.8514 },
			{ "Orchard Road", 1.3040, 103.8318 },
			{ "Jurong East", 1.3330, 103.7420 },
			{ "Tampines", 1.3540, 103.9450 },
			{ "Woodlands", 1.4380, 103.7890 } };

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
		// Distance is straight-line in degrees, and the strict comparison keeps the earlier row on
		// a tie; exactly one address comes back whatever maxResults is, so (1.3330, 103.7420)
		// gives Jurong East.
		Object[] nearest = PLACES[0];
		for (Object[] place : PLACES)
			if (Math.hypot((Double) place[1] - lat, (Double) place[2] - lng) < Math.hypot((Double) nearest[1] - lat, (Double) nearest[2] - lng))
				nearest = place;
		List<Address> found = new ArrayList<Address>();
		found.add(address(nearest));
		return found;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		for (Object[] place : PLACES)
			if (found.size() < maxResults && ((String) place[0]).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US)))
				found.add(address(place));
		return found;
	}

	private static Address address(Object[] place) {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, (String) place[0]);
		// The first address line is the place name and the second "Singapore", which the main
		// screen's header shows.
		address.setAddressLine(1, "Singapore");
		address.setLatitude((Double) place[1]);
		address.setLongitude((Double) place[2]);
		return address;
	}
}
