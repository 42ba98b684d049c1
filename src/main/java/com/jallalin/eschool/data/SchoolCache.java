/*
 * A process-wide in-memory store for session details, trips, route stops and named places, reached
 * through getInstance. The first call builds it with the given context and reads the current
 * student id from preferences named after the stored username; later calls ignore their context.
 * Trips live in two maps, one by id and one by tag id, which putTrip and removeTripByTagId keep in
 * step.
 */
package com.jallalin.eschool.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class SchoolCache {

    public class Session {
        public String username;
        public String displayName;
        public String schoolName;
        public String token;
        public String contactPerson;
        public String contactPhone;
        public String contactEmail;
    }

    private static SchoolCache instance;

    public Session session;

    /**
     * Set to -1 when no student has been saved for this user.
     */
    public int currentStudent;

    private static ArrayList<Integer> ids;
    private ConcurrentHashMap<Integer, Trip> trips;
    private ConcurrentHashMap<Long, Trip> tripsByTagId;
    private ConcurrentHashMap<Integer, RouteStop[]> stopsByRoute;
    private ArrayList<PlaceName> places;

    private SchoolCache(Context context) {
        ids = new ArrayList<>();
        trips = new ConcurrentHashMap<>();
        tripsByTagId = new ConcurrentHashMap<>();
        stopsByRoute = new ConcurrentHashMap<>();
        places = new ArrayList<>();

        session = new Session();

        // Use per-user storage for some things.
        SharedPreferences appPref = context.getSharedPreferences("GeocrateSchool", Context.MODE_PRIVATE);
        String username = appPref.getString("username", "");

        // Each username gets its own preferences file, so the current student is remembered per
        // user.
        SharedPreferences pref = context.getSharedPreferences(username, Context.MODE_PRIVATE);
        currentStudent = pref.getInt("current_student", -1);
    }

    public static synchronized SchoolCache getInstance(Context context) {
        // Because the method is synchronized, concurrent first calls cannot build two instances.
        if (instance == null) {
            instance = new SchoolCache(context);
        }

        return instance;
    }

    /**
     * Returns the live list rather than a copy, so callers see later addPlace calls.
     */
    public synchronized ArrayList<PlaceName> getPlaces() {
        return places;
    }

    public synchronized void setIds(ArrayList<Integer> newIds) {
        ids = newIds;
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }

    public synchronized RouteStop[] getStops(int routeId) {
        return stopsByRoute.get(routeId);
    }

    public Trip getTrip(int tripId) {
        return trips.get(tripId);
    }

    public Trip getTripByTagId(long tagId) {
        return tripsByTagId.get(tagId);
    }

    public ConcurrentHashMap<Integer, Trip> getTrips() {
        return trips;
    }

    public void removeTripByTagId(long tagId) {
        Trip trip = tripsByTagId.remove(tagId);
        if (trip != null) {
            // The two-argument remove drops the id entry only if it still maps to this same trip,
            // so a newer trip stored under that id survives.
            trips.remove(trip.id, trip);
        }
    }

    /**
     * A trip is also indexed by tagId, but only when that is positive. Trips with equal
     * tagId overwrite each other in tripsByTagId. A null trip makes trips.put throw
     * NullPointerException.
     */
    public synchronized void putTrip(int id, Trip trip) {
        trips.put(id, trip);

        if (trip != null && trip.tagId > 0) {
            tripsByTagId.put(trip.tagId, trip);
        }
    }

    public synchronized void addPlace(PlaceName place) {
        places.add(place);
    }
}
