package com.jallalin.eschool.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * Route stop.
 */
public class RouteStop {

    public String name;
    public LatLng position;
    public int index;

    /**
     * The fields are public and assigned as given; nothing checks index or position.
     */
    public RouteStop(int index, String name, LatLng position, double distance) {
        this.index = index;
        this.name = name;
        this.position = position;
    }
}
