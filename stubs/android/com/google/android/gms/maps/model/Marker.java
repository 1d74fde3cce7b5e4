/*
 * Stand-in for Google Maps' Marker (Google Play services are not served here): a pin on the plain
 * map view of SupportMapFragment, whose info window shows its title and snippet.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	/** The map view that draws the marker and its info window. */
	public interface Host {
		void onMarkerChanged(Marker marker);

		void onMarkerRemoved(Marker marker);
	}

	private final Host host;
	private final LatLng position;
	private String title;
	private String snippet;
	private boolean infoWindowShown;

	public Marker(Host host, MarkerOptions options) {
		this.host = host;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void setTitle(String title) {
		this.title = title;
		host.onMarkerChanged(this);
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
		host.onMarkerChanged(this);
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		host.onMarkerChanged(this);
	}

	public void remove() {
		host.onMarkerRemoved(this);
	}
}
