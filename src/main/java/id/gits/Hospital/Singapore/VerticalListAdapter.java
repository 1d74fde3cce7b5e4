/*
 * Builds a vertical list of cities in which each row has a title and a horizontal strip of that
 * city's hospitals. data and ListTitle are parallel lists indexed by row position. Tapping a
 * hospital shows it in the browse_detail_frag fragment when that fragment is present, with this
 * adapter as its progress listener. Otherwise it opens HospitalDetailActivity with the hospital
 * passed as JSON. setProgressBar swaps the refresh menu item's action view.
 */
package id.gits.Hospital.Singapore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.devsmart.android.ui.HorizontalListView;
import com.google.gson.Gson;

import id.gits.Hospital.Singapore.adapter.HorizontalListViewAdapter;
import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.dao.KotaDao;
import id.gits.Hospital.Singapore.utils.SetProgressBarListener;

import java.util.ArrayList;

public class VerticalListAdapter extends BaseAdapter implements
SetProgressBarListener {

	/**
	 * data.get(i) holds the hospitals of city ListTitle.get(i); getCount uses data, so ListTitle
	 * must be at least as long.
	 */
	final  ArrayList<ArrayList<HospitalDao>> data;
	final MenuItem refreshMenuItem;
	final BrowseFragment fragment;
	final ArrayList<KotaDao> ListTitle;
	final FragmentActivity activity;

	public VerticalListAdapter(MenuItem refreshMenuItem,ArrayList<ArrayList<HospitalDao>> data, FragmentActivity activity,
			ArrayList<KotaDao> ListTitle, BrowseFragment fragment) {

		this.data = data;
		this.refreshMenuItem = refreshMenuItem;
		this.fragment = fragment;
		this.ListTitle = ListTitle;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {

		return data.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {

		// Ids start from 1: row 0 has id 1.
		return arg0+1;
	}

	@Override
	public View getView(final int position, View groupView, ViewGroup parent) {

		final View itemListView;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		itemListView = inflater.inflate(R.layout.horizontal_list_layout,null);
		final HorizontalListView listRegional = (HorizontalListView) itemListView.findViewById(R.id.RegionList);
		TextView txtTitle = (TextView) itemListView.findViewById(R.id.txtTitle);
		txtTitle.setText(ListTitle.get(position).getNamaKota());

		// The strip adapter gets this city's hospitals and the city id as a string.
		HorizontalListViewAdapter adapter = new HorizontalListViewAdapter(
				data.get(position), activity,ListTitle.get(position).getId()+"");
		// Returning false leaves drag events unconsumed.
		listRegional.setOnDragListener(new View.OnDragListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onDrag(View arg0, DragEvent arg1) {

				return false;
			}
		});
		listRegional.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> view, View arg1, int childPosition, long arg3) {
				try{
					// A null result means there is no detail pane in this layout, so the hospital
					// opens in its own activity.
					HospitalDetailFragment detailFrag = (HospitalDetailFragment)fragment.getFragmentManager().findFragmentById(R.id.browse_detail_frag);
					if(detailFrag == null || activity == null){

						Intent intent = new Intent(fragment.getSherlockActivity(), HospitalDetailActivity.class);
						// The tapped hospital is found by row and then by position in the strip,
						// serialized with Gson under "restaurant", with distance display turned
						// off.
						String restaurantJSON = new Gson().toJson(data.get(position).get(childPosition));
						intent.putExtra("restaurant", restaurantJSON);
						intent.putExtra("showDistance", false);
						fragment.startActivity(intent);

					}else{
						// The progress listener is set before updateContent so that the detail
						// load can drive the refresh indicator.
						detailFrag.setProgressBarListener(VerticalListAdapter.this);
						detailFrag.updateContent(data.get(position).get(childPosition), false);
					}
				}catch(Exception e){

				}
			}
		});

		listRegional.setAdapter(adapter);


		return itemListView;
	}

	@Override
	public void setProgressBar(boolean isVisible) {
		// With no refresh item this does nothing. true shows the progress layout as the action
		// view, and false clears it.
		if(refreshMenuItem != null){
			if(isVisible){
				refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);

			}else{
				refreshMenuItem.setActionView(null);
			}

		}
	}

}
