/*
 * Wraps a WebView in a FrameLayout with a loading and error panel stacked above it, and routes
 * every link the page follows either to a listener or to another app. The constructor configures
 * the WebView and inflates the hidden panel. MyWebViewClient shows or hides the panel and an
 * optional external ProgressBar as pages start, finish or fail. Links with the toresto scheme go
 * to the OnWebItemClickListener set through setJavascriptInterface, and all others open through an
 * ACTION_VIEW intent.
 */
package id.gits.Hospital.Singapore.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import id.gits.Hospital.Singapore.R;
import id.gits.Hospital.Singapore.utils.Utils;

/**
 * Class that used to display web
 * 
 */
public class MyWebView extends FrameLayout {

	WebView webView;
	LinearLayout loadingView;
	ProgressBar progressBar;
	OnWebItemClickListener onWebItemClickListener;

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    float width = dm.widthPixels;
	    float height = dm.heightPixels;
	    String device = "android";
	    device = (Utils.isTablet(context)) ? device+"-tablet" : device; 
		// The user agent is replaced, not extended, by the device type, pixel size and scaled
		// density, for example android-tablet,1280,800,1.5 on a tablet of that size.
		webView.getSettings().setUserAgentString(device+","+(int)width+","+(int)height+","+dm.scaledDensity);				        
        
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new MyWebViewClient(context));
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// When the app cache reaches its limit, the quota is raised to twice the space
				// asked for, so a request for 3 MB gets 6 MB.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}
		});

		webView.getSettings().setDomStorageEnabled(true);

		// Set cache size to 8 mb
		webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);

		// Set cache path
		String appCachePath = context.getCacheDir().getAbsolutePath();
		webView.getSettings().setAppCachePath(appCachePath);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		addView(webView);
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mViewLayout = li.inflate(R.layout.view_loadingwebview, null);
		loadingView = (LinearLayout) mViewLayout;
		loadingView.setVisibility(View.GONE);
		// Added after the WebView, so the panel draws on top of the page when it is shown.
		addView(loadingView);
	}

	/**
	 * Get WebView
	 * 
	 * @return webView
	 */
	public WebView getWebView() {
		return webView;
	}

	/**
	 * Load url
	 * 
	 * @param url
	 *            of webView
	 */
	public void loadUrl(String url) {
		webView.clearView();
		// Hiding the panel here is what removes an earlier error message, since onPageFinished
		// leaves the panel alone once the spinner has been hidden.
		loadingView.setVisibility(View.GONE);
		webView.loadUrl(url);
	}

	/**
	 * Class that used to make custom view of webView
	 * 
	 */
	public class MyWebViewClient extends WebViewClient {
		private Context ctx;

		/**
		 * MyWebViewClient Constructor
		 * 
		 * @param ctx
		 */
		public MyWebViewClient(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressBarVisibility(View.VISIBLE);
		};

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// The spinner is hidden so the panel shows only the error text; onPageFinished reads
			// this state to keep the message up.
			loadingView.findViewById(R.id.spinner).setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			TextView textView = (TextView) loadingView
					.findViewById(R.id.message);
			textView.setText("Error connection");
			setProgressBarVisibility(View.GONE);
		}

		@Override
		public void onPageFinished(WebView view, final String url) {

			// The panel is hidden only while its spinner is still visible, so after an error the
			// message stays on screen.
			if (loadingView.findViewById(R.id.spinner).getVisibility() != View.GONE) {
				loadingView.setVisibility(View.GONE);
			}

			setProgressBarVisibility(View.GONE);
		};

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			Uri uri = Uri.parse(url);
			if(uri.getScheme().equals("toresto")){
				String id = uri.getHost();
				onWebItemClickListener.onWebItemClick(id, uri);
			}else{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					ctx.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ctx, "Error opening page", Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
	}

	/**
	 * Set ProgressBar
	 * 
	 * @param progressBar
	 */
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * The null check lets the view work without an external ProgressBar.
	 */
	private void setProgressBarVisibility(int visibility) {
		if (progressBar != null) {
			progressBar.setVisibility(visibility);
		}
	}
	
	public void setJavascriptInterface(OnWebItemClickListener onWebItemClickListener) {
		this.onWebItemClickListener = onWebItemClickListener;
	}
	
	public interface OnWebItemClickListener{
		public void onWebItemClick(String id,Uri restoUri);
	}
}
