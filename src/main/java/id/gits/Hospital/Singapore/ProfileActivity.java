/*
 * A fragment that hosts a profile list fragment and a detail fragment, and runs the action bar
 * menu for both. When its view is created it finds the embedded ProfileFragment, registers itself
 * as that fragment's item listener, and starts the first load with itself as the progress
 * listener, so setProgressBar swaps the refresh item's action view while loading. A selected item
 * goes to the detail fragment when one is present and attached; otherwise the item is sent as JSON
 * to a new activity. The menu handles search, a location-based refresh, settings, logout and
 * posting, and an activity result with request code 1 and RESULT_OK reloads the list from page 0.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import id.gits.Hospital.Singapore.apis.LogoutApi;
import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.utils.LocationResultListener;
import id.gits.Hospital.Singapore.utils.OnItemListSelectedListener;
import id.gits.Hospital.Singapore.utils.SetProgressBarListener;
import id.gits.Hospital.Singapore.utils.Utils;

public class ProfileActivity extends SherlockFragment implements
		OnItemListSelectedListener, SetProgressBarListener {
	ProfileFragment listFrag;
	String restoName,restoAddress;
	int restoId;
	Activity activity;
	MenuItem refreshMenuItem;
	MenuItem logout;



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the menu actions that need an Activity: search, location lookup and posting.
		this.activity = activity;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this, the three options-menu callbacks below are never called for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.activity_profile, container, false);
		Toast.makeText(getActivity(), getText(R.string.tab_activity),
				Toast.LENGTH_SHORT).show();


		// The list fragment is declared in the inflated layout and found by id; callData stores
		// this as its progress listener and loads page 0.
		listFrag = (ProfileFragment) getFragmentManager().findFragmentById(
				R.id.profile_frag);
		listFrag.setOnListItemClickListener(this);
		listFrag.callData(this);
		return v;
	}

	@Override
	public void onItemListSelected(HospitalDao resto) {
		try {
			HospitalDetailFragment detailFrag = (HospitalDetailFragment) getFragmentManager()
					.findFragmentById(R.id.profile_detail_frag);
			// The detail fragment exists only in layouts that declare it, and it must also be
			// attached before its content can be updated.
			if (detailFrag != null&&detailFrag.getActivity()!=null) {
				detailFrag.setProgressBarListener(this);
				detailFrag.updateContent(resto);

			} else {
				Intent intent = new Intent(getSherlockActivity(),
						HospitalDetailActivity.class);
				// The detail activity reads the item back from the "restaurant" extra as a Gson
				// JSON string.
				intent.putExtra("restaurant", new Gson().toJson(resto));
				startActivity(intent);

			}
		} catch (Exception e) {
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.main_menu, menu);
		// Stored so setProgressBar can swap its action view; until the menu is created,
		// setProgressBar returns without doing anything.
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
	    logout=menu.findItem(R.id.menu_logout);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The logout item is shown only while a user is logged in.
		if(Utils.isLoggedIn(getActivity())){
			logout.setVisible(true);
		}else{
			logout.setVisible(false);
		}
		

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_search:
			activity.startSearch(null, false, Bundle.EMPTY, false);
			handled = true;
			break;

		case R.id.menu_refresh:
			// The reload waits for a location fix and is then posted to the UI thread, where list
			// views must be changed.
			Utils.startGetLocation(activity, new LocationResultListener() {

				@Override
				public void onGotLocation(Location location) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							listFrag.updateContent(true);
							
						}
					});
					
				}
				
			});

			handled = true;
			break;
		case R.id.menu_settings:

			startActivity(new Intent(getActivity(),
					MenuPreferenceActivity.class));

			handled = true;
			break;
		case R.id.menu_logout:
			// The progress dialog is made in onApiPreCall and cancelled in the result callbacks,
			// so the pre-call step must run before either result.
			LogoutApi logoutApi = new LogoutApi(getActivity(), new LogoutApi.ApiResultListener() {
							ProgressDialog progressDialog;
							@Override
							public void onApiResultError(String errorMessage) {
								progressDialog.cancel();
								Toast.makeText(getActivity(),errorMessage ,Toast.LENGTH_SHORT).show();
								
							}
							
							@Override
							public void onApiPreCall() {
								progressDialog=ProgressDialog.show(getActivity(), null, "Loading...");
								
							}
							
							@Override
							public void onApiResultOk() {
								progressDialog.cancel();
								// After the server accepts the logout, the local login is cleared
								// and the item is hidden without waiting for the menu to be
								// prepared again.
								Utils.logout(getActivity());
								logout.setVisible(false);
								
							}
						});
			logoutApi.callApi(Utils.getLoggedUserId(getActivity()));
			handled = true;
			break;
		case R.id.menu_post:
			PostActivity.startThisActivity(activity, null);
			handled = true;
			break;
			
			
		}

		// False for ids not handled here, so other handlers can process them.
		return handled;
	}

	@Override
	public void setProgressBar(boolean isVisible) {
		if (refreshMenuItem == null)
			return;
		if (isVisible)
			refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
		else
			refreshMenuItem.setActionView(null);

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK triggers a reset reload; other results leave the list
		// as it is.
		if(requestCode==1&&resultCode== Activity.RESULT_OK)
			listFrag.updateContent(true);
	}
}
