/*
 * Shows a paged list of hospitals near the stored device position and can swap it for keyword
 * search results; each visible row can carry a compass needle turned toward that hospital. Both
 * APIs report through one shared result listener, which appends to the restaurants list that the
 * adapter reads. The endless scroll listener advances currentPage and previousTotal and asks for
 * the next page as the user nears the bottom. A host must set the click listener and call a
 * callData overload once the view exists, because the loading and result paths use the list view,
 * the adapter and setProgressBarListener. Readings delivered to sensorEventListener update azimuth
 * and rotate the compass images, and a background geocoder lookup fills the address header.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import id.gits.Hospital.Singapore.apis.HospitalListApi;
import id.gits.Hospital.Singapore.apis.HospitalSearchApi;
import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.utils.OnItemListSelectedListener;
import id.gits.Hospital.Singapore.utils.SetProgressBarListener;
import id.gits.Hospital.Singapore.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HospitalListFragment extends ListFragment {

	private Activity ctx;
	private OnItemListSelectedListener onItemListSelectedListener;
	private HospitalListApi restaurantListApi;
	private HospitalSearchApi restaurantSearchApi;
	private MyAdapter adapter;
	private SetProgressBarListener setProgressBarListener;
	private TextView tvAddress;
	/**
	 * Written on the geocoder thread and then read inside the runnable posted to the UI thread.
	 */
	String addressLine = "";
	private List<HospitalDao> restaurants = new ArrayList<HospitalDao>();
	/**
	 * Set by a reset so that the next successful result clears the old rows before appending. The
	 * old rows stay visible while the request is loading.
	 */
	boolean isResetProcessing;
	EndlessScrollListener endlessScrollListener;
	/**
	 * Pages already received, as counted by the scroll listener. Requests ask for currentPage + 1,
	 * so the first request asks for page 1.
	 */
	private int currentPage = 0;
	/**
	 * Item count at the last page arrival. The scroll listener treats any larger total as a newly
	 * arrived page.
	 */
	private int previousTotal = 0;

	SensorManager sensorManager;
	SensorEventListener sensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// get the angle around the z-axis rotated
			azimuth = event.values[0];
			// Declination at the stored position turns the magnetic heading into a true-north
			// heading. The stored coordinates are strings, so they pass through Double to float.
			GeomagneticField geoField = new GeomagneticField(Double
					.valueOf(Utils.getMyLatitude(ctx)).floatValue(), Double
					.valueOf(Utils.getMyLongitude(ctx)).floatValue(), Double
					.valueOf(Utils.getMyAltitude(ctx)).floatValue(),
					System.currentTimeMillis());
			azimuth += geoField.getDeclination();
			// Keeps the value below 360; for example, 355 + 10 = 365 becomes 5. Java's % keeps the
			// sign, so a negative sum stays negative.
			azimuth = azimuth % 360;
			compassUpdate();
		}
	};

	Location myLocation;

	/**
	 * Heading in degrees, shared between the sensor callback and compassUpdate.
	 */
	float azimuth;

	// ================================================ initialitation

	/**
	 * 
	 * @param onItemListSelectedListener
	 *            implemented interface to listen when list is selected
	 */
	public void setOnListItemClickListener(
			OnItemListSelectedListener onItemListSelectedListener) {
		this.onItemListSelectedListener = onItemListSelectedListener;
	}

	/**
	 * 
	 * @param setProgressBarListener
	 *            implemented interface to set progress bar
	 */
	public void callData(SetProgressBarListener setProgressBarListener) {
		this.setProgressBarListener = setProgressBarListener;
		// Requests the next page of the nearby list without clearing; on a fresh fragment this is
		// page 1.
		updateContent(false);
	}

	/**
	 * 
	 * @param key
	 * @param setProgressBarListener
	 *            implemented interface to set progress bar
	 */
	public void callData(String key, SetProgressBarListener setProgressBarListener) {
		this.setProgressBarListener = setProgressBarListener;
		// A non-null keyword switches updateContent to the unpaged search branch.
		updateContent(false, key);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every API, Utils call and geocoder use reads ctx. onAttach runs before onCreate, so ctx
		// is set by the time onCreate needs it.
		this.ctx = activity;
	}

	/**
	 * 
	 * @param isFromTop
	 *            is must be reset (data)
	 */
	public void updateContent(boolean isFromTop) {
		updateContent(isFromTop, null);
	}

	/**
	 * 
	 * @param isFromTop
	 *            is must be reset (data)
	 * @param keyword
	 *            keyword to search
	 */
	public void updateContent(boolean isFromTop, String keyword) {
		
		// Zeroing both counters makes the next request ask for page 1 and lets the scroll listener
		// count the next growth as a new page.
		if (isFromTop) {
			currentPage = 0;
			previousTotal = 0;
			isResetProcessing = true;
			getListView().setSelection(0);
		}

		if (keyword == null) {
			if (restaurantListApi == null)
				restaurantListApi = new HospitalListApi(ctx, apiResultListener);
			// A new scroll listener, which starts loading, is attached on the first non-search load
			// and on each reset, so that paging resumes after a search.
			if (endlessScrollListener == null || isFromTop)
			{
				endlessScrollListener = new EndlessScrollListener();
				getListView().setOnScrollListener(endlessScrollListener);
				
			}
			// The page number is one-based: currentPage 0 requests page 1.
			restaurantListApi.callApi(Utils.getMyLatitude(ctx),
					Utils.getMyLongitude(ctx), currentPage + 1);
		} else {
			// Search results are not paged. Scrolling no longer triggers loads, and the rows are
			// cleared at once instead of waiting for the result.
			getListView().setOnScrollListener(null);
			restaurants.clear();
			adapter.notifyDataSetChanged();
			
			if (restaurantSearchApi == null)
				restaurantSearchApi = new HospitalSearchApi(ctx,
						apiResultListener);
			restaurantSearchApi.callApi(Utils.getMyLatitude(ctx),
					Utils.getMyLongitude(ctx), keyword);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorManager = (SensorManager) ctx
				.getSystemService(Context.SENSOR_SERVICE);
		myLocation = new Location("myLocation");
		// Double.parseDouble throws if a stored coordinate is null or not a number, so onCreate
		// needs stored coordinates.
		myLocation.setLatitude(Double.parseDouble(Utils.getMyLatitude(ctx)));
		myLocation.setLongitude(Double.parseDouble(Utils.getMyLongitude(ctx)));
		myLocation.setAltitude(Double.parseDouble(Utils.getMyAltitude(ctx)));

	}

	@Override
	public void onResume() {
		super.onResume();
		sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onStop() {
		super.onStop();
		sensorManager.unregisterListener(sensorEventListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_restaurant_list, container, false);
		
		tvAddress = (TextView) v.findViewById(R.id.tv_address);
		// The adapter must exist before any updateContent call, because the search branch and the
		// result listener notify it.
		adapter = new MyAdapter();
		setListAdapter(adapter);
		initAddressText();
		
		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	private void initAddressText() {

		if (Utils.getMyLatitude(ctx) != null
				&& Utils.getMyLongitude(ctx) != null)
			new Thread() {
				public void run() {
					Geocoder geocoder = new Geocoder(ctx);

					List<Address> list;
					// Any lookup or parse failure is swallowed and leaves the header text
					// unchanged.
					try {
						list = geocoder.getFromLocation(
								Double.parseDouble(Utils.getMyLatitude(ctx)),
								Double.parseDouble(Utils.getMyLongitude(ctx)),
								1);
						if (list.size() > 0) {
							Address item = list.get(0);
							int maxAddressLineIndex = item
									.getMaxAddressLineIndex();
							addressLine = "";

							// Each line gets a ", " prefix; for example, with max index 1 the
							// result is ", A, B", and replaceFirst turns the shown text into "Near
							// A, B".
							for (int j = 0; j <= maxAddressLineIndex; j++) {
								addressLine += ", " + item.getAddressLine(j);
							}

							ctx.runOnUiThread(new Runnable() {
								public void run() {
									tvAddress.setText("Near "
											+ addressLine.replaceFirst(", ", ""));
								}
							});
						}
					} catch (Exception e) {
					}
				}
			}.start();

	}

	/** get a listener when api process called */
	private HospitalListApi.ApiResultListener apiResultListener = new HospitalListApi.ApiResultListener() {

		@Override
		public void onApiResultOk(List<HospitalDao> restaurantsDao) {

			// An empty page puts a message in the empty view and hides its spinner. The rows are
			// still processed below, so a reset with no results ends with an empty list.
			if (restaurantsDao.size() == 0) {
				try {
					((TextView) getListView().getEmptyView().findViewById(
							R.id.tv_empty)).setText("There is no Hospital");
					((ProgressBar) getListView().getEmptyView().findViewById(
							R.id.progress_empty)).setVisibility(View.GONE);
				} catch (Exception e) {
					Toast.makeText(ctx,
							"Error On Generating View", Toast.LENGTH_LONG)
							.show();
				}
			}

			// Clearing only here lets a reset swap the old rows for the new ones in a single
			// adapter refresh.
			if (isResetProcessing) {
				restaurants.clear();
				isResetProcessing = false;
			}

			setProgressBarListener.setProgressBar(false);

			restaurants.addAll(restaurantsDao);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onApiResultError(String errorMessage) {
			setProgressBarListener.setProgressBar(false);
			Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onApiPreCall() {
			// Runs before each request: the host's progress is turned on and the empty view shows
			// a spinner with "Loading".
			setProgressBarListener.setProgressBar(true);
			((TextView) getListView().getEmptyView().findViewById(
					R.id.tv_empty)).setText("Loading");
			((ProgressBar) getListView().getEmptyView().findViewById(
					R.id.progress_empty)).setVisibility(View.VISIBLE);
		}
	};

	/**
	 * loading starts true, so the first growth past previousTotal 0 is counted as page 1 arriving.
	 * While a reset waits for its first page, the old rows still shown are not counted.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		private int visibleThreshold = 5;
		private boolean loading = true;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: 10 rows arrive with previousTotal 0, so loading becomes false,
			// previousTotal 10 and currentPage 1. With 6 rows visible from position 0, 10 - 6 = 4
			// is at most 5 + 0, so page 2 is requested.
			if (loading) {
				if (totalItemCount > previousTotal && !isResetProcessing) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
				// near the end of the list: load the next page
				updateContent(false);
				// Blocks repeat requests until the total grows again. A page that adds no rows
				// leaves the total unchanged, so no further page is requested.
				loading = true;

			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	// ================================================ adapter

	private class MyAdapter extends BaseAdapter {
		ImageLoadingListener animateFirstListener = new GITSApplication.AnimateFirstDisplayListener();
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ImageLoader imageLoader = ImageLoader.getInstance();

		public MyAdapter() {
		}

		@Override
		public int getCount() {
			// The adapter reads restaurants directly, so every change needs notifyDataSetChanged.
			return restaurants.size();
		}

		@Override
		public Object getItem(int position) {
			return restaurants.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A recycled row view is reused and only its contents are rebound.
			if (v == null) {
				v = inflater.inflate(R.layout.row_restaurant, null);
			}

			TextView tvName = (TextView) v.findViewById(R.id.resto_name);
			TextView tvAddress = (TextView) v.findViewById(R.id.resto_address);
			TextView tvReviewCount = (TextView) v
					.findViewById(R.id.resto_review_count);
			TextView tvDistance = (TextView) v
					.findViewById(R.id.resto_distance);
			ImageView ivLogo = (ImageView) v.findViewById(R.id.resto_image);

			HospitalDao item = (HospitalDao) getItem(position);

			tvName.setText(item.getName());
			tvAddress.setText(item.getAddress());
			// The distance arrives as a string; a non-numeric value throws NumberFormatException
			// here.
			Float f = Float.parseFloat(item.getDistance());
			tvDistance
					.setText(Utils.formatDistance(f) + " km");

			// A count of 1 shows "1 review" and a count of 3 shows "3 reviews"; a count of 0 hides
			// the label.
			if (item.getReview_count() > 0) {
				tvReviewCount.setText(item.getReview_count()
						+ (item.getReview_count() > 1 ? " reviews" : " review"));
				tvReviewCount.setVisibility(View.VISIBLE);
			} else
				tvReviewCount.setVisibility(View.GONE);

			// The URL is built from the id and image name; a null or empty name hides the logo.
			if (item.getImage() != null && !item.getImage().equals("")) {
				imageLoader.displayImage(
						Utils.getImageRestoPath(item.getId(), item.getImage()),
						ivLogo, animateFirstListener);
				ivLogo.setVisibility(View.VISIBLE);
			} else
				ivLogo.setVisibility(View.GONE);

			tvName.setText(item.getName());

			return v;
		}

	}

	// ================================================ compass

	public void compassUpdate() {
		// Any failure, such as a row not yet laid out or an unparsable coordinate, is swallowed
		// and leaves the compasses as they were.
		try {
			Location poiLocation = new Location("poiLocation");
			Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_compass);

			// The child index comes from the adapter position minus the first visible position,
			// adjusted for header views.
			for (int i = getListView().getFirstVisiblePosition(); i <= getListView()
					.getLastVisiblePosition(); i++) {
				HospitalDao item = (HospitalDao) getListView()
						.getItemAtPosition(i);
				int firstPosition = getListView().getFirstVisiblePosition()
						- getListView().getHeaderViewsCount();

				ImageView compassView = (ImageView) getListView()
						.getChildAt(i - firstPosition).findViewById(
								R.id.resto_compass);

				poiLocation.setLatitude(Double.parseDouble(item.getLat()));
				poiLocation.setLongitude(Double.parseDouble(item.getLng()));
				// The needle, drawn pointing up, turns clockwise by bearing minus heading; for
				// example, azimuth 30 and bearing 90 give 60 degrees.
				float CompassHeading = myLocation
						.bearingTo(poiLocation) - azimuth;

				rotateImageView(compassView, bitmapOrg, CompassHeading);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each call builds a new bitmap. createBitmap with a rotation matrix sizes the new bitmap to
	 * the rotated bounds, and CENTER shows it unscaled.
	 */
	private void rotateImageView(ImageView imageView, Bitmap bitmapOrg,
			float rotate) {
		DisplayMetrics dm = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		Matrix matrix = new Matrix();
		// The sign is kept; for example, -400 becomes -40.
		matrix.postRotate(rotate % 360);

		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,
				height, matrix, true);
		imageView.setImageDrawable(new BitmapDrawable(getResources(),
				rotatedBitmap));
		imageView.setScaleType(ImageView.ScaleType.CENTER);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes restaurants directly. The listener must be set before the first
		// click, or the call throws.
		onItemListSelectedListener.onItemListSelected(restaurants.get(position));
	}

}
