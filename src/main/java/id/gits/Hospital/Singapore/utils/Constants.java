package id.gits.Hospital.Singapore.utils;

import id.gits.Hospital.Singapore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Constants {

	/** Root of the web service; the system property hospital.api points it elsewhere. */
	public static final String API_URL = System.getProperty("hospital.api",
			"http://clinic-data.example/portal/public/");

	/** Root of the static map pictures; the system property hospital.staticmap points it elsewhere. */
	public static final String STATIC_MAP_URL = System.getProperty("hospital.staticmap",
			"http://maps.googleapis.com/maps/api/staticmap");

	/** Preference key of the currency a new hospital starts with. */
	public static final String PREF_MY_CURRENCY = "pref_my_currency";

	/** Currencies a price can be in: "label" is shown, "value" is stored, "format" shows an amount. */
	public static final List<Map<String, String>> LIST_CURRENCY = new ArrayList<Map<String, String>>();

	/** Facility code, as a hospital's facility list holds it, to its name and icon. */
	public static final Map<String, Facility> MAP_FACILITY = new LinkedHashMap<String, Facility>();

	static {
		addCurrency("IDR", "IDR - Indonesian Rupiah", "Rp %1$s");
		addCurrency("SGD", "SGD - Singapore Dollar", "S$ %1$s");
		addCurrency("MYR", "MYR - Malaysian Ringgit", "RM %1$s");
		addCurrency("USD", "USD - US Dollar", "US$ %1$s");

		MAP_FACILITY.put("emergency", new Facility("Emergency 24 hours", R.drawable.ic_facility_emergency));
		MAP_FACILITY.put("pharmacy", new Facility("Pharmacy", R.drawable.ic_facility_pharmacy));
		MAP_FACILITY.put("parking", new Facility("Parking", R.drawable.ic_facility_parking));
		MAP_FACILITY.put("wheelchair", new Facility("Wheelchair access", R.drawable.ic_facility_wheelchair));
		MAP_FACILITY.put("cafeteria", new Facility("Cafeteria", R.drawable.ic_facility_cafeteria));
		MAP_FACILITY.put("atm", new Facility("ATM", R.drawable.ic_facility_atm));
	}

	private static void addCurrency(String value, String label, String format) {
		Map<String, String> currency = new HashMap<String, String>();
		currency.put("value", value);
		currency.put("label", label);
		currency.put("format", format);
		LIST_CURRENCY.add(currency);
	}

	public static class Facility {
		final String name;
		final int icon;

		Facility(String name, int icon) {
			this.name = name;
			this.icon = icon;
		}

		public String getName() {
			return name;
		}

		public int getIcon() {
			return icon;
		}
	}
}
