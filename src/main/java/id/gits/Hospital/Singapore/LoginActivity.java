/*
 * Signs a user in by one of three routes: a typed username and password, a Facebook login reported
 * through onLoginFbComplete, or a Twitter account whose user id is turned into a derived login
 * name and hash. Each route calls a server API whose listener shows a progress dialog. On success
 * the listener stores the session with Utils.login and closes the activity; on failure it shows a
 * toast or offers registration. A Twitter login rejected as an incorrect username/password opens a
 * dialog whose Yes button registers that account through RegisterApi. Lifecycle calls are passed
 * on to the Facebook helper, the Twitter client and Flurry, and a successful return from the
 * registration screen finishes this activity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;
import com.twitter.android.TwitterApp;

import id.gits.Hospital.Singapore.apis.LoginApi;
import id.gits.Hospital.Singapore.apis.LoginFbApi;
import id.gits.Hospital.Singapore.apis.MyProfileApi;
import id.gits.Hospital.Singapore.apis.RegisterApi;
import id.gits.Hospital.Singapore.dao.UserDao;
import id.gits.Hospital.Singapore.utils.FacebookHelper;
import id.gits.Hospital.Singapore.utils.Utils;

public class LoginActivity extends SherlockActivity implements View.OnClickListener, FacebookHelper.OnFbComplete {

    /**
     * Points at this activity itself. The field initializers below capture it, so those API
     * objects are built when the activity object is constructed, before onCreate runs.
     */
    Context ctx = LoginActivity.this;
    LoginFbApi loginFbApi;
    FacebookHelper fbHelper;

    /**
     * Shared by the Facebook listener and the username/password listener: each onApiPreCall
     * assigns it and the matching result callback cancels it, so a result must come after its
     * pre-call.
     */
    ProgressDialog dialog;
    /**
     * Request code for RegisterActivity; onActivityResult finishes this screen when that
     * registration returns RESULT_OK.
     */
    private final int RC_REGISTER = 1;
    /**
     * Profile fetch fired after a successful login. Its callbacks are empty, so its outcome does
     * not affect this screen.
     */
    MyProfileApi myProfileApi = new MyProfileApi(ctx, new MyProfileApi.ApiResultListener() {

        @Override
        public void onApiResultOk(UserDao userDao) {

        }

        @Override
        public void onApiResultError(String errorMessage) {

        }

        @Override
        public void onApiPreCall() {

        }

    });

    LoginFbApi.ApiResultListener loginFbApiListener = new LoginFbApi.ApiResultListener() {

        @Override
        public void onApiResultOk(UserDao userDao) {
            dialog.cancel();
            // If Utils.login reports failure, the activity stays open and the dialog is already
            // dismissed.
            if (Utils.login(ctx, userDao)) {
                myProfileApi.callApi();
                finish();
            }
        }

        @Override
        public void onApiResultError(String errorMessage) {
            dialog.cancel();
            // The error text is matched as a substring: any server message containing this phrase
            // opens registration instead of a toast.
            if (errorMessage.contains("Incorrect facebook id")) {
                RegisterActivity.startThisActivity(ctx, RC_REGISTER);
            } else {
                Toast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onApiPreCall() {

            dialog = ProgressDialog.show(ctx, null, "Validating");
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One non-cancelable dialog serves both Twitter sign-in and Twitter registration; only its
        // message or title changes between them.
        final ProgressDialog PG = new ProgressDialog(ctx);
        PG.setCancelable(false);

        // Registration offer shown when a Twitter login is rejected; its Yes button is added
        // further down, once RegisterApi exists for it to call.
        AlertDialog.Builder AB = new AlertDialog.Builder(ctx);
        AB.setTitle("You are not registered").setMessage("Register?").setCancelable(false);
        AB.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        PG.setCanceledOnTouchOutside(false);
        fbHelper = new FacebookHelper(this, savedInstanceState, this, true);

        setContentView(R.layout.activity_login);

        // The Twitter client must exist before the listeners below, which read its username and
        // access token.
        mTwitter = new TwitterApp(this);

        final RegisterApi RA = new RegisterApi(ctx, new RegisterApi.ApiResultListener() {
            @Override
            public void onApiResultOk(UserDao userDao) {
                PG.cancel();
                // Both outcomes of Utils.login close the screen, but only a successful one reports
                // RESULT_OK to the caller.
                if (Utils.login(ctx, userDao)) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    finish();
                }
            }

            @Override
            public void onApiResultError(String errorMessage) {
                try {
                    PG.cancel();
                } catch (Exception e) {

                }
                Toast.makeText(ctx, "Error : " + errorMessage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onApiPreCall() {

            }
        });
        final LoginApi LA = new LoginApi(ctx, new LoginApi.ApiResultListener() {
            @Override
            public void onApiResultOk(UserDao userDao) {
                PG.cancel();
                if (Utils.login(ctx, userDao)) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    finish();
                }
            }

            @Override
            public void onApiResultError(String errorMessage) {
                try {
                    PG.cancel();
                } catch (Exception e) {

                }
                // Only the exact text incorrect username/password leads to the registration offer;
                // every other message, including connection errors, is shown as a toast.
                if (errorMessage.equals("Error connection")) {
                    Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG).show();
                } else if (errorMessage.equals("incorrect username/password")) {
                    AB.create().show();
                } else {
                    Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onApiPreCall() {

            }
        });
        AB.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PG.setMessage("Registering....");
                PG.show();
                String username = null;
                // A leading @ is stripped so that it appears exactly once in the registered name:
                // both alice and @alice become @alice.
                if (mTwitter.getUsername().startsWith("@")) {
                    username = mTwitter.getUsername().substring(mTwitter.getUsername().indexOf("@") + 1);
                } else {
                    username = mTwitter.getUsername();
                }
                // Twitter users are registered with their Twitter user id as e-mail and a hash of it as password
                RA.callApi("@" + username, Utils.md5("@" + mTwitter.getAccessToken().getUserId()),
                        mTwitter.getAccessToken().getUserId() + "@twitter.com", mTwitter.getAccessToken().getScreenName(), 1, "", "2013-12-30 00:00:00", "", "",
                        "");
            }

        });

        Button loginButton = (Button) findViewById(R.id.btn_login);
        TextView registerButton = (TextView) findViewById(R.id.btn_register);

        inp_username = (EditText) findViewById(R.id.inp_username);
        inp_password = (EditText) findViewById(R.id.inp_password);

        buttonLoginWithTwitter = (Button) findViewById(R.id.button_login_twitter);

        // Without a stored token, a click starts Twitter authorization, whose completion is
        // handled by the listener set below. With a token, it logs in directly; an exception while
        // reading the token logs out of Twitter and authorizes again.
        buttonLoginWithTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mTwitter.hasAccessToken()) {
                    Toast.makeText(ctx, "Authorizing Twitter " + mTwitter.getUsername(), Toast.LENGTH_LONG).show();
                    mTwitter.authorize();
                } else {
                    try {
                        LA.callApi(mTwitter.getAccessToken().getUserId() + "@twitter.com",
                                Utils.md5("@" + mTwitter.getAccessToken().getUserId()));
                        PG.setTitle("Signing in....");
                        PG.show();
                    } catch (Exception e) {
                        mTwitter.logoutTwitter();
                        Toast.makeText(ctx, "Authorizing Twitter " + mTwitter.getUsername(), Toast.LENGTH_LONG).show();
                        mTwitter.authorize();
                    }
                }
            }
        });

        // Fires when Twitter authorization finishes, then signs in with the same derived
        // credentials as the button path.
        mTwitter.setListener(new TwitterApp.TwDialogListener() {

            @Override
            public void onError(String value) {

                Toast.makeText(ctx, "error " + value, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete(String value) {
                LA.callApi(mTwitter.getAccessToken().getUserId() + "@twitter.com",
                        Utils.md5("@" + mTwitter.getAccessToken().getUserId()));
                PG.setMessage("Signing in....");
                PG.show();
            }
        });

        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        // Used by onLoginFbComplete, which the Facebook helper created above calls back into.
        loginFbApi = new LoginFbApi(ctx, loginFbApiListener);

        LayoutInflater mInflater = LayoutInflater.from(this);
        // Replaces the action bar title and icon with the custom header layout.
        View mCustomView = mInflater.inflate(R.layout.header, null);
        getSupportActionBar().setCustomView(mCustomView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(ctx);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RC_REGISTER is handled here; every other request code goes to the Facebook helper.
        switch (requestCode) {

            case RC_REGISTER:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            default:
                fbHelper.onActivityResult(requestCode, resultCode, data);

        }

        // Runs after the switch for every request code, so the Twitter client also receives
        // registration and Facebook results.
        mTwitter.onActivityResult(ctx, requestCode, resultCode, data);

    }

    private EditText inp_username;
    private EditText inp_password;
    private TwitterApp mTwitter;
    private Button buttonLoginWithTwitter;

    /**
     * Listener for the username/password button. Unlike the Twitter listeners, it uses the shared
     * dialog field, fetches the profile before finishing and sets no result.
     */
    private LoginApi.ApiResultListener loginApiResultListener = new LoginApi.ApiResultListener() {

        @Override
        public void onApiResultOk(UserDao userDao) {
            dialog.cancel();
            if (Utils.login(ctx, userDao)) {
                myProfileApi.callApi();
                finish();
            }
        }

        @Override
        public void onApiResultError(String errorMessage) {
            dialog.cancel();
            Toast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onApiPreCall() {
            dialog = ProgressDialog.show(ctx, "", "Loading. Please wait...", true);
            dialog.show();
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // The blank check uses trimmed text, so input of only spaces is rejected, but the
                // untrimmed values are what gets sent.
                if (inp_username.getText().toString().trim().equals("") || inp_password.getText().toString().trim().equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please fill username and password").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setTitle(getString(R.string.login_validation_title));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // A new LoginApi is created on each click, and every one of them shares
                    // loginApiResultListener.
                    LoginApi api = new LoginApi(this, loginApiResultListener);
                    api.callApi(inp_username.getText().toString(), inp_password.getText().toString());
                }
                break;
            case R.id.btn_register:
                RegisterActivity.startThisActivity(ctx, RC_REGISTER);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Facebook helper gets resume, pause and destroy forwarded in step with this activity.
        fbHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        fbHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fbHelper.onDestroy();
    }

    @Override
    public void onLoginFbComplete(String fbId, String fbToken) {
        // Hands the Facebook id and token to the server; loginFbApiListener handles the reply.
        loginFbApi.callApi(fbId, fbToken);
    }
}
