/*
 * Shows the browse tab: it inflates the browse layout, shows a short toast with the tab title,
 * then finds the BrowseListFragment embedded in that layout and starts its data load, passing
 * itself so the list's adapter can reach this fragment. It also inflates the main menu and keeps a
 * handle on the refresh item.
 */
package id.gits.Hospital.Singapore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class BrowseFragment extends SherlockFragment{
	
	private MenuItem refreshMenuItem;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu, menu);
		// Get the refresh menu item
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.browse_layout, container, false);
        Toast.makeText(getActivity(), getText(R.string.tab_browse), Toast.LENGTH_SHORT).show();
        // The layout must embed a BrowseListFragment under this id. It is looked up through this
        // fragment's manager before the view is returned.
        BrowseListFragment list = (BrowseListFragment) getFragmentManager().findFragmentById(R.id.BrowsePerRegionList);
        list.callData(BrowseFragment.this);
        return v;
    }

}
