/*
 * Fills the currency list preference from Constants.LIST_CURRENCY once the preference screen is
 * inflated; each entry map gives a label to show and a value to store.
 */
package id.gits.Hospital.Singapore;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import id.gits.Hospital.Singapore.utils.Constants;

/**
 * Settings: the currency a suggested hospital's prices start in.
 */
public class MenuPreferenceActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// This must come after addPreferencesFromResource, because the preference exists only once
		// the XML is loaded; labels and values are filled at the same index so that entry i pairs
		// with value i.
		ListPreference currency = (ListPreference) findPreference(Constants.PREF_MY_CURRENCY);
		int size = Constants.LIST_CURRENCY.size();
		String[] labels = new String[size];
		String[] values = new String[size];
		for (int i = 0; i < size; i++) {
			labels[i] = Constants.LIST_CURRENCY.get(i).get("label");
			values[i] = Constants.LIST_CURRENCY.get(i).get("value");
		}
		currency.setEntries(labels);
		currency.setEntryValues(values);
	}
}
