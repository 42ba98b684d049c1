package com.jallalin.eschool.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * Bus stop position data.
 *
 * @see StopDetails
 */
public class StopLocation {

    public int type;
    /**
     * This starts null, and StopDetails.resolveName dereferences it when placeName is empty.
     */
    public LatLng position;
    public double accuracy;
    public long updatedAt;
    public String placeName;
    public boolean active;

    public double distance;
}
