/*
 * Registration screen that collects account details, optionally prefilled from an open Facebook
 * session, validates them and sends them through RegisterApi. On each resume fetchUserInfo asks
 * the Graph API for the current user; initFacebookLogin then fills the form, shows the Facebook
 * panel and keeps the user in fbUser so the join request can carry the Facebook link, bio and id.
 * The birthday lives in mYear, mMonth and mDay, shared by the picker, the Facebook prefill and the
 * join button. registerApiListener shows a progress dialog during the call and closes the screen
 * after a successful registration.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.ImageLoader;

import id.gits.Hospital.Singapore.apis.RegisterApi;
import id.gits.Hospital.Singapore.dao.UserDao;
import id.gits.Hospital.Singapore.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RegisterActivity extends SherlockActivity implements View.OnClickListener{
	Context ctx = this;
	private EditText name, email, username, password, confirmPassword,
			phone;
	private Spinner gender;
	private TextView fbName;
	private Button mPickDate;
	/**
	 * Birthday parts in Calendar convention, so mMonth is zero-based (0 is January); onCreate
	 * starts them at today's date.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	static final int DATE_DIALOG_ID = 0;

	/**
	 * Stores the date chosen in the picker and rewrites the birthday button, whose text the join
	 * handler later checks to know whether a birthday was set.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDatePickerDisplay();
		}
	};
	GraphUser fbUser;

	/**
	 * Without an open session the Facebook panel is hidden and the form is left for manual entry.
	 */
	private void fetchUserInfo() {
		Session currentSession = Session.getActiveSession();
		if (currentSession != null && currentSession.isOpened()) {
			makeMeRequest(currentSession);
		} else {
			findViewById(R.id.fb_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a profile picture request sized to the Facebook settings-fragment dimensions; only
	 * its URI is used, by initFacebookLogin, so the callback does nothing. Any exception from the
	 * builder leaves the result null.
	 */
	private ImageRequest getImageRequest(String id) {
		ImageRequest imgReq = null;
		try {
			ImageRequest.Builder requestBuilder = new ImageRequest.Builder(
					ctx,
					ImageRequest
							.getProfilePictureUrl(
									id,
									getResources()
											.getDimensionPixelSize(
													R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
									getResources()
											.getDimensionPixelSize(
													R.dimen.com_facebook_usersettingsfragment_profile_picture_height)));

			imgReq = requestBuilder.setCallerTag(this)
					.setCallback(new ImageRequest.Callback() {
						@Override
						public void onCompleted(ImageResponse response) {
						}
					}).build();

		} catch (Exception e) {
		}
		return imgReq;

	}

	private void makeMeRequest(final Session session) {
		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {

						// The answer is applied only if the session used for the request is still
						// the active one, so a reply that arrives after logout or a session change
						// does not refill the form.
						if (session == Session.getActiveSession()) {
							if (user != null) {
								fbUser = user;
								initFacebookLogin(user);
							}
						}

						// The error is toasted whether or not a user came back.
						if (response.getError() != null) {
							Toast.makeText(ctx,
									response.getError().getErrorMessage(),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		request.executeAsync();
	}

	private void initFacebookLogin(GraphUser user) {

		// Makes the panel visible and wires its logout button, which onClick handles by closing
		// the session and hiding the panel again.
		findViewById(R.id.fb_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_fb_logout).setOnClickListener(this);
		ImageRequest imageRequest = getImageRequest(user.getId());
		ImageView fb_pict = (ImageView) findViewById(R.id.fb_pict);

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(imageRequest.getImageUri().toString(), fb_pict);

		fbName.setText(user.getName());
		name.setText(user.getName());
		username.setText(user.getUsername());
		email.setText(user.getInnerJSONObject().optString("email"));

		// Spinner index 1 is used for male and 2 for female; any other or missing gender leaves
		// the current selection.
		if (user.getInnerJSONObject().optString("gender")
				.equalsIgnoreCase("male")) {
			gender.setSelection(1);
		} else if (user.getInnerJSONObject().optString("gender")
				.equalsIgnoreCase("female")) {
			gender.setSelection(2);
		}

		// Facebook birthdays arrive as MM/dd/yyyy; for 07/15/1990 getYear gives 90, so mYear
		// becomes 1990, mMonth 6 and mDay 15. A null or differently formatted birthday throws and
		// leaves the stored date unchanged.
		SimpleDateFormat sdf_parse = new SimpleDateFormat("MM/dd/yyyy");
		try {
			Date date_b = sdf_parse.parse(user.getBirthday());
			mYear = date_b.getYear() + 1900;
			mMonth = date_b.getMonth();
			mDay = date_b.getDate();
			updateDatePickerDisplay();
		} catch (Exception e) {
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back after a Facebook login refills the form.
		fetchUserInfo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		gender = (Spinner) findViewById(R.id.inp_gender);

		name = (EditText) findViewById(R.id.inp_name);
		email = (EditText) findViewById(R.id.inp_email);
		username = (EditText) findViewById(R.id.inp_username);
		password = (EditText) findViewById(R.id.inp_password);
		confirmPassword = (EditText) findViewById(R.id.inp_confirm_password);
		phone = (EditText) findViewById(R.id.inp_phone);
		fbName = (TextView) findViewById(R.id.fb_name);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(
						this, R.array.genders_array,
						android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				gender.setAdapter(adapter);
		
		// The button text is not set here, so it keeps its layout text until a date is picked or
		// read from Facebook; the join handler compares that text with register_birthday_not_set.
		mPickDate = (Button) findViewById(R.id.inp_birthday);
		mPickDate.setOnClickListener(this);

		findViewById(R.id.btn_join).setOnClickListener(this);

		// Defaults the picker to today; this date is only sent once the button text has been
		// changed.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// top header
		View customHeader = LayoutInflater.from(this).inflate(R.layout.header,
				null);
		getSupportActionBar().setCustomView(customHeader);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void updateDatePickerDisplay() {
		SimpleDateFormat sdf_format = new SimpleDateFormat("dd MMMM yyyy");
		Calendar cal = Calendar.getInstance();
		// Example: 1990, 6, 15 is shown as 15 July 1990 in an English locale.
		cal.set(mYear, mMonth, mDay);
		mPickDate.setText(sdf_format.format(cal.getTime()));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The picker opens on the stored date, so it shows a Facebook birthday or an earlier
		// choice.
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fb_logout:
			Session session = Session.getActiveSession();
			// Closing also clears the stored token, so the next resume finds no open session and
			// keeps the panel hidden.
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
			findViewById(R.id.fb_layout).setVisibility(View.GONE);

			break;
		case R.id.inp_birthday: {
			showDialog(DATE_DIALOG_ID);
			break;
		}
		case R.id.btn_join: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true)
					.setTitle(getString(R.string.register_validation_title))
					.setPositiveButton("OK", new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }

                    });
			
			// Checks run in this order and only the first failure is reported; fields are trimmed
			// for the emptiness and email checks, but the two passwords are compared untrimmed.
			if (username.getText().toString().trim().equals("")) {
				builder.setMessage("Please fill username");
				AlertDialog alert = builder.create();
				alert.show();
				
			} else if (password.getText().toString().trim().equals("")) {
				builder.setMessage("Please fill password");
				AlertDialog alert = builder.create();
				alert.show();
			} else if (email.getText().toString().trim().equals("")) {
				builder.setMessage("Please fill email");
				AlertDialog alert = builder.create();
				alert.show();
			
			} else if (!Utils.emailValidation(email.getText().toString().trim())) {
				builder.setMessage("Invalid email");
				AlertDialog alert = builder.create();
				alert.show();
				
			} else if (!password.getText().toString()
					.equals(confirmPassword.getText().toString())) {
				// On a mismatch both password fields are cleared so the user retypes them.
				builder.setMessage(getText(R.string.register_error_password));
				password.setText("");
				confirmPassword.setText("");
				AlertDialog alert = builder.create();
				alert.show();
			}else {
				String bd = getString(R.string.register_birthday_not_set);

				// If the button still shows the not-set text, that text itself is sent as the
				// birthday; otherwise it becomes year/month/day with the month made one-based and
				// no zero padding, e.g. 1990/7/15.
				if (!mPickDate.getText().toString().trim()
						.equals(getString(R.string.register_birthday_not_set))) {
					bd = new StringBuilder().append(mYear).append("/")
							.append((mMonth + 1)).append("/").append(mDay)
							.toString();
				}
				// With a Facebook user the request also carries the profile link, bio and Facebook
				// id; otherwise those three are null. Gender is sent as the spinner position.
				if(fbUser != null) {
					new RegisterApi(ctx, registerApiListener).callApi(username
							.getText().toString(), password.getText().toString(),
							email.getText().toString(), name.getText()
									.toString(), gender.getSelectedItemPosition(),
							phone.getText()
									.toString(), bd, fbUser.getLink(), fbUser
									.getInnerJSONObject().optString("bio"), fbUser
									.getId());
				}else {
					new RegisterApi(ctx, registerApiListener).callApi(username
							.getText().toString(), password.getText().toString(),
							email.getText().toString(), name.getText()
									.toString(), gender.getSelectedItemPosition(),
							phone.getText()
									.toString(), bd, null, null, null);
				}
			}
		}
		}
	}

	/**
	 * onApiPreCall creates the progress dialog that both result callbacks cancel, so it must run
	 * before either of them.
	 */
	private RegisterApi.ApiResultListener registerApiListener = new RegisterApi.ApiResultListener() {
		ProgressDialog dialog;

		@Override
		public void onApiResultOk(final UserDao userDao) {
			dialog.cancel();
			Toast.makeText(ctx, getString(R.string.register_success),
					Toast.LENGTH_SHORT).show();
			// RESULT_OK is set only when the automatic login succeeds; otherwise the screen closes
			// with the default cancelled result.
			if (Utils.login(ctx, userDao)) {
				setResult(RESULT_OK);
				finish();

			} else {
				finish();
			}
		}

		@Override
		public void onApiResultError(String errorMessage) {
			dialog.cancel();
			// Concatenating with an empty string turns a null message into the text null.
			Toast.makeText(ctx, "" + errorMessage, Toast.LENGTH_LONG).show();

		}

		@Override
		public void onApiPreCall() {
			dialog = ProgressDialog.show(ctx, "",
					"Loading. Please wait...", true);
			dialog.show();
		}
	};

	/**
	 * ctx must be an Activity; the caller's onActivityResult receives requestCode.
	 */
	public static void startThisActivity(Context ctx, int requestCode) {
		Intent i = new Intent(ctx, RegisterActivity.class);
		
		((Activity) ctx).startActivityForResult(i, requestCode);
	}
}
