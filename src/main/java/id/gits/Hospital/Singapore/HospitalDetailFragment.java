/*
 * Shows one hospital's details in a fragment and wires up its action buttons. updateContent fills
 * the views from a HospitalDao, then starts a menu API call and a review API call. Their listeners
 * fill the menus list, which a ViewPager of MenuFragment pages shows, and the harps list, which
 * initReviewView inflates into the review section. Both calls share one progress indicator through
 * SetProgressBarListener: each pre-call switches it on, and checkProgressBar switches it off once
 * both loaded flags are set. A review delete goes through ReviewDeleteApi, whose success removes
 * the item by index and rebuilds the list.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import id.gits.Hospital.Singapore.apis.HospitalMenuApi;
import id.gits.Hospital.Singapore.apis.HospitalReviewApi;
import id.gits.Hospital.Singapore.apis.ReviewDeleteApi;
import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.dao.MenuDao;
import id.gits.Hospital.Singapore.dao.ReviewDao;
import id.gits.Hospital.Singapore.utils.Constants;
import id.gits.Hospital.Singapore.utils.SetProgressBarListener;
import id.gits.Hospital.Singapore.utils.Utils;
import id.gits.Hospital.Singapore.view.FlowLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class HospitalDetailFragment extends Fragment implements OnClickListener{
	
	/**
	 * Set in onAttach and used as the context in onCreateView, so the fragment must be attached
	 * before its view is built.
	 */
	Activity activity;
	LayoutInflater inflater;
	TextView tvName, tvAddress, tvPrice, tvDistance;
	ImageView iv_link;
	ImageView iv_phone, ivLogo, ivMap;
	WebView tvDescription, tvInfo;
	ViewPager mPager;
	LinearLayout layoutMenu,layoutReviewContent,layoutReview;
	ImageLoader imageLoader;
	/**
	 * Each flag is cleared in its API's pre-call and set again on a result or an error, so
	 * checkProgressBar hides the indicator only after both calls have finished.
	 */
	boolean isMenuLoaded;
	private PagerAdapter mMenuAdapter;
	/**
	 * Reviews for the current hospital. The review pre-call clears it and a successful result
	 * refills it; a successful delete removes one entry. initReviewView renders it in list order.
	 */
	List<ReviewDao> harps = new ArrayList<ReviewDao>();
	/**
	 * The hospital currently shown. It stays null until the first updateContent, and the click
	 * handlers, the share and report texts and the review refresh all read it.
	 */
	HospitalDao resto;
	HospitalReviewApi restaurantReviewApi ;
	ReviewDeleteApi reviewDeleteApi;
	/**
	 * The backing list for MenuPagerAdapter: the menu pre-call clears it, and a successful result
	 * adds the new items before notifying the adapter.
	 */
	List<MenuDao> menus = new ArrayList<MenuDao>();
	HospitalMenuApi restaurantMenuApi;
	View layoutFacility;
	boolean isReviewLoaded = false;
	private SetProgressBarListener setProgressBarListener;
	private RatingBar rateBar; 
	
	public void onStart()
	{
	   super.onStart();
	}
	@Override
	public void onStop() {
	   super.onStop();
	}

	/**
	 * Must be called before updateContent, because both API pre-calls call setProgressBar on this
	 * listener directly.
	 */
	public void setProgressBarListener(SetProgressBarListener setProgressBarListener){
		this.setProgressBarListener  = setProgressBarListener;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity=activity;
	}
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is returned uninflated of content; updateContent later makes layout_root
		// visible and fills the fields.
		View v = inflater.inflate(R.layout.fragment_restaurant_detail, container,false);
		
		this.inflater = inflater;
		tvName = (TextView) v.findViewById(R.id.resto_name);
		rateBar = (RatingBar)v.findViewById(R.id.rating_bar);
		tvAddress = (TextView) v.findViewById(R.id.resto_address);
		tvPrice = (TextView) v.findViewById(R.id.resto_price);
		tvDistance = (TextView) v.findViewById(R.id.resto_distance);
		iv_phone = (ImageView) v.findViewById(R.id.ivresto_phone);
		iv_link = (ImageView) v.findViewById(R.id.ivresto_link);
		
		
		tvDescription = (WebView) v.findViewById(R.id.resto_description);
		tvInfo = (WebView) v.findViewById(R.id.resto_info);
		ivLogo = (ImageView) v.findViewById(R.id.resto_logo);
		ivMap = (ImageView) v.findViewById(R.id.resto_map);
		ivMap.setOnClickListener(this);
		mPager = (ViewPager) v.findViewById(R.id.pager);
		
		
		layoutReview = (LinearLayout) v.findViewById(R.id.layout_review);
		layoutReviewContent = (LinearLayout) v.findViewById(R.id.layout_review_content);
		
		
		layoutMenu= (LinearLayout) v.findViewById(R.id.layout_menu);
		layoutFacility = v.findViewById(R.id.layout_facility);
	
		// The map image and these five buttons all route to this fragment's onClick, which
		// switches on the view id.
		v.findViewById(R.id.btn_add_review).setOnClickListener(this);
		v.findViewById(R.id.btn_share).setOnClickListener(this);
		v.findViewById(R.id.btn_direction).setOnClickListener(this);
		v.findViewById(R.id.btn_report).setOnClickListener(this);
		v.findViewById(R.id.btn_edit).setOnClickListener(this);
		
		tvAddress.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_left));
		
		
		// Uses the fragment's FragmentManager. The adapter reads the shared menus list, so it
		// shows nothing until the menu API returns items.
		mMenuAdapter = new MenuPagerAdapter(getFragmentManager());
		mPager.setAdapter(mMenuAdapter);
		
		// Both API objects report back through the listener fields declared further down, which
		// are already set when this line runs.
		restaurantReviewApi = new HospitalReviewApi(activity, reviewsApiListener);
		restaurantMenuApi = new HospitalMenuApi(activity, menusApiListener);
		imageLoader = ImageLoader.getInstance();
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here rather than in onCreateView. Review delete buttons only exist after reviews
		// load, and that happens after this point.
		reviewDeleteApi  = new ReviewDeleteApi(activity, reviewDeleteListener);
	}
	
	/**
	 * Shorthand that always shows the distance and rating.
	 */
	public void updateContent(HospitalDao resto)
	{
		updateContent(resto, true);
	}
	
	/**
	 * Needs the view to exist, since getView() is dereferenced directly, and needs
	 * setProgressBarListener to have been set. Calling it again for another hospital replaces the
	 * content and starts fresh menu and review requests.
	 */
	public void updateContent(final HospitalDao resto, boolean showDistance)
	{
		// A non-null resto means a hospital was already shown, so the analytics session is ended
		// and restarted for the new one; the first call skips this.
		if(this.resto !=null )
		{
			FlurryAgent.onEndSession(activity);
			FlurryAgent.onStartSession(activity, "YOUR_FLURRY_API_KEY");
		}
		getView().findViewById(R.id.layout_root).setVisibility(View.VISIBLE);
		this.resto = resto;
		tvName.setText(resto.getName());
		tvAddress.setText(resto.getAddress());
		
		// The rating bar is filled from getRating_count as it stands; it is hidden later when
		// showDistance is false.
		rateBar.setRating(resto.getRating_count());
		if(resto.getContact()!=null && !resto.getContact().equals("")){
			getView().findViewById(R.id.view_separator).setVisibility(View.VISIBLE);
			iv_phone.setVisibility(View.VISIBLE);
			iv_phone.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:"+resto.getContact()));
					startActivity(callIntent);
				}
			});
		}
		else
		{
			getView().findViewById(R.id.view_separator).setVisibility(View.GONE);
			iv_phone.setVisibility(View.GONE);
		}
		// The default format prints the price unchanged. The loop replaces it with the format of a
		// LIST_CURRENCY entry whose value matches the currency. It does not break, so the last
		// matching entry wins.
		String strCurrFormat="%1$s";
		for (int i = 0; i < Constants.LIST_CURRENCY.size(); i++) {
			if(resto.getCurrency().equals(Constants.LIST_CURRENCY.get(i).get("value")))
			{
				strCurrFormat = Constants.LIST_CURRENCY.get(i).get("format");
			}
		}
		// A price counts as missing when it is null or exactly "0". With only min "50" set, the
		// text becomes "Price: > 50" under the default format; with only max "80" set, it becomes
		// "Price: < 80"; with neither, the line is hidden.
		if( resto.getMinprice() ==null || resto.getMinprice().equals("0") || resto.getMaxprice() ==null || resto.getMaxprice().equals("0")){
			
			if(resto.getMinprice() !=null && !resto.getMinprice().equals("0"))
			{
				tvPrice.setText("Price: > "+String.format(strCurrFormat, resto.getMinprice()));
				tvPrice.setVisibility(View.VISIBLE);
			}
			else if(resto.getMaxprice() !=null && !resto.getMaxprice().equals("0"))
			{
				tvPrice.setText("Price: < "+String.format(strCurrFormat, resto.getMaxprice()));
				tvPrice.setVisibility(View.VISIBLE);
			}
			else
			{
				tvPrice.setVisibility(View.GONE);
			}
		}else{
			// Both bounds are present here. For example, min "20" and max "80" give "Price: 20 -
			// 80" under the default format.
			tvPrice.setText("Price: "+String.format(strCurrFormat, resto.getMinprice())+" - "+String.format(strCurrFormat, resto.getMaxprice()));
			tvPrice.setVisibility(View.VISIBLE);
		}
		
		// An empty or null distance leaves the distance text unchanged. Otherwise it is parsed as
		// a float and passed through Utils.formatDistance with " km" appended.
		if(showDistance){
			if(resto.getDistance() != null && !resto.getDistance().equals("")) {
				Float f = Float.parseFloat(resto.getDistance());
				tvDistance.setText(Utils.formatDistance(f)+ " km");
			}
		}
		else
		{
			// With showDistance false, both the distance and the rating bar are hidden. Neither is
			// made visible again in this method, so they stay hidden for later calls that pass
			// true.
			rateBar.setVisibility(View.GONE);
			tvDistance.setVisibility(View.GONE);
		}
		
		if(resto.getLinks() != null && !resto.getLinks().equals("")) {
			iv_link.setVisibility(View.VISIBLE);
			iv_link.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						if(resto.getLinks().contains("@")) {
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{resto.getLinks()});
							getActivity().startActivity(emailIntent);
						}
						else {
							Intent link;
							if(!resto.getLinks().contains("http://") && !resto.getLinks().contains("https://")) {
								 link = new Intent(Intent.ACTION_VIEW,Uri.parse("http://" +resto.getLinks()));
							}
							else {
								 link = new Intent(Intent.ACTION_VIEW,Uri.parse(resto.getLinks()));
							}
					 		getActivity().startActivity(link);
						}
					}
					catch(Exception e) {
						// Any failure, such as no activity able to handle the intent, ends in this
						// toast instead of a crash.
						Toast.makeText(getActivity(), "Error opening page", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		else {
			iv_link.setVisibility(View.GONE);
		}
		
		
		// The description HTML is wrapped in a body with zero margin and padding, so it lines up
		// with the native views. JavaScript is switched off before loading.
		if(resto.getAbout()!=null && !resto.getAbout().equals("")){
			tvDescription.getSettings().setJavaScriptEnabled(false);
			tvDescription.loadData("<html><body style='margin:0;padding:0;'>"+resto.getAbout()+"</body></html>", "text/html", "utf-8");
			tvDescription.setVisibility(View.VISIBLE);
		}
		else
		{
			tvDescription.setVisibility(View.GONE);
		}
		
		if(resto.getInfo()!=null && !resto.getInfo().equals("")){
			tvInfo.getSettings().setJavaScriptEnabled(false);
			// The info HTML is centred and loaded with a null base URL. An empty or null value
			// hides the view instead.
			tvInfo.loadDataWithBaseURL(null, "<html><body style='margin:0;padding:0;'><center>"+resto.getInfo()+"</center></body></html>", "text/html", "UTF-8", null);
			tvInfo.setVisibility(View.VISIBLE);
		}
		else
		{
			tvInfo.setVisibility(View.GONE);
		}
		
		// A static map request centred on the hospital at zoom 16 and 500x250 pixels, with one
		// marker at the same coordinates. Utils.setBitmapFromURL puts the result into ivMap.
		String mapUrl =Constants.STATIC_MAP_URL+"?key=YOUR_MAPS_API_KEY&center="+resto.getLat()+","+resto.getLng()+"&zoom=16&size=500x250&maptype=roadmap&markers=icon:http://chart.googleapis.com/chart?chst=d_map_xpin_icon%26chld=pin_star%257Crestaurant%257CFF0000%257CFFFF00%7C"+resto.getLat()+","+resto.getLng()+"&sensor=false";
		Utils.setBitmapFromURL(activity, mapUrl, ivMap);
		
		// The literal string "null" counts as no image, along with null and empty.
		if(resto.getImage()!=null && !resto.getImage().equals("") && !resto.getImage().equals("null")){
			ivLogo.setVisibility(View.VISIBLE);
			imageLoader.displayImage(Utils.getImageRestoPath(resto.getId(),resto.getImage()), ivLogo, animateFirstListener);
		}
		else
		{
			ivLogo.setVisibility(View.GONE);
		}
		
		// The menu request starts before the facility and review sections are filled. Its pre-call
		// hides the menu section and clears menus until the result comes back.
		restaurantMenuApi.callApi(resto.getId());
		
		// The facility string "null" or an empty string hides the facility section.
		if(resto.getFacility().length() == 0 || resto.getFacility().equals("null")){
			layoutFacility.findViewById(R.id.layout_facility).setVisibility(View.GONE);
		}else{
			layoutFacility.findViewById(R.id.layout_facility).setVisibility(View.VISIBLE);
			FlowLayout fl_facility = (FlowLayout) getView().findViewById(R.id.fl_facility);
			// Clearing first keeps icons from earlier calls from piling up when another hospital
			// is shown.
			fl_facility.removeAllViews();
			// The facility string is a comma-separated list of codes. For example, "a,b" gives two
			// codes, and only codes found in Constants.MAP_FACILITY get an icon; unknown codes are
			// skipped silently.
			String[] arrFacility = resto.getFacility().split(",");
			for (int i = 0; i < arrFacility.length; i++) {
				if(Constants.MAP_FACILITY.get(arrFacility[i]) !=null){
					ImageView img = new ImageView(activity);
					img.setImageResource(Constants.MAP_FACILITY.get(arrFacility[i]).getIcon());
					
					// Each facility icon keeps a gap of 6 to the right and below.
					fl_facility.addView(img, new FlowLayout.LayoutParams(6,6));
				}
			}
		}
		
		// A second request, started right after the menu request. The progress indicator stays on
		// until both have reported back.
		restaurantReviewApi.callApi(resto.getId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens a geo URI centred on the hospital, with a query that puts a pin labelled with its
		// name at the same coordinates.
		case R.id.resto_map:
		    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
		    Uri.parse("geo:"+resto.getLat()+","+resto.getLng()+"?q="+resto.getLat()+","+resto.getLng()+"("+resto.getName()+")"));
		    startActivity(intent);
			break;
			
		// Adding a review or editing the hospital needs a logged-in user; otherwise the login
		// screen opens instead.
		case R.id.btn_add_review:
			if(Utils.isLoggedIn(activity)) {
				PostActivity.startThisActivity(activity,resto);
			}
			else {
				startActivity(new Intent(activity, LoginActivity.class));
			}
			break;
			
		case R.id.btn_share:
			
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "HospitalPix: " + resto.getName());
		    String link = Utils.getImageRestoPath(resto.getId(), resto.getImage());
		    // "unknown" is used as the city in the share text when getNama_kota is null.
		    String kota = "unknown";
		    if(resto.getNama_kota()!=null)
		    	kota = resto.getNama_kota();
		    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "HospitalPix :" + resto.getName() + " @ " + kota +"\n"+ link);
		    startActivity(Intent.createChooser(sharingIntent, "Share via"));
			break;
			
		// Builds a directions link from the device position stored by Utils to the hospital's
		// coordinates.
		case R.id.btn_direction:
			Intent direction = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?saddr="+Utils.getMyLatitude(activity)+","+Utils.getMyLongitude(activity)+"&daddr="+resto.getLat()+","+resto.getLng()));
			startActivity(direction); 
			break;
			
		case R.id.btn_edit:
			if(Utils.isLoggedIn(activity)) {
				SuggestHospitalActivity.startThisActivity(activity, true,resto); 
			}
			else {
				startActivity(new Intent(activity, LoginActivity.class));
			}
			break;
			
		// Prefills a report email whose subject carries the hospital id and name, so a report can
		// be traced to one record.
		case R.id.btn_report:
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@app-feedback.example"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[HOSPITALPIX SEA][Report]["+resto.getId()+"] " + resto.getName());
			startActivity(Intent.createChooser(emailIntent, "Report Hospital"));
			break;
			
		default:
			break;
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK with request code 50 acts here. It reloads the reviews for the current
		// hospital; every other result is ignored.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case 50:
				restaurantReviewApi.callApi(resto.getId());
				break;

			default:
				break;
			}
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Builds one MenuFragment page per entry in menus. Because getItemPosition returns
	 * POSITION_NONE, notifyDataSetChanged rebuilds every page instead of keeping stale ones.
	 */
	private class MenuPagerAdapter extends FragmentStatePagerAdapter {
	    public MenuPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int position) {
	        return new MenuFragment(menus.get(position));
	    }
	    
	    // Rebuild every page whenever the menu list changes
	    @Override
	    public int getItemPosition(Object object) {
	       return POSITION_NONE;
	    }

	    @Override
	    public int getCount() {
	        return menus.size();
	    }
	}
	/**
	 * One shared listener passes every image load in this fragment, the logo and each review
	 * image, to GITSApplication.AnimateFirstDisplayListener.
	 */
	ImageLoadingListener animateFirstListener = new GITSApplication.AnimateFirstDisplayListener();
	
	/**
	 * Rebuilds the whole review section from harps each time it is called. Removing all views
	 * first means a reload or a delete never leaves duplicate rows behind.
	 */
	private void initReviewView(){
		layoutReviewContent.removeAllViews();
		for (int i = 0; i < harps.size(); i++) {
			View v = inflater.inflate(R.layout.layout_review, null);
			TextView tvReviewComment = (TextView) v.findViewById(R.id.review_comment);
			TextView tvReviewUser = (TextView) v.findViewById(R.id.review_user);
			TextView tvReviewTime = (TextView) v.findViewById(R.id.review_time);
			ImageView ivReviewImage = (ImageView) v.findViewById(R.id.review_image);
			
			final Button btnComment = (Button) v.findViewById(R.id.btn_comment);
			Button btnReport = (Button) v.findViewById(R.id.btn_report_review);
			Button btnShare = (Button) v.findViewById(R.id.btn_share_review);
			ImageView btnDelete = (ImageView) v.findViewById(R.id.btn_delete);
			
			final ReviewDao item = harps.get(i);
			if(item.getImage()!=null && !item.getImage().equals("")){
				ivReviewImage.setVisibility(View.VISIBLE);
				imageLoader.displayImage(Utils.getImageReviewPath(item.getHospital_id(),item.getImage()), ivReviewImage, animateFirstListener);
			}else{
				ivReviewImage.setVisibility(View.GONE);
			}
			
			tvReviewComment.setText(item.getComment());
			TextView tv_time = (TextView) v.findViewById(R.id.review_time);
			tv_time.setText(item.getAdd_time());
			
			// A login that starts with "@" has that sign stripped, and one "@" is always added
			// back. So both "@ana" and "ana" show as "@ana".
			String username = "";
			if(item.getUser_login().startsWith("@")){
				username = item.getUser_login().substring(item.getUser_login().indexOf("@")+1);
			}else{ 
				username = item.getUser_login();
			}
			
			tvReviewUser.setText("@"+username);
			
			// The stored time is read as "yy-MM-dd HH:mm" in GMT and shown in the device's zone.
			// For example, 08:30 GMT shows as 16:30 on a device at GMT+8. If parsing fails, the
			// raw add_time set just above stays on screen.
			SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yy | HH:mm");
			sdf2.setTimeZone(TimeZone.getDefault());
			
			try {
				String reportDate = sdf2.format(sdf.parse(item.getAdd_time()));
				tvReviewTime.setText(reportDate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			// Label by count: 0 gives "Comment", 1 gives "1 Comment", and 5 gives "5 Comments".
			if(item.getCount_comment() == 0){
				btnComment.setText("Comment");
			}else if(item.getCount_comment() == 1){
				btnComment.setText("1 Comment");
			}else{
				btnComment.setText(item.getCount_comment()+" Comments");
			}
			
			OnClickListener btnCommentListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommentListActivity.startThisActivity(activity,item);
				}
			};
			
			btnComment.setOnClickListener(btnCommentListener);
			btnReport.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@app-feedback.example"});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[HOSPITALPIX SEA][Report Review]["+"Review Id:"+item.getId()+"][UserID : "+item.getUser_id()+"] "+resto.getName());
					startActivity(emailIntent);
				}
			});
			
			btnShare.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Hospital Pix: "+resto.getName());
					String link = Utils.getImageReviewPath(item.getHospital_id(), item.getImage());
					// The share text drops the image link when the review has no image, so only
					// the user and comment are sent.
					if(item.getImage() == null || item.getImage().equals("")){
						link = "";
					}
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "HospitalPix :\n"+item.getUser_login()+":\""+item.getComment()+"\"\n"+link);
					startActivity( Intent.createChooser(sharingIntent, "Share via"));
				}
			});
			
			// The index is captured per row so the delete call can report it back. Every rebuild
			// captures fresh indices, so after a delete they still match harps.
			final int pos = i;
			// The delete button appears only on reviews whose user id equals the logged-in user
			// id; on every other row it is hidden.
			if(item.getUser_id().equals(Utils.getLoggedUserId(activity))){
				btnDelete.setVisibility(View.VISIBLE);
				btnDelete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						AlertDialog.Builder alertDialogDeleteHarp = new AlertDialog.Builder(getActivity())
							.setTitle("Delete Post")
							.setMessage("Do you want to delete your post?")
							.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									reviewDeleteApi.callApi(item.getId(), pos);
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
						alertDialogDeleteHarp.show();
					}
				});
			}else{
				btnDelete.setVisibility(View.GONE);
			}
			
			layoutReviewContent.addView(v);
		}
	}
	
	/**
	 * Holds the progress dialog between callbacks. onApiPreCall creates it, and the result
	 * callbacks cancel it, so they rely on the pre-call having run first.
	 */
	ReviewDeleteApi.ApiResultListener reviewDeleteListener = new ReviewDeleteApi.ApiResultListener() {
		ProgressDialog dialog;
		@Override
		public void onApiResultError(String errorMessage) {
			dialog.cancel();
			Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onApiPreCall() {
			dialog = ProgressDialog.show(activity, null, "Deleting post");
		}
		
		@Override
		public void onApiResultOk(int position) {
			dialog.cancel();
			// Removes the entry at the index the API echoes back, then rebuilds the rows.
			harps.remove(position);
			initReviewView();
		}
	};
	
	/**
	 * Drives the review section. The pre-call hides it and empties harps, and a non-empty result
	 * shows it and renders the rows. A null or empty result leaves it hidden, but still marks the
	 * reviews as loaded.
	 */
	HospitalReviewApi.ApiResultListener reviewsApiListener = new HospitalReviewApi.ApiResultListener() {
		
		@Override
		public void onApiResultError(String errorMessage) {
			isReviewLoaded = true;
			checkProgressBar();
			Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show(); 
		}
		
		@Override
		public void onApiPreCall() {
			setProgressBarListener.setProgressBar(true);
			isReviewLoaded = false;
			layoutReview.setVisibility(View.GONE);
			harps.clear();
		}
		
		@Override
		public void onApiResultOk(List<ReviewDao> reviews) {
			// Null and empty results are treated alike: nothing is shown, and only the flag and
			// progress check run.
			if(reviews!=null){
				if(reviews.size() > 0){
					layoutReview.setVisibility(View.VISIBLE);
					harps.addAll(reviews);
					initReviewView();
				}
			}
			isReviewLoaded = true;
			checkProgressBar();
		}
	};
	
	/**
	 * Mirrors the review listener for menus. The menu section stays hidden unless a non-empty
	 * result arrives, and an error still sets isMenuLoaded so the indicator can be hidden.
	 */
	HospitalMenuApi.ApiResultListener menusApiListener  = new HospitalMenuApi.ApiResultListener() {
		
		@Override
		public void onApiResultError(String errorMessage) {
			isMenuLoaded = true;
			checkProgressBar();
			Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onApiPreCall() {
			setProgressBarListener.setProgressBar(true);
			isMenuLoaded = false;
			layoutMenu.findViewById(R.id.layout_menu).setVisibility(View.GONE);
			menus.clear();
		}
		
		@Override
		public void onApiResultOk(List<MenuDao> result) {
			if(result!=null){
				if(result.size()>0){
					layoutMenu.findViewById(R.id.layout_menu).setVisibility(View.VISIBLE);
					menus.addAll(result);
					// Tells the pager that menus has grown, so it rebuilds its pages from the new
					// list.
					mMenuAdapter.notifyDataSetChanged();
				}
			}
			isMenuLoaded = true;
			checkProgressBar();
		}
	};
	
	/**
	 * Hides the shared progress bar only when both the menu call and the review call have reported
	 * back, whether with a result or an error. Each call's pre-call clears its flag.
	 */
	private void checkProgressBar(){
		// Both flags start false, so the indicator can only be hidden after both requests have
		// reported back since the last pre-call.
		if(isMenuLoaded == true && isReviewLoaded == true){
			setProgressBarListener.setProgressBar(false);
		}
	}
}
