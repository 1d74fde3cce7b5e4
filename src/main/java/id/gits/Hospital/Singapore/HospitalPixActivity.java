package id.gits.Hospital.Singapore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The main screen: one action-bar tab per part of the app. A tab's fragment is made the first time
 * the tab is chosen; leaving the tab detaches it, so each choice makes its view anew. The fragments
 * that its layout holds are removed as it is left, so that the layout can be inflated again.
 */
public class HospitalPixActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab(bar, R.string.tab_near, HospitalActivity.class);
		addTab(bar, R.string.tab_featured, FeaturedActivity.class);
		addTab(bar, R.string.tab_browse, BrowseFragment.class);
		addTab(bar, R.string.tab_timeline, TimelineActivity.class);
		addTab(bar, R.string.tab_activity, ProfileActivity.class);
		addTab(bar, R.string.tab_more, MoreFragment.class);
	}

	private void addTab(ActionBar bar, int label, Class<? extends Fragment> fragmentClass) {
		bar.addTab(bar.newTab().setText(label).setTabListener(new TabListener(fragmentClass.getName())));
	}

	private class TabListener implements ActionBar.TabListener {
		private final String fragmentName;

		TabListener(String fragmentName) {
			this.fragmentName = fragmentName;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
			if (fragment == null)
				ft.add(android.R.id.content, Fragment.instantiate(HospitalPixActivity.this, fragmentName), fragmentName);
			else
				ft.attach(fragment);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
			if (fragment != null) {
				removeInner(fragment.getView(), ft);
				ft.detach(fragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	/** Removes each fragment that a layout put in view v or below it. */
	private void removeInner(View v, FragmentTransaction ft) {
		Fragment inner = getSupportFragmentManager().findFragmentById(v.getId());
		if (inner != null && inner.isInLayout())
			ft.remove(inner);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				removeInner(((ViewGroup) v).getChildAt(i), ft);
	}

	public static void startThisActivity(Context ctx) {
		ctx.startActivity(new Intent(ctx, HospitalPixActivity.class));
	}
}
