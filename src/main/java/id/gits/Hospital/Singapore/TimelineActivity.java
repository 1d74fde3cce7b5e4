/*
 * Timeline tab fragment that hosts TimelineListFragment and shows a selected hospital either in a
 * detail fragment in the same layout or in HospitalDetailActivity. It owns the action-bar menu for
 * search, refresh, settings, logout and posting. It also receives progress updates from the detail
 * fragment and uses them to spin the refresh item. A successful add or edit returned with request
 * code 1 reloads the list.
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

public class TimelineActivity extends SherlockFragment implements OnItemListSelectedListener, SetProgressBarListener {
	MenuItem logout, refreshMenuItem;
	TimelineListFragment listFrag;

	Activity activity;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the menu actions that need the host activity: search, refresh and post.
		this.activity = activity;
	}

	int restoId;
	String restoName, restoAddress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
		// fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_timeline, container, false);
		Toast.makeText(getActivity(), getText(R.string.tab_timeline), Toast.LENGTH_SHORT).show();
		// The list fragment is declared in the inflated layout and looked up by id. It gets this
		// fragment as its click listener and progress listener before loading its data.
		listFrag = (TimelineListFragment)getFragmentManager().findFragmentById(R.id.stream_list_frag);
		listFrag.setOnListItemClickListener(this);
		listFrag.callData(this);
		
		return v;
	}
	
	@Override
	public void onItemListSelected(HospitalDao resto) {
		try {
			// If a detail fragment is attached, the layout has a detail pane, which is updated in
			// place and reports its progress to this fragment. Otherwise the hospital is passed as
			// JSON to a separate detail activity.
			HospitalDetailFragment detailFrag = (HospitalDetailFragment)getFragmentManager().findFragmentById(R.id.stream_detail_frag);
			if (detailFrag != null && detailFrag.getActivity() != null) {
				detailFrag.setProgressBarListener(this);
				detailFrag.updateContent(resto);
			} else {
				Intent intent = new Intent(getSherlockActivity(), HospitalDetailActivity.class);
				intent.putExtra("restaurant", new Gson().toJson(resto));
				startActivity(intent);
			}
		} catch (Exception e) {}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu, menu);
		// Kept so that setProgressBar and the logout handler can change these items later.
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
		logout = menu.findItem(R.id.menu_logout);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Logout is shown only while a user is logged in, and this is checked again each time the
		// menu is prepared.
		if (Utils.isLoggedIn(getActivity()))
			logout.setVisible(true);
		else
			logout.setVisible(false);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.menu_search:
			activity.startSearch(null, false, Bundle.EMPTY, false);
			break;
		
		case R.id.menu_refresh:
			// The list reloads only after a location fix arrives. The reload is posted to the UI
			// thread, so it does not matter which thread delivers the callback.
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
			break;
		
		case R.id.menu_settings:
			startActivity(new Intent(getActivity(), MenuPreferenceActivity.class));
			break;
		
		case R.id.menu_logout:
			// The progress dialog is created in onApiPreCall and cancelled by either result. On
			// success the local login is cleared and the logout item is hidden.
			new LogoutApi(getActivity(), new LogoutApi.ApiResultListener() {
				ProgressDialog progressDialog;
				
				@Override
				public void onApiResultError(String errorMessage) {
					progressDialog.cancel();
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onApiPreCall() {
					progressDialog = ProgressDialog.show(getActivity(), null, "Loading...");
				}
				
				@Override
				public void onApiResultOk() {
					progressDialog.cancel();
					Utils.logout(getActivity());
					logout.setVisible(false);
				}
			}).callApi(Utils.getLoggedUserId(getActivity()));
			break;
		case R.id.menu_post:
			PostActivity.startThisActivity(activity, null);
			break;
			
		default:
			handled = false;
			break;
		}
		return (handled);
	}
	
	@Override
	public void setProgressBar(boolean isVisible) {
		// Before the menu exists, refreshMenuItem is null and the call is ignored. Otherwise a
		// progress layout replaces the refresh icon while loading.
		if (refreshMenuItem != null) {
			if (isVisible)
				refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
			else
				refreshMenuItem.setActionView(null);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches SuggestHospitalActivity.startThisActivity. Only RESULT_OK, which
		// is sent after a successful save, triggers a reload.
		if (requestCode==1) { // Suggest&new
			if (resultCode == Activity.RESULT_OK)
				listFrag.updateContent(true);
		}
	}
}
