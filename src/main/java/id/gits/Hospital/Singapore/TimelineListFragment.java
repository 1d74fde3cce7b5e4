/*
 * Shows a paged feed of reviews near the user in a list and loads each page through StreamApi as
 * the user scrolls. callData stores the progress-bar listener and asks for the first page.
 * updateContent(true) zeroes the paging counters and marks a reset, so the next result replaces
 * the rows instead of adding to them. EndlessScrollListener counts a page when the row count grows
 * and asks for the next one when the end of the list is near. Each row has comment, report and
 * share actions, plus delete for the logged-in user's own posts; delete goes through
 * ReviewDeleteApi and removes the row by position when it succeeds. ctx comes from onAttach and
 * the adapter from onCreateView, so both exist before the first load.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import id.gits.Hospital.Singapore.apis.ReviewDeleteApi;
import id.gits.Hospital.Singapore.apis.StreamApi;
import id.gits.Hospital.Singapore.dao.ReviewDao;
import id.gits.Hospital.Singapore.utils.OnItemListSelectedListener;
import id.gits.Hospital.Singapore.utils.SetProgressBarListener;
import id.gits.Hospital.Singapore.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TimelineListFragment extends SherlockListFragment{

	/**
	 * Set in onAttach; used as the context for both APIs, toasts, dialogs, the inflater and the
	 * Utils lookups.
	 */
	private Activity ctx;
	private StreamApi streamApi;
	private MyAdapter adapter;
	/**
	 * Backing list for MyAdapter: each loaded page is appended, the first result after a reset
	 * clears it, and a successful delete removes one entry.
	 */
	private List<ReviewDao> reviews = new ArrayList<ReviewDao>();
	/**
	 * Number of pages counted as loaded. updateContent asks for currentPage+1, so zero means page
	 * 1.
	 */
	private int currentPage=0;
	/**
	 * Row count at the last counted page; EndlessScrollListener counts a new page only when
	 * totalItemCount rises above this.
	 */
	private int previousTotal = 0;
	private ReviewDeleteApi reviewDeleteApi;
	private SetProgressBarListener setProgressBarListener;
	private OnItemListSelectedListener onItemListSelectedListener;
	/**
	 * Set by updateContent(true) and cleared by the next successful stream result, which clears
	 * reviews before adding the new page.
	 */
	boolean isResetProcessing;

	ReviewDeleteApi.ApiResultListener reviewDeleteListener = new ReviewDeleteApi.ApiResultListener() {
		// Created in onApiPreCall and cancelled by either result callback, so the pre-call must
		// come before any result.
		ProgressDialog dialog;
		@Override
		public void onApiResultOk(int position) {
			dialog.cancel();
			// Removes the row at the position captured when the delete was confirmed, then redraws
			// the list.
			reviews.remove(position);
			adapter.notifyDataSetChanged();		
		}

		@Override
		public void onApiResultError(String errorMessage) {
			dialog.cancel();
			Toast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show();	
		}

		@Override
		public void onApiPreCall() {
			dialog = ProgressDialog.show(ctx, null, "Deleting post");
		}
	};

	private StreamApi.ApiResultListener apiResultListener = new StreamApi.ApiResultListener() {

		@Override
		public void onApiResultOk(List<ReviewDao> results) {

			// The empty view shows only while reviews is empty; an empty page changes its text and
			// hides its spinner.
			if(results.size() == 0){
				((TextView)getListView().getEmptyView().findViewById(R.id.tv_empty)).setText("There is no nearby post");
				((ProgressBar)getListView().getEmptyView().findViewById(R.id.progress_empty)).setVisibility(View.GONE);
			}
			
			// On a reset, the old rows are dropped only when the new page arrives, so the list
			// keeps showing them until then.
			if(isResetProcessing){
				reviews.clear();
				isResetProcessing=false;
			}
			setProgressBarListener.setProgressBar(false);
			reviews.addAll(results);
			adapter.notifyDataSetChanged();		
		}

		@Override
		public void onApiResultError(String errorMessage) {
			// On an error the rows and paging counters stay as they were, and only the progress
			// bar is hidden.
			setProgressBarListener.setProgressBar(false);
			Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG).show();

		}

		@Override
		public void onApiPreCall() {
			setProgressBarListener.setProgressBar(true);
			((TextView)getListView().getEmptyView().findViewById(R.id.tv_empty)).setText("Loading");
			((ProgressBar)getListView().getEmptyView().findViewById(R.id.progress_empty)).setVisibility(View.VISIBLE);

		}
	};

	public void setOnListItemClickListener(OnItemListSelectedListener onItemListSelectedListener){
		this.onItemListSelectedListener = onItemListSelectedListener;
	}

	/**
	 * All three stream callbacks call setProgressBarListener, so it must be set before any load;
	 * this stores it first and then loads without a reset.
	 */
	public void callData(SetProgressBarListener setProgressBarListener) {

		this.setProgressBarListener = setProgressBarListener;
		updateContent(false);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ctx = activity;
	}


	/**
	 * Asks for page currentPage+1 with the user id and location read fresh from Utils. For
	 * example, after three counted pages it asks for page 4. After updateContent(true), both
	 * counters are zero, so it asks for page 1.
	 */
	public void updateContent (boolean needClear){

		if(needClear){

			currentPage = 0;
			previousTotal = 0;
			isResetProcessing=true;
			// Jumps back to the top so the new first page is shown from its start.
			getListView().setSelection(0);
			getListView().setOnScrollListener(new EndlessScrollListener());

		}

		// The API object and the endless scroll listener are created on the first load, so
		// scrolling cannot trigger a load before callData; a reset attaches a new listener, which
		// starts loading.
		if(streamApi == null){
			streamApi = new StreamApi(ctx, apiResultListener);
			getListView().setOnScrollListener(new EndlessScrollListener());

		}
		streamApi.callApi(Utils.getLoggedUserId(ctx), Utils.getMyLatitude(ctx), Utils
				.getMyLongitude(ctx), currentPage+1);

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();

	}


	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_timeline, container,
				false);

		// MyAdapter's constructor reads ctx, which onAttach has already set by the time
		// onCreateView runs.
		adapter = new MyAdapter();
		setListAdapter(adapter);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created here rather than on attach; delete buttons can only be tapped after the view and
		// activity exist.
		reviewDeleteApi = new ReviewDeleteApi(ctx, reviewDeleteListener);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

	}
	/**
	 * Renders reviews directly; an item's id is its position.
	 */
	private class MyAdapter extends BaseAdapter{

		LayoutInflater inflater;
		ImageLoader imageLoader;
		ImageLoadingListener animateFirstListener = new GITSApplication.AnimateFirstDisplayListener();


		public MyAdapter() {

			inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			imageLoader = ImageLoader.getInstance();

		}

		@Override
		public int getCount() {
			return reviews.size();
		}

		@Override
		public Object getItem(int position) {
			return reviews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v;
			if(convertView == null){
				// Reuses convertView when given; otherwise a new row is inflated with no parent.
				v = inflater.inflate(R.layout.row_timeline, null);
			}else{
				v = convertView;
			}



			final Button btnComment = (Button)v.findViewById(R.id.btn_comment);
			Button btnReport = (Button)v.findViewById(R.id.btn_report_review);
			Button btnShare = (Button)v.findViewById(R.id.btn_share_review);
			ImageView btnDelete = (ImageView)v.findViewById(R.id.btn_delete);
			TextView tvRestoName = (TextView)v.findViewById(R.id.stream_resto);
			TextView tvUserName = (TextView)v.findViewById(R.id.stream_user);
			TextView tvComment = (TextView)v.findViewById(R.id.stream_comment);
			TextView tvDistance = (TextView)v.findViewById(R.id.stream_distance);

			ImageView ivLogo = (ImageView)v.findViewById(R.id.stream_image);

			final ReviewDao item = (ReviewDao)getItem(position);

			tvRestoName.setText(item.getHospital_name());
			tvComment.setText(item.getComment());
			
			// The distance string must be numeric, because Float.parseFloat throws on anything
			// else; Utils formats the value and " km" is added.
			Float f = Float.parseFloat(item.getDistance());
			tvDistance.setText(Utils.formatDistance(f)+" km");


			((TextView)v.findViewById(R.id.review_time)).setText(item.getAdd_time());
			
			// For example, a count of 0 shows "Comment", 1 shows "1 Comment" and 5 shows "5
			// Comments".
			if(item.getCount_comment()==0){
				btnComment.setText("Comment");
			}else if(item.getCount_comment()==1){
				btnComment.setText("1 Comment");
			}else{	
				btnComment.setText(item.getCount_comment()+" Comments");
			}

			// Listeners are set again on every bind because a recycled row may have held another
			// review; each one captures this row's item.
			btnComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommentListActivity.startThisActivity(ctx, item);
				}
			});

			btnReport.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@support.example"});
					// The subject carries the review id, the author's user id and the hospital
					// name, so the report identifies the post.
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[HOSPITALPIX SEA][Report Review][Review Id:"+item.getId()+"][UserID : "+item.getUser_id()+"] "+item.getHospital_name());
					startActivity(Intent.createChooser(emailIntent, "Report Review"));						
				}
			});

			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "HospitalPix: "+item.getHospital_name());
					String img = Utils.getImageReviewPath(item.getHospital_id(), item.getImage());
					// With no image, the link is blanked, and the shared text ends after the
					// comment line.
					if(item.getImage() == null || item.getImage().equals("")){
						img = "";
					}
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "HospitalPix :"+item.getHospital_name()+" \n"+item.getUser_login() +":\""+item.getComment()+"\"\n"+img);
					startActivity(Intent.createChooser(sharingIntent,"Share via"));
				}
			});

			// Visibility is set in both branches because a recycled row may have shown the button
			// for another user's post.
			if(item.getUser_id().equals(Utils.getLoggedUserId(ctx))){
				btnDelete.setVisibility(View.VISIBLE);

				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder	alertDialogDeleteHarp = new AlertDialog.Builder(getActivity())
						.setTitle("Delete Post")
						.setMessage("Do you want to delete your post?")
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								// Passes the position captured at bind time; onApiResultOk later
								// removes that index from reviews.
								reviewDeleteApi.callApi(item.getId(), position);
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

			// Both branches set visibility so that a recycled row does not keep a hidden or stale
			// image.
			if(item.getImage() == null || item.getImage().equals("")){
				ivLogo.setVisibility(View.GONE);

			}else{
				imageLoader.displayImage(Utils.getImageReviewPath(item.getHospital_id(), item.getImage()), ivLogo, animateFirstListener);
				ivLogo.setVisibility(View.VISIBLE);
			}

			String username;
			// Shows exactly one leading @: "@ann" becomes "ann" and then "@ann", and "ann" becomes
			// "@ann".
			if(item.getUser_login().startsWith("@")){
				username = item.getUser_login().substring(item.getUser_login().indexOf("@")+1);
			}else{
				username = item.getUser_login();
			}
			tvUserName.setText("@"+username);

			return v;
		}


	}
	
	/**
	 * Loads the next page when the user scrolls near the end. It starts with loading true, so it
	 * waits for the first page to land before it asks for more.
	 */
	private class EndlessScrollListener implements AbsListView.OnScrollListener {
		// minimum number of items remaining before we should loading more data.
		private int visibleThreshold = 5;
		// true if we are still waiting for the latest set of data to load.
		private boolean loading = true;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (loading) {
				// A page counts as loaded only when the total grows; an empty page leaves loading
				// true, so no further pages are requested. While a reset waits for its first page,
				// the old rows still shown are not counted.
				if (totalItemCount > previousTotal && !isResetProcessing) {
					// The list has now loaded
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}
			// If it isn't currently loading, we check to see if we have breached
			// the visibleThreshold and need to fetch the next page.
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// For example, with 20 rows, 8 visible and the first visible at index 7: 20-8=12
				// and 7+5=12, so the next page is requested and loading stays true until the count
				// grows.
				updateContent(false);
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView arg0, int arg1) {

		}

	}

}
