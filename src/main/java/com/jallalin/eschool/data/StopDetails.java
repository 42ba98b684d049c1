package com.jallalin.eschool.data;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * The vehicle on a route, with its tracking device and last location.
 *
 * @see StopLocation
 */
public class StopDetails {

    public int id;
    public String name;
    public String type;
    public String category;
    public boolean charging;
    public TimeSlot device = new TimeSlot();
    public StopLocation location = new StopLocation();

    /**
     * Returns the location's place name, resolving it and caching it in location.address when it is
     * null, the text "null" or empty. In that case location.latLng must be set.
     */
    public String resolveName(Context context) {
        String locationName = location.address;

        // No usable place name -- look for a known place nearby.
        if (locationName == null || locationName.equals("null") || locationName.equals("")) {

            ArrayList<PlaceName> places = SchoolCache.getInstance(context).getPlaces();

            for (int i = places.size() - 1; i >= 0; i--) {
                PlaceName place = places.get(i);
                LatLng position = location.latLng;
                double distance = SchoolApi.distanceMeters(place.latitude, place.longitude,
                        position.latitude, position.longitude);

                // Use the most recently defined place over any conflicts.
                if (distance <= 100) {
                    // The limit is 100 as measured by distanceMeters. The first match is cached,
                    // so later calls skip this scan.
                    locationName = place.name;
                    location.address = locationName;
                    return locationName;
                }
            }

            // Found nothing. Reverse-geocode.
            locationName = SchoolApi.reverseGeocode(context, location.latLng, locationName, true);
            // Whatever reverse geocoding returns is cached, so the next call does not retry it.
            location.address = locationName;
        }

        return locationName;
    }
}
