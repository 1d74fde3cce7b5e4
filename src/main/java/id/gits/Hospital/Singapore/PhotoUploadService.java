/*
 * Runs review submissions in the background. startService packs the review fields into an Intent,
 * onStartCommand unpacks them and loads the picture from its content Uri when asked, and post
 * queues an Upload and hands the same values to ReviewAddApi. The queue in uploads is shared by
 * post, the API listener and handleResponse. Its size drives a single ongoing notification, which
 * is refreshed before each call, shrunk as server replies are matched, and removed when the queue
 * empties or a call fails. Bound clients use a Messenger to register themselves and to ask for the
 * current queue.
 */
package id.gits.Hospital.Singapore;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import id.gits.Hospital.Singapore.apis.ReviewAddApi;
import id.gits.Hospital.Singapore.dao.ReviewDao;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Add image with comment
 */
public class PhotoUploadService extends Service {

    /**
     * getCanonicalName gives the fully qualified class name, so log lines carry the package as
     * well.
     */
    public static final String TAG = PhotoUploadService.class.getCanonicalName();
    /**
     * Extra keys shared by startService and onStartCommand; a value is only found when it is
     * written and read under the same key.
     */
    private static final String INTENT_HOSPITAL_ID = "hospitalid";
    private static final String INTENT_COMMENT = "comment";
    private static final String INTENT_USERID = "userid";
    private static final String INTENT_TOKEN = "token";
    private static final String INTENT_BMP = "bitmap";
    private static final String INTENT_IS_WITH_BMP = "isWithBmp";
    private static final String INTENT_FB = "fb";
    private static final String INTENT_TW = "tw";
    private static final String INTENT_PARENT = "parent";
    private static final String INTENT_RATING = "rating";
    public static final String INTENT_FILEPATH = "filepath";
    /**
     * Message codes understood by IncomingHandler. A client sends MSG_REG_CLIENT with replyTo set
     * to its own Messenger, and MSG_UPLOAD_LIST both asks for the queue and carries it back.
     */
    public static final int MSG_REG_CLIENT = 1;
    public static final int MSG_UNREG_CLIENT = 2;
    public static final int MSG_UPLOAD_LIST = 3;
    private NotificationManager notifManager;
    /**
     * Filled and emptied by the replyTo of register and unregister messages.
     * ArrayList.remove(Object) drops only the first equal entry, so registering twice needs two
     * unregisters.
     */
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /**
     * Pending reviews in posting order. It is created in onCreate, so it exists before any command
     * or bind arrives.
     */
    private ArrayList<Upload> uploads;
    private ReviewAddApi reviewAddApi;
    /**
     * Picture Uri from the latest start command; each new command overwrites it.
     */
    private Uri uri;

    /**
     * Created in onBind, which runs on the main thread, so the default Handler constructor ties it
     * to that thread's Looper and mClients is changed there.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Unknown codes fall through to Handler's own handling.
            switch (msg.what) {
                case MSG_REG_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREG_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_UPLOAD_LIST:
                    sendListToActivity(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }

        }
    }

    /**
     * One pending review. It stays in uploads from post until a server reply matches it on
     * hospital, user, parent and comment, or until a call fails.
     */
    public class Upload {
        public String hospitalId;
        public String comment;
        /**
         * 0 when the start intent has no user id extra.
         */
        public int userId;
        public String token;
        public Bitmap attachBmp;
        /**
         * 1 to share and 0 not to, as passed by callers; isShareTw below follows the same rule for
         * Twitter.
         */
        public int isShareFb;
        public int isShareTw;
        public String parent;
        public float rating;

        public Upload(String hospitalId, String comment, int userId, String token, Bitmap attachBmp, int isShareFb, int isShareTw, String parent, float rating) {
            this.hospitalId = hospitalId;
            this.comment = comment;
            this.userId = userId;
            this.token = token;
            this.attachBmp = attachBmp;
            this.isShareFb = isShareFb;
            this.isShareTw = isShareTw;
            this.parent = parent;
            this.rating = rating;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        // A missing string extra comes back null, missing numbers default to 0, and the picture
        // flag defaults to false.
        String restoId = intent.getStringExtra(INTENT_HOSPITAL_ID);
        final String comment = intent.getStringExtra(INTENT_COMMENT);
        int userId = intent.getIntExtra(INTENT_USERID, 0);
        String token = intent.getStringExtra(INTENT_TOKEN);
        uri = intent.getParcelableExtra(INTENT_BMP);
        boolean isWithBmp = intent.getBooleanExtra(INTENT_IS_WITH_BMP, false);
        int isShareFb = intent.getIntExtra(INTENT_FB, 0);
        int isShareTw = intent.getIntExtra(INTENT_TW, 0);
        String parent = intent.getStringExtra(INTENT_PARENT);
        float rating = intent.getFloatExtra(INTENT_RATING, 0);
        Bitmap bmp = null;

        // If decoding throws, bmp stays null and the review is still posted, just without its
        // picture.
        if (isWithBmp) {

            try {
                bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        post(restoId, comment, userId, token, bmp, isShareFb, isShareTw, parent, rating);

        // START_NOT_STICKY means the system does not restart the service to redeliver this command
        // after the process is killed, so the queue dies with the process.
        return START_NOT_STICKY;
    }

    /**
     * Replies to the asking client with the queue itself as msg.obj; a RemoteException from a
     * client that has gone is swallowed.
     */
    private void sendListToActivity(Messenger replyTo) {
        try {
            Message msg = Message.obtain(null, MSG_UPLOAD_LIST, uploads);
            replyTo.send(msg);
            Log.v(TAG, "Sending upload list to activity");
        } catch (RemoteException e) {
            // The client is gone; nothing to send.
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before the first onStartCommand or onBind, so notifManager, uploads and
        // reviewAddApi are ready for both.
        notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        uploads = new ArrayList<Upload>();

        // One ReviewAddApi instance serves every post and reports to reviewAddApiListener.
        reviewAddApi = new ReviewAddApi(this, reviewAddApiListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new Messenger over a fresh handler, and all of them share mClients and
        // uploads.
        return new Messenger(new IncomingHandler()).getBinder();
    }

    public void post(String hospitalId, String comment, int userId, String token, final Bitmap bmp, int isShareFb, int isShareTw, String parent, float rating) {
        Log.v(TAG, "Posting review");
        // The upload is queued before the call so the count shown by onApiPreCall already includes
        // it: with two uploads pending, a third post shows "Adding 3 reviews".
        uploads.add(new Upload(hospitalId, comment, userId, token, bmp, isShareFb, isShareTw, parent, rating));
        reviewAddApi.callApi(hospitalId, comment, userId, token, bmp, isShareFb, isShareTw, parent, rating);
    }

    /**
     * Success removes at most one matching upload; failure drops them all.
     */
    ReviewAddApi.ApiResultListener reviewAddApiListener = new ReviewAddApi.ApiResultListener() {
        @Override
        public void onApiResultError(String errorMessage) {
            Toast.makeText(PhotoUploadService.this, errorMessage, Toast.LENGTH_LONG).show();
            Log.e(TAG, errorMessage);
            // The answer does not tell which upload failed, so the queue is given up with every
            // notification of this service, even when other uploads are still on their way.
            uploads.clear();
            notifManager.cancelAll();
        }

        @Override
        public void onApiPreCall() {
            Log.i(TAG, "onApiPrecall");
            // The notification id 0 is reused, so this replaces the earlier notification instead
            // of adding a second one.
            createNotification(uploads.size());

        }

        @Override
        public void onApiResultOk(ReviewDao reviewDao) {
            Log.i(TAG, "onApiResultOk");
            handleResponse(reviewDao);
            Toast.makeText(PhotoUploadService.this, "Review added, thank you :)", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Builds an ongoing notification that stays after being tapped and opens UploadsActivity.
     * setNumber shows the same count as the text, and the fixed id 0 lets handleResponse cancel it
     * when the queue is empty.
     */
    private void createNotification(int size) {
        Intent notificationIntent = new Intent(getApplicationContext(), UploadsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle("Adding review...")
                .setContentText("Adding " + size + " reviews")
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_upload)
                .setWhen(System.currentTimeMillis())
                .setTicker("Uploading....")
                .setAutoCancel(false)
                .setNumber(size)
                .setOngoing(true);
        notifManager.notify(0, notifBuilder.getNotification());
    }

    /**
     * Entry point for callers. Each call becomes one onStartCommand and so one queued upload, and
     * the service is created first if it is not running. The Uri is stored even when isWithBmp is
     * false, but onStartCommand only decodes it when the flag is true.
     */
    public static void startService(Context ctx, String hospitalId, String comment, int userId, String token, Uri uri, boolean isWithBmp, int isShareFb, int isShareTw, String parent, float rating) {
        Intent i = new Intent(ctx, PhotoUploadService.class);
        i.putExtra(INTENT_HOSPITAL_ID, hospitalId);
        i.putExtra(INTENT_COMMENT, comment);
        i.putExtra(INTENT_USERID, userId);
        i.putExtra(INTENT_TOKEN, token);
        i.putExtra(INTENT_BMP, uri);
        i.putExtra(INTENT_IS_WITH_BMP, isWithBmp);
        i.putExtra(INTENT_FB, isShareFb);
        i.putExtra(INTENT_RATING, rating);
        i.putExtra(INTENT_TW, isShareTw);
        i.putExtra(INTENT_PARENT, parent);
        ctx.startService(i);
    }

    /**
     * Finds the oldest queued upload that equals the reply on hospital id, user id, parent and
     * comment, removes it, and then refreshes or cancels the notification. A reply that matches
     * nothing leaves both the queue and the notification unchanged.
     */
    private void handleResponse(ReviewDao reviewDao) {
        Log.v(TAG, "Handling response");

        for (int i = 0; i < uploads.size(); i++) {
            Upload u = uploads.get(i);
            // Each line logs the queued value (U) beside the reply value (R), ending with | so
            // that trailing spaces are visible.
            Log.i(TAG,"U:"+u.hospitalId+", R:"+reviewDao.getHospital_id()+"|");
            Log.i(TAG,"U:"+u.userId+", R:"+reviewDao.getUser_id()+"|");
            Log.i(TAG,"U:"+u.parent+", R:"+reviewDao.getParent()+"|");
            Log.i(TAG,"U:"+u.comment+", R:"+reviewDao.getComment()+"|");

            // Both comments are trimmed before comparison, so a comment with trailing spaces
            // matches too. A non-numeric user id in the reply throws here.
            if (u.hospitalId.equals(reviewDao.getHospital_id().trim())
                    && u.userId == Integer.parseInt(reviewDao.getUser_id().trim())
                    && u.parent.equals(reviewDao.getParent().trim())
                    && u.comment.trim().equals(reviewDao.getComment().trim())) {
                // One reply removes one upload: of two identical uploads, only the first.
                uploads.remove(i);
                // With two uploads queued, a match leaves one and the notification reads "Adding 1
                // reviews"; with one queued, the size drops to 0 and notification 0 is cancelled.
                Log.v(TAG, "Reducing uploads to: " + uploads.size());
                if (uploads.size() > 0) {
                    createNotification(uploads.size());
                } else {
                    notifManager.cancel(0);
                }
                // Leaving right after the removal means the shifted indices are never read.
                break;
            }
        }

    }
}
