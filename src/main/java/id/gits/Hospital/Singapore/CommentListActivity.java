/*
 * Shows one review together with its comments. startThisActivity serializes the review to JSON
 * under the "review" extra and starts this activity for a result with request code 1. onCreate
 * parses the review back and hands it to the embedded CommentListFragment.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.Gson;

import id.gits.Hospital.Singapore.dao.ReviewDao;

public class CommentListActivity extends SherlockFragmentActivity {
	
	ReviewDao parentReview;
	CommentListFragment listFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);
		
		String reviewJson = getIntent().getStringExtra("review");
		// Without the extra, parentReview stays null and the fragment receives null.
		if (reviewJson!=null){
			parentReview = new Gson().fromJson(reviewJson, ReviewDao.class);
		}
		listFrag = (CommentListFragment) getSupportFragmentManager().findFragmentById(R.id.comment_list_frag);
		listFrag.updateContent(parentReview);
	}
	
	/**
	 * ctx is cast to Activity, so it must be an Activity.
	 */
	public static void startThisActivity(Context ctx, ReviewDao reviewDao){
		Intent intent = new Intent(ctx, CommentListActivity.class);
		intent.putExtra("review", new Gson().toJson(reviewDao));
		((Activity) ctx).startActivityForResult(intent, 1);
	}
	
}
