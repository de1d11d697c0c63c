// A plain stand-in for Google Maps, which needs Play services to draw; it draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    public final LatLng center;
    public final double radius;
    public final int fillColor;
    public final int strokeColor;
    public final float strokeWidth;

    /** owner is the map's list of circles, which remove() takes this circle out of. */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }

    public void remove() {
        owner.remove(this);
    }
}
