/*
 * Holds a route's number, pickup and drop times, vehicle, stops and map path; the arrays start
 * empty rather than null.
 */
package com.jallalin.eschool.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * Route path data.
 */
public class Route {

    public int id;
    public String number;
    public String pickupStart;
    public String pickupEnd;
    public String dropStart;
    public String dropEnd;
    public boolean inRouteTime;

    public StopDetails vehicle = new StopDetails();
    public RouteStop[] stops = new RouteStop[0];
    public LatLng[] path = new LatLng[0];
}
