package com.jallalin.eschool.data;

/**
 * Trip data.
 *
 * @see Route
 */
public class Trip {

    public int id;
    public String number;
    public String name;
    public String school;
    public String teacher;
    public String room;
    public long updatedAt;
    /**
     * Zero keeps the trip out of the lastSync index in SchoolCache.putTrip.
     */
    public long lastSync = 0;

    public Route route = new Route();
}
