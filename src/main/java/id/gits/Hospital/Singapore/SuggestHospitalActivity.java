/*
 * Form screen for adding a new hospital or editing an existing one, chosen by the isUpdate intent
 * extra. onCreate binds the fields and fills the currency spinner and facility checkboxes. In edit
 * mode it also loads them from the JSON hospital in the intent. Coordinates and address come back
 * from MapPickActivity through onActivityResult. Save validates the form, then sends it through
 * HospitalAddApi or HospitalEditApi. Their listeners show a progress dialog and, on success,
 * return the saved hospital as JSON with RESULT_OK before finishing.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import id.gits.Hospital.Singapore.apis.HospitalAddApi;
import id.gits.Hospital.Singapore.apis.HospitalEditApi;
import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.utils.Constants;
import id.gits.Hospital.Singapore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SuggestHospitalActivity extends SherlockActivity implements View.OnClickListener {
	private Context ctx = this;
	/**
	 * Request code for the map picker, matched in onActivityResult. The static launchers below use
	 * 1 instead, which is the code the calling screen checks.
	 */
	private final int RC_PICKMAP = 0;
	
	private EditText restoName;
	private EditText restoAddress;
	private EditText restoLongitude;
	private EditText restoLatitude;
	
	private EditText restoPhone;
	private EditText restoWebsite;
	
	private LinearLayout restoFacilities;
	
	private EditText restoPriceMin;
	private EditText restoPriceMax;
	private Spinner restoCurrency;
	
	/**
	 * Only one of the two APIs is created per launch, matching isUpdate. editRestoDao holds the
	 * hospital being edited and supplies its id on save.
	 */
	HospitalAddApi restaurantAddApi;
	HospitalEditApi restaurantEditApi;
	HospitalDao editRestoDao;
	
	boolean isUpdate;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest_restaurant);
		restoName 		= (EditText) findViewById(R.id.resto_name);
		restoAddress 	= (EditText) findViewById(R.id.resto_address);
		
		restoLongitude 	= (EditText) findViewById(R.id.resto_longitude);
		restoLatitude 	= (EditText) findViewById(R.id.resto_latitude);
		
		restoPhone 		= (EditText) findViewById(R.id.resto_phone);
		restoWebsite 	= (EditText) findViewById(R.id.resto_website);
		
		restoFacilities = (LinearLayout) findViewById(R.id.resto_facilities);
		
		restoPriceMin 	= (EditText) findViewById(R.id.resto_price_min);
		restoPriceMax 	= (EditText) findViewById(R.id.resto_price_max);
		restoCurrency 	= (Spinner) findViewById(R.id.resto_currency);
		// Each currency map shows its "label" entry in the spinner. Its "value" entry is what gets
		// matched against stored currencies and saved.
		String[] from = {"label"};
		int[] to = {android.R.id.text1};
		SimpleAdapter adapterCurr = new SimpleAdapter(this, 
			Constants.LIST_CURRENCY, 
			android.R.layout.simple_spinner_item, 
			from, to);
		adapterCurr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterCurr.setViewBinder(Utils.viewBinder);
		restoCurrency.setAdapter(adapterCurr);
		
		findViewById(R.id.btn_pick_map).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		// A missing extra means add mode. In add mode the starting currency is the one stored by
		// the last save, or "IDR" if none was stored. The loop keeps the last matching index, and
		// with no match the spinner stays on its first entry.
		isUpdate = getIntent().getBooleanExtra("isUpdate", false);
		if (!isUpdate) {
			setTitle("Add Hospital");
			initFacilities(null);
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			for (int i=0; i<Constants.LIST_CURRENCY.size(); i++)
				if (Constants.LIST_CURRENCY.get(i).get("value").equals(pref.getString(Constants.PREF_MY_CURRENCY, "IDR")))
					restoCurrency.setSelection(i);
			
			restaurantAddApi = new HospitalAddApi(this, addApiResultListener);
		} else {
			// The name cannot be changed in edit mode, and the edit call later sends the hospital
			// id instead of a name.
			restoName.setEnabled(false);
			restoName.setFocusable(false);
			// The intent carries the hospital as serialized by Gson in startThisActivity.
			editRestoDao = new Gson().fromJson(getIntent().getStringExtra("resto"), HospitalDao.class);
			initUpdateData(editRestoDao);
			initFacilities(editRestoDao.getFacility());
			setTitle("Edit Hospital");
			restaurantEditApi = new HospitalEditApi(this, editApiResultListener);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	/**
	 * Copies the stored hospital fields into the form as text. The currency selection follows the
	 * same last-match rule as add mode.
	 */
	private void initUpdateData(HospitalDao restoDao) {
		restoName.setText(restoDao.getName());
		restoAddress.setText(restoDao.getAddress());
		restoPhone.setText(restoDao.getContact());
		restoWebsite.setText(restoDao.getLinks());
		restoLatitude.setText(restoDao.getLat());
		restoLongitude.setText(restoDao.getLng());
		restoPriceMin.setText(restoDao.getMinprice());
		restoPriceMax.setText(restoDao.getMaxprice());
		for (int i=0; i<Constants.LIST_CURRENCY.size(); i++)
			if (Constants.LIST_CURRENCY.get(i).get("value").equals(restoDao.getCurrency()))
				restoCurrency.setSelection(i);
	}
	
	/**
	 * Action-bar Up closes the form without setting a result. Every other item is reported as
	 * unhandled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		}
		return handled;
	}
	
	/**
	 * Rebuilds one checkbox per MAP_FACILITY key, tagged with that key so save can read the
	 * selection back. A non-null facility string is split on commas, and a box is checked when its
	 * key exactly equals one of the parts, e.g. "a,c" checks the boxes tagged a and c. Null leaves
	 * every box unchecked. removeAllViews keeps a repeated call from doubling the list.
	 */
	private void initFacilities(String facility) {
		String[] arrFacility	= null;
		if (facility != null)
			arrFacility 		= facility.split(",");
		
		Iterator<String> itr = Constants.MAP_FACILITY.keySet().iterator();
		restoFacilities.removeAllViews();
		while (itr.hasNext()) {
			String key = itr.next();
			CheckBox chk = new CheckBox(this);
			chk.setTag(key);
			chk.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			chk.setText(Constants.MAP_FACILITY.get(key).getName());
			chk.setTextColor(Color.parseColor("#000000"));
			
			if (arrFacility != null) {
				boolean found=false;
				for (int i=0; i<arrFacility.length && !found; i++)
					if (key.equals(arrFacility[i])) {
						chk.setChecked(true);
						found = true;
					}
			}
			restoFacilities.addView(chk);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Passes the current address and, when a latitude is present, the current coordinates so
		// the picker can start from them.
		case R.id.btn_pick_map: {
			Intent i = new Intent(this, MapPickActivity.class);
			i.putExtra("address", restoAddress.getText().toString().trim());
			if (!restoLatitude.getText().toString().equals("")) {
				i.putExtra("latitude", Double.parseDouble(restoLatitude.getText().toString()));
				i.putExtra("longitude", Double.parseDouble(restoLongitude.getText().toString()));
			}
			startActivityForResult(i, RC_PICKMAP);
			break;
		}
			
		case R.id.btn_cancel:
			finish();
			break;
			
		case R.id.btn_save:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true)
			.setTitle(getString(R.string.register_validation_title))
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
					dialog.cancel();
				}
			});
			// Empty price fields count as 0. A value that Integer.parseInt rejects shows a toast,
			// and the break leaves the whole switch, so nothing is validated or sent.
			int minPriceVal=0;int maxPriceVal=0;
			if (!restoPriceMin.getText().toString().equals(""))
				try {
					minPriceVal = Integer.parseInt(restoPriceMin.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(ctx, "number is too long", Toast.LENGTH_LONG).show();
					break;
				}
			if (!restoPriceMax.getText().toString().equals(""))
				try {
					maxPriceVal = Integer.parseInt(restoPriceMax.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(ctx, "number is too long", Toast.LENGTH_LONG).show();
					break;
				}
			// The chosen currency is stored as the preferred one before validation, so it persists
			// even when the form is then rejected.
			String currencyVal = ((Map<String, String>) restoCurrency.getSelectedItem()).get("value");
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(Constants.PREF_MY_CURRENCY, currencyVal).commit();
			
			// Checks run in the order name, location, address, price, and only the first failure
			// is shown. Location is judged by the latitude text alone.
			if (restoName.getText().toString().trim().equals("")) {
				builder.setMessage("Please fill Hospital name");
				builder.create().show();
			} else if(restoLatitude.getText().toString().equals("")) {
				builder.setMessage("Please pick location from map");
				builder.create().show();
			} else if (restoAddress.getText().toString().trim().equals("")) {
				builder.setMessage("Please fill Hospital address");
				builder.create().show();
			} else if (minPriceVal>=maxPriceVal && !(minPriceVal==0&&maxPriceVal==0)) {
				builder.setMessage("Price range not valid");
				builder.create().show();
			} else {
				List<String> listFacilities = new ArrayList<String>();
				// Collects the tags of the checked boxes in display order.
				for (int i=0; i<restoFacilities.getChildCount(); i++) {
					CheckBox chk = (CheckBox) restoFacilities.getChildAt(i);
					if (chk.isChecked()) {
						listFacilities.add(chk.getTag().toString());
					}
				}
				
				// Both calls send prices as decimal strings of the parsed ints, so an empty field
				// goes out as "0".
				if (isUpdate) {
					restaurantEditApi.callApi(editRestoDao.getId(), restoAddress.getText().toString(), 
							restoPhone.getText().toString(), restoWebsite.getText().toString(), null, 
							restoLatitude.getText().toString(), restoLongitude.getText().toString(), 
							currencyVal, minPriceVal+"", maxPriceVal+"", listFacilities, Utils.getLoggedUserId(this), 
							null);
				} else {
					restaurantAddApi.callApi(restoName.getText().toString(), restoAddress.getText().toString(), 
							restoPhone.getText().toString(), restoWebsite.getText().toString(), null, 
							restoLatitude.getText().toString(), restoLongitude.getText().toString(), 
							currencyVal, minPriceVal+"", maxPriceVal+"", listFacilities, Utils.getLoggedUserId(this), 
							null);
				}
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case RC_PICKMAP:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				restoLatitude.setText(extras.getString("latitude"));
				restoLongitude.setText(extras.getString("longitude"));
				restoAddress.setText(extras.getString("address"));
			}
			break;
		}
	}
	
	/**
	 * The dialog field is set in onApiPreCall and cancelled in both result callbacks, so those
	 * callbacks rely on the pre-call having run first. On success the returned hospital goes back
	 * to the caller as JSON and the form closes.
	 */
	private HospitalAddApi.ApiResultListener addApiResultListener = new HospitalAddApi.ApiResultListener() {
		ProgressDialog dialog;
		@Override
		public void onApiResultError(String errorMessage) {
			dialog.cancel();
			Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onApiPreCall() {
			dialog = ProgressDialog.show(ctx, "", "Loading. Please wait...", true);
		}
		
		@Override
		public void onApiResultOk(HospitalDao restaurantDao) {
			dialog.cancel();
			Toast.makeText(ctx, getString(R.string.suggest_success), Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			intent.putExtra("resto", new Gson().toJson(restaurantDao));
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	/**
	 * Same flow as the add listener, differing only in the success message.
	 */
	private HospitalEditApi.ApiResultListener editApiResultListener = new HospitalEditApi.ApiResultListener() {
		ProgressDialog dialog;
		@Override
		public void onApiResultError(String errorMessage) {
			dialog.cancel();
			Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onApiPreCall() {
			dialog = ProgressDialog.show(ctx, "", "Loading. Please wait...", true);
		}
		
		@Override
		public void onApiResultOk(HospitalDao restaurantDao) {
			dialog.cancel();
			Toast.makeText(ctx, getString(R.string.suggest_edit_success), Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			intent.putExtra("resto", new Gson().toJson(restaurantDao));
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	/**
	 * Both launchers use request code 1, which TimelineActivity.onActivityResult checks before
	 * refreshing its list. This variant needs ctx to be an Activity because of the cast. The
	 * hospital is serialized even in add mode, where onCreate ignores it.
	 */
	public static void startThisActivity(Context ctx, boolean isUpdate, HospitalDao restoDao) {
		Intent intent = new Intent(ctx, SuggestHospitalActivity.class);
		intent.putExtra("isUpdate", isUpdate);
		intent.putExtra("resto", new Gson().toJson(restoDao));
		((Activity) ctx).startActivityForResult(intent, 1);
	}
	
	public static void startThisActivity(Fragment fragment, boolean isUpdate, HospitalDao restoDao) {
		Intent intent = new Intent(fragment.getActivity(), SuggestHospitalActivity.class);
		intent.putExtra("isUpdate", isUpdate);
		intent.putExtra("resto", new Gson().toJson(restoDao));
		fragment.startActivityForResult(intent, 1);
	}
}
