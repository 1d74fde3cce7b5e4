/*
 * Shows a name over an image as one weighted child of a LinearLayout. initView inflates the layout
 * and sizes the view, setRestoName sets the text, and setRestoImage starts the image load. Both
 * setters use the views that initView finds, so initView must be called first.
 */
package id.gits.Hospital.Singapore.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import id.gits.Hospital.Singapore.GITSApplication;
import id.gits.Hospital.Singapore.R;
import id.gits.Hospital.Singapore.utils.Utils;

public class FeaturedView extends LinearLayout {

	private String restoName,imageUrl;
	TextView textViewName;
	
	ImageView imageView;
	
	/**
	 * Listener from the application class, passed to each load that setRestoImage starts.
	 */
	ImageLoadingListener animateFirstListener = new GITSApplication.AnimateFirstDisplayListener();
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	public FeaturedView(Context context) {
		super(context);
	}

	public void initView(Context context,int heightImage) {
        View mViewLayout = ((Activity)context).getLayoutInflater().inflate(R.layout.view_featured, null);
        
        textViewName = (TextView)mViewLayout.findViewById(R.id.resto_name);
        imageView = (ImageView)mViewLayout.findViewById(R.id.resto_image);
        addView(mViewLayout);
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				Utils.getScaledDimen(context,heightImage),1f);
        lp.setMargins(Utils.getScaledDimen(context, 5),Utils.getScaledDimen(context, 5),Utils.getScaledDimen(context, 5),Utils.getScaledDimen(context, 5));
        setLayoutParams(lp);
    }
	
	public void setRestoName(String restoName){
		this.restoName = restoName;
		textViewName.setText(this.restoName);
	}
	
	/**
	 * The URL is stored and handed to the ImageLoader singleton, which loads the image
	 * asynchronously into imageView and reports to animateFirstListener.
	 */
	public void setRestoImage(String url){
		this.imageUrl = url;
		imageLoader.displayImage(this.imageUrl, imageView,animateFirstListener);
	}
}
