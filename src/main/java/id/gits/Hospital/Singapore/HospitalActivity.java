/*
 * Hosts the hospital list fragment declared in its layout and acts as that list's selection
 * listener and progress target. A selected hospital updates a detail fragment in place when one is
 * present in the layout. Otherwise it opens HospitalDetailActivity with the hospital serialised as
 * JSON. The options menu covers search, a location-driven refresh, settings, logout through
 * LogoutApi, posting, and adding a hospital, which requires login. setProgressBar swaps the
 * refresh item for a progress layout, and a successful result for request code 1 reloads the list.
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

public class HospitalActivity extends SherlockFragment implements
        OnItemListSelectedListener, SetProgressBarListener {

    /**
     * Fetched from the fragment manager in onCreateView, after this fragment's layout is inflated.
     */
    HospitalListFragment listFrag;
    Activity activity;
    /**
     * Both are set in onCreateOptionsMenu. Until then setProgressBar does nothing, and
     * onPrepareOptionsMenu depends on logout already being set.
     */
    MenuItem refreshMenuItem;
    MenuItem logout;

    int restoId;
    String restoName;
    String restoAddress;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the host asks this fragment for its menu items.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_restaurant, container,
                false);
        Toast.makeText(getActivity(), getText(R.string.tab_near),
                Toast.LENGTH_SHORT).show();
        // Looked up after inflation. This fragment then registers as the click listener and passes
        // itself to callData.
        listFrag = (HospitalListFragment) getFragmentManager()
                .findFragmentById(R.id.list_frag);
        listFrag.setOnListItemClickListener(this);
        listFrag.callData(this);
        return v;
    }

    @Override
    public void onItemListSelected(HospitalDao resto) {
        try {

            HospitalDetailFragment detailFrag = (HospitalDetailFragment) getFragmentManager()
                    .findFragmentById(R.id.resto_detail_frag);

            // A detail fragment in this layout means both panes are showing, so it is updated in
            // place with this fragment as its progress target. Otherwise the hospital goes as JSON
            // under "restaurant", the key HospitalDetailActivity reads.
            if (detailFrag != null && activity != null) {
                detailFrag.setProgressBarListener(this);
                detailFrag.updateContent(resto);
            } else {

                Intent intent = new Intent(getSherlockActivity(),
                        HospitalDetailActivity.class);
                intent.putExtra("restaurant", new Gson().toJson(resto));
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        refreshMenuItem = menu.findItem(R.id.menu_refresh);
        logout = menu.findItem(R.id.menu_logout);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Re-checked each time the menu is prepared, so logout is visible only while Utils reports
        // a logged-in user.
        if (Utils.isLoggedIn(getActivity())) {
            logout.setVisible(true);
        } else {
            logout.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_search:
                activity.startSearch(null, false, Bundle.EMPTY, false);
                break;
            case R.id.menu_refresh:
                // The list reloads only once a location fix arrives. runOnUiThread keeps
                // updateContent on the UI thread, whichever thread delivers the fix.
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
                startActivity(new Intent(getActivity(),
                        MenuPreferenceActivity.class));
                break;
            case R.id.menu_logout:
                new LogoutApi(getActivity(), new LogoutApi.ApiResultListener() {
                    // Created in onApiPreCall and cancelled by both result callbacks, so
                    // onApiPreCall has to run before either result arrives.
                    ProgressDialog progressDialog;

                    @Override
                    public void onApiResultError(String errorMessage) {
                        progressDialog.cancel();
                        Toast.makeText(getActivity(), errorMessage,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onApiPreCall() {
                        progressDialog = ProgressDialog.show(getActivity(),
                                null, "Loading...");
                    }

                    @Override
                    public void onApiResultOk() {
                        progressDialog.cancel();
                        Utils.logout(getActivity());
                        // Hidden right away instead of waiting for the next onPrepareOptionsMenu.
                        logout.setVisible(false);
                    }
                }).callApi(Utils.getLoggedUserId(getActivity()));
                break;
            case R.id.menu_post:
                PostActivity.startThisActivity(activity, null);
                break;
            case R.id.menu_add:
                // A user who is not logged in is sent to LoginActivity. The add screen does not
                // open afterwards unless Add is chosen again.
                if (Utils.isLoggedIn(getSherlockActivity())) {
                    SuggestHospitalActivity.startThisActivity(this, false,
                            null);
                } else {
                    Intent intent = new Intent(getSherlockActivity(),
                            LoginActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public void setProgressBar(boolean isVisible) {
        // While loading, the refresh icon is replaced by the progress layout. Calls made before
        // the menu exists are ignored.
        if (refreshMenuItem != null) {
            if (isVisible) {
                refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
            } else {
                refreshMenuItem.setActionView(null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with RESULT_OK forces a list reload. Every other result gets only the
        // base handling.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                listFrag.updateContent(true);
            }
        }
    }

}
