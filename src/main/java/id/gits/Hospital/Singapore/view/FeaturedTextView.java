/*
 * Shows a name and an address as one card inside a LinearLayout row. The constructor builds an
 * empty layout, initView inflates the card and sizes it, and setRestoText fills both text fields,
 * so initView must run first.
 */
package id.gits.Hospital.Singapore.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import id.gits.Hospital.Singapore.R;
import id.gits.Hospital.Singapore.utils.Utils;

public class FeaturedTextView extends LinearLayout {

	TextView textViewName, textViewAddress;
	
	ImageView imageView;

	ImageLoader imageLoader = ImageLoader.getInstance();
	
	public FeaturedTextView(Context context) {
		super(context);
	}

	/**
	 * The context is cast to Activity to reach its inflater, so only an Activity works here. The
	 * card takes full width, the scaled image height and weight 1, with scaled 5-unit margins on
	 * all sides.
	 */
	public void initView(Context context,int heightImage) {
        View mViewLayout = ((Activity)context).getLayoutInflater().inflate(R.layout.view_featured_text, null);
        
        textViewAddress = (TextView)mViewLayout.findViewById(R.id.resto_address);
        textViewName = (TextView)mViewLayout.findViewById(R.id.resto_name);
        addView(mViewLayout);
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				Utils.getScaledDimen(context,heightImage),1f);
        lp.setMargins(Utils.getScaledDimen(context, 5),Utils.getScaledDimen(context, 5),Utils.getScaledDimen(context, 5),Utils.getScaledDimen(context, 5));
        setLayoutParams(lp);
    }
	
	public void setRestoText(String restoName,String restoAddress){
		textViewAddress.setText(restoAddress);
		textViewName.setText(restoName);
	}
}
