/*
 * Static helpers that call the school back end over HttpURLConnection, read its JSON replies, and
 * fill the shared SchoolCache with routes, students and place names. Nearly every network method
 * goes through sendRequest, which returns a JSONObject with response_code, content_type for a 200
 * reply, and the body or error-page text under response. Callers then check, in this order, the
 * status, the content type, and the error flag inside the body. Reverse geocoding runs on
 * AsyncTask threads and picks the Google geocoding API or OpenStreetMap Nominatim from a stamp in
 * the GeocrateSchool preferences. It falls back to the platform Geocoder, and it records its
 * choice in a static flag that reverseGeocode reads. The other members format times, statuses,
 * colors, icons and pixel sizes for the UI.
 */
package com.jallalin.eschool.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallalin.eschool.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolApi {

    /**
     * geocodeAddress writes this flag each time it picks a service, and reverseGeocode reads it to
     * decide whether to upload the result. Every thread shares it, so it shows which service the
     * most recent geocoding used, not necessarily the one the current caller started.
     */
    private static boolean usingGoogleGeocoder = true;

    // Lower value means a more specific address result type
    private static final Map<String, Integer> typePriorities = new HashMap<String, Integer>();

    // Elapsed realtime of the last reverse geocoding request
    private static long lastGeocodeTime = 0;

    static {
        // Establishment-like types share the top rank 0, so among them the first one met in the
        // Google results wins. Types missing from this table get 1000 from getTypePriority.
        typePriorities.put("bus_station", 0);
        typePriorities.put("establishment", 0);
        typePriorities.put("point_of_interest", 0);
        typePriorities.put("transit_station", 0);
        typePriorities.put("parking", 0);
        typePriorities.put("premise", 1);
        typePriorities.put("park", 1);
        typePriorities.put("airport", 2);
        // street_address ranks below premises and airports but above every sublocality and
        // administrative level, so an exact street match beats a neighbourhood or city name.
        typePriorities.put("street_address", 3);
        typePriorities.put("sublocality_level_5", 4);
        typePriorities.put("sublocality_level_4", 5);
        typePriorities.put("sublocality_level_3", 6);
        typePriorities.put("sublocality_level_2", 7);
        typePriorities.put("sublocality_level_1", 8);
        typePriorities.put("administrative_area_level_5", 9);
        typePriorities.put("administrative_area_level_4", 10);
        // locality ranks above administrative_area_level_3, and intersection and route rank below
        // both, so a city-level result beats a bare road name or crossing.
        typePriorities.put("locality", 11);
        typePriorities.put("administrative_area_level_3", 12);
        typePriorities.put("intersection", 13);
        typePriorities.put("route", 14);
        typePriorities.put("administrative_area_level_2", 15);
        typePriorities.put("administrative_area_level_1", 16);
        // country is the least specific listed type at 17, but it still beats any unlisted type,
        // which scores 1000.
        typePriorities.put("country", 17);
    }

    /**
     * Location.distanceBetween writes the distance into the first slot of the array and writes
     * bearings only into later slots when they exist. A one-element array is enough because only
     * the distance is needed.
     */
    public static float distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /**
     * Returns 1000 for a null or unlisted type. geocodeAddress starts its best score at the same
     * 1000, and only a strictly lower score replaces the pick, so such a type can never displace
     * the first result.
     */
    private static int getTypePriority(String type) {
        if (type == null || typePriorities.get(type) == null) {
            return 1000;
        }
        return typePriorities.get(type);
    }

    /**
     * Returns the cached stops when SchoolCache already holds them for route.id, without any
     * request. Otherwise it downloads the route, fills route.stops and route.path in place, and
     * wraps the route in the result. An HTTP or content-type failure returns the default ApiResult
     * with errorMessage set.
     */
    public static ApiResult loadRoute(Context context, Route route) {
        SchoolCache cache = SchoolCache.getInstance(context);
        // getStops is called twice here; only a non-null value skips the network.
        if (cache.getStops(route.id) != null) {
            return new ApiResult(false, cache.getStops(route.id), null);
        }

        ApiResult result = new ApiResult();

        JSONObject response = sendRequest(context, "https://api.example", "/json/route/" + route.id,
                "GET", null);

        try {
            // A non-200 reply carries the error-page text under response, and that text becomes
            // errorMessage.
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result.errorMessage = response.getString("response");
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            // The content type is checked before the body is parsed, so an HTML page served with
            // status 200 gives "Invalid response type" instead of a JSONException.
            if (!contentType.contains("json")) {
                result.errorMessage = "Invalid response type";
                return result;
            }

            JSONObject message = new JSONObject(messageJson);
            if (!message.getBoolean("error")) {
                JSONObject data = message.getJSONObject("data");
                JSONArray stops = data.getJSONArray("stops");
                JSONArray routeMap = data.getJSONArray("route_map");
                JSONArray latPoints = data.getJSONArray("lat_points");
                JSONArray lngPoints = data.getJSONArray("lng_points");

                // Indexes stop objects by fenceId so route_map, which lists fence ids in travel
                // order, can be resolved to stops. A repeated fenceId keeps the last object.
                SparseArray<JSONObject> stopsMap = new SparseArray<>();

                for (int i = 0; i < stops.length(); i++) {
                    JSONObject stopObject = stops.getJSONObject(i);
                    int fenceId = stopObject.getInt("fenceId");
                    stopsMap.put(fenceId, stopObject);
                }

                // routeStops follows route_map, so one fence can appear more than once. An id with
                // no matching stop leaves a null slot, which code reading route.stops has to
                // tolerate.
                RouteStop[] routeStops = new RouteStop[routeMap.length()];
                for (int i = 0; i < routeMap.length(); i++) {
                    int fenceId = routeMap.getInt(i);
                    JSONObject stopObject = stopsMap.get(fenceId);
                    if (stopObject == null) {
                        routeStops[i] = null;
                    }
                    else {
                        String stopName = stopObject.getString("fenceName");
                        JSONObject centerObject = stopObject.getJSONObject("center");
                        LatLng center = new LatLng(centerObject.getDouble("lat"), centerObject.getDouble("lng"));
                        // Every stop gets the same radius of 50; no radius is read from the stop
                        // object.
                        double radius = 50;
                        routeStops[i] = new RouteStop(fenceId, stopName, center, radius);
                    }
                }
                // stops is assigned before the path is parsed. A JSONException in the path loop
                // therefore leaves the route with the new stops and its previous path, while the
                // default result is returned.
                route.stops = routeStops;

                // lat_points and lng_points are paired by index, and the length comes from
                // lat_points. If lng_points is shorter, getDouble throws and control ends in the
                // catch.
                LatLng[] path = new LatLng[latPoints.length()];
                for (int i = 0; i < latPoints.length(); i++) {
                    double lat = latPoints.getDouble(i);
                    double lng = lngPoints.getDouble(i);
                    path[i] = new LatLng(lat, lng);
                }
                route.path = path;
                result = new ApiResult(false, route, null);
            }
            // When the body's error flag is true, the default ApiResult comes back with no
            // errorMessage.
            return result;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Builds a map marker bitmap from a layout with a title and an icon. It lays the layout out
     * off screen, renders it into its drawing cache, and hands that bitmap to
     * BitmapDescriptorFactory.
     */
    public static BitmapDescriptor createMarkerIcon(Context context, LayoutInflater inflater, String title,
                                    int textColor, int iconId) {
        // Inflated without a parent because the view never joins a window; it exists only to be
        // drawn once.
        LinearLayout markerView = (LinearLayout) inflater.inflate(R.layout.layout_map_marker_with_title, null);
        TextView markerText = markerView.findViewById(R.id.map_marker_text);
        ImageView markerImage = markerView.findViewById(R.id.map_marker_icon);

        markerText.setText(title);
        markerText.setTextColor(textColor);
        Drawable drawable;
        // Context.getDrawable(int) exists from Lollipop on; older releases go through Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getDrawable(iconId);
        }
        else {
            drawable = context.getResources().getDrawable(iconId);
        }
        markerImage.setImageDrawable(drawable);

        // UNSPECIFIED in both directions lets the layout take its natural size, which grows with
        // the length of the title.
        markerView.measure(android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        // layout gives the view real bounds. Without it the drawing cache would have zero width
        // and height and there would be no bitmap to return.
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        markerView.setDrawingCacheEnabled(true);
        markerView.buildDrawingCache();

        return BitmapDescriptorFactory.fromBitmap(markerView.getDrawingCache());
    }

    /**
     * With "server_url" set in the GeocrateSchool prefs (e.g. "http://127.0.0.1:8000"), the scheme
     * and host of url are replaced by it and the path and query are kept; unset, url is returned.
     */
    private static String withServerUrl(Context context, String url) {
        String serverUrl = context.getSharedPreferences("GeocrateSchool", Context.MODE_PRIVATE)
                .getString("server_url", null);
        if (serverUrl == null || serverUrl.isEmpty()) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return serverUrl.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /**
     * Builds the per-student path that fetchStudent requests; id 42 gives "/json/student/42/".
     */
    private static String studentPath(int studentId) {
        return "/json/student/" + studentId + "/";
    }

    /**
     * Identifies the device by getDeviceId, not by token. Returns the server's result string on
     * success, "NOT_OK" on parse or server-reported errors, and the error-page text for a non-200
     * status.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String deleteFcmToken(Context context) {
        // The device id is the only parameter, and it travels in the query string because the
        // request is a GET.
        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<>("machine", getDeviceId(context)));

        JSONObject response = sendRequest(context, "https://api.example", "/json/fcm/delete/", "GET", params);

        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                return response.getString("response");
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
               return "NOT_OK";
            }

            JSONObject message = new JSONObject(messageJson);
            if (!message.getBoolean("error")) {
                return message.getString("result");
            }
            else {
                if (message.getString("error_msg").equalsIgnoreCase("AUTH")) {
                    // Authorization failures are not handled here
                }

                return "NOT_OK";
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "NOT_OK";
        }
    }

    /**
     * Blocks the caller on get() until ReverseGeocodeTask has finished. It returns the geocoded
     * text, or the address passed in when geocoding gives null or the wait is interrupted or
     * fails.
     */
    public static String reverseGeocode(Context context, LatLng latLng, String address, boolean cache) {
        try {
            // The context and the point are passed as plain Object params, in the order
            // doInBackground casts them back.
            String geocoded = new ReverseGeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, latLng).get();
            if (geocoded != null) {
                address = geocoded;

                // Only Google answers are uploaded, judged by the static flag the just-finished
                // geocodeAddress left behind. The upload runs on its own task, and its reply is
                // discarded.
                if (cache && usingGoogleGeocoder) {
                    // Copies address into an effectively final local so the anonymous task can
                    // capture it.
                    String finalAddress = address;
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            List<Pair<String, Object>> insertParams = new ArrayList<>();
                            insertParams.add(new Pair<>("lat", latLng.latitude));
                            insertParams.add(new Pair<>("lng", latLng.longitude));
                            insertParams.add(new Pair<>("address", finalAddress));
                            // next is sent as an empty value along with the point and the text.
                            insertParams.add(new Pair<>("next", ""));

                            sendRequest(context, "https://main.example", "/places/insert/", "GET", insertParams);

                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
        catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Registers the messaging token under this device's id, sending both as query parameters. On
     * success it returns the server's result string. A non-JSON reply, a server-reported error or
     * a parse failure gives "NOT_OK", and a non-200 status gives the error-page text.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String registerFcmToken(Context context, String token) {
        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<>("machine", getDeviceId(context)));
        params.add(new Pair<>("token", token));

        JSONObject response = sendRequest(context, "https://api.example", "/json/fcm/insert/", "GET", params);

        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                return response.getString("response");
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                return "NOT_OK";
            }

            JSONObject message = new JSONObject(messageJson);
            if (!message.getBoolean("error")) {
                return message.getString("result");
            }
            else {
                if (message.getString("error_msg").equalsIgnoreCase("AUTH")) {
                    // Authorization failures are not handled here
                }

                return "NOT_OK";
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "NOT_OK";
        }
    }

    /**
     * Form-encodes the pairs as key=value joined by &, using URLEncoder with UTF-8 so spaces
     * become +. For example, [(lat, 1.5), (address, "A B")] gives "lat=1.5&address=A+B". A null
     * list and an empty list both give "".
     */
    private static String encodeParams(List<Pair<String, Object>> params
    ) throws UnsupportedEncodingException {
        if (params == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, Object> pair : params) {
            if (first) first = false;
            else result.append("&");

            // String.valueOf turns a null value into the text "null" and a JSONArray into its JSON
            // text. setAttendance relies on this to send student lists.
            result.append(URLEncoder.encode(String.valueOf(pair.first), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(pair.second), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Returns the long_name values of address_components joined with ", ". For example, "12",
     * "Main St" and "Springfield" give "12, Main St, Springfield".
     */
    private static String joinAddressComponents(JSONObject result) {
        String address = null;

        try {
            // formatted_address is read first, so it survives when address_components is missing.
            // When formatted_address itself is missing, the exception skips everything and null is
            // returned.
            address = result.getString("formatted_address");

            JSONArray addressComponents = result.getJSONArray("address_components");
            StringBuilder adr = new StringBuilder();
            for (int i = 0; i < addressComponents.length(); i++) {
                adr.append(addressComponents.getJSONObject(i).getString("long_name"));
                if (i < addressComponents.length() - 1) {
                    adr.append(", ");
                }
            }

            // A present components array always replaces formatted_address. An empty array yields
            // "", which geocodeAddress then rejects in favour of the platform Geocoder.
            address = adr.toString();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Deletes a stop and reports the outcome as a JSONObject whose response_code is "OK", "AUTH"
     * or "NOT_OK". On "OK" the server's result array is passed on under result.
     */
    public static JSONObject deleteStop(Context context, int id) {
        // This error/error_msg object is what a parse failure returns, unless a later branch has
        // already replaced result, so callers may see either shape.
        JSONObject result = new JSONObject();
        try {
            result.put("error", true);
            result.put("error_msg", "Unknown Error");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // A positive id is placed in the path; zero or a negative id hits the bare delete path.
        JSONObject response = sendRequest(context, "https://api.example",
                (id > 0 ? "/json/stop/delete/" + id + "/" : "/json/stop/delete/"), "GET", null);

        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Server error: " + response.getString("response"));
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Invalid data received");
                return result;
            }

            JSONObject message = new JSONObject(messageJson);
            if (!message.getBoolean("error")) {
                result = new JSONObject();
                result.put("response_code", "OK");
                result.put("result", message.getJSONArray("result"));
                return result;
            }
            else {
                result = new JSONObject();
                // An AUTH error gets a fixed user-facing message in place of the server's text.
                if (message.getString("error_msg").equalsIgnoreCase("AUTH")) {
                    result.put("response_code", "AUTH");
                    result.put("error_msg", "Login Error! Please try closing and re-opening the app");
                    return result;
                }
                result.put("response_code", "NOT_OK");
                result.put("error_msg", message.getString("error_msg"));
                return result;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * type 1 loads alerts for route id over a 7-day window; type 2 loads messages and ignores id.
     * Returns null if parsing fails before any result is built.
     */
    private static JSONObject loadHistory(Context context, int type, int id) {
        // url stays null for any type other than 1 or 2.
        String url = null;
        List<Pair<String, Object>> params = null;
        if (type == 1) {
            url = "/json/history/alert/" + id + "/";

            params = new ArrayList<>();
            int alerts = 12288;
            params.add(new Pair<>("alerts", alerts));
            // The window is counted in seconds. With now at 1,000,000, start is 395,200 and end is
            // 1,000,000, which covers 604,800 seconds, or seven days.
            long now = System.currentTimeMillis() / 1000;
            params.add(new Pair<>("start", now - 7 * 24 * 60 * 60));
            params.add(new Pair<>("end", now));
        }
        else if (type == 2) {
            url = "/json/history/message/";
        }

        JSONObject response = sendRequest(context, "https://api.example", url, "GET", params);

        JSONObject result = null;
        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Server error: " + response.getString("response"));
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Invalid data received");
                return result;
            }

            JSONObject message = new JSONObject(messageJson);
            if (!message.getBoolean("error")) {
                result = new JSONObject();
                result.put("response_code", "OK");
                result.put("messages", message.getJSONArray("messages"));
            }
            else {
                result = new JSONObject();
                // Unlike deleteStop, the AUTH case here carries no error_msg.
                if (message.getString("error_msg").equalsIgnoreCase("AUTH")) {
                    result.put("response_code", "AUTH");
                }
                else {
                    result.put("response_code", "NOT_OK");
                    result.put("error_msg", message.getString("error_msg"));
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Asks the server to create a one-time code for userId. On success it returns the server's
     * JSON unchanged; otherwise it returns an error/error_msg object.
     */
    public static JSONObject generateOtp(Context context, int userId, String phone1) {
        JSONObject result = new JSONObject();
        try {
            result.put("error", true);
            result.put("error_msg", "Unknown Error");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuilder url = new StringBuilder("/json/otp/generate/" + userId + "/");
        // phone1 is appended raw as an extra path segment, so userId 7 and phone "555" give
        // "/json/otp/generate/7/555/". A null phone leaves only the user segment.
        if (phone1 != null) {
            url.append(phone1).append("/");
        }

        JSONObject response = sendRequest(context, "https://api.example", url.toString(), "GET", null);

        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result.put("error_msg", response.getString("response"));
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                result.put("error_msg", "Invalid response type");
                return result;
            }

            // The body is returned without checking its error flag, so callers must read it
            // themselves.
            return new JSONObject(messageJson);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Creates a stop when id is 0 or less, or updates stop id, sending name, position and radius
     * as query parameters. The reply uses the same response_code shape as deleteStop.
     */
    public static JSONObject saveStop(Context context, int id,
                                      String name, double latitude, double longitude, double radius) {
        JSONObject result = new JSONObject();
        try {
            result.put("error", true);
            result.put("error_msg", "Unknown Error");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<>("name", name));
        params.add(new Pair<>("lat", latitude));
        params.add(new Pair<>("lng", longitude));
        params.add(new Pair<>("radius", radius));

        JSONObject response = sendRequest(context, "https://api.example",
                (id > 0 ? "/json/stop/save/" + id + "/" : "/json/stop/save/"), "GET", params);

        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Server error: " + response.getString("response"));
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Invalid data received");
                return result;
            }

            JSONObject message = new JSONObject(messageJson);
            if (!message.getBoolean("error")) {
                result = new JSONObject();
                result.put("response_code", "OK");
                result.put("result", message.getJSONArray("result"));
            }
            else {
                result = new JSONObject();
                if (message.getString("error_msg").equalsIgnoreCase("AUTH")) {
                    result.put("response_code", "AUTH");
                    result.put("error_msg", "Login Error! Please try closing and re-opening the app");
                    return result;
                }
                result.put("response_code", "NOT_OK");
                result.put("error_msg", message.getString("error_msg"));
            }
            return result;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Finishes a password reset with the one-time code through a form POST. It returns the
     * server's JSON as is, or an error/error_msg object on failure.
     */
    public static JSONObject resetPassword(Context context, String username, String otp,
                                           String password1, String password2) {
        JSONObject result = new JSONObject();
        try {
            result.put("error", true);
            result.put("error_msg", "Unknown Error");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        List<Pair<String, Object>> params = new ArrayList<>();
        SharedPreferences persistence = context.getSharedPreferences("GeocrateSchool", Context.MODE_PRIVATE);
        // The CSRF value comes from the GeocrateSchool prefs and is sent as the form field
        // csrfmiddlewaretoken. When none has been stored, an empty string is sent.
        params.add(new Pair<>("csrfmiddlewaretoken", persistence.getString("csrftoken_value", "")));
        params.add(new Pair<>("username", username));
        params.add(new Pair<>("otp", otp));
        params.add(new Pair<>("password1", password1));
        params.add(new Pair<>("password2", password2));

        // Because the method is POST, sendRequest writes these pairs into the request body, not
        // the URL.
        JSONObject response = sendRequest(context, "https://api.example","/json/otp/perform/2/", "POST", params);

        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result.put("error_msg", response.getString("response"));
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                result.put("error_msg", "Invalid response type");
                return result;
            }

            return new JSONObject(messageJson);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Performs one HTTP exchange and catches every exception from it, printing it and returning
     * whatever keys were already set. response_code stays -100 until a status is read.
     * content_type is set only for 200, and response holds the body or the error-page text.
     */
    public static JSONObject sendRequest(Context context, String serverUrl, String action,
                                         String requestMethod, List<Pair<String, Object>> queryString) {
        JSONObject result = new JSONObject();

        HttpURLConnection connection = null;
        try {
            String responseBody;

            // The -100 placeholder marks a request that never received a status, so callers
            // comparing against 200 treat it as a failure.
            result.put("response_code", -100);

            StringBuilder response = new StringBuilder();

            // The base url may be replaced by the server_url override before the action path is
            // appended.
            serverUrl = withServerUrl(context, serverUrl);
            URL url = new URL(serverUrl);

            if (requestMethod.equals("GET")) {
                // GET always appends "?" and the encoded pairs, so a null list leaves a trailing
                // "?".
                url = new URL(serverUrl + action + "?" + encodeParams(queryString));
            }

            if (requestMethod.equals("POST")) {
                url = new URL(serverUrl + action);
            }

            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestProperty("Referer", url.toString());
            // Only a connect timeout is set here; reads use the platform default.
            connection.setConnectTimeout(15000);

            // Output is enabled only when a POST has a body to write. The body must be written
            // before getResponseCode, which completes the request.
            if (queryString != null && requestMethod.equals("POST")) {
                connection.setDoOutput(true);
            }
            connection.setDoInput(true);
            connection.setRequestMethod(requestMethod);
            connection.setUseCaches(false);

            if (queryString != null && requestMethod.equals("POST")) {
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(encodeParams(queryString));

                writer.flush();
                writer.close();
            }

            int responseCode = connection.getResponseCode();
            result.put("response_code", responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;

                // Lines are joined with no separator, so newlines in the body are dropped; JSON
                // parsing is not affected.
                BufferedReader breader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));

                while ((line = breader.readLine()) != null) {
                    response.append(line);
                }

                breader.close();
                // content_type is stored only in this branch, which is why callers check the
                // status before reading it.
                result.put("content_type", connection.getHeaderField("Content-Type"));

                responseBody = response.toString();
            }
            else {
                String line;

                BufferedReader breader = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()));

                while ((line = breader.readLine()) != null) {
                    response.append(line);
                }

                breader.close();

                // Error pages carry their message inside the first <p> element
                int starting = response.indexOf("<p>");
                // A body of "<html><p>Not found</p></html>" keeps "Not found". A body without
                // "</p>" makes substring throw, so response is never put, and the caller's
                // getString("response") falls into its own catch.
                int ending = response.indexOf("</p>");
                response = new StringBuilder(response.substring(starting + 3, ending));

                responseBody = response.toString();
            }
            result.put("response", responseBody);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            SharedPreferences persistence = context.getSharedPreferences("GeocrateSchool",
                    Context.MODE_PRIVATE);
            // Runs in finally, so cookies are saved after every attempt, including one that threw.
            CookiePersistence.saveCookies(persistence);

            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Posts the whole settings array as one JSON string in the form field data. It returns the
     * server's JSON, or an error/error_msg object for an HTTP, content-type or parse failure.
     */
    public static JSONObject saveAlertSettings(Context context, JSONArray settings) {
        JSONObject result = new JSONObject();
        try {
            result.put("error", true);
            result.put("error_msg", "Unknown Error");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<>("data", settings.toString()));

        JSONObject response = sendRequest(context, "https://api.example",
                "/json/alerts/settings/save/", "POST", params);

        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result.put("error_msg", response.getString("response"));
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                result.put("error_msg", "Invalid response type");
                return result;
            }

            return new JSONObject(messageJson);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Marks present students with a set request and absent ones with an unset request for the
     * current route session. Both requests are always sent. On success, the two raw reply bodies
     * come back as strings under responseSet and responseUnset.
     */
    public static JSONObject setAttendance(Context context, JSONArray present, JSONArray absent,
                                           long routeId, int type, int period, int segment) {
        JSONObject result = new JSONObject();
        try {
            result.put("error", true);
            result.put("error_msg", "Unknown Error");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // One Calendar instance feeds both paths, so they always name the same day in the device's
        // time zone.
        Calendar c = Calendar.getInstance();

        // Calendar.MONTH counts from 0, so March (2) is written as 3. The path ends in year, month
        // and day-of-month segments.
        String urlUnset = "/json/attendance/unset/route/" + routeId + "/" + type + "/" + period + "/" + segment + "/" + c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/";
        String urlSet = "/json/attendance/set/route/" + routeId + "/" + type + "/" + period + "/" + segment + "/" + c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/";

        List<Pair<String, Object>> paramsUnset = new ArrayList<>();
        paramsUnset.add(new Pair<>("students", absent));

        List<Pair<String, Object>> paramsSet = new ArrayList<>();
        paramsSet.add(new Pair<>("students", present));

        // The set request goes first, and its status is also checked first, so when both fail the
        // set request's error text is reported.
        JSONObject responseSet = sendRequest(context, "https://api.example",
                urlSet, "POST", paramsSet);
        JSONObject responseUnset = sendRequest(context, "https://api.example",
                urlUnset, "POST", paramsUnset);

        try {
            int responseSetCode = responseSet.getInt("response_code");
            if (responseSetCode != HttpURLConnection.HTTP_OK) {
                result.put("error_msg", responseSet.getString("response"));
                return result;
            }
            int responseUnsetCode = responseUnset.getInt("response_code");
            if (responseUnsetCode != HttpURLConnection.HTTP_OK) {
                result.put("error_msg", responseUnset.getString("response"));
                return result;
            }

            String contentTypeSet = responseSet.getString("content_type");
            String messageJsonSet = responseSet.getString("response");
            String contentTypeUnset = responseUnset.getString("content_type");
            String messageJsonUnset = responseUnset.getString("response");
            if (!contentTypeSet.contains("json") || !contentTypeUnset.contains("json")) {
                result.put("error_msg", "Invalid response type");
                return result;
            }

            // The bodies are not parsed here, and their error flags are left for the caller to
            // inspect.
            result = new JSONObject();
            result.put("responseUnset", messageJsonUnset);
            result.put("responseSet", messageJsonSet);
            return result;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Needs an Activity context because of the cast. The result is rounded up: 10 dp at density
     * 1.5 gives 15, and 3 dp gives 4.5, returned as 5.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = ((Activity) context).getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return (int) Math.ceil(dp * displayMetrics.density);
    }

    /**
     * Uses the same status codes 1 to 5 as getStatusColor; any other code is "Unknown".
     */
    public static String getStatusText(int status) {
        switch (status) {
            case 1: return "Stop";
            case 2: return "Ignition On";
            case 3: return "Engine On";
            case 4: return "Moving";
            case 5: return "Not Updated";
            default: return "Unknown";
        }
    }

    /**
     * timestamp is in milliseconds. The date is written day-month-year, followed by a 12-hour time
     * with an English AM/PM marker in the device's default time zone, so two in the afternoon
     * prints as 02:00:00 PM.
     */
    public static String formatTime(long timestamp) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a", Locale.ENGLISH);
        return df.format(calendar.getTime());
    }

    /**
     * The platform Geocoder fallback takes at most one result and joins its address lines. An
     * empty result list makes get(0) throw; the exception is caught and the method returns null.
     */
    private static String addressFromGeocoder(Context c, LatLng latLng) {
        String address = null;
        try {
            Geocoder geocoder = new Geocoder(c, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude,
                    latLng.longitude, 1);

            Address a = addresses.get(0);

            StringBuilder adr = new StringBuilder();
            // getMaxAddressLineIndex is -1 when the address has no lines, which leaves the text
            // empty and leads to null below. Every line except the last is followed by ", ".
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                if (i < a.getMaxAddressLineIndex()) {
                    adr.append(a.getAddressLine(i)).append(", ");
                }
                else {
                    adr.append(a.getAddressLine(i));
                }
            }

            address = adr.toString();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Rejects the same empty, "null", "exception" and "error" texts as geocodeAddress,
        // matching the last two in any case.
        if (address == null || address.equals("") || address.toLowerCase().contains("exception")
                || address.toLowerCase().contains("error") || address.equals("null")) {
            return null;
        }
        return address;
    }

    /**
     * Fetches routes and stops for the attendant. It returns the server JSON as is on success, or
     * a response_code/error_msg object, and null if parsing fails before that object is built.
     */
    public static JSONObject getRoutesStops(Context context) {
        JSONObject result = null;

        JSONObject response = sendRequest(context, "https://api.example", "/json/attendant/routesstops/", "GET", null);

        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Internal error: " + response.getString("response"));
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Invalid data received");
                return result;
            }

            return new JSONObject(messageJson);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Statuses 3 and 4 share the same green; any other status gets grey.
     */
    public static int getStatusColor(int status) {
        switch (status) {
            case 1: return Color.rgb(227, 30, 36);
            case 2: return Color.rgb(255, 178, 0);
            case 3: return Color.rgb(0, 131, 0);
            case 4: return Color.rgb(0, 131, 0);
            case 5: return Color.rgb(0, 0, 255);
            default: return Color.rgb(144, 141, 136);
        }
    }

    /**
     * Runs geocodeAddress on a pool thread, spacing consecutive requests with the static
     * lastGeocodeTime that every task shares.
     */
    private static class ReverseGeocodeTask extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object[] params) {
            Context context = (Context) params[0];

            LatLng latLng = (LatLng) params[1];

            // Keep at least 250 ms between consecutive geocoding requests
            long lastQueryTime = SystemClock.elapsedRealtime() - lastGeocodeTime;
            // A request that ended 100 ms ago leads to a 150 ms sleep. At first lastGeocodeTime is
            // 0, so the gap is the whole uptime and there is no sleep.
            if (lastQueryTime < 250) {
                try {
                    Thread.sleep(250 - lastQueryTime);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String address = geocodeAddress(context, latLng);

            // The stamp is taken after geocoding finishes, so the spacing runs from the end of one
            // request to the start of the next.
            lastGeocodeTime = SystemClock.elapsedRealtime();

            return address;
        }
    }

    /**
     * Picks an online service from the google_done stamp and reduces its reply to one address
     * string. Empty or error-like text falls back to the platform Geocoder. Any non-null answer is
     * stored in SchoolCache as a PlaceName.
     */
    private static String geocodeAddress(Context context, LatLng latLng) {
        String bestAddress = null;

        SharedPreferences persistence = context.getSharedPreferences("GeocrateSchool",
                Context.MODE_PRIVATE);

        try {
            // google_done is a millisecond time, written when Google reports a quota or denial
            // status; when absent it reads as 0.
            long googleDone = persistence.getLong("google_done", 0);
            Calendar americaDate = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
            Calendar googleDoneDate = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
            googleDoneDate.setTimeInMillis(googleDone);

            // Use OpenStreetMap unless the Google quota was marked as exhausted
            String url;
            // Nominatim is chosen only when each of year, month and day-of-month in the Los
            // Angeles zone is at least the stamp's. With a stamp of month 2, day 10, a current
            // month 2, day 12 passes. A current month 3, day 5 fails on the day and uses Google.
            if (americaDate.get(Calendar.YEAR) >= googleDoneDate.get(Calendar.YEAR)
                    && americaDate.get(Calendar.MONTH) >= googleDoneDate.get(Calendar.MONTH)
                    && americaDate.get(Calendar.DAY_OF_MONTH) >= googleDoneDate.get(Calendar.DAY_OF_MONTH)) {
                usingGoogleGeocoder = false;
                url = "https://nominatim.openstreetmap.org/reverse.php?format=json&lat="
                        + latLng.latitude + "&lon=" + latLng.longitude + "&zoom=18";
            }
            else {
                usingGoogleGeocoder = true;
                url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latLng.latitude
                        + "," + latLng.longitude + "&key=YOUR_API_KEY";
            }

            // withServerUrl applies here too, so a server_url override sends geocoding to that
            // host while keeping the path and query.
            HttpURLConnection conn = (HttpURLConnection) (new URL(withServerUrl(context, url))).openConnection();
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            // Unlike sendRequest, a 10 s read timeout is set in addition to the 15 s connect
            // timeout.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);

            if (!usingGoogleGeocoder) {
                // Only the Nominatim request carries a Referer header.
                conn.setRequestProperty("Referer", "https://tracker.example/");
            }
            conn.setRequestMethod("GET");
            conn.connect();
            int responseCode = conn.getResponseCode();


            String response;
            // A 201 reply is read from the normal stream like a 200; any other status reads the
            // error stream. Both bodies are then parsed as JSON, and each line keeps its newline.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                BufferedReader breader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                StringBuilder reply = new StringBuilder();

                String line;
                while ((line = breader.readLine()) != null) {
                    reply.append(line).append("\n");
                }
                breader.close();

                response = reply.toString();
            }
            else {
                BufferedReader breader = new BufferedReader(new InputStreamReader(
                        conn.getErrorStream()));
                StringBuilder reply = new StringBuilder();

                String line;
                while ((line = breader.readLine()) != null) {
                    reply.append(line).append("\n");
                }
                breader.close();

                response = reply.toString();
            }

            // A body that is not JSON throws here and lands in the catch, which leads to the
            // Geocoder fallback below.
            JSONObject result = new JSONObject(response);

            if (usingGoogleGeocoder) {
                if (result.has("results")
                        && result.getJSONArray("results").length() > 0) {
                    JSONArray results = result.getJSONArray("results");
                    // The first result is the default answer, so a reply whose types are all
                    // unranked still yields an address.
                    bestAddress = results.length() > 0 ? joinAddressComponents(results.getJSONObject(0)) : null;
                    int best = 1000;

                    // Every type of every result is ranked, and only a strictly lower rank
                    // replaces the pick, so ties keep the earlier result. A premise result (1)
                    // found after a street_address one (3) replaces it.
                    for (int ii = 0; ii < results.length(); ii++) {
                        // result is reused for each entry, so after the loop it no longer holds
                        // the whole reply.
                        result = results.getJSONObject(ii);
                        JSONArray types = result.getJSONArray("types");

                        for (int i = 0; i < types.length(); i++) {
                            String type = types.getString(i);

                            int thisPriority = getTypePriority(type);

                            if (thisPriority < best) {
                                bestAddress = joinAddressComponents(result);
                                best = thisPriority;
                            }
                        }
                    }
                }
                else if (result.has("status")) {
                    // Only these three status values store the google_done stamp, and the retry's
                    // answer is returned, already checked and cached by the retry itself; any other
                    // status leaves bestAddress null.
                    if (result.getString("status").equals("OVER_DAILY_LIMIT")
                            || result.getString("status").equals("OVER_QUERY_LIMIT")
                            || result.getString("status").equals("REQUEST_DENIED")) {
                        persistence.edit().putLong("google_done",
                                Calendar.getInstance().getTimeInMillis()).apply();
                        return geocodeAddress(context, latLng);
                    }
                }
            }
            else if (result.has("display_name")) {
                // Nominatim's display_name is used as is; a reply without it leaves bestAddress
                // null.
                bestAddress = result.getString("display_name");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // A null address, or one that is empty, the text "null", or contains "exception" or
        // "error" in any case falls back to the platform Geocoder. A real
        // address containing the word error is also replaced.
        if (bestAddress == null || (bestAddress.equals("") || bestAddress.toLowerCase().contains("exception")
                || bestAddress.toLowerCase().contains("error") || bestAddress.equals("null"))) {
            bestAddress = addressFromGeocoder(context, latLng);
        }
        // A non-null answer is cached with the queried point whichever source produced it. After
        // the quota retry, only the retry's own run reaches this line.
        if (bestAddress != null) {
            SchoolCache
                    .getInstance(context).addPlace(new PlaceName(latLng.latitude, latLng.longitude, bestAddress));
        }
        return bestAddress;
    }

    /**
     * Type 2 ignores the id; -1 only fills the slot.
     */
    public static JSONObject getMessageHistory(Context context) {
        return loadHistory(context, 2, -1);
    }

    /**
     * Loads the alerts for routeId over the last seven days through loadHistory type 1.
     */
    public static JSONObject getAlerts(Context context, int routeId) {
        return loadHistory(context, 1, routeId);
    }

    /**
     * Returns response_code "OK" with the stops array, "AUTH", or "NOT_OK" with error_msg. It
     * returns null only when a JSONException occurs before any branch has built result.
     */
    public static JSONObject getStops(Context context) {
        JSONObject response = sendRequest(context, "https://api.example", "/json/stops/", "GET", null);

        JSONObject result = null;
        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Server error: " + response.getString("response"));
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Invalid data received");
                return result;
            }

            JSONObject message = new JSONObject(messageJson);
            if (!message.getBoolean("error")) {
                result = new JSONObject();
                result.put("response_code", "OK");
                result.put("stops", message.getJSONArray("stops"));
            }
            else {
                result = new JSONObject();
                if (message.getString("error_msg").equalsIgnoreCase("AUTH")) {
                    result.put("response_code", "AUTH");
                }
                else {
                    result.put("response_code", "NOT_OK");
                    result.put("error_msg", message.getString("error_msg"));
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Refreshes the cached students of one route. Each student becomes a Trip stored under its id.
     * The ids, in server order, go to setIds, and then removeTripByTagId runs with the current
     * time. Failures return silently.
     */
    public static void syncStudentsOfRoute(Context context, int routeId) {
        try {
            JSONObject response = sendRequest(context, "https://api.example", "/json/attendant/students/route/" + routeId + "/", "GET", null);

            // The guard maps a null response to status 0, so it is treated like any other non-200
            // reply.
            if ((response != null ? response.getInt("response_code") : 0) != HttpURLConnection.HTTP_OK)
                return;

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                return;
            }

            JSONObject message = new JSONObject(messageJson);
            if (!message.getBoolean("error")) {
                JSONArray students = message.getJSONArray("students");

                SchoolCache cache = SchoolCache.getInstance(context);

                ArrayList<Integer> ids = new ArrayList<>();
                for (int i = 0; i < students.length(); i++) {
                    JSONObject student = students.getJSONObject(i);

                    // A new Trip for each student, so any field not read here keeps Trip's
                    // defaults; no route data is read in this method.
                    Trip trip = new Trip();

                    trip.id = student.getInt("id");

                    ids.add(trip.id);

                    try {
                        // tag_id is optional; when it is missing or not a number, the Trip keeps
                        // its default tagId.
                        trip.tagId = student.getLong("tag_id");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    trip.rollNumber = student.getString("roll_number");
                    trip.name = student.getString("name");
                    trip.className = student.getString("class");
                    trip.classTeacher = student.getString("class_teacher");
                    trip.contact = student.getLong("contact");
                    // admission_number is optional: optString gives "" when it is absent, while
                    // the other required reads throw and end the loop.
                    trip.admissionNumber = student.optString("admission_number");
                    cache.putTrip(trip.id, trip);
                }
                // setIds and removeTripByTagId run only after every student has parsed; an earlier
                // failure leaves only the trips already put.
                cache.setIds(ids);
                cache.removeTripByTagId(System.currentTimeMillis());

            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the server's alert-settings JSON unchanged, or an error/error_msg object for an
     * HTTP, content-type or parse failure.
     */
    public static JSONObject getAlertSettings(Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("error", true);
            result.put("error_msg", "Unknown Error");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject response = sendRequest(context, "https://api.example",
                "/json/alerts/settings/", "GET", null);

        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result.put("error_msg", response.getString("response"));
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                result.put("error_msg", "Invalid response type");
                return result;
            }

            return new JSONObject(messageJson);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Fetches the boarddeboard history for id. It returns response_code "OK" with the data array,
     * "AUTH", or "NOT_OK" with error_msg, and null if parsing fails before a branch builds result.
     */
    public static JSONObject getBoardDeboardHistory(Context context, int id) {
        JSONObject response = sendRequest(context, "https://api.example",
                "/json/history/boarddeboard/" + id + "/", "GET", null);

        JSONObject result = null;
        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Server error: " + response.getString("response"));
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                result = new JSONObject();
                result.put("response_code", "NOT_OK");
                result.put("error_msg", "Invalid data received");
                return result;
            }

            JSONObject message = new JSONObject(messageJson);
            if (!message.getBoolean("error")) {
                result = new JSONObject();
                result.put("response_code", "OK");
                result.put("data", message.getJSONArray("data"));
            }
            else {
                result = new JSONObject();
                if (message.getString("error_msg").equalsIgnoreCase("AUTH")) {
                    result.put("response_code", "AUTH");
                }
                else {
                    result.put("response_code", "NOT_OK");
                    result.put("error_msg", message.getString("error_msg"));
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * From Android Q on, the id is ANDROID_ID. Older releases read the telephony device id, which
     * needs the phone-state permission, hence the suppressed lint warnings.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getDeviceId(Context context) {
        String deviceId;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }

        return deviceId;
    }

    /**
     * Refreshes one cached student with route and vehicle data and returns "OK", "AUTH" or
     * "NOT_OK". It updates in place the Trip that SchoolCache already holds for id, so a Trip must
     * be cached for that id before the call.
     */
    public static String fetchStudent(Context context, int id) {
        String result = "NOT_OK";

        SchoolCache cache = SchoolCache.getInstance(context);

        Trip trip = cache.getTrip(id);

        JSONObject response = sendRequest(context, "https://api.example", studentPath(id), "GET", null);

        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                return result;
            }

            JSONObject message = new JSONObject(messageJson);
            if (!message.getBoolean("error")) {
                JSONObject student = message.getJSONObject("student");

                // A reply for a different student id is ignored, and "NOT_OK" is returned.
                if (id == student.getInt("id")) {
                    try {
                        trip.tagId = student.getLong("tag_id");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    trip.rollNumber = student.getString("roll_number");
                    trip.name = student.getString("name");
                    trip.className = student.getString("class");
                    trip.classTeacher = student.getString("class_teacher");
                    trip.contact = student.getLong("contact");
                    trip.admissionNumber = student.optString("admission_number");
                    JSONObject route = student.getJSONObject("route");
                    trip.route.id = route.getInt("id");
                    trip.route.number = route.getString("number");
                    trip.route.inRouteTime = route.getBoolean("route_time");
                    trip.route.pickupStart = route.getString("pickup_start");
                    trip.route.pickupEnd = route.getString("pickup_end");
                    trip.route.dropStart = route.getString("drop_start");
                    trip.route.dropEnd = route.getString("drop_end");
                    // When route_time is false, the vehicle is neither cleared nor updated.
                    if (trip.route.inRouteTime) {
                        // With a vehicle present, only the fields of the vehicle are assigned; it is
                        // made again when an earlier answer without a vehicle cleared it.
                        if (route.has("vehicle")) {
                            JSONObject vehicle = route.getJSONObject("vehicle");
                            if (trip.route.vehicle == null) trip.route.vehicle = new StopDetails();
                            trip.route.vehicle.id = vehicle.getInt("id");
                            trip.route.vehicle.name = vehicle.getString("name");
                            trip.route.vehicle.type = vehicle.getString("type");
                            trip.route.vehicle.category = vehicle.getString("category");
                            trip.route.vehicle.charging = vehicle.getBoolean("charging");
                            JSONObject device = vehicle.getJSONObject("device");
                            trip.route.vehicle.device.id = device.getLong("id");
                            trip.route.vehicle.device.type = device.getString("type");

                            JSONObject location = vehicle.getJSONObject("location");
                            JSONObject latlng = location.getJSONObject("latlng");
                            trip.route.vehicle.location.latLng = new LatLng(latlng.getDouble("lat"),
                                    latlng.getDouble("lng"));
                            trip.route.vehicle.location.address = location.optString("address", "");
                            trip.route.vehicle.location.speed = location.getDouble("speed");
                            trip.route.vehicle.location.course = location.getDouble("course");
                            trip.route.vehicle.location.power = location.getBoolean("power");
                            trip.route.vehicle.location.status = location.getInt("status");
                            trip.route.vehicle.location.timestamp = location.getLong("timestamp");
                        }
                        else {
                            trip.route.vehicle = null;
                        }
                    }
                    cache.putTrip(trip.id, trip);

                    result = "OK";
                }
            }
            else {
                // A server error other than AUTH keeps the default "NOT_OK".
                if (message.getString("error_msg").equalsIgnoreCase("AUTH")) {
                    result = "AUTH";
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * userType 2 loads /json/students/ and userType 1 loads /json/route/students/; any other value
     * sends no request and returns the default error object.
     */
    public static JSONObject syncStudents(Context context, int userType) {
        // error stays true until the whole list has been stored. On success only error becomes
        // false, while error_msg and error_type keep their placeholder text.
        JSONObject result = new JSONObject();
        try {
            result.put("error", true);
            result.put("error_msg", "Unknown error");
            result.put("error_type", "Unknown");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject response = null;

        if (userType == 2) {
            response = sendRequest(context, "https://api.example", "/json/students/", "GET", null);
        }
        else if (userType == 1) {
            response = sendRequest(context, "https://api.example", "/json/route/students/", "GET", null);
        }

        try {
            // The null check turns an unsupported userType into an early return of the default
            // object.
            if ((response != null ? response.getInt("response_code") : 0) != HttpURLConnection.HTTP_OK) {
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                return result;
            }

            JSONObject message = new JSONObject(messageJson);
            if (!message.getBoolean("error")) {
                JSONArray students = message.getJSONArray("students");

                SchoolCache cache = SchoolCache.getInstance(context);
                // The school and contact fields of cache.session are set before any student is
                // parsed, so they change even if the loop later fails.
                JSONObject school = message.getJSONObject("school");
                cache.session.schoolName = school.getString("name");
                cache.session.contactPerson = school.getString("ti_name");
                cache.session.contactPhone = school.getString("ti_phone");
                cache.session.contactEmail = school.getString("ti_email");

                ArrayList<Integer> ids = new ArrayList<>();
                // A failure on one student stops the loop. Trips already put stay in the cache,
                // and setIds and removeTripByTagId are skipped.
                for (int i = 0; i < students.length(); i++) {
                    JSONObject student = students.getJSONObject(i);

                    Trip trip = new Trip();

                    trip.id = student.getInt("id");

                    ids.add(trip.id);

                    try {
                        trip.tagId = student.getLong("tag_id");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    trip.rollNumber = student.getString("roll_number");
                    trip.name = student.getString("name");
                    trip.className = student.getString("class");
                    trip.classTeacher = student.getString("class_teacher");
                    trip.contact = student.getLong("contact");
                    trip.admissionNumber = student.optString("admission_number");
                    JSONObject route = student.getJSONObject("route");
                    trip.route.id = route.getInt("id");
                    trip.route.number = route.getString("number");
                    trip.route.inRouteTime = route.getBoolean("route_time");
                    trip.route.pickupStart = route.getString("pickup_start");
                    trip.route.pickupEnd = route.getString("pickup_end");
                    trip.route.dropStart = route.getString("drop_start");
                    trip.route.dropEnd = route.getString("drop_end");
                    // The vehicle fields are written into the Trip's existing route.vehicle;
                    // unlike fetchStudent, this method creates no vehicle.
                    if (trip.route.inRouteTime) {
                        if (route.has("vehicle")) {
                            JSONObject vehicle = route.getJSONObject("vehicle");
                            trip.route.vehicle.id = vehicle.getInt("id");
                            trip.route.vehicle.name = vehicle.getString("name");
                            trip.route.vehicle.type = vehicle.getString("type");
                            trip.route.vehicle.category = vehicle.getString("category");
                            trip.route.vehicle.charging = vehicle.getBoolean("charging");
                            JSONObject device = vehicle.getJSONObject("device");
                            trip.route.vehicle.device.id = device.getLong("id");
                            trip.route.vehicle.device.type = device.getString("type");

                            JSONObject location = vehicle.getJSONObject("location");
                            JSONObject latlng = location.getJSONObject("latlng");
                            trip.route.vehicle.location.latLng = new LatLng(latlng.getDouble("lat"),
                                    latlng.getDouble("lng"));
                            trip.route.vehicle.location.address = location.optString("address", "");
                            trip.route.vehicle.location.speed = location.getDouble("speed");
                            trip.route.vehicle.location.course = location.getDouble("course");
                            trip.route.vehicle.location.power = location.getBoolean("power");
                            trip.route.vehicle.location.status = location.getInt("status");
                            trip.route.vehicle.location.timestamp = location.getLong("timestamp");
                        }
                        else {
                            trip.route.vehicle = null;
                        }
                    }
                    cache.putTrip(trip.id, trip);
                }
                cache.setIds(ids);
                cache.removeTripByTagId(System.currentTimeMillis());

                result.put("error", false);
            }
            else {
                if (message.getString("error_msg").equalsIgnoreCase("AUTH")) {
                    result.put("error_type", "AUTH");
                }
                else {
                    // For a non-AUTH error the server's own message object is returned, tagged
                    // with error_type "Unknown", so callers see its error_msg in place of the
                    // placeholder.
                    message.put("error_type", "Unknown");
                    return message;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Status 3 uses the icon for 2, and anything outside 0 to 5 uses 5; for example, 7 gives
     * ic_vhl_bus_5. getIdentifier returns 0 when no drawable has that name.
     */
    public static int getVehicleIcon(Context context, int status) {
        if (status == 3) {
            status = 2;
        }
        else if (status < 0 || status > 5) {
            status = 5;
        }

        // For status 4 the name is ic_vhl_bus_4, and the id is looked up by name at run time.
        String drawable = "ic_vhl_bus_" + status;
        return context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
    }

    /**
     * Returns the attendance JSON for student id unchanged, or an error/error_msg object when the
     * status, content type or parse fails.
     */
    public static JSONObject getAttendance(Context context, int id) {
        JSONObject result = new JSONObject();
        try {
            result.put("error", true);
            result.put("error_msg", "Unknown Error");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject response = sendRequest(context, "https://api.example", "/json/attendance/get/student/" + id + "/", "GET", null);

        try {
            if (response.getInt("response_code") != HttpURLConnection.HTTP_OK) {
                result.put("error_msg", response.getString("response"));
                return result;
            }

            String contentType = response.getString("content_type");
            String messageJson = response.getString("response");
            if (!contentType.contains("json")) {
                result.put("error_msg", "Invalid response type");
                return result;
            }

            return new JSONObject(messageJson);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }
}
