// Stand-in for Google Maps (Play services) CameraUpdate: a plain record of where the camera was
// asked to go, as built by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The point to centre on, or null for a bounds update. */
    public LatLng getTarget() {
        return target;
    }

    /** The zoom level asked for, or null when the update keeps the current zoom. */
    public Float getZoom() {
        return zoom;
    }

    /** The box to fit, or null for a point update. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** Padding in pixels around the bounds; 0 for a point update. */
    public int getPadding() {
        return padding;
    }

    @Override
    public String toString() {
        return bounds != null ? "CameraUpdate{bounds=" + bounds + ", padding=" + padding + "}"
                : "CameraUpdate{target=" + target + ", zoom=" + zoom + "}";
    }
}
