/*
 * A fragment that hosts the featured hospital list, an optional detail pane, and the action bar
 * menu. It registers itself as the list's item-selection and progress listener. A selected
 * hospital goes to the in-layout HospitalDetailFragment when that fragment is attached, and
 * otherwise to HospitalDetailActivity as JSON. The menu covers search, refresh after a location
 * fix, settings, logout through LogoutApi, and new posts. setProgressBar swaps the refresh item
 * for a spinner layout while loading.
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

public class FeaturedActivity extends SherlockFragment implements OnItemListSelectedListener, SetProgressBarListener{
	
	FeaturedFragment featuredFrag;
	MenuItem refreshMenuItem;
	MenuItem logout;
	
	Activity activity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Without this call the menu callbacks below are not invoked for this fragment.
    	setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_featured, container, false);
        Toast.makeText(getActivity(), getText(R.string.tab_featured), Toast.LENGTH_SHORT).show();
        featuredFrag = (FeaturedFragment) getFragmentManager().findFragmentById(R.id.featured_frag);
        featuredFrag.setOnListItemClickListener(this);
        featuredFrag.setProgressBarListener(this);
        return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	String restoAddress;
	int restoId;
	String restoName;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu, menu);
		// Get the refresh menu item
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
		logout = menu.findItem(R.id.menu_logout);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs before the menu is shown, so the logout item's visibility follows the current login
		// state.
		if (Utils.isLoggedIn(getActivity())) {
			logout.setVisible(true);
		} else {
			logout.setVisible(false);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean show = true;
		int id = item.getItemId();
		switch(id){
			case R.id.menu_search:
				getActivity().startSearch(null, false, Bundle.EMPTY, false);
				break;
			case R.id.menu_refresh:
				Utils.startGetLocation(activity, new LocationResultListener() {
					
					@Override
					public void onGotLocation(Location location) {
						// The reload is posted with runOnUiThread, so it runs on the UI thread
						// whichever thread delivers the location.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								featuredFrag.updateContent();
							}
						});
					}
				});
				break;
			case R.id.menu_settings:
				startActivity(new Intent(getActivity(), MenuPreferenceActivity.class));
				break;
			case R.id.menu_logout:
				new LogoutApi(getActivity(), new LogoutApi.ApiResultListener() {
					// Assigned in onApiPreCall. Both result callbacks cancel it, so they rely on
					// onApiPreCall having run first.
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
						// Hides the logout item at once rather than waiting for the next menu
						// preparation.
						logout.setVisible(false);
					}
				}).callApi(Utils.getLoggedUserId(getActivity()));
				break;
			case R.id.menu_post:
				PostActivity.startThisActivity(activity, null);
				break;
			default:
				show = false;
				break;
		}
		// Returns false for ids not handled here, so other handlers can process them.
		return show;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 1 reloads the featured list.
		if (requestCode==1 && resultCode==Activity.RESULT_OK){
			featuredFrag.updateContent();
		}
	}

	@Override
	public void onItemListSelected(HospitalDao resto) {
		try{
			HospitalDetailFragment detailFrag = (HospitalDetailFragment) getFragmentManager().findFragmentById(R.id.featured_detail_frag);
			// A missing or detached detail fragment means there is no detail pane, so the hospital
			// opens in its own activity under the "restaurant" extra.
			if (detailFrag == null || detailFrag.getActivity() == null) {
				Intent intent = new Intent(getSherlockActivity(), HospitalDetailActivity.class);
				intent.putExtra("restaurant", new Gson().toJson(resto));
				startActivity(intent);
			}else {
				detailFrag.setProgressBarListener(this);
				detailFrag.updateContent(resto);
			}
		}catch (Exception e){
			
		}
	}

	@Override
	public void setProgressBar(boolean isVisible) {
		// refreshMenuItem is null until the menu has been created, and calls made before then do
		// nothing.
		if (refreshMenuItem!=null){
			if (isVisible){
				refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
			}else refreshMenuItem.setActionView(null);
		}
	}
}
