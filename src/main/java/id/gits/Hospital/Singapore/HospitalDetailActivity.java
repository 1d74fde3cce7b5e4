/*
 * Full-screen detail view for one hospital, received as Gson JSON in the "restaurant" extra and
 * shown by the HospitalDetailFragment declared in its layout. The activity is the fragment's
 * progress target and swaps the refresh item for a progress layout while loading. It opens an
 * analytics session between onStart and onStop. Results for request code 1 can replace the shown
 * hospital, and all other results are forwarded to the fragment.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.utils.SetProgressBarListener;

public class HospitalDetailActivity extends SherlockFragmentActivity implements View.OnClickListener, SetProgressBarListener {

	HospitalDetailFragment fragment;
	HospitalDao resto;
	MenuItem refreshMenuItem;
	boolean showDistance;
	Context ctx = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restaurant_detail);

		// showDistance defaults to true when the extra is absent, as it is for every launch
		// through startThisActivity.
		resto = new Gson().fromJson(getIntent().getStringExtra("restaurant"), HospitalDao.class);
		showDistance = getIntent().getBooleanExtra("showDistance", true);
		// The fragment comes from the layout set above, so setContentView must come first. The
		// progress listener is set before the first load so loading callbacks have a target.
		fragment = (HospitalDetailFragment) getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
		fragment.setProgressBarListener(this);
		fragment.updateContent(resto, showDistance);
		setTitle(resto.getName());
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opened here and closed in onStop, so the session spans the time the screen is visible.
		FlurryAgent.onStartSession(ctx,"YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(ctx);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.restaurant_detail_menu, menu);
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_refresh:
			// Refresh reloads the hospital received at creation, not a hospital later delivered
			// through onActivityResult, because resto is never reassigned.
			fragment.updateContent(resto);
			break;

		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Puts the hospital as JSON under "restaurant" and sets no "showDistance" extra.
	 */
	public static void startThisActivity(Context ctx, HospitalDao restaurantDao) {
		Intent intent = new Intent(ctx, HospitalDetailActivity.class);
		intent.putExtra("restaurant", new Gson().toJson(restaurantDao));
		ctx.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void setProgressBar(boolean isVisible) {
		// Calls made before onCreateOptionsMenu has stored the refresh item are ignored.
		if (refreshMenuItem != null) {
			if (isVisible) {
				refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
			} else {
				refreshMenuItem.setActionView(null);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 with RESULT_OK and a non-null "resto" extra reloads the fragment with the
		// returned hospital. Any other request code goes to the fragment, so it receives results
		// for the activities it started.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				String jsonDao = data.getStringExtra("resto");
				if (jsonDao != null) {
					HospitalDao restaurantDao = new Gson().fromJson(jsonDao, HospitalDao.class);
					fragment.updateContent(restaurantDao);
				}
			}
		} else {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
