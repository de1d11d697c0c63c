// A plain stand-in for Google Maps, which needs Play services to draw; it draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private String title;
    private final String snippet;
    private Object tag;
    public final BitmapDescriptor icon;
    public final float anchorU;
    public final float anchorV;
    public boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Only sets infoWindowShown, where the real Marker opens its info window on the map.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
