/*
 * Shows hospital search results for a query that comes from a search intent or is typed into the
 * keyword box, with HospitalListFragment fetching and listing the data. Each search registers this
 * activity as the fragment's item listener. A selection either hands the hospital back to
 * PostActivity when the search was started in pick mode, or shows its details: in an attached
 * detail fragment when the layout has one, otherwise in a new HospitalDetailActivity.
 */
package id.gits.Hospital.Singapore;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.utils.OnItemListSelectedListener;
import id.gits.Hospital.Singapore.utils.SetProgressBarListener;

public class SearchableActivity extends SherlockFragmentActivity implements 
		View.OnKeyListener, OnItemListSelectedListener, SetProgressBarListener
	{
	MenuItem refreshMenuItem;
	EditText inpKeyword;
	HospitalListFragment listFrag;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        
		setTitle("Search Result");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		inpKeyword = (EditText) findViewById(R.id.inp_keyword);
		inpKeyword.setOnKeyListener(this);
       
        handleIntent(getIntent());
    }
    
    
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ret = true;
			break;

		

		default:
			break;
		}
		return ret;
	}



	@Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets onItemListSelected read the app_data of the newest
        // search rather than the first.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents without ACTION_SEARCH leave the list empty until the user types a keyword.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            TextView inpKeyword = (TextView) findViewById(R.id.inp_keyword);
            inpKeyword.setText(query);
            doMySearch(query);
        }
    }

    private void doMySearch(String query) {
    	inpKeyword.setText(query);
        // The fragment is looked up on every search, and this activity is set as its click and
        // progress listener before callData starts loading.
        HospitalListFragment listFrag = (HospitalListFragment) getSupportFragmentManager()
        .findFragmentById(R.id.list_frag);

		listFrag.setOnListItemClickListener(this);
		listFrag.callData(query, this);
    }

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (v.getId()) {
		case R.id.inp_keyword:
			// Only an Enter key release on the keyword field is consumed and starts a search;
			// every other key returns false so the field handles it normally.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					doMySearch(inpKeyword.getText().toString());
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inpKeyword.getWindowToken(), 0);
				}else {
					ret = false;
				}

			} else {
				ret = false;
			}
			break;

		default: ret = false;
			break;
		}
		return ret;
	}

	@Override
	public void setProgressBar(boolean isVisible) {
		// Does nothing while refreshMenuItem is null.
		if (refreshMenuItem != null) {

			if (isVisible) { // show refresh progress bar
				refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
			} else { // remove progress bar
				refreshMenuItem.setActionView(null);
			}
		}
	}



	@Override
	public void onItemListSelected(HospitalDao resto) {
		try {
			Bundle b = getIntent().getBundleExtra("app_data");
			// A missing app_data bundle makes this throw; the exception is swallowed and the
			// selection is ignored.
			if (b.getBoolean("isPick")) {
				Intent i = new Intent(SearchableActivity.this, PostActivity.class);
				i.putExtra("resto", new Gson().toJson(resto));
				// CLEAR_TOP brings an existing PostActivity forward and removes the screens above
				// it; the hospital travels as JSON under the resto key.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}else {
				HospitalDetailFragment detailFrag = (HospitalDetailFragment) 
						getSupportFragmentManager().findFragmentById(R.id.resto_detail_frag);
						// The fragment is updated in place only when present and attached; the
						// activity path passes the JSON under the restaurant key instead.
						if (detailFrag != null && detailFrag.getActivity() != null) {
							detailFrag.setProgressBarListener(this);
							detailFrag.updateContent(resto);
						}else{
						Intent i = new Intent(SearchableActivity.this, HospitalDetailActivity.class);
						i.putExtra("restaurant", new Gson().toJson(resto));
						startActivity(i);
					}
			}
		} catch (Exception e) {
		}
	
		
	}
	
}
