// Stand-in for Google Maps (Play services) Marker: a marker on a GoogleMap that holds the values
// set on it, starting from its MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private boolean draggable;
    private float rotation;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.draggable = options.isDraggable();
        this.rotation = options.getRotation();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * This only sets a flag that nothing here clears, while Maps Marker also has hideInfoWindow to
     * close the window.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
