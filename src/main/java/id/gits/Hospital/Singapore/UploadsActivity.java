/*
 * Shows the pending photo uploads kept by PhotoUploadService. It binds when created and, once
 * connected, sends the register and list requests with its own messenger as the reply address. The
 * reply reaches IncomingHandler, which swaps in the new list and redraws. On destroy it
 * unregisters if connected and then unbinds.
 */
package id.gits.Hospital.Singapore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;

/**
 * Lists the pending uploads held by PhotoUploadService. It gets them over a Messenger: it
 * registers, asks for the list and unregisters.
 */
public class UploadsActivity extends SherlockListActivity{

	public static final String TAG = UploadsActivity.class.getName();
	
	/**
	 * Set as soon as bindService is called, before the connection exists; it guards
	 * doUnbindService and requestListToService.
	 */
	private boolean isBound;
	/**
	 * Null until onServiceConnected and again after a disconnect; every send either checks it or
	 * runs inside the connect callback.
	 */
	private Messenger mService = null;
	/**
	 * The handler is built as the activity is created, so replies are handled on that thread's
	 * looper, where the adapter can be updated.
	 */
	private final Messenger messenger = new Messenger(new IncomingHandler());

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.i(TAG, "Service connected");
			mService = new Messenger(service);
			try
			{
				// register this activity as a client of the service
				Message msg = Message.obtain(null, PhotoUploadService.MSG_REG_CLIENT);
				msg.replyTo = messenger;
				mService.send(msg);
				Log.v(TAG, "Requesting upload list from service");
			}
			catch (RemoteException e)
			{

			}
			// Sent after the registration message, even if that send failed; requestListToService
			// checks the binding and mService again.
			requestListToService();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			mService = null;
		}
	};
	private UploadsListAdapter adapter;
	/**
	 * Null until the first reply, so getCount returns 0 before then.
	 */
	private ArrayList<PhotoUploadService.Upload> uploads;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uploads);
		
		adapter = new UploadsListAdapter();
		getListView().setAdapter(adapter);
		
		
		doBindService();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Wrapped so that an unbind failure is logged instead of thrown out of onDestroy.
			doUnbindService();
		}
		catch (Throwable t) {
			Log.e(TAG, "Failled to unbind service", t);
		}
	}

	private void doBindService() {
		Log.v(TAG, "Binding service");
		bindService(new Intent(this, PhotoUploadService.class), serviceConnection,	Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	private void doUnbindService() {
		if (isBound) {
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, PhotoUploadService.MSG_UNREG_CLIENT);
					msg.replyTo = messenger;
					mService.send(msg);
				}
				catch (RemoteException e) {
					// There is nothing special we need to do if the service has crashed.
				}
			}
			// Detach our existing connection.
			unbindService(serviceConnection);
			// Cleared so that a second call does nothing.
			isBound = false;
		}
	}

	private void requestListToService() {
		// If the activity is not bound or not yet connected, no request is sent and the list stays
		// as it is.
		if (isBound && mService != null) {
			try {
				// ask the service for its current upload list
				Message msg = Message.obtain(null, PhotoUploadService.MSG_UPLOAD_LIST);
				msg.replyTo = messenger;
				mService.send(msg);
			}
			catch (RemoteException e) {

			}
		}
	}
	
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PhotoUploadService.MSG_UPLOAD_LIST:
				// The reply replaces the whole list rather than merging with it, then the rows are
				// redrawn.
				uploads = (ArrayList<PhotoUploadService.Upload>) msg.obj;
				adapter.notifyDataSetChanged();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	
	private class UploadsListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return uploads == null ? 0 : uploads.size();
		}

		@Override
		public Object getItem(int arg0) {
			// The rows are drawn straight from uploads, so this adapter does not use getItem or
			// getItemId.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A holder is made only for new rows; recycled rows keep the holder in their tag, so
			// findViewById runs once per row view.
			if(convertView == null){
				v = getLayoutInflater().inflate(R.layout.row_uploads, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.tvContent=(TextView)v.findViewById(R.id.tv_content);
				viewHolder.tvResto=(TextView)v.findViewById(R.id.tv_resto);
				viewHolder.ivPhoto=(ImageView)v.findViewById(R.id.iv_photo);
				v.setTag(viewHolder);
			}
			ViewHolder holder = (ViewHolder)v.getTag();
			String content = uploads.get(position).comment;
			String resto = uploads.get(position).parent;
			Bitmap photo = uploads.get(position).attachBmp;
			holder.tvContent.setText(content);
			holder.tvResto.setText(resto);
			// Shows the upload's own bitmap, so each row always gets a fresh image.
			holder.ivPhoto.setImageBitmap(photo);
			
			
			
			return v;
		}
		
		class ViewHolder{
			TextView tvResto;
			TextView tvContent;
			ImageView ivPhoto;
		}
		
	}

}
