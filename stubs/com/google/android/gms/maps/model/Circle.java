// Stand-in for Google Maps (Play services) Circle: a circle on a GoogleMap that holds the values
// set on it, starting from its CircleOptions.
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;
    private double radius;
    private final boolean clickable;

    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.clickable = options.isClickable();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public boolean isClickable() {
        return clickable;
    }
}
