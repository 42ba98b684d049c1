package com.jallalin.eschool.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * Route stop.
 */
public class RouteStop {

    public String name;
    public LatLng position;
    public int fenceId;

    /**
     * The fields are public and assigned as given; nothing checks fenceId or position.
     */
    public RouteStop(int fenceId, String name, LatLng position, double radius) {
        this.fenceId = fenceId;
        this.name = name;
        this.position = position;
    }
}
