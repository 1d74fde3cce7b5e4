/*
 * Screen for writing a hospital review. The user picks a hospital, either passed in as JSON or
 * chosen through HospitalPickActivity, writes a comment, sets a rating and may add a photo from
 * the camera or gallery, which is cropped and loaded into AviaryHelper. The Facebook and Twitter
 * share toggles first connect the account when Utils says it is not connected, through
 * FacebookHelper or TwitterApp followed by ConnectFbApi or ConnectTwApi. The Instagram toggle is
 * enabled only when there is a photo and the Instagram app is installed. On check-in the review is
 * handed to PhotoUploadService and the activity finishes at once, so the upload runs after the
 * screen has closed.
 */
package id.gits.Hospital.Singapore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.google.gson.Gson;
import com.twitter.android.TwitterApp;

import id.gits.Hospital.Singapore.apis.ConnectFbApi;
import id.gits.Hospital.Singapore.apis.ConnectTwApi;
import id.gits.Hospital.Singapore.apis.ReviewAddApi;
import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.dao.ReviewDao;
import id.gits.Hospital.Singapore.utils.AviaryHelper;
import id.gits.Hospital.Singapore.utils.FacebookHelper;
import id.gits.Hospital.Singapore.utils.ImageUtils;
import id.gits.Hospital.Singapore.utils.Utils;

import java.io.File;

public class PostActivity extends SherlockActivity implements View.OnClickListener, FacebookHelper.OnFbComplete {

    /**
     * Request codes for startActivityForResult. onActivityResult tells the results apart only by
     * these codes, so they must stay distinct.
     */
    private static final int ACTION_REQUEST_FEATHER = 100;
    private static final int ACTION_REQUEST_CAMERA = 98;
    private static final int ACTION_REQUEST_GALLERY = 99;
    private static final int ACTION_REQUEST_PICKRESTO = 97;
    private static final int ACTION_REQUEST_CROP = 101;
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int CHOOSE_IMAGE_METHOD = 2;
    private static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;
    /**
     * The activity itself, used inside the listeners below, where this refers to the listener.
     */
    private Context ctx = this;
    /**
     * Null until a hospital arrives by intent extra or from the picker; doCheckin refuses to send
     * while it is null.
     */
    HospitalDao resto;
    TextView tvRestoName;
    TextView tvRestoAddress;
    ImageView mImage;
    RatingBar RB;
    EditText inpReview;
    ToggleButton btnSharefb;
    ToggleButton btnShareInstagram;
    ToggleButton btnShareTwitter;
    /**
     * Shared by every API listener here: each pre-call replaces it and each result cancels the
     * current one.
     */
    ProgressDialog progressDialog;

    ReviewAddApi reviewAddApi;
    AviaryHelper aviaryHelper;
    FacebookHelper fbHelper;
    View mImageContainer;

    private TwitterApp mTwitter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        Toast.makeText(this, getText(R.string.tab_post), Toast.LENGTH_SHORT).show();
        setTitle("Add Review");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RB = (RatingBar) findViewById(R.id.rate_bar_post);
        tvRestoAddress = (TextView) findViewById(R.id.tv_resto_address);
        tvRestoName = (TextView) findViewById(R.id.tv_resto_name);
        btnSharefb = (ToggleButton) findViewById(R.id.cb_share_fb);
        btnShareInstagram = (ToggleButton) findViewById(R.id.cb_share_inst);
        btnShareTwitter = (ToggleButton) findViewById(R.id.cb_share_twitter);
        mImage = (ImageView) findViewById(R.id.iv_photo);
        inpReview = (EditText) findViewById(R.id.inp_review);
        mImageContainer = findViewById(R.id.image_container);

        findViewById(R.id.btn_checkin).setOnClickListener(this);
        mImage.setOnClickListener(this);
        findViewById(R.id.btn_pick_resto).setOnClickListener(this);

        // The JSON is written by startThisActivity with Gson. Without it, the name fields keep
        // their layout text until a hospital is picked.
        String restoJson = getIntent().getStringExtra("resto");
        if (restoJson != null) {
            resto = new Gson().fromJson(restoJson, HospitalDao.class);
            initRestoInfo();

        }
        reviewAddApi = new ReviewAddApi(this, reviewAddApiListener);
        aviaryHelper = new AviaryHelper(this, mImage);
        // This activity is passed as OnFbComplete, so a finished Facebook login arrives in
        // onLoginFbComplete.
        fbHelper = new FacebookHelper(this, savedInstanceState, this, false);
        btnSharefb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Is the toggle on?
                if (isChecked) {
                    // Switching the toggle on only sticks when the account is already connected.
                    // Otherwise the toggle is switched back off and a login starts, and
                    // onLoginFbComplete turns it on once the server confirms. CompoundButton only
                    // notifies on a real change, so setChecked(true) here does not call the
                    // listener again.
                    if (Utils.isFbConnect(ctx)) {
                        btnSharefb.setChecked(true);
                    } else {
                        btnSharefb.setChecked(false);
                        fbHelper.openForRead();
                    }
                }
            }
        });

        // Runs before any photo exists, so Instagram starts disabled.
        checkInstagram();


        // After Twitter authorization, the account is registered through ConnectTwApi. Only
        // success marks Twitter as connected and turns the toggle on; any error leaves it off.
        TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
            @Override
            public void onComplete(String value) {
                ConnectTwApi connectTwApi = new ConnectTwApi(ctx, new ConnectTwApi.ApiResultListener() {
                    @Override
                    public void onApiResultError(String errorMessage) {
                        progressDialog.cancel();
                        Toast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show();
                        btnShareTwitter.setChecked(false);
                    }

                    @Override
                    public void onApiPreCall() {
                        progressDialog = ProgressDialog.show(PostActivity.this, null, "Finalizing... Please wait!");
                    }

                    @Override
                    public void onApiResultOk() {
                        progressDialog.cancel();
                        Utils.setTwConnect(ctx, true);
                        btnShareTwitter.setChecked(true);
                    }
                });
                // Sends the username, id and token pair that TwitterApp holds after authorize.
                connectTwApi.callApi(mTwitter.getUsername(), mTwitter.getId(), mTwitter.getAccessToken().getToken(), mTwitter.getAccessToken().getTokenSecret());

            }

            @Override
            public void onError(String value) {
                btnShareTwitter.setChecked(false);
                Toast.makeText(PostActivity.this, "Twitter connection failed", Toast.LENGTH_LONG).show();
            }
        };


        mTwitter = new TwitterApp(this);
        mTwitter.setListener(mTwLoginDialogListener);
        btnShareTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Is the toggle on?
                if (isChecked) {
                    // Same rule as the Facebook toggle, but a failed connection goes through
                    // onError or the ConnectTwApi error instead.
                    if (Utils.isTwConnect(ctx)) {
                        btnShareTwitter.setChecked(true);
                    } else {
                        btnShareTwitter.setChecked(false);
                        mTwitter.authorize();
                    }
                } else {
                    btnShareTwitter.setChecked(false);
                }
            }
        });
    }

    /**
     * Instagram sharing needs a picture and the Instagram app installed.
     */
    private void checkInstagram() {
        // Called at creation and after every OK result in onActivityResult, so the toggle follows
        // the current photo.
        if (aviaryHelper.getBitmap() != null && appInstalledOrNot()) {
            btnShareInstagram.setEnabled(true);
        } else {
            btnShareInstagram.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled; it leaves with RESULT_CANCELED. Any other item returns false so that
        // other handlers can take it.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Needs resto to be non-null; the address view is made visible here because it only has
     * content once a hospital is known.
     */
    private void initRestoInfo() {

        tvRestoName.setText(resto.getName());
        tvRestoAddress.setVisibility(View.VISIBLE);
        tvRestoAddress.setText(resto.getAddress());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_photo:
                showDialog(CHOOSE_IMAGE_METHOD);
                break;
            case R.id.btn_pick_resto:
                HospitalPickActivity.startThisActivity(this, ACTION_REQUEST_PICKRESTO);
                break;
            case R.id.btn_checkin:
                doCheckin();
                break;
        }
    }

    private void doCheckin() {
        // A comment made only of whitespace counts as empty.
        if (resto == null || inpReview.getText().toString().trim().equals("")) {
            Toast.makeText(this, "Please select the hospital and fill the comment", Toast.LENGTH_LONG).show();
        } else {
            boolean hasImage = aviaryHelper.getBitmap() != null;
            // The user id is stored as a string and parsed to an int, and parent is always "0"
            // here. For example, Facebook on, Twitter off and a 3.5 rating send share flags 1 and
            // 0 with rating 3.5. The photo flag is true only when AviaryHelper holds a bitmap.
            PhotoUploadService.startService(this, resto.getId(), inpReview.getText().toString(), Integer.parseInt(Utils.getLoggedUserId(this)), Utils.getLoggedToken(this), aviaryHelper.getImageUri(), hasImage, btnSharefb.isChecked() ? 1 : 0, btnShareTwitter.isChecked() ? 1 : 0, "0", RB.getRating());
            // Uses the file from the last crop: its path goes to ImageUtils.addTorestoSignature,
            // then its Uri is shared.
            if(btnShareInstagram.isChecked()){
                ImageUtils.addTorestoSignature(this,imgPath);
                shareInstagram(imgUri);
            }
            // RESULT_OK reaches the caller that used request code 50 in startThisActivity.
            setResult(RESULT_OK);
            finish();
        }
    }



    /**
     * Shows a progress dialog during a review call. On success it finishes with RESULT_OK and,
     * when Instagram is on and AviaryHelper has an image Uri, opens Instagram with that Uri.
     */
    ReviewAddApi.ApiResultListener reviewAddApiListener = new ReviewAddApi.ApiResultListener() {
        @Override
        public void onApiResultError(String errorMessage) {
            progressDialog.cancel();
            Toast.makeText(PostActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            Log.e("Post", errorMessage);
        }

        @Override
        public void onApiPreCall() {
            progressDialog = ProgressDialog.show(PostActivity.this, null, "Sending... Please wait!");
        }

        @Override
        public void onApiResultOk(ReviewDao reviewDao) {
            progressDialog.cancel();
            Toast.makeText(PostActivity.this, "Review added, thank you :)", Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
            if(btnShareInstagram.isChecked()){
                if(aviaryHelper.getImageUri()!=null){
                    shareInstagram(aviaryHelper.getImageUri());
                }
            }
        }
    };

    /**
     * The camera app writes the full image to AviaryHelper's Uri, so onActivityResult reads the
     * photo from that same Uri and not from the result intent.
     */
    private void takeFromCamera() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, aviaryHelper.getImageUri());
        startActivityForResult(i, ACTION_REQUEST_CAMERA);
    }

    /**
     * Set from the cropped file in onActivityResult and read by doCheckin for Instagram; both stay
     * null until a crop finishes.
     */
    Uri imgUri;
    String imgPath;

    /**
     * Lets the user choose any app that returns image content; the returned Uri is copied to a
     * temporary file before cropping.
     */
    private void pickFromGallery() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooser = Intent.createChooser(i, "Choose a Picture");
        startActivityForResult(chooser, ACTION_REQUEST_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results change the hospital or the photo, and checkInstagram then re-evaluates
        // the toggle for all of them.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ACTION_REQUEST_PICKRESTO:
                    resto = new Gson().fromJson(data.getStringExtra("resto"), HospitalDao.class);
                    initRestoInfo();
                    break;
                case ACTION_REQUEST_CAMERA:
                    // The crop works on a file path, so it reads the camera output through getPath
                    // of AviaryHelper's Uri.
                    ImageUtils.startCropImage(this, aviaryHelper.getImageUri().getPath(), ACTION_REQUEST_CROP);
                    break;
                case ACTION_REQUEST_GALLERY:
                    // Gallery content is copied into AviaryHelper's temporary file first, so the
                    // crop gets a local path just as in the camera case.
                    aviaryHelper.copyImageToTemp(this, data.getData());
                    ImageUtils.startCropImage(this, aviaryHelper.getImageUri().getPath(), ACTION_REQUEST_CROP);
                    break;
                case ACTION_REQUEST_FEATHER:
                    aviaryHelper.loadAsync(data.getData());
                    break;
                case ACTION_REQUEST_CROP:
                    // The crop returns the path of its output under "image-path".
                    File f = new File(data.getStringExtra("image-path"));
                    imgUri = Uri.fromFile(f);
                    imgPath = f.getPath();
                    aviaryHelper.loadAsync(imgUri);
                    break;
                default:
                    // Codes not handled here, such as the Facebook login's, go to the active
                    // Facebook Session.
                    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            }
            checkInstagram();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled edit needs no action; other cancellations still go to the Facebook
            // Session.
            switch (requestCode) {
                case ACTION_REQUEST_FEATHER:
                    break;
                default:
                    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
                    break;
            }
        }
        // Every result also reaches TwitterApp and FacebookHelper, whatever its code and outcome.
        mTwitter.onActivityResult(this, requestCode, resultCode, data);


        fbHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case EXTERNAL_STORAGE_UNAVAILABLE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.external_storage_na_title)
                        .setMessage(R.string.external_storage_na_message)
                        .create();
                break;
            case CHOOSE_IMAGE_METHOD:
                dialog = new AlertDialog.Builder(this)
                        .setTitle("Add a photo to this check-in")
                        .setItems(new String[]{"Use the Camera", "Pick from Gallery"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The index follows the order of the item array: 0 is the camera
                                // and 1 is the gallery.
                                switch (i) {
                                    case 0:
                                        takeFromCamera();
                                        break;
                                    case 1:
                                        pickFromGallery();
                                        break;
                                }
                            }
                        })
                        .create();
                break;
        }
        return dialog;
    }

    /**
     * Opens the screen for a result with request code 50, passing the hospital as Gson JSON when
     * one is given. Users who are not logged in get a toast and the login screen instead.
     */
    public static void startThisActivity(Activity ctx, HospitalDao restaurantDao) {
        if (Utils.isLoggedIn(ctx)) {
            Intent i = new Intent(ctx, PostActivity.class);
            if (restaurantDao != null)
                i.putExtra("resto", new Gson().toJson(restaurantDao));
            ctx.startActivityForResult(i, 50);
        } else {
            Toast.makeText(ctx, "Please login to check-in", Toast.LENGTH_SHORT).show();
            ctx.startActivity(new Intent(ctx, LoginActivity.class));
        }
    }

    @Override
    public void onLoginFbComplete(String fbId, String fbToken) {
        ConnectFbApi connectFbApi = new ConnectFbApi(this, new ConnectFbApi.ApiResultListener() {
            @Override
            public void onApiResultError(String errorMessage) {
                progressDialog.cancel();
                Toast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show();
                btnSharefb.setChecked(false);
            }

            @Override
            public void onApiPreCall() {
                progressDialog = ProgressDialog.show(PostActivity.this, null, "Finalizing... Please wait!");
            }

            @Override
            public void onApiResultOk() {
                progressDialog.cancel();
                Utils.setFbConnect(ctx, true);
                btnSharefb.setChecked(true);
            }
        });
        connectFbApi.callApi(fbId, fbToken);
    }





    /**
     * Returns true unless PackageManager reports the Instagram package as unknown by throwing
     * NameNotFoundException.
     */
    private boolean appInstalledOrNot(){
        boolean found = true;

        try {
            getPackageManager().
                    getApplicationInfo("com.instagram.android", 0 );


        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    /**
     * setPackage limits ACTION_SEND to the Instagram app, so no chooser is shown. Callers reach
     * this only with the Instagram toggle checked, which checkInstagram enables only when the app
     * is installed.
     */
    private void shareInstagram(Uri uri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setPackage("com.instagram.android");
        startActivity(share);
    }
}
