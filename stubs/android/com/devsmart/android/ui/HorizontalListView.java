/*
 * Stand-in for DevSmart's HorizontalListView, which is not served here: the platform's Gallery
 * shows the adapter's items in one scrolling row and reports item clicks.
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUnselectedAlpha(1f);
	}
}
