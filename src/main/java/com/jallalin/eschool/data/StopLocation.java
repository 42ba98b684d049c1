package com.jallalin.eschool.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * A vehicle's last reported position.
 *
 * @see StopDetails
 */
public class StopLocation {

    public int status;
    /**
     * This starts null, and StopDetails.resolveName dereferences it when address is empty.
     */
    public LatLng latLng;
    public double speed;
    public long timestamp;
    public String address;
    public boolean power;

    public double course;
}
