package id.gits.Hospital.Singapore.utils;

import android.location.Location;

/**
 * Told the position that Utils.startGetLocation found, or null when there is none.
 */
public interface LocationResultListener {
	public void onGotLocation(Location location);
}
