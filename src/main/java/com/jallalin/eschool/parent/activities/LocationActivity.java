/*
 * Shows on a map where the bus for one student's trip is and how far along its route path it has
 * gone, with route details in a bottom sheet. onCreate picks the student, loads the trip from
 * SchoolCache, fills the sheet through updateRouteInfo and requests the map; onMapReady then adds
 * the bus marker and starts RouteLoadTask, which adds the stop markers. While the screen is
 * started it binds LocationService and registers RouteHandler as reply target; each what 0 message
 * moves the marker to the trip's vehicle location and reruns updateRouteInfo. trip, busMarker,
 * googleMap and the two polylines are shared by these callbacks.
 */
package com.jallalin.eschool.parent.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.ApiResult;
import com.jallalin.eschool.data.Route;
import com.jallalin.eschool.data.RouteStop;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.data.SchoolCache;
import com.jallalin.eschool.data.Trip;
import com.jallalin.eschool.common.services.LocationService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.sql.Time;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;

public class LocationActivity extends AppCompatActivity implements OnMapReadyCallback {

    private MapView mapView;
    private GoogleMap googleMap;
    private TextView routeNumberView;
    private TextView busNumberView;
    private TextView dateTimeView;
    private TextView locationView;
    private TextView statusView;
    private TextView noRouteTimeView;
    /**
     * The part of route.path up to the point nearest the bus; created by the first updateRouteInfo
     * call that finds a bus marker.
     */
    private Polyline plannedRouteLine;
    /**
     * From that nearest point to the end of the path; it shares that point with plannedRouteLine,
     * so the two lines meet.
     */
    private Polyline upcomingRouteLine;
    private Intent serviceIntent;
    private Trip trip;
    /**
     * Student whose trip is shown; also passed to LocationService as asset_id.
     */
    private int studentId;

    /**
     * Handed to the service as replyTo in onServiceConnected so its messages reach RouteHandler.
     */
    final Messenger replyMessenger = new Messenger(new RouteHandler());
    private Messenger serviceMessenger;
    private Context context;
    private BottomSheetBehavior<View> bottomSheet;
    /**
     * Null until onMapReady adds it, and never added when the route is out of route time or has no
     * vehicle; updateRouteInfo and RouteHandler skip their map work while it is null.
     */
    private Marker busMarker;
    private SchoolCache session;

    /**
     * Adds one red pin per non-null stop, its icon built from the stop name. googleMap is already
     * set, since RouteLoadTask is started from onMapReady.
     */
    private void addStopMarkers(Route route) {
        for (RouteStop stop : route.stops) {
            if (stop != null) {
                MarkerOptions stopMarkerOptions = new MarkerOptions();
                stopMarkerOptions.title(stop.name);
                stopMarkerOptions.position(stop.position);
                stopMarkerOptions.icon(SchoolApi.createMarkerIcon(context, this.getLayoutInflater(), stop.name, Color.RED, R.drawable.map_pin));
                googleMap.addMarker(stopMarkerOptions);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateRouteInfo() {
        boolean inTrip;
        long endTime;
        long startTime;
        // With a positive studentId, reloads the trip from the cache and stops if it is gone. With
        // studentId <= 0, the previous trip is kept.
        if (studentId > 0 && (trip = session.getTrip(studentId)) == null) {
            return;
        }

        Route route = trip.route;
        if (route.inRouteTime && route.vehicle != null) {
            noRouteTimeView.setVisibility(View.GONE);
            routeNumberView.setText(trip.route.number);
            routeNumberView.setTextColor(SchoolApi.getStatusColor(trip.route.vehicle.location.status));
            busNumberView.setText(trip.route.vehicle.name);
            dateTimeView.setText(SchoolApi.formatTime(trip.route.vehicle.location.timestamp));
            locationView.setText(trip.route.vehicle.resolveName(context));
            statusView.setText(SchoolApi.getStatusText(trip.route.vehicle.location.status));
            findViewById(R.id.route_info_wrapper).setVisibility(View.VISIBLE);

            // route.pickupStart and route.dropStart are read as times of day. LocalTime needs API 26.
            // Below that, Time.valueOf needs hh:mm:ss and throws IllegalArgumentException on other
            // text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalTime now = LocalTime.now();
                LocalTime start = LocalTime.parse(route.pickupStart);
                LocalTime end = LocalTime.parse(route.dropStart);
                // True when pickupStart is before dropStart and now is past dropStart, or when
                // pickupStart is after dropStart and now is before pickupStart; equal times give
                // false. Example: pickupStart 07:00 and dropStart 14:00 give true at 15:00 and
                // false at 10:00.
                inTrip = (start.isBefore(end) && now.isAfter(end)) || (start.isAfter(end) && now.isBefore(start));
            } else {
                startTime = Time.valueOf(route.pickupStart).getTime();
                endTime = Time.valueOf(route.dropStart).getTime();
                // current time of day on 1970-01-01, comparable with the parsed times
                Calendar currentTimeCalendar = Calendar.getInstance();
                currentTimeCalendar.set(Calendar.DATE, 1);
                currentTimeCalendar.set(Calendar.MONTH, Calendar.JANUARY);
                currentTimeCalendar.set(Calendar.YEAR, 1970);
                long currentTime = currentTimeCalendar.getTime().getTime();
                // The same test as the API 26 branch, on millisecond values.
                if ((startTime < endTime && endTime < currentTime) || (endTime < startTime && currentTime < startTime)) {
                    inTrip = true;
                } else {
                    inTrip = false;
                }
            }
            if (busMarker != null) {
                LatLng busPosition = busMarker.getPosition();
                int segment = -1;
                // A start value no distance should reach; segment ends as the index of the path
                // point nearest the bus, the first such point on a tie because only a strictly
                // smaller distance replaces it.
                double minDistance = 9.99999999E08;
                LatLng[] routePaths = route.path;
                for (int i = 0; i < routePaths.length; i++) {
                    double distance = SchoolApi.distanceMeters(busPosition.latitude, busPosition.longitude, routePaths[i].latitude, routePaths[i].longitude);
                    if (distance < minDistance) {
                        minDistance = distance;
                        segment = i;
                    }
                }
                // Colours are fixed when each line is first created, the passed part red and the
                // upcoming part green when inTrip and the reverse otherwise; later calls change
                // only the points.
                if (plannedRouteLine == null) {
                    PolylineOptions plannedRouteLineOptions = new PolylineOptions();
                    plannedRouteLineOptions.color(inTrip ? Color.RED : Color.GREEN);
                    plannedRouteLineOptions.width(5f);
                    plannedRouteLine = googleMap.addPolyline(plannedRouteLineOptions);
                }
                // Points 0 through segment inclusive: with segment 3, copyOf keeps 4 points.
                plannedRouteLine.setPoints(Arrays.asList(Arrays.copyOf(routePaths, segment + 1)));
                if (upcomingRouteLine == null) {
                    PolylineOptions upcomingRouteLineOptions = new PolylineOptions();
                    upcomingRouteLineOptions.color(inTrip ? Color.GREEN : Color.RED);
                    upcomingRouteLineOptions.width(5f);
                    upcomingRouteLine = googleMap.addPolyline(upcomingRouteLineOptions);
                }
                // Points from segment to the end, starting at the point where the planned line
                // ends.
                upcomingRouteLine.setPoints(Arrays.asList(Arrays.copyOfRange(routePaths, segment, routePaths.length)));
            }
        } else {
            findViewById(R.id.route_info_wrapper).setVisibility(View.GONE);
            // Without a vehicle, that is shown. Otherwise it is out of route time, and the
            // message lists the pickup and drop windows.
            if (route.vehicle == null) { noRouteTimeView.setText("No vehicle assigned to route"); }
            else {
                // Expands the sheet so the out-of-time message is in view.
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                noRouteTimeView.setText("This is not pickup or drop time. 'Pickup Time' is from "
                        + route.pickupStart + " to " + route.pickupEnd
                        + " and 'Drop Time' is from "
                        + route.dropStart + " to " + route.dropEnd
                );
            }
            noRouteTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a route in its route time that has vehicle details loads its stops and gets a bus marker,
     * with the camera set on the last position at zoom 16.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // trip is set here, because onCreate requests the map only after finding the trip.
        Route route = trip.route;
        if (route.inRouteTime && route.vehicle != null) {
            // Stop markers come later, once the route has loaded off the main thread.
            new RouteLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            MarkerOptions busMarkerOptions = new MarkerOptions();
            busMarkerOptions.position(trip.route.vehicle.location.latLng);
            busMarkerOptions.title(trip.route.vehicle.name);
            busMarkerOptions.rotation((float) trip.route.vehicle.location.course);
            busMarkerOptions.icon(BitmapDescriptorFactory.fromResource(SchoolApi.getVehicleIcon(context, trip.route.vehicle.location.status)));
            busMarker = this.googleMap.addMarker(busMarkerOptions);
            busMarker.showInfoWindow();
            this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(trip.route.vehicle.location.latLng, 16));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        getSupportActionBar().setTitle(SchoolCache.getInstance(context).session.schoolName);
        session = SchoolCache.getInstance(context);
        studentId = session.currentStudent;
        // Falls back to the first cached id when the current student is unset or not in the list.
        // If the list is empty, studentId is kept.
        if ((studentId <= 0 || !session.getIds().contains(studentId)) && session.getIds().size() > 0) {
            studentId = session.getIds().get(0);
        }
        // Without a trip the activity stays blank: no views are looked up and no map is requested,
        // so mapView stays null, which the lifecycle overrides check for.
        if ((trip = session.getTrip(studentId)) == null) { return; }
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.location_bottom_sheet));
        routeNumberView = findViewById(R.id.route_number);
        routeNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED){
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        mapView = findViewById(R.id.map);
        // MapView needs the activity lifecycle forwarded, starting with onCreate here; the
        // overrides below pass on the rest.
        mapView.onCreate(savedInstanceState);
        // onMapReady is called on the main thread once the map is ready.
        mapView.getMapAsync(this);
        MapsInitializer.initialize(context);
        noRouteTimeView = findViewById(R.id.no_route_time_msg);
        busNumberView = findViewById(R.id.bus_number);
        dateTimeView = findViewById(R.id.date_time);
        locationView = findViewById(R.id.location);
        statusView = findViewById(R.id.status);
        // Runs after all sheet views are found; busMarker is still null, so no route lines are
        // drawn yet.
        updateRouteInfo();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) { mapView.onDestroy(); }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) { mapView.onLowMemory(); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) { mapView.onPause(); }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) { mapView.onResume(); }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) { mapView.onStart(); }
        // Started and bound here and released in onStop, so updates flow only while the screen is
        // visible. asset_id carries studentId.
        serviceIntent = new Intent(context, LocationService.class);
        serviceIntent.putExtra("asset_id", studentId);
        // BIND_AUTO_CREATE creates the service if needed, and startService keeps it running as a
        // started service until onStop calls stopService.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        context.startService(serviceIntent);
    }

    @Override
    public void onStop() {
        // Pairs with the bind and start in onStart, so each visible period holds one binding.
        unbindService(serviceConnection);
        stopService(serviceIntent);
        if (mapView != null) { mapView.onStop(); }
        super.onStop();
    }

    /**
     * Loads the full route for trip.route off the main thread behind a progress dialog, then adds
     * its stops to the map.
     */
    private class RouteLoadTask extends AsyncTask<Void, ApiResult, ApiResult> {
        ProgressDialog progressDialog;
        @Override
        protected ApiResult doInBackground(Void... voids) {
            // A null trip gives a null result, which onPostExecute reports with its generic
            // message.
            if (trip == null) { return null; }
            return SchoolApi.loadRoute(context, trip.route);
        }
        @Override
        protected void onPostExecute(ApiResult response) {
            super.onPostExecute(response);
            boolean error = true;
            String message = "";
            if (response != null) {
                if (!response.error) {
                    // Stops come from the loaded Route in response.data, not from trip.route.
                    addStopMarkers((Route) response.data);
                    error = false;
                } else message = response.errorMessage;
            }
            else message = "Error getting route data!";
            if (error) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Error!");
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) { /* Do nothing */ }
                });
                alertDialogBuilder.create().show();
            }
            // Dismissed on every path, success or error.
            progressDialog.cancel();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait! showing route");
            progressDialog.show();
        }
    }

    /**
     * Created with the activity's replyMessenger field on the main thread, so its messages run
     * there and can touch the map and views directly.
     */
    class RouteHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // 0: the vehicle location was updated
            if (msg.what == 0) {
                Route route = trip.route;
                // Ignores updates until onMapReady has set the map and marker, and whenever the
                // route is out of route time or has no vehicle.
                if (route.inRouteTime && route.vehicle != null && busMarker != null && googleMap != null) {
                    busMarker.setPosition(trip.route.vehicle.location.latLng);
                    busMarker.setIcon(BitmapDescriptorFactory.fromResource(SchoolApi.getVehicleIcon(context, trip.route.vehicle.location.status)));
                    busMarker.setRotation((float) trip.route.vehicle.location.course);
                    // moveCamera jumps without animation and keeps the current zoom, unlike the
                    // animated zoom-16 placement in onMapReady.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(trip.route.vehicle.location.latLng));
                    // Reloads the trip from the cache when studentId is positive, then re-splits
                    // the route lines at the new marker position.
                    updateRouteInfo();
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) { // successfully bound
            serviceMessenger = new Messenger(service);
            // send messages
            Message msg = Message.obtain(null, 4);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
                serviceMessenger.send(Message.obtain(null, 2));
            } catch (RemoteException e) { e.printStackTrace(); }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection to the service is lost; the messenger is dropped with it.
            serviceMessenger = null;
        }
    };
}
