/*
 * Shows featured hospitals in two containers fetched from FeaturedApi for the device's stored
 * coordinates. The first container gets one tile per hospital in a single run, and the second gets
 * tiles grouped into rows of two. A tile shows a name and an image when the hospital has a menu
 * image or a main image, and a name and address otherwise. Each tile carries its HospitalDao as a
 * tag, and a shared click listener hands that object to the registered selection listener. Loads
 * start from setProgressBarListener or the refresh menu item. The API callbacks drive the host's
 * progress indicator.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import id.gits.Hospital.Singapore.apis.FeaturedApi;
import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.utils.OnItemListSelectedListener;
import id.gits.Hospital.Singapore.utils.SetProgressBarListener;
import id.gits.Hospital.Singapore.utils.Utils;
import id.gits.Hospital.Singapore.view.FeaturedTextView;
import id.gits.Hospital.Singapore.view.FeaturedView;

import java.util.List;

public class FeaturedFragment extends Fragment {

	/**
	 * Host activity captured in onAttach. It is the context for the API, the location lookups, the
	 * toasts and every tile built here.
	 */
	Activity act;
	ImageLoader imageLoader;
	FeaturedApi featuredApi;
	/**
	 * Found in onCreateView. The first takes tiles directly, and the second takes row layouts of
	 * up to two tiles.
	 */
	private LinearLayout layoutFeatured1, layoutFeatured2;
	private OnItemListSelectedListener onItemListSelectedListener;
	private SetProgressBarListener setProgressBarListener;

	public void setOnListItemClickListener(OnItemListSelectedListener onItemListSelectedListener) {
		this.onItemListSelectedListener = onItemListSelectedListener;
	}
	
	/**
	 * This setter also starts the first load, so it must be called after onActivityCreated has
	 * created featuredApi. The listener has to be in place before any API callback, because every
	 * callback uses it.
	 */
	public void setProgressBarListener(SetProgressBarListener setProgressBarListener) {
		this.setProgressBarListener = setProgressBarListener;
		updateContent();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		act = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_featured, container, false);

		layoutFeatured1 = (LinearLayout) v.findViewById(R.id.layout_featured_1);
		layoutFeatured2 = (LinearLayout) v.findViewById(R.id.layout_featured_2);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		imageLoader = ImageLoader.getInstance();
		// apiResultListener is a field initialised with the instance, so it already exists when
		// passed here.
		featuredApi = new FeaturedApi(act, apiResultListener);

	}

	public void updateContent() {
		// Results come back through apiResultListener, which fills both containers.
		featuredApi.callApi(Utils.getMyLatitude(act), Utils.getMyLongitude(act));
	}

	FeaturedApi.ApiResultListener apiResultListener = new FeaturedApi.ApiResultListener() {

		@Override
		public void onApiResultError(String errorMessage) {
			// The indicator is turned off before the message so a failed load does not leave the
			// refresh spinner running.
			setProgressBarListener.setProgressBar(false);
			Toast.makeText(act, errorMessage, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onApiPreCall() {
			setProgressBarListener.setProgressBar(true);
		}

		@Override
		public void onApiResultOk(List<HospitalDao> restaurants1, List<HospitalDao> restaurants2) {
			setProgressBarListener.setProgressBar(false);
			initFeatured1(restaurants1);
			initFeatured2(restaurants2);
		}
		
		private void initFeatured1(List<HospitalDao> listRestaurantDaos){
			
			// Old tiles are removed only when the new list has items, so an empty result keeps the
			// previous content. A null list or layout throws here, and the catch returns without
			// changing anything.
			try{
				if (listRestaurantDaos.size() > 0) {
					layoutFeatured1.removeAllViews();
				}
			}catch (NullPointerException e) {
				return;
			}

			for (int i = 0; i < listRestaurantDaos.size(); i++) {
				HospitalDao resto = listRestaurantDaos.get(i);

				// The image tile is chosen when either image name is non-empty, and the menu image
				// wins. Example: menu_image "" and image "x.jpg" take the else branch below and
				// build the path with getImageRestoPath.
				if ((resto.getMenu_image() != null && !resto.getMenu_image().equals("")) || (resto.getImage() != null && !resto.getImage().equals(""))) {
					String imagePath = "";
					if (resto.getMenu_image() != null && !resto.getMenu_image().equals("")) {
						imagePath = Utils.getImageMenuRestoPath(resto.getId() + "", resto.getMenu_image());
					} else {
						imagePath = Utils.getImageRestoPath(resto.getId() + "", resto.getImage());
					}

					FeaturedView featuredView = new FeaturedView(act);
					featuredView.initView(act, 160);
					featuredView.setRestoName(resto.getName());
					featuredView.setRestoImage(imagePath);
					// The tag is what onFeaturedClickListener passes on when the tile is tapped.
					featuredView.setTag(resto);
					featuredView.setOnClickListener(onFeaturedClickListener);
					layoutFeatured1.addView(featuredView);
				} else {
					FeaturedTextView featuredView = new FeaturedTextView(act);
					featuredView.initView(act, 160);
					featuredView.setRestoText(resto.getName(), resto.getAddress());
					featuredView.setTag(resto);
					featuredView.setOnClickListener(onFeaturedClickListener);
					layoutFeatured1.addView(featuredView);
				}
			}
			
		}
		
		private void initFeatured2(List<HospitalDao> listRestaurantDaos){
			
			// Holds the current row. It is created at each even index and reused for the following
			// odd index.
			LinearLayout linearLayout = null;

			try{
				if (listRestaurantDaos.size() > 0) {
					layoutFeatured2.removeAllViews();
				}
			}catch (NullPointerException e) {
				return;
			}

			// Items are laid out in rows of two
			for (int i = 0; i < listRestaurantDaos.size(); i++) {
				// A new row starts at each even index and is attached after the odd index that
				// follows, or after the last item. With 5 items, rows 0–1, 2–3 and 4 are attached.
				if (i % 2 == 0) {
					linearLayout = new LinearLayout(act);
				}

				HospitalDao resto = listRestaurantDaos.get(i);

				if ((resto.getMenu_image() != null && !resto.getMenu_image().equals("")) || (resto.getImage() != null && !resto.getImage().equals(""))) {

					String imagePath = "";
					if (resto.getMenu_image() != null && !resto.getMenu_image().equals("")) {
						imagePath = Utils.getImageMenuRestoPath(resto.getId() + "", resto.getMenu_image());
					} else {
						imagePath = Utils.getImageRestoPath(resto.getId() + "", resto.getImage());
					}

					FeaturedView featuredView = new FeaturedView(act);
					// Same tile choice as initFeatured1, but initView gets 120 here instead of
					// 160.
					featuredView.initView(act, 120);
					featuredView.setRestoName(resto.getName());
					featuredView.setRestoImage(imagePath);
					featuredView.setTag(resto);
					featuredView.setOnClickListener(onFeaturedClickListener);
					linearLayout.addView(featuredView);

				} else {
					FeaturedTextView featuredView = new FeaturedTextView(act);
					featuredView.initView(act, 120);
					featuredView.setRestoText(resto.getName(), resto.getAddress());
					featuredView.setTag(resto);
					featuredView.setOnClickListener(onFeaturedClickListener);
					linearLayout.addView(featuredView);
				}

				if (i % 2 == 1 || i == listRestaurantDaos.size() - 1) {
					layoutFeatured2.addView(linearLayout);
				}
			}
			
		}

	};

	/**
	 * Shared by every tile. setOnListItemClickListener must have been called before any tile is
	 * tapped.
	 */
	private View.OnClickListener onFeaturedClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onItemListSelectedListener.onItemListSelected((HospitalDao) v.getTag());
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			updateContent();
			break;

		default:
			result = false;
			break;
		}
		return result;
	}

}
