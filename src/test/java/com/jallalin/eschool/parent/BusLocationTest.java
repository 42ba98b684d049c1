/*
 * Tests the parent's bus location screen, its LocationService and the place naming in StopDetails
 * and SchoolApi, against a SchoolServer started for each test. RouteScreensTest's helpers reach
 * the home screen and open the screen. Robolectric is told to bind the real LocationService, and
 * setUp sets the google_done preference to now; the geocoding tests move that value to steer which
 * service answers. Server calls are counted from its request log, which shows which geocoder was
 * asked and whether a cached name saved a request. DeviceGeocoder shadows the platform Geocoder
 * only in the test whose Config names it, and returns whatever its static list holds.
 */
package com.jallalin.eschool.parent;

import static com.jallalin.eschool.parent.RouteScreensTest.home;
import static com.jallalin.eschool.parent.RouteScreensTest.map;
import static com.jallalin.eschool.parent.RouteScreensTest.open;
import static com.jallalin.eschool.parent.RouteScreensTest.pick;
import static com.jallalin.eschool.parent.RouteScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jallalin.eschool.R;
import com.jallalin.eschool.TestSupport;
import com.jallalin.eschool.data.PlaceName;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.data.SchoolCache;
import com.jallalin.eschool.common.services.LocationService;
import com.jallalin.eschool.data.StopDetails;
import com.jallalin.eschool.parent.activities.LocationActivity;
import com.jallalin.eschool.parent.activities.ParentsMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import schoolserver.SchoolServer;

/** The bus location screen with its LocationService, and the place naming it rests on. */
@RunWith(RobolectricTestRunner.class)
public class BusLocationTest {

    /** The device's own geocoder; Robolectric's ShadowGeocoder keeps results per instance, the app makes its own. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so every Geocoder instance the app creates returns the same list, which the test
         * replaces between lookups.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Ignores the coordinates and max and returns the list itself.
            return found;
        }
    }

    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // LocationActivity binds LocationService: let Robolectric create and bind the real service.
        System.setProperty("robolectric.bindRealServices", "true");
        // commit writes at once, so the value is in place before any lookup reads it.
        prefs().edit().putLong("google_done", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    private static SharedPreferences prefs() {
        return TestSupport.app().getSharedPreferences("GeocrateSchool", Context.MODE_PRIVATE);
    }

    private static void close(ActivityController<?> screen) {
        // Runs the rest of the lifecycle and idles the main looper so work posted during teardown
        // finishes before the next step.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<LatLng> path(int from, int to) {
        List<LatLng> points = new ArrayList<>();
        // subList excludes its end index, so path(0, 1) is the first point alone and path(1, 10)
        // is points 1 through 9 of route 1.
        for (double[] point : Arrays.asList(server.path(1)).subList(from, to)) {
            points.add(new LatLng(point[0], point[1]));
        }
        return points;
    }

    @Test
    public void busLocationFollowsTheFirstPoll() throws Exception {
        // A pickup window around now for route 1, so the screen shows the bus instead of the
        // outside-hours message.
        server.setWindowsAroundNow(1, SchoolServer.PICKUP);
        // The vehicle's timestamp before any poll, which the sheet shows first.
        long seen = server.vehicle(1).getJSONObject("location").getLong("timestamp");
        ActivityController<LocationActivity> screen = open(home(0), R.id.parent_bus_location, LocationActivity.class);
        // Only create has run, so LocationService is not bound yet and the screen shows what the
        // first fetch returned.
        LocationActivity location = screen.create().get();
        View sheet = location.findViewById(R.id.location_bottom_sheet);
        GoogleMap map = map(location, R.id.map);
        // Five markers: the bus first, then the four stops in route order.
        TestSupport.waitFor(() -> map.getMarkers().size() == 5);
        Marker bus = map.getMarkers().get(0);
        assertEquals("KA-01-F-2345", bus.getTitle());
        assertEquals(path(0, 1).get(0), bus.getPosition());
        assertEquals(Arrays.asList("Indiranagar Double Road", "Defence Colony Gate", "Domlur Layout", "Green Valley School Gate"),
                Arrays.asList(map.getMarkers().get(1).getTitle(), map.getMarkers().get(2).getTitle(),
                        map.getMarkers().get(3).getTitle(), map.getMarkers().get(4).getTitle()));
        assertEquals("R1", text(sheet, R.id.route_number));
        assertEquals("KA-01-F-2345", text(sheet, R.id.bus_number));
        assertEquals(SchoolApi.formatTime(seen), text(sheet, R.id.date_time));
        assertEquals("Indiranagar Double Road, Bengaluru, Karnataka, India", text(sheet, R.id.location));
        assertEquals("Stop", text(sheet, R.id.status));

        // An earlier answer without the bus cleared its details; the first poll's answer has it again.
        SchoolCache session = SchoolCache.getInstance(location);
        session.getTrip(session.currentStudent).route.vehicle = null;
        // Started and bound in onStart; its first poll moves the bus one path point.
        screen.start().resume().visible();
        // Waits for the poll to move the bus off the first path point.
        TestSupport.waitFor(() -> !bus.getPosition().equals(path(0, 1).get(0)));
        assertEquals(1, server.vehiclePathIndex(1));
        assertEquals(path(1, 2).get(0), bus.getPosition());
        // The first polyline is the stretch already travelled, points 0 and 1, and the second is
        // the stretch ahead, points 1 through 9.
        assertEquals(path(0, 2), map.getPolylines().get(0).getPoints());
        assertEquals(path(1, 10), map.getPolylines().get(1).getPoints());
        JSONObject moved = server.vehicle(1).getJSONObject("location");
        assertEquals(SchoolApi.formatTime(moved.getLong("timestamp")), text(sheet, R.id.date_time));
        // The place name now comes from the server's geocoder for the bus's new point.
        assertEquals(server.reverseGeocode(12.976, 77.638667), text(sheet, R.id.location));
        // After the move the status reads Moving, where it read Stop before the poll.
        assertEquals("Moving", text(sheet, R.id.status));
        close(screen);
    }

    @Test
    public void pollingEndsWhenTheSessionExpires() throws Exception {
        // Signing in creates a session, which is then expired on the server.
        TestSupport.signIn("parent", "parent123");
        server.expireSessions();
        Intent bind = new Intent(TestSupport.app(), LocationService.class).putExtra("asset_id", 1001);
        LocationService service = Robolectric.buildService(LocationService.class, bind).create().get();
        // Sends a message with what set to 2 through the service's binder; idling lets the service
        // handle it and start its poll task.
        new Messenger(service.onBind(bind)).send(Message.obtain(null, 2));
        shadowOf(Looper.getMainLooper()).idle();
        // pollTask is private, so it is read by reflection; waiting up to 5 s lets that one poll
        // finish.
        Field poll = LocationService.class.getDeclaredField("pollTask");
        poll.setAccessible(true);
        ((AsyncTask<?, ?, ?>) poll.get(service)).get(5, TimeUnit.SECONDS); // no next poll 20 s on
        // After the expired-session reply the service stops itself, and the student endpoint was
        // requested only once, so no further poll ran.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, requests("/json/student/1001/"));
    }

    @Test
    public void busLocationNamesThePlaceWhenGoogleRefusesTheKey() {
        // The date test picks Google, which refuses the code's key; the retry goes to OpenStreetMap.
        prefs().edit().putLong("google_done", System.currentTimeMillis() + 400L * 86400000).commit();
        server.setWindowsAroundNow(1, SchoolServer.PICKUP);
        LocationActivity location = open(home(0), R.id.parent_bus_location, LocationActivity.class).create().get();
        TestSupport.waitFor(() -> map(location, R.id.map).getMarkers().size() == 5);
        assertEquals("Indiranagar Double Road, Bengaluru, Karnataka, India",
                text(location.findViewById(R.id.location_bottom_sheet), R.id.location));
        // Exactly one Google request was made, and refused, before the name came from the retry.
        assertEquals(1, requests("/maps/api/geocode/json"));
    }

    @Test
    public void busLocationOutsideRouteTimeAndWithoutBus() {
        // Route times are based on the server's clock for route 1, not on the device's.
        LocalTime now = LocalTime.parse(server.routeClock(1));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("HH:mm:ss");
        // Windows starting 3 to 6 hours ahead keep the current time outside both pickup and drop.
        String[] w = {now.plusHours(3).format(f), now.plusHours(4).format(f), now.plusHours(5).format(f), now.plusHours(6).format(f)};
        server.setRouteWindows(1, w[0], w[1], w[2], w[3]);
        server.setWindowsAroundNow(3, SchoolServer.PICKUP);
        ParentsMainActivity home = home(0);
        ActivityController<LocationActivity> screen = open(home, R.id.parent_bus_location, LocationActivity.class).setup();
        LocationActivity location = screen.get();
        assertEquals("This is not pickup or drop time. 'Pickup Time' is from " + w[0] + " to " + w[1]
                + " and 'Drop Time' is from " + w[2] + " to " + w[3], text(location.getWindow().getDecorView(), R.id.no_route_time_msg));
        assertEquals(View.GONE, location.findViewById(R.id.route_info_wrapper).getVisibility());
        // No markers are drawn outside route time.
        assertTrue(map(location, R.id.map).getMarkers().isEmpty());
        close(screen);

        // After switching to the second child, the screen shows the no-vehicle message instead of
        // the route times.
        pick(home, 1);
        screen = open(home, R.id.parent_bus_location, LocationActivity.class).setup();
        assertEquals("No vehicle assigned to route", text(screen.get().getWindow().getDecorView(), R.id.no_route_time_msg));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.no_route_time_msg).getVisibility());
        close(screen);
    }

    private static StopDetails at(double lat, double lng) {
        StopDetails details = new StopDetails();
        details.location.latLng = new LatLng(lat, lng);
        details.location.address = "";
        return details;
    }

    private long requests(String path) {
        // Counts every logged request whose text contains the path, so repeated calls to one
        // endpoint each count.
        return server.requestLog().stream().filter(r -> r.contains(path)).count();
    }

    @Test
    public void resolveNamePrefersTheLatestPlaceWithin100mAndCaches() {
        Context app = TestSupport.app();
        List<PlaceName> places = SchoolCache.getInstance(app).getPlaces();
        // Distances in the names are from the bus at 12.95, 77.58: the nearer 55 m place was added
        // earlier and 133 m is past the 100 m limit, so the later 87 m place wins.
        places.add(new PlaceName(12.9505, 77.58, "Older, 55 m"));
        places.add(new PlaceName(12.95, 77.5808, "Newer, 87 m"));
        places.add(new PlaceName(12.9512, 77.58, "Latest, 133 m"));
        StopDetails bus = at(12.95, 77.58);
        assertEquals("Newer, 87 m", bus.resolveName(app));
        // Clearing the list shows the name is kept on the StopDetails: the second call answers
        // with no places and no geocoder request.
        places.clear();
        assertEquals("Newer, 87 m", bus.resolveName(app));
        assertEquals("Newer, 87 m", bus.location.address);
        assertEquals(0, requests("/reverse.php"));

        // Nothing known nearby: the geocoder names it, and the name is kept as a place.
        StopDetails gate = at(12.972, 77.634);
        // The geocoded name is added as a place at index 0 of the cache's list.
        assertEquals("Defence Colony Gate, Bengaluru, Karnataka, India", gate.resolveName(app));
        assertEquals(gate.location.address, places.get(0).name);
        assertEquals(1, requests("/reverse.php"));
        // 0.0004 degrees of latitude is about 44 m, within 100 m, so the stored place is reused
        // with no new request.
        assertEquals("Defence Colony Gate, Bengaluru, Karnataka, India", at(12.9724, 77.634).resolveName(app));
        assertEquals(1, requests("/reverse.php"));
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void geocoderRanksGoogleResultsAndFallsBack() {
        Context app = TestSupport.app();
        LatLng home = new LatLng(12.9786, 77.6402);
        // A refused Google key marks Google as done for today, so the next lookups go to OpenStreetMap.
        long later = System.currentTimeMillis() + 400L * 86400000;
        prefs().edit().putLong("google_done", later).commit();
        // Google is tried and its key refused, which pulls google_done back and sends the lookup
        // on to reverse.php.
        SchoolApi.reverseGeocode(app, home, null, true);
        assertTrue(prefs().getLong("google_done", 0) < later);
        assertEquals(1, requests("/reverse.php"));

        // Google's answer: a bus station outranks the nearer premise ("Home").
        prefs().edit().putLong("google_done", later).commit();
        // Accepting the key the code sends lets Google answer this time.
        server.allowGeocodeKey("YOUR_API_KEY");
        assertEquals("Indiranagar Double Road, Bengaluru, Karnataka, India", SchoolApi.reverseGeocode(app, home, null, true));
        // The chosen address is also posted to the server as a place without blocking the lookup,
        // hence the wait.
        TestSupport.waitFor(() -> server.places().size() == 1);
        assertEquals("Indiranagar Double Road, Bengaluru, Karnataka, India", server.places().get(0).optString("address"));

        // The web geocoders know nothing so far out: the device's geocoder answers, or the given text stays.
        prefs().edit().putLong("google_done", System.currentTimeMillis()).commit();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "12 MG Road");
        address.setAddressLine(1, "Bengaluru");
        DeviceGeocoder.found = Arrays.asList(address);
        // The device geocoder's address lines are joined with a comma and a space.
        assertEquals("12 MG Road, Bengaluru", SchoolApi.reverseGeocode(app, new LatLng(1, 1), null, false));
        DeviceGeocoder.found = new ArrayList<>();
        // When the device geocoder finds nothing, the text passed as the third argument is
        // returned.
        assertEquals("unknown", SchoolApi.reverseGeocode(app, new LatLng(1, 1), "unknown", false));
        // So does a server that does not answer.
        prefs().edit().putString("server_url", "http://127.0.0.1:1").commit();
        DeviceGeocoder.found = Arrays.asList(address);
        assertEquals("12 MG Road, Bengaluru", SchoolApi.reverseGeocode(app, home, null, false));
    }
}
