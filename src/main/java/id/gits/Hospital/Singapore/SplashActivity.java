/*
 * Full-screen splash that waits on a background thread until a location fix has been reported and
 * at least splashTime milliseconds have passed, then opens HospitalPixActivity, or
 * SearchLocationActivity when no location came back. The location listener and the waiting thread
 * share mLocation and splashActive. A logged-in user also triggers a profile request whose
 * callbacks do nothing here, so it never affects when the splash ends.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import id.gits.Hospital.Singapore.apis.MyProfileApi;
import id.gits.Hospital.Singapore.dao.UserDao;
import id.gits.Hospital.Singapore.utils.LocationResultListener;
import id.gits.Hospital.Singapore.utils.Utils;

public class SplashActivity extends Activity  {

	private Context ctx = this;
	private Thread splashThread;
	/**
	 * Minimum display time in milliseconds, counted in steps of 100.
	 */
	protected int splashTime = 3000;
	private boolean splashActive = true;
	private TextView progressSplash;
	LocationResultListener mLocationResult;
	Location mLocation = null;
	private MyProfileApi myProfileApi;

	MyProfileApi.ApiResultListener myProfileApiListener = new MyProfileApi.ApiResultListener() {
		
		@Override
		public void onApiResultOk(UserDao user) {
		}
		
		@Override
		public void onApiResultError(String errorMessage) {
			
		}

		@Override
		public void onApiPreCall() {
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		progressSplash = (TextView) findViewById(R.id.progress_splash);
		
		if(Utils.isLoggedIn(this)){
			myProfileApi = new MyProfileApi(this,myProfileApiListener);		
			myProfileApi.callApi();
		}
		
		startSplash();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("DUMMY", true);
	}

	private void startSplash() {
		splashThread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// The loop exits only when splashActive is false and waited has reached
					// splashTime: a fix after 1 s still waits until 3000 ms, a fix after 5 s ends
					// it at about 5000 ms.
					while (splashActive || waited < splashTime) {
						sleep(100);
						waited += 100;
					}
					// removeSplash finishes this activity and starts another, so it is posted to
					// the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							removeSplash();
						}
					});
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		};
		splashThread.start();
		progressSplash.setText("Finding your location....");
		mLocationResult = locationResultListener;
		Utils.startGetLocation(this, mLocationResult);

	}

	LocationResultListener locationResultListener = new LocationResultListener() {

		@Override
		public void onGotLocation(Location location) {
			// Stores the fix, which may be null, before clearing splashActive; removeSplash routes
			// on it.
			mLocation = location;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressSplash.setText("Loading...");

				}
			});
			splashActive = false;

		}
	};
	

	private void removeSplash() {
		finish();
		// A null location sends the user to SearchLocationActivity instead of the main screen.
		if (mLocation == null) {
			Intent i = new Intent(ctx, SearchLocationActivity.class);
			startActivity(i);
		} else {
			HospitalPixActivity.startThisActivity(this);
		}
		

	}

	@Override
	protected void onDestroy() {
		if (splashThread != null) {
			// Interrupting the sleeping thread ends it through the caught InterruptedException, so
			// removeSplash does not run after destruction.
			splashThread.interrupt();
		}
		super.onDestroy();
	}

	/**
	 * Retries getting the location when request 99 returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 99:
			// Reuses the listener that startSplash stored in mLocationResult.
			Utils.startGetLocation(this, mLocationResult);
			break;
			

		default:
			break;
		}
	}

}
