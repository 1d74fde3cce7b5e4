/*
 * Lists a parent review followed by its comments and lets the logged-in user post or delete
 * comments. updateContent puts the parent review at position 0 and asks HospitalReviewApi for the
 * comments, which are appended to the shared reviews list that the adapter draws. Posting sends
 * the text, rating, user id, token and parent review id through ReviewAddApi and closes the
 * activity on success. Deleting goes through ReviewDeleteApi with the row position, and the row is
 * removed once the call succeeds. The API objects are built in onCreate and the adapter in
 * onCreateView, so updateContent needs both to have run first.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import id.gits.Hospital.Singapore.apis.HospitalReviewApi;
import id.gits.Hospital.Singapore.apis.ReviewAddApi;
import id.gits.Hospital.Singapore.apis.ReviewDeleteApi;
import id.gits.Hospital.Singapore.dao.ReviewDao;
import id.gits.Hospital.Singapore.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CommentListFragment extends SherlockListFragment implements View.OnClickListener {
	
	/**
	 * Shared by the adapter and the API callbacks. Element 0 is the parent review and the fetched
	 * comments follow it.
	 */
	List <ReviewDao> reviews = new ArrayList<ReviewDao>();
	ReviewDao parentReview;
	MyAdapter adapter;
	
	EditText inpComment;
	RatingBar rate_bar;
	
	ReviewAddApi reviewAddApi;
	HospitalReviewApi hospitalReviewApi;
	ReviewDeleteApi reviewDeleteApi;
	boolean isResetProcessing;
	
	/**
	 * Set in onAttach, which runs before onCreate, so the API objects and the adapter built later
	 * already have a context.
	 */
	private Activity ctx;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.ctx = activity;
	}
	
	ReviewAddApi.ApiResultListener reviewAddListener = new ReviewAddApi.ApiResultListener() {
		@Override
		public void onApiResultOk(ReviewDao reviewDao) {
			// On success the activity simply closes. The new comment is not added to this list.
			ctx.finish();
		}
		@Override
		public void onApiPreCall() {
			
		}
		@Override
		public void onApiResultError(String errorMessage) {
			Toast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show();
		}
	};
	
	ReviewDeleteApi.ApiResultListener reviewDeleteListener = new ReviewDeleteApi.ApiResultListener() {
		@Override
		public void onApiResultOk(int position) {
			// position is the row index captured in getView when that row's delete was confirmed.
			reviews.remove(position);
			adapter.notifyDataSetChanged();
		}
		@Override
		public void onApiPreCall() {
			
		}
		@Override
		public void onApiResultError(String errorMessage) {
			Toast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show();
		}
	};
	
	HospitalReviewApi.ApiResultListener hospitalReviewListener = new HospitalReviewApi.ApiResultListener() {
		
		@Override
		public void onApiResultOk(List<ReviewDao> reviewsDao) {
			// Fetched comments are appended after the parent review, which stays at position 0.
			reviews.addAll(reviewsDao);
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onApiPreCall() {
			
		}
		
		@Override
		public void onApiResultError(String errorMessage) {
			Toast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show();
		}
	};
	
	public void updateContent(ReviewDao parentReview){
		this.parentReview = parentReview;
		reviews.add(parentReview);
		adapter.notifyDataSetChanged();
		
		hospitalReviewApi.callApi(parentReview.getHospital_id(), parentReview.getId());
		// The title reads as "login @ hospital name".
		getActivity().setTitle(parentReview.getUser_login()+" @ "+parentReview.getHospital_name());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hospitalReviewApi = new HospitalReviewApi(ctx, hospitalReviewListener);
		reviewAddApi = new ReviewAddApi(ctx, reviewAddListener);
		reviewDeleteApi = new ReviewDeleteApi(ctx, reviewDeleteListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_comment_list, container, false);
        inpComment = (EditText)v.findViewById(R.id.inp_comment);
        rate_bar = (RatingBar)v.findViewById(R.id.rate_bar_comment);
        v.findViewById(R.id.btn_post).setOnClickListener(CommentListFragment.this);
        adapter = new MyAdapter();
        setListAdapter(adapter);
        
        return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onListItemClick(ListView l, final View v, int position, long id) {
		
	}
	
	private class MyAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public MyAdapter() {
			inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			View v = convertView;
			// Recycled rows are reused. Every field is set again below, and the delete button's
			// visibility is set in both branches, so no state from an earlier item survives.
			if (v == null) {
				v = inflater.inflate(R.layout.row_comment, null);
			}
			ImageView btnDelete = (ImageView)v.findViewById(R.id.btn_delete);
			TextView tvUserName = (TextView) v.findViewById(R.id.stream_user);
			TextView tvComment = (TextView) v.findViewById(R.id.stream_comment);
			
			final ReviewDao item = (ReviewDao) getItem(position);
			tvComment.setText(item.getComment());
			
			// Only the logged-in user's own entries show a delete button. The comparison is made
			// on the user id strings.
			if (item.getUser_id().equals(Utils.getLoggedUserId(ctx))){
				btnDelete.setVisibility(View.VISIBLE);
				btnDelete.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				AlertDialog.Builder alertDialogDeleteHarp = new AlertDialog.Builder(getActivity()).setTitle("Delete Post").setMessage("Do you want to delete your post?").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	        				
	        				// Delete removes the comment on the server, then from this list.
	        				public void onClick(DialogInterface dialog, int which) {
	        					// item and position are captured when this row was drawn.
	        					reviewDeleteApi.callApi(item.getId(), position);
	        				};
	        			});
	        			
	        			alertDialogDeleteHarp.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int whichButton) {
	        					dialog.cancel();
	        				}
	        			});
	        			alertDialogDeleteHarp.show();
	        			
	    			}
	    		});
			}else{
				btnDelete.setVisibility(View.GONE);
			}
			
			
			tvUserName.setText("@" + item.getUser_login());
			return v;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_post:
			// Users who are not logged in are sent to LoginActivity instead of posting.
			if (Utils.isLoggedIn(ctx)){
				// The trim check rejects input that is only whitespace, but the untrimmed text is
				// what gets sent.
				if (inpComment.getText().toString().trim().length() > 0){
					// Passing the parent review's id and hospital id attaches the new post to that
					// review. The logged-in user id is parsed to an int, so a non-numeric id
					// throws NumberFormatException.
					reviewAddApi.callApi(parentReview.getHospital_id(), inpComment.getText().toString(), Integer.parseInt(Utils.getLoggedUserId(ctx)), 
							Utils.getLoggedToken(ctx), null, 0, 0, parentReview.getId(), rate_bar.getRating());
				}else Toast.makeText(ctx, "Please input comment", Toast.LENGTH_SHORT).show();
				
			}else startActivity(new Intent(ctx,LoginActivity.class));
			
			break;

		default:
			break;
		}
		
	}
}
