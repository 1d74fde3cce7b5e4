/*
 * Lets the user pick a hospital from HospitalListFragment and returns it to the caller as JSON.
 * The activity registers itself as the fragment's click and progress listener, loads the nearby
 * list on creation, and runs a keyword search when Enter is pressed in the input field. The menu
 * can cancel, open system search, reset the list or open hospital suggestion, which requires a
 * login.
 */
package id.gits.Hospital.Singapore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.utils.OnItemListSelectedListener;
import id.gits.Hospital.Singapore.utils.SetProgressBarListener;
import id.gits.Hospital.Singapore.utils.Utils;

public class HospitalPickActivity extends SherlockFragmentActivity implements
		OnItemListSelectedListener, SetProgressBarListener, View.OnKeyListener {

	MenuItem refreshMenuItem;
	HospitalListFragment listFrag;
	EditText inpKeyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restaurant_pick);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Pick a Place");

		inpKeyword = ((EditText) findViewById(R.id.inp_keyword));
		inpKeyword.setOnKeyListener(this);

		listFrag = ((HospitalListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.list_frag));
		listFrag.setOnListItemClickListener(this);
		// The listeners are set before callData because the result callbacks call
		// setProgressBarListener and clicks call the item listener.
		listFrag.callData(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.restaurant_pick_menu, menu);
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Going up returns a cancelled result with no data.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.menu_search:
			Bundle appData = new Bundle();
			// The isPick flag travels with the search request so the search screen can tell it was
			// started from picking.
			appData.putBoolean("isPick", true);
			startSearch(null, false, appData, false);
			break;
		case R.id.menu_refresh:
			// true resets the list to page 1.
			listFrag.updateContent(true);
			break;
		case R.id.menu_add:
			// Suggesting a hospital requires a login; otherwise the login screen opens instead.
			if (Utils.isLoggedIn(this))
				SuggestHospitalActivity.startThisActivity(this, false, null);
			else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;

		default:
			isHandled = false;
			break;
		}

		return isHandled;
	}

	@Override
	public void onItemListSelected(HospitalDao resto) {
		Intent data = new Intent();
		// The caller reads the "resto" extra and parses it back from JSON.
		data.putExtra("resto", new Gson().toJson(resto));

		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Intentionally empty; the fragment's progress updates are ignored here.
	 */
	@Override
	public void setProgressBar(boolean isVisible) {
	}

	// ==================================================
	// search

	public static void startThisActivity(Context ctx, int requestCode) {
		Intent intent = new Intent(ctx, HospitalPickActivity.class);
		((SherlockActivity) ctx).startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result for request code 1 is passed on unchanged as this activity's own result.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean isHandled = true;
		switch (v.getId()) {
		case R.id.inp_keyword:
			// Only the release of Enter triggers a search. Other keys and key-down events return
			// false so the EditText handles them normally.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					doMySearch(inpKeyword.getText().toString());
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard after the search starts.
					imm.hideSoftInputFromWindow(inpKeyword.getWindowToken(), 0);

				} else
					isHandled = false;
			}else
				isHandled = false;
			break;
		default:
			isHandled = false;
			break;
		}

		return isHandled;
	}

	private void doMySearch(String keyword) {
		// A keyword switches the fragment to its unpaged search mode.
		listFrag.callData(keyword, this);
	}

}
