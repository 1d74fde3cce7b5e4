/*
 * A list fragment that shows the logged-in user's own reviews one page at a time, under a header
 * row holding the user's full name and username. updateContent asks ReviewByUserApi for
 * currentPage. The result listener appends each page to the shared reviews list, clearing it first
 * after a reset, and refreshes MyAdapter. EndlessScrollListener advances currentPage whenever the
 * list grows and requests the next page when the user nears the end. Loading progress is reported
 * through the SetProgressBarListener given to callData, so callData must come before any load.
 * Rows the user owns offer a delete that goes through ReviewDeleteApi and removes the row by its
 * position on success.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import id.gits.Hospital.Singapore.apis.ReviewByUserApi;
import id.gits.Hospital.Singapore.apis.ReviewDeleteApi;
import id.gits.Hospital.Singapore.dao.ReviewDao;
import id.gits.Hospital.Singapore.utils.OnItemListSelectedListener;
import id.gits.Hospital.Singapore.utils.SetProgressBarListener;
import id.gits.Hospital.Singapore.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends SherlockListFragment {

	private ReviewByUserApi reviewApi;
	/**
	 * Backing list for MyAdapter: each page is appended to it, a reset clears it when its first
	 * page arrives, and a successful delete removes one entry.
	 */
	private List<ReviewDao> reviews = new ArrayList<ReviewDao>();
	private SetProgressBarListener setProgressBarListener;
	private OnItemListSelectedListener onItemListSelectedListener;
	private MyAdapter adapter;
	Activity ctx;
	/**
	 * Zero-based page index sent with each request; only a reset or the scroll listener changes
	 * it.
	 */
	private int currentPage = 0;
	/**
	 * Item count at the last page advance, so each growth of the list raises currentPage only
	 * once. The header row is one of the list's items, so the count starts at 1.
	 */
	private int previousTotal = 1;
	private ReviewDeleteApi reviewDeleteApi;
	/**
	 * True from a reset until that reset's first page arrives; it tells the result listener to
	 * clear the old reviews and keeps the scroll listener from counting the old rows as growth.
	 */
	boolean isResetProcessing;


	public void setOnListItemClickListener(
			OnItemListSelectedListener onItemListSelectedListener) {
		this.onItemListSelectedListener = onItemListSelectedListener;

	}



	/**
	 * Must run before any load result arrives, since every result callback calls the progress
	 * listener.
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
	 * A reset goes back to page 0 with the header-only count and scrolls to the top. It also
	 * attaches a new scroll listener whose loading flag starts true, so the listener waits for
	 * this page before requesting another.
	 */
	public void updateContent(boolean isReset){
		if(isReset){
			currentPage=0;
			previousTotal=1;
			isResetProcessing=true;
			getListView().setSelection(0);
			getListView().setOnScrollListener(new EndlessScrollListener());
		}
		// The API and scroll listener are made on the first call; a reset attaches a new listener,
		// which starts loading.
		if (reviewApi == null) {
			// The API object is made lazily on the first call and reused afterwards, so every page
			// request reports to the same result listener.
			reviewApi = new ReviewByUserApi(ctx, apiResultListener);
			getListView().setOnScrollListener(new EndlessScrollListener());
		}
		// Requests are always made for the logged-in user's id, with the page index as it stands
		// now.
		reviewApi.callApi(Utils.getLoggedUserId(ctx),currentPage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_profile, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The header is added before setListAdapter, which older platform versions require for
		// header views.
		View header = ctx.getLayoutInflater().inflate(R.layout.row_me, null);

		TextView tvFullname = (TextView) header.findViewById(R.id.tv_fullname);
		tvFullname.setText(Utils.getLoggedFullName(ctx));
		TextView tvUsername = (TextView) header.findViewById(R.id.tv_username);
		tvUsername.setText("@"+Utils.getLoggedUserName(ctx));
		getListView().addHeaderView(header);
		
		
		adapter = new MyAdapter();
		setListAdapter(adapter);
		// Delete buttons in the rows use this API object, so it must exist before any row is
		// shown.
		reviewDeleteApi=new ReviewDeleteApi(ctx, reviewDeleteListener);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	private ReviewByUserApi.ApiResultListener apiResultListener = new ReviewByUserApi.ApiResultListener() {

		@Override
		public void onApiResultError(String errorMessage) {
			// Hides the progress indicator and reports the error text; the reviews already loaded
			// are left as they are.
			setProgressBarListener.setProgressBar(false);
			Toast.makeText(ctx, "Error on :" + errorMessage, Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onApiPreCall() {
			// The loading text and spinner show only while the list has no rows, because the empty
			// view is hidden once rows exist.
			setProgressBarListener.setProgressBar(true);
			((TextView)getListView().getEmptyView().findViewById(R.id.tv_empty)).setText("Loading");
			((ProgressBar)getListView().getEmptyView().findViewById(R.id.progress_empty)).setVisibility(View.VISIBLE);
		}

		@Override
		public void onApiResultOk(List<ReviewDao> reviewsDao) {
			// An empty page switches the empty view to its no-results text and hides the spinner.
			// This is seen only when the list has no rows, for example after a reset that returns
			// nothing.
			if(reviewsDao.size()==0){
				((TextView)getListView().getEmptyView().findViewById(R.id.tv_empty)).setText("There is no nearby post");
				((ProgressBar)getListView().getEmptyView().findViewById(R.id.progress_empty)).setVisibility(View.GONE);
			}
			// The old reviews are cleared here, not when the reset starts, so they stay on screen
			// until the new first page is ready.
			if(isResetProcessing){
				reviews.clear();
				isResetProcessing=false;
			}
			setProgressBarListener.setProgressBar(false);
			reviews.addAll(reviewsDao);
			adapter.notifyDataSetChanged();
		}
	};
	ReviewDeleteApi.ApiResultListener reviewDeleteListener=new ReviewDeleteApi.ApiResultListener() {
		ProgressDialog dialog;
		@Override
		public void onApiResultError(String errorMessage) {
			dialog.cancel();
			Toast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show();
			
		}
		
		@Override
		public void onApiPreCall() {
			dialog=ProgressDialog.show(ctx, null, "Deleting post");
			
		}
		
		@Override
		public void onApiResultOk(int position) {
			dialog.cancel();
			// The position is the reviews index that getView captured when delete was pressed; the
			// header row is not counted, because the list's header wrapper offsets adapter
			// positions.
			reviews.remove(position);
			adapter.notifyDataSetChanged();
		}
	};

	private class MyAdapter extends BaseAdapter {
		LayoutInflater inflater;
		ImageLoader imageLoader = ImageLoader.getInstance();
		ImageLoadingListener animateFirstListener = new GITSApplication.AnimateFirstDisplayListener();

		public MyAdapter() {
			inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The header row is not counted here; the ListView adds it on top of these items.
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
			View v=convertView;
			// Recycled rows are reused, so every field and every visibility below is set on each
			// call, in both branches.
			if (v == null)
				v = inflater.inflate(R.layout.row_timeline, null);
			
			
			final Button btnComment = (Button) v.findViewById(R.id.btn_comment);
			Button btnReport=(Button)v.findViewById(R.id.btn_report_review);
			Button btnShare=(Button)v.findViewById(R.id.btn_share_review);
			ImageView btnDelete=(ImageView)v.findViewById(R.id.btn_delete);
			
			TextView restoName = (TextView) v.findViewById(R.id.stream_resto);
			TextView userName = (TextView) v.findViewById(R.id.stream_user);
			TextView comment = (TextView) v.findViewById(R.id.stream_comment);
			TextView distance = (TextView) v.findViewById(R.id.stream_distance);
			ImageView logo = (ImageView) v.findViewById(R.id.stream_image);
			final ReviewDao item = (ReviewDao) getItem(position);
			restoName.setText(item.getHospital_name());
			comment.setText(item.getComment());
			TextView time = (TextView) v.findViewById(R.id.review_time);
			time.setText(item.getAdd_time());
			// The comment count picks the button label: 0 gives "Comment", 1 gives "1 Comment",
			// and 5 gives "5 Comments".
			if(item.getCount_comment()==0){
				btnComment.setText("Comment");
			}else if (item.getCount_comment()==1) {
				btnComment.setText("1 Comment");
			}else{
				btnComment.setText(item.getCount_comment()+" Comments");
			}
			btnComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommentListActivity.startThisActivity(ctx, item);
				}
			});
			btnReport.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View view) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "report@mail.example" });
					// The subject carries the review id, the author's user id and the hospital
					// name, so each report names the review it is about.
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
					String link;
					// With no image, the shared text ends with an empty link line.
					if(item.getImage()==null||item.getImage().equals("")){
						link="";
					}else{
						link=Utils.getImageReviewPath(item.getHospital_id(), item.getImage());
					}
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "HospitalPix:"+item.getHospital_name()+" \n"+item.getUser_login()+":\""+ item.getComment()+"\"\n"+link);
					startActivity(Intent.createChooser(sharingIntent, "Share via"));
				}
			});
			
			// The delete button is shown only on reviews whose author id equals the logged-in
			// user's id.
			if(item.getUser_id().equals(Utils.getLoggedUserId(ctx))){
				btnDelete.setVisibility(View.VISIBLE);
				btnDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder alertDialogDeleteHarp=new AlertDialog.Builder(getActivity())
				 		.setTitle("Delete Post")
				 		.setMessage("Do you want to delete your post?")
				 		.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				 			 			
	 			 			public void onClick(DialogInterface dialog, int which) {
	 							// The row position is sent with the request so the success
	 							// callback can remove that entry from reviews.
	 							reviewDeleteApi.callApi(item.getId(),position);
	 		 				}
	 		 			})
	 		 			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	 		 			 			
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

			
			// An image is loaded from the path built from the hospital id and image name; rows
			// with a null or empty image hide the view.
			if(item.getImage()==null||item.getImage().equals("") ){
				logo.setVisibility(View.GONE);
			}else{
				imageLoader.displayImage(Utils.getImageReviewPath(item.getHospital_id(), item.getImage()), logo, animateFirstListener);
				logo.setVisibility(View.VISIBLE);
			}
			String username;
			// A leading "@" is removed first, so both "@ann" and "ann" are shown as "@ann".
			if(item.getUser_login().startsWith("@"))
				username=item.getUser_login().substring(item.getUser_login().indexOf("@")+1);
			else 
				username=item.getUser_login();
			userName.setText("@" + username);
			return v;
		}

	}
	/**
	 * Counts list growth to advance currentPage, and requests the next page when the last visible
	 * row comes within visibleThreshold rows of the end.
	 */
	private class EndlessScrollListener implements AbsListView.OnScrollListener {
		// Sensitivity
		private int visibleThreshold = 5;

		/**
		 * Starts true so the first page that arrives is counted before any further request is
		 * made.
		 */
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
				// Growth past previousTotal means the requested page arrived; for example, going
				// from 1 to 11 items (the header plus 10 reviews) moves currentPage from 0 to 1.
				// While a reset waits for its first page, the old rows still shown are not counted.
				if (totalItemCount > previousTotal && !isResetProcessing) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}
			// The next page is requested once the rows left below the visible ones are at most
			// visibleThreshold. For example, with 11 items, 6 visible and the first one at 0, 11 -
			// 6 = 5 <= 0 + 5, so the next page is requested right away.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// call api
				updateContent(false);
				// Set back to true so no further request is made until the list grows past
				// previousTotal.
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
	}

}
