/*
 * Stand-in for Google Maps' GoogleMap (Google Play services and the map renderer are not served
 * here). The map is a plain coloured view: a tap becomes a map click at the position under the
 * finger, markers are drawn as dots, and a shown marker's info window is a box at the top of the
 * view that can be tapped. "My location" is the device's last known fix.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Host {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	/** How near to a marker's dot, in pixels, a tap counts as a tap on the marker. */
	private static final float MARKER_RADIUS = 24;

	private final Context context;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	final MapView view;
	private final TextView infoWindow;
	private Marker infoMarker;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private boolean myLocationEnabled;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	GoogleMap(Context context) {
		this.context = context;
		view = new MapView(context);
		infoWindow = new TextView(context);
		infoWindow.setBackgroundColor(Color.WHITE);
		infoWindow.setTextColor(Color.BLACK);
		infoWindow.setPadding(16, 8, 16, 8);
		infoWindow.setVisibility(View.GONE);
		infoWindow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onInfoWindowClickListener != null)
					onInfoWindowClickListener.onInfoWindowClick(infoMarker);
			}
		});
		view.addView(infoWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** The plain view has one look only. */
	public void setMapType(int mapType) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update.position;
		view.invalidate();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** The device's last known fix while my location is enabled, else null. */
	public Location getMyLocation() {
		if (!myLocationEnabled)
			return null;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
			if (location != null)
				return location;
		}
		return null;
	}

	/** The listener hears the current fix, if there is one, once the map is shown. */
	public void setOnMyLocationChangeListener(final OnMyLocationChangeListener listener) {
		final Location location = getMyLocation();
		if (listener != null && location != null) {
			view.post(new Runnable() {
				public void run() {
					listener.onMyLocationChange(location);
				}
			});
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	@Override
	public void onMarkerChanged(Marker marker) {
		if (marker.isInfoWindowShown()) {
			infoMarker = marker;
			String snippet = marker.getSnippet();
			infoWindow.setText(snippet == null || snippet.equals("") ? marker.getTitle() : marker.getTitle() + "\n" + snippet);
			infoWindow.setVisibility(View.VISIBLE);
		}
		view.invalidate();
	}

	@Override
	public void onMarkerRemoved(Marker marker) {
		markers.remove(marker);
		if (marker == infoMarker) {
			infoMarker = null;
			infoWindow.setVisibility(View.GONE);
		}
		view.invalidate();
	}

	/** Degrees of longitude or latitude one pixel spans at the camera's zoom. */
	private double degreesPerPixel() {
		return 360.0 / (256 * Math.pow(2, camera.zoom));
	}

	/** The plain map surface. */
	class MapView extends FrameLayout {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		MapView(Context context) {
			super(context);
			setBackgroundColor(Color.rgb(220, 237, 200));
			setWillNotDraw(false);
			paint.setColor(Color.rgb(198, 40, 40));
		}

		float screenX(LatLng point) {
			return (float) (getWidth() / 2 + (point.longitude - camera.target.longitude) / degreesPerPixel());
		}

		float screenY(LatLng point) {
			return (float) (getHeight() / 2 - (point.latitude - camera.target.latitude) / degreesPerPixel());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (Marker marker : markers)
				canvas.drawCircle(screenX(marker.getPosition()), screenY(marker.getPosition()), MARKER_RADIUS / 2, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() != MotionEvent.ACTION_UP)
				return true;
			for (Marker marker : new ArrayList<Marker>(markers)) {
				if (Math.hypot(event.getX() - screenX(marker.getPosition()),
						event.getY() - screenY(marker.getPosition())) <= MARKER_RADIUS) {
					if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
						marker.showInfoWindow();
					return true;
				}
			}
			if (onMapClickListener != null) {
				onMapClickListener.onMapClick(new LatLng(
						camera.target.latitude + (getHeight() / 2 - event.getY()) * degreesPerPixel(),
						camera.target.longitude + (event.getX() - getWidth() / 2) * degreesPerPixel()));
			}
			return true;
		}
	}
}
