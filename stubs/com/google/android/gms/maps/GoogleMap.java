// Stand-in for Google Maps (Play services) GoogleMap: keeps the markers, circles, lines, camera
// moves and listeners given to it, so they can be read back. performClick(LatLng) stands for a
// person tapping the map, which the real renderer would turn into an OnMapClickListener call.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<CameraUpdate> cameraUpdates = new ArrayList<>();
    private CameraUpdate lastCameraUpdate;
    private boolean lastCameraUpdateAnimated;
    private OnMapClickListener onMapClickListener;
    private OnMarkerDragListener onMarkerDragListener;

    public GoogleMap() {}

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        keepCameraUpdate(update, false);
    }

    public void animateCamera(CameraUpdate update) {
        keepCameraUpdate(update, true);
    }

    private void keepCameraUpdate(CameraUpdate update, boolean animated) {
        cameraUpdates.add(update);
        lastCameraUpdate = update;
        lastCameraUpdateAnimated = animated;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    /**
     * Stands for a person's tap on the map at the given point: the registered OnMapClickListener,
     * if any, receives it.
     */
    public void performClick(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** Every camera update given to moveCamera or animateCamera, oldest first. */
    public List<CameraUpdate> getCameraUpdates() {
        return Collections.unmodifiableList(cameraUpdates);
    }

    /** The last camera update given, or null when the camera was never moved. */
    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }

    /** Whether the last camera update came through animateCamera rather than moveCamera. */
    public boolean isLastCameraUpdateAnimated() {
        return lastCameraUpdateAnimated;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    public OnMarkerDragListener getOnMarkerDragListener() {
        return onMarkerDragListener;
    }
}
