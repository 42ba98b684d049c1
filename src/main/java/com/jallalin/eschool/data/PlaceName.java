package com.jallalin.eschool.data;

/**
 * A named place at a coordinate, as cached by SchoolCache.addPlace.
 */
public class PlaceName {

    public double latitude;
    public double longitude;
    public String name;

    /**
     * The fields are public and assigned as given.
     */
    public PlaceName(double latitude, double longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }
}
