// Stand-in for the school's server (and for the two web geocoders the app asks for addresses), written from the app's calls in SchoolApi and the screens that read its answers.
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small school kept in memory: accounts and sessions, routes with stops (fences), path points
 * and buses, students with NFC tags, attendance, board/deboard entries, route alerts, school
 * messages, the parents' own stops and alert choices, push tokens and known places. Everything
 * starts from seed.json beside this file (read from the class path as /schoolserver/seed.json)
 * and changes only through requests; every answer is computed from that state.
 *
 * <p>Bound to 127.0.0.1 on a free port. Point the app at it with the "server_url" setting in the
 * "GeocrateSchool" shared preferences set to {@link #url()}.
 *
 * <p>Clock: route windows, bus timestamps, attendance times and OTP expiry use {@link #now()},
 * the real clock unless a test fixes it with {@link #setNow(long)}. A route's local time is
 * UTC shifted by its z_offset (minutes).
 */
public final class SchoolServer {

    public static final int ATTENDANT = 1;
    public static final int PARENT = 2;
    public static final long PICKUP = 16384L;
    public static final long DROP = 32768L;
    public static final int ALERT_REACHED = 4096;
    public static final int ALERT_LEFT = 8192;
    public static final long OTP_VALID_MILLIS = 5 * 60 * 1000L;

    private static final int SESSION_MAX_AGE = 14 * 24 * 3600;
    private static final int CSRF_MAX_AGE = 364 * 24 * 3600;
    private static final int OTP_MAX_TRIES = 5;
    private static final double BUS_MAX_SPEED_KMH = 60;
    private static final DateTimeFormatter HH_MM_SS = DateTimeFormatter.ofPattern("HH:mm:ss");

    // ---- state ----

    static final class User {
        String username, password, name, phone;
        int type;
        final List<Integer> children = new ArrayList<>();
        final List<Integer> routes = new ArrayList<>();
        final List<ParentStop> stops = new ArrayList<>();
        int nextStopId = 1;
        /** Alert choices as "route:fence". */
        final Set<String> alerts = new LinkedHashSet<>();
    }

    static final class ParentStop {
        int id;
        String name;
        double lat, lng, radius;
    }

    static final class Fence {
        int id;
        String name;
        double lat, lng, radius;
    }

    static final class Route {
        int id, zOffset;
        String number, pickupStart, pickupEnd, dropStart, dropEnd;
        final List<Integer> routeMap = new ArrayList<>();
        double[] lat, lng;
        Vehicle vehicle;
    }

    static final class Vehicle {
        int id, status, index;
        String name, type, category, deviceType;
        long deviceId, timestamp;
        boolean charging, power;
        double lat, lng, speed, course;
    }

    static final class Student {
        int id, route;
        String name, rollNumber, cls, classTeacher, admissionNumber, tag;
        long contact;
        Long tagId;
    }

    static final class Boarding {
        long timestamp;
        LocalDate date;
        int student, route, stop, subtype;
        long type;
        String stopName;
    }

    static final class Alert {
        long timestamp;
        int route, fence, alertType;
    }

    static final class Otp {
        String code;
        long expires;
        int tries;
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final JSONObject school;
    private final String city;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Fence> fences = new LinkedHashMap<>();
    private final Map<Integer, Route> routes = new LinkedHashMap<>();
    private final Map<Integer, Student> students = new LinkedHashMap<>();
    /** sessionid to username. */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    /** "mode:username" to the code sent. */
    private final Map<String, Otp> otps = new HashMap<>();
    private final List<String> smsLog = new ArrayList<>();
    private final Map<String, String> lastOtp = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<Alert> alerts = new ArrayList<>();
    private final List<Boarding> boardings = new ArrayList<>();
    /** student to date to {flags, times}. */
    private final Map<Integer, TreeMap<LocalDate, long[]>> attendance = new HashMap<>();
    /** machine to {token, username}. */
    private final Map<String, String[]> fcmTokens = new LinkedHashMap<>();
    private final List<JSONObject> places = new ArrayList<>();
    private final Set<String> geocodeKeys = new LinkedHashSet<>();
    private final List<String> requestLog = new ArrayList<>();
    private Long fixedNow;

    // ---- starting and stopping ----

    /** Starts a server on the seed shipped beside this class. */
    public static SchoolServer start() {
        return start(seed());
    }

    /** The text of the seed shipped beside this class. */
    public static String seed() {
        try (InputStream in = SchoolServer.class.getResourceAsStream("/schoolserver/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("/schoolserver/seed.json is not on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a server on the given seed text (same shape as seed.json). */
    public static SchoolServer start(String seedJson) {
        try {
            return new SchoolServer(new JSONObject(seedJson));
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Cannot start the school server: " + e, e);
        }
    }

    private SchoolServer(JSONObject seed) throws JSONException, IOException {
        long start = now();
        school = seed.getJSONObject("school");
        city = seed.optString("city", "");
        loadSeed(seed, start);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "school-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** "http://127.0.0.1:PORT", the value for the app's "server_url" setting. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server until the process is stopped; prints its url. */
    public static void main(String[] args) throws InterruptedException {
        SchoolServer server = start();
        System.out.println(server.url());
        Thread.currentThread().join();
    }

    // ---- seed ----

    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key, null);
    }

    private void loadSeed(JSONObject seed, long start) throws JSONException {
        JSONArray fenceList = seed.getJSONArray("fences");
        for (int i = 0; i < fenceList.length(); i++) {
            JSONObject f = fenceList.getJSONObject(i);
            Fence fence = new Fence();
            fence.id = f.getInt("id");
            fence.name = f.getString("name");
            fence.lat = f.getDouble("lat");
            fence.lng = f.getDouble("lng");
            fence.radius = f.getDouble("radius");
            fences.put(fence.id, fence);
        }

        JSONArray routeList = seed.getJSONArray("routes");
        for (int i = 0; i < routeList.length(); i++) {
            JSONObject r = routeList.getJSONObject(i);
            Route route = new Route();
            route.id = r.getInt("id");
            route.number = r.getString("number");
            route.pickupStart = r.getString("pickup_start");
            route.pickupEnd = r.getString("pickup_end");
            route.dropStart = r.getString("drop_start");
            route.dropEnd = r.getString("drop_end");
            route.zOffset = r.getInt("z_offset");
            JSONArray map = r.getJSONArray("route_map");
            for (int j = 0; j < map.length(); j++) {
                if (!fences.containsKey(map.getInt(j))) {
                    throw new JSONException("route " + route.id + " names unknown fence " + map.getInt(j));
                }
                route.routeMap.add(map.getInt(j));
            }
            JSONArray lat = r.getJSONArray("lat_points");
            JSONArray lng = r.getJSONArray("lng_points");
            route.lat = new double[lat.length()];
            route.lng = new double[lat.length()];
            for (int j = 0; j < lat.length(); j++) {
                route.lat[j] = lat.getDouble(j);
                route.lng[j] = lng.getDouble(j);
            }
            if (r.has("vehicle")) {
                JSONObject v = r.getJSONObject("vehicle");
                Vehicle vehicle = new Vehicle();
                vehicle.id = v.getInt("id");
                vehicle.name = v.getString("name");
                vehicle.type = v.getString("type");
                vehicle.category = v.getString("category");
                vehicle.charging = v.getBoolean("charging");
                vehicle.deviceId = v.getJSONObject("device").getLong("id");
                vehicle.deviceType = v.getJSONObject("device").getString("type");
                vehicle.speed = v.getDouble("speed");
                vehicle.course = v.getDouble("course");
                vehicle.power = v.getBoolean("power");
                vehicle.status = v.getInt("status");
                vehicle.index = v.getInt("position_index");
                vehicle.lat = route.lat[vehicle.index];
                vehicle.lng = route.lng[vehicle.index];
                vehicle.timestamp = start - v.getLong("last_update_sec_ago") * 1000L;
                route.vehicle = vehicle;
            }
            routes.put(route.id, route);
        }

        JSONArray studentList = seed.getJSONArray("students");
        for (int i = 0; i < studentList.length(); i++) {
            JSONObject s = studentList.getJSONObject(i);
            Student student = new Student();
            student.id = s.getInt("id");
            student.name = s.getString("name");
            student.rollNumber = s.getString("roll_number");
            student.cls = s.getString("class");
            student.classTeacher = s.getString("class_teacher");
            student.contact = s.getLong("contact");
            student.admissionNumber = s.getString("admission_number");
            student.route = s.getInt("route");
            student.tag = str(s, "tag");
            student.tagId = student.tag == null ? null : packTag(tagBytes(student.tag));
            students.put(student.id, student);
        }

        JSONArray userList = seed.getJSONArray("users");
        for (int i = 0; i < userList.length(); i++) {
            JSONObject u = userList.getJSONObject(i);
            User user = new User();
            user.username = u.getString("username");
            user.password = u.getString("password");
            user.type = u.getInt("type");
            user.name = u.optString("name", user.username);
            user.phone = str(u, "phone");
            JSONArray children = u.optJSONArray("children");
            for (int j = 0; children != null && j < children.length(); j++) {
                user.children.add(children.getInt(j));
            }
            JSONArray assigned = u.optJSONArray("routes");
            for (int j = 0; assigned != null && j < assigned.length(); j++) {
                user.routes.add(assigned.getInt(j));
            }
            JSONArray stops = u.optJSONArray("stops");
            for (int j = 0; stops != null && j < stops.length(); j++) {
                JSONObject st = stops.getJSONObject(j);
                ParentStop stop = new ParentStop();
                stop.id = st.getInt("id");
                stop.name = st.getString("name");
                stop.lat = st.getDouble("lat");
                stop.lng = st.getDouble("lng");
                stop.radius = st.getDouble("radius");
                user.stops.add(stop);
                user.nextStopId = Math.max(user.nextStopId, stop.id + 1);
            }
            JSONArray choices = u.optJSONArray("alerts");
            for (int j = 0; choices != null && j < choices.length(); j++) {
                JSONObject a = choices.getJSONObject(j);
                user.alerts.add(a.getInt("route") + ":" + a.getInt("fence"));
            }
            users.put(user.username, user);
        }

        JSONArray boardingList = seed.optJSONArray("boardings");
        for (int i = 0; boardingList != null && i < boardingList.length(); i++) {
            JSONObject b = boardingList.getJSONObject(i);
            Student student = students.get(b.getInt("student"));
            Route route = routes.get(student.route);
            LocalDate date = routeDateTime(route, start).toLocalDate().minusDays(b.getInt("days_ago"));
            LocalDateTime at = LocalDateTime.of(date, LocalTime.parse(b.getString("time")));
            long timestamp = at.toEpochSecond(ZoneOffset.ofTotalSeconds(route.zOffset * 60)) * 1000L;
            Fence fence = fences.get(b.getInt("fence"));
            markPresent(student, route, fence, b.getLong("type"), b.getInt("subtype"), date, timestamp);
        }

        JSONArray alertList = seed.optJSONArray("route_alerts");
        for (int i = 0; alertList != null && i < alertList.length(); i++) {
            JSONObject a = alertList.getJSONObject(i);
            Alert alert = new Alert();
            alert.route = a.getInt("route");
            alert.fence = a.getInt("fence");
            alert.alertType = a.getInt("alert_type");
            alert.timestamp = start / 1000 - a.getLong("minutes_ago") * 60;
            alerts.add(alert);
        }

        JSONArray messageList = seed.optJSONArray("messages");
        for (int i = 0; messageList != null && i < messageList.length(); i++) {
            JSONObject m = messageList.getJSONObject(i);
            messages.add(new JSONObject()
                    .put("timestamp", start - m.getLong("minutes_ago") * 60 * 1000L)
                    .put("title", m.getString("title"))
                    .put("message", m.getString("message")));
        }
    }

    // ---- public API for tests (the host's part) ----

    /** The server's clock in epoch milliseconds. */
    public synchronized long now() {
        return fixedNow != null ? fixedNow : System.currentTimeMillis();
    }

    /** Fixes the server's clock (epoch milliseconds) until {@link #useRealClock()}. */
    public synchronized void setNow(long epochMillis) {
        fixedNow = epochMillis;
    }

    public synchronized void useRealClock() {
        fixedNow = null;
    }

    /** The route's local time of day now, "HH:mm:ss" (UTC shifted by its z_offset). */
    public synchronized String routeClock(int routeId) {
        return routeDateTime(routes.get(routeId), now()).toLocalTime().format(HH_MM_SS);
    }

    /** The route's local date now. */
    public synchronized LocalDate routeDate(int routeId) {
        return routeDateTime(routes.get(routeId), now()).toLocalDate();
    }

    /** Whether the route is inside its pickup or drop window now (the students' route_time). */
    public synchronized boolean isRouteTime(int routeId) {
        return routeTime(routes.get(routeId));
    }

    /** Replaces a route's windows, each "HH:mm:ss" in the route's local time. */
    public synchronized void setRouteWindows(int routeId, String pickupStart, String pickupEnd,
                                             String dropStart, String dropEnd) {
        Route route = routes.get(routeId);
        route.pickupStart = pickupStart;
        route.pickupEnd = pickupEnd;
        route.dropStart = dropStart;
        route.dropEnd = dropEnd;
    }

    /**
     * Sets the route's windows around its local time now: type PICKUP puts now inside the pickup
     * window (an hour either side) and the drop window six to eight hours later; DROP puts now
     * inside the drop window and the pickup window eight to six hours earlier; 0 puts now outside
     * both (they start three and five hours later). Near midnight a window crosses it.
     */
    public synchronized void setWindowsAroundNow(int routeId, long type) {
        LocalTime time = routeDateTime(routes.get(routeId), now()).toLocalTime().withNano(0);
        if (type == PICKUP) {
            setRouteWindows(routeId, time.minusHours(1).format(HH_MM_SS), time.plusHours(1).format(HH_MM_SS),
                    time.plusHours(6).format(HH_MM_SS), time.plusHours(8).format(HH_MM_SS));
        } else if (type == DROP) {
            setRouteWindows(routeId, time.minusHours(8).format(HH_MM_SS), time.minusHours(6).format(HH_MM_SS),
                    time.minusHours(1).format(HH_MM_SS), time.plusHours(1).format(HH_MM_SS));
        } else {
            setRouteWindows(routeId, time.plusHours(3).format(HH_MM_SS), time.plusHours(4).format(HH_MM_SS),
                    time.plusHours(5).format(HH_MM_SS), time.plusHours(6).format(HH_MM_SS));
        }
    }

    /** Sets the route's zone offset in minutes east of UTC (330 is +05:30). */
    public synchronized void setRouteZOffset(int routeId, int minutes) {
        routes.get(routeId).zOffset = minutes;
    }

    /** The last OTP sent by SMS to this user (either mode), or null. */
    public synchronized String lastOtp(String username) {
        return lastOtp.get(username);
    }

    /** Every SMS sent, as "PHONE: TEXT". */
    public synchronized List<String> smsLog() {
        return new ArrayList<>(smsLog);
    }

    public synchronized boolean checkPassword(String username, String password) {
        User user = users.get(username);
        return user != null && user.password.equals(password);
    }

    /** Ends every session on the server's side, so the next call needing one answers AUTH. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Usernames of the live sessions, one per session. */
    public synchronized List<String> sessionUsers() {
        return new ArrayList<>(sessions.values());
    }

    /** Every request received, as "METHOD /path?query" (the body of a POST is not included). */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    /** The NFC tag number (as the app packs the card's UID bytes) of a student, or null. */
    public synchronized Long tagId(int studentId) {
        return students.get(studentId).tagId;
    }

    /** The NFC card UID bytes of a student, or null. */
    public synchronized byte[] tagBytes(int studentId) {
        Student student = students.get(studentId);
        return student.tag == null ? null : tagBytes(student.tag);
    }

    /** The attendance flags (16384 pickup, 32768 drop) of a student on a date, 0 if none. */
    public synchronized long attendanceFlags(int studentId, LocalDate date) {
        long[] day = attendanceDay(studentId, date, false);
        return day == null ? 0 : day[0];
    }

    /** The attendance times of a student on a date: drop HHMM * 10000 + pickup HHMM, 0 if none. */
    public synchronized long attendanceTimes(int studentId, LocalDate date) {
        long[] day = attendanceDay(studentId, date, false);
        return day == null ? 0 : day[1];
    }

    /** A student's board/deboard entries, newest first, in the shape of /json/history/boarddeboard/. */
    public synchronized JSONArray boardings(int studentId) {
        try {
            return boardingsOf(studentId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A route's alerts, newest first, in the shape of /json/history/alert/ (all types and times). */
    public synchronized JSONArray alerts(int routeId) {
        try {
            return alertsOf(routeId, -1, Long.MIN_VALUE, Long.MAX_VALUE);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The school's messages, newest first, as /json/history/message/ gives them. */
    public synchronized JSONArray messages() {
        return messagesJson();
    }

    /** A parent's own stops, as /json/stops/ gives them. */
    public synchronized JSONArray parentStops(String username) {
        return stopsJson(users.get(username));
    }

    /** A parent's alert choices as "route:fence". */
    public synchronized Set<String> alertChoices(String username) {
        return new LinkedHashSet<>(users.get(username).alerts);
    }

    /** Push tokens by machine. */
    public synchronized Map<String, String> fcmTokens() {
        Map<String, String> tokens = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : fcmTokens.entrySet()) {
            tokens.put(e.getKey(), e.getValue()[0]);
        }
        return tokens;
    }

    /** Places kept through /places/insert/, each {lat, lng, address}. */
    public synchronized List<JSONObject> places() {
        return new ArrayList<>(places);
    }

    /** A route's bus as the students' answers give it (the "vehicle" object), or null. */
    public synchronized JSONObject vehicle(int routeId) {
        Vehicle vehicle = routes.get(routeId).vehicle;
        try {
            return vehicle == null ? null : vehicleJson(vehicle);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The index in the route's path of the point the bus stands at, or -1 without a bus. */
    public synchronized int vehiclePathIndex(int routeId) {
        Vehicle vehicle = routes.get(routeId).vehicle;
        return vehicle == null ? -1 : vehicle.index;
    }

    /** The route's path points as {lat, lng} pairs. */
    public synchronized double[][] path(int routeId) {
        Route route = routes.get(routeId);
        double[][] points = new double[route.lat.length][];
        for (int i = 0; i < points.length; i++) {
            points[i] = new double[]{route.lat[i], route.lng[i]};
        }
        return points;
    }

    /** Lets the Maps geocoder stand-in accept this key; without it every key is refused. */
    public synchronized void allowGeocodeKey(String key) {
        geocodeKeys.add(key);
    }

    /** The address the Nominatim stand-in gives for a point (its display_name), or null. */
    public synchronized String reverseGeocode(double lat, double lng) {
        Known nearest = nearestKnown(lat, lng, 1).stream().findFirst().orElse(null);
        return nearest == null ? null : displayName(nearest);
    }

    // ---- HTTP ----

    private static final class Request {
        String method, path, query;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
    }

    private static final class Reply {
        int code = 200;
        String contentType = "application/json; charset=utf-8";
        String body;
        final List<String> cookies = new ArrayList<>();

        static Reply json(JSONObject body) {
            Reply reply = new Reply();
            reply.body = body.toString();
            return reply;
        }

        static Reply page(int code, String title, String message) {
            Reply reply = new Reply();
            reply.code = code;
            reply.contentType = "text/html; charset=utf-8";
            reply.body = "<!DOCTYPE html>\n<html>\n<head><title>" + code + " " + escape(title)
                    + "</title></head>\n<body>\n<h1>" + escape(title) + "</h1>\n<p>" + escape(message)
                    + "</p>\n</body>\n</html>\n";
            return reply;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = read(exchange);
            synchronized (this) {
                requestLog.add(request.method + " " + request.path
                        + (request.query != null ? "?" + request.query : ""));
                reply = dispatch(request);
                if (request.path.startsWith("/json/") && !request.cookies.containsKey("csrftoken")) {
                    reply.cookies.add("csrftoken=" + token(32) + "; Max-Age=" + CSRF_MAX_AGE + "; Path=/");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.page(500, "Server Error", "Server error: " + e);
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (String cookie : reply.cookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getRawPath();
        request.query = exchange.getRequestURI().getRawQuery();
        parseForm(request.query, request.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String part : header.split("[;,]")) {
                    int eq = part.indexOf('=');
                    String name = (eq < 0 ? part : part.substring(0, eq)).trim();
                    if (eq < 0 || name.isEmpty() || name.startsWith("$")) {
                        continue;
                    }
                    String value = part.substring(eq + 1).trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    request.cookies.put(name, value);
                }
            }
        }
        return request;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(name, value);
        }
    }

    private interface Handler {
        Reply handle(Request request, Matcher match) throws JSONException;
    }

    private static final class Endpoint {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Endpoint(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private final List<Endpoint> endpoints = List.of(
            new Endpoint("GET", "/json/login/", (q, m) -> loginCheck(q)),
            new Endpoint("POST", "/json/login/", (q, m) -> login(q)),
            new Endpoint("GET", "/json/logout/", (q, m) -> logout(q)),
            new Endpoint("GET", "/json/otp/generate/([^/]*)/(?:([^/]+)/)?", this::generateOtp),
            new Endpoint("POST", "/json/otp/perform/1/", (q, m) -> otpLogin(q)),
            new Endpoint("POST", "/json/otp/perform/2/", (q, m) -> otpResetPassword(q)),
            new Endpoint("GET", "/json/students/", (q, m) -> parentStudents(q)),
            new Endpoint("GET", "/json/route/students/", (q, m) -> attendantAllStudents(q)),
            new Endpoint("GET", "/json/student/(-?\\d+)/", this::student),
            new Endpoint("GET", "/json/route/(-?\\d+)/?", this::route),
            new Endpoint("GET", "/json/attendant/routesstops/", (q, m) -> attendantRoutes(q)),
            new Endpoint("GET", "/json/attendant/students/route/(-?\\d+)/", this::attendantStudents),
            new Endpoint("POST", "/json/attendance/(set|unset)/route/(-?\\d+)/(-?\\d+)/(-?\\d+)/(-?\\d+)/(\\d+)/(\\d+)/(\\d+)/",
                    this::setAttendance),
            new Endpoint("GET", "/json/attendance/get/student/(-?\\d+)/", this::getAttendance),
            new Endpoint("GET", "/json/stops/", (q, m) -> stops(q)),
            new Endpoint("GET", "/json/stop/save/(?:(-?\\d+)/)?", this::saveStop),
            new Endpoint("GET", "/json/stop/delete/(?:(-?\\d+)/)?", this::deleteStop),
            new Endpoint("GET", "/json/alerts/settings/", (q, m) -> alertSettings(q)),
            new Endpoint("POST", "/json/alerts/settings/save/", (q, m) -> saveAlertSettings(q)),
            new Endpoint("GET", "/json/history/alert/(-?\\d+)/", this::alertHistory),
            new Endpoint("GET", "/json/history/boarddeboard/(-?\\d+)/", this::boardHistory),
            new Endpoint("GET", "/json/history/message/", (q, m) -> messageHistory(q)),
            new Endpoint("GET", "/json/fcm/insert/", (q, m) -> fcmInsert(q)),
            new Endpoint("GET", "/json/fcm/delete/", (q, m) -> fcmDelete(q)),
            new Endpoint("GET", "/places/insert/", (q, m) -> placeInsert(q)),
            new Endpoint("GET", "/reverse.php", (q, m) -> nominatim(q)),
            new Endpoint("GET", "/maps/api/geocode/json", (q, m) -> mapsGeocode(q)));

    private Reply dispatch(Request request) throws JSONException {
        boolean pathKnown = false;
        for (Endpoint endpoint : endpoints) {
            Matcher match = endpoint.pattern.matcher(request.path);
            if (match.matches()) {
                pathKnown = true;
                if (endpoint.method.equals(request.method)) {
                    return endpoint.handler.handle(request, match);
                }
            }
        }
        if (pathKnown) {
            return Reply.page(405, "Method Not Allowed", "Method " + request.method
                    + " is not allowed for " + request.path + ".");
        }
        return Reply.page(404, "Not Found", "The requested resource " + request.path
                + " was not found on this server.");
    }

    // ---- answers ----

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    private static Reply error(String message) throws JSONException {
        return Reply.json(new JSONObject().put("error", true).put("error_msg", message));
    }

    private User sessionUser(Request request) {
        String sessionId = request.cookies.get("sessionid");
        String username = sessionId == null ? null : sessions.get(sessionId);
        return username == null ? null : users.get(username);
    }

    private String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }

    /** Starts a session for the user, ending the one the request carried. */
    private void signIn(Request request, Reply reply, User user) {
        String old = request.cookies.get("sessionid");
        if (old != null) {
            sessions.remove(old);
        }
        String sessionId = token(32);
        sessions.put(sessionId, user.username);
        reply.cookies.add("sessionid=" + sessionId + "; HttpOnly; Max-Age=" + SESSION_MAX_AGE + "; Path=/");
    }

    private static boolean served(User user) {
        return user.type == ATTENDANT || user.type == PARENT;
    }

    private Reply loginCheck(Request request) throws JSONException {
        User user = sessionUser(request);
        if (user == null) {
            return Reply.json(new JSONObject().put("login", "FAIL"));
        }
        return Reply.json(new JSONObject().put("login", "SUCCESS").put("type", user.type)
                .put("username", user.username).put("name", user.name));
    }

    private Reply login(Request request) throws JSONException {
        User user = users.get(request.params.getOrDefault("username", ""));
        String password = request.params.get("password");
        if (user == null || password == null || !user.password.equals(password)) {
            return Reply.json(new JSONObject().put("login", "FAIL"));
        }
        if (!served(user)) {
            return Reply.json(new JSONObject().put("login", "UNAUTH"));
        }
        Reply reply = Reply.json(new JSONObject().put("login", "SUCCESS").put("type", user.type)
                .put("username", user.username).put("name", user.name));
        signIn(request, reply, user);
        return reply;
    }

    private Reply logout(Request request) throws JSONException {
        String sessionId = request.cookies.get("sessionid");
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
        Reply reply = Reply.json(new JSONObject().put("result", "SUCCESS"));
        reply.cookies.add("sessionid=\"\"; Max-Age=0; Path=/");
        return reply;
    }

    private Reply generateOtp(Request request, Matcher match) throws JSONException {
        String mode = match.group(1);
        String username = match.group(2) == null ? "" : URLDecoder.decode(match.group(2), StandardCharsets.UTF_8);
        if (!mode.equals("1") && !mode.equals("2")) {
            return error("Unknown OTP request");
        }
        if (username.isEmpty()) {
            return error("Enter your user id");
        }
        User user = users.get(username);
        if (user == null) {
            return error("No account found with this user id");
        }
        if (mode.equals("1") && !served(user)) {
            return error("This account cannot sign in to the app");
        }
        if (user.phone == null || user.phone.isEmpty()) {
            return error("No mobile number is registered for this account");
        }
        Otp otp = new Otp();
        otp.code = String.format("%06d", random.nextInt(1000000));
        otp.expires = now() + OTP_VALID_MILLIS;
        otps.put(mode + ":" + username, otp);
        lastOtp.put(username, otp.code);
        String text = (mode.equals("1") ? "Your login OTP is " : "Your password reset OTP is ") + otp.code
                + ". It is valid for 5 minutes.";
        smsLog.add(user.phone + ": " + text);
        System.out.println("[school server] SMS to " + user.phone + ": " + text);
        String phone = user.phone;
        return Reply.json(ok().put("result", "SUCCESS")
                .put("message", "OTP sent to the mobile number ending in " + phone.substring(Math.max(0, phone.length() - 4))));
    }

    /** Checks and, when it matches, uses up the user's OTP of that mode; returns the error or null. */
    private String useOtp(String mode, User user, String code) {
        String key = mode + ":" + user.username;
        Otp otp = otps.get(key);
        if (otp == null) {
            return "Generate an OTP first";
        }
        if (now() > otp.expires) {
            otps.remove(key);
            return "The OTP has expired, generate a new one";
        }
        if (code == null || !otp.code.equals(code.trim())) {
            if (++otp.tries >= OTP_MAX_TRIES) {
                otps.remove(key);
            }
            return "Invalid OTP";
        }
        otps.remove(key);
        return null;
    }

    private Reply otpLogin(Request request) throws JSONException {
        User user = users.get(request.params.getOrDefault("username", ""));
        if (user == null) {
            return error("No account found with this user id");
        }
        if (!served(user)) {
            return error("UNAUTH");
        }
        String problem = useOtp("1", user, request.params.get("otp"));
        if (problem != null) {
            return error(problem);
        }
        Reply reply = Reply.json(ok().put("type", user.type).put("username", user.username));
        signIn(request, reply, user);
        return reply;
    }

    private Reply otpResetPassword(Request request) throws JSONException {
        User user = users.get(request.params.getOrDefault("username", ""));
        if (user == null) {
            return error("No account found with this user id");
        }
        String password1 = request.params.getOrDefault("password1", "");
        String password2 = request.params.getOrDefault("password2", "");
        if (password1.isEmpty()) {
            return error("Enter the new password");
        }
        if (!password1.equals(password2)) {
            return error("The two passwords do not match");
        }
        String problem = useOtp("2", user, request.params.get("otp"));
        if (problem != null) {
            return error(problem);
        }
        user.password = password1;
        return Reply.json(ok().put("result", "SUCCESS"));
    }

    /** The session's user if of the given type; else null, with the AUTH or type error in reply[0]. */
    private User require(Request request, int type, Reply[] reply) throws JSONException {
        User user = sessionUser(request);
        if (user == null) {
            reply[0] = error("AUTH");
            return null;
        }
        if (type != 0 && user.type != type) {
            reply[0] = error(type == PARENT ? "This is not a parent's account" : "This is not an attendant's account");
            return null;
        }
        return user;
    }

    private Reply parentStudents(Request request) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, PARENT, denied);
        if (user == null) {
            return denied[0];
        }
        if (user.children.isEmpty()) {
            return error("No student is linked to this account");
        }
        JSONArray list = new JSONArray();
        for (int id : user.children) {
            list.put(studentJson(students.get(id), true));
        }
        return Reply.json(ok().put("school", school).put("students", list));
    }

    private Reply attendantAllStudents(Request request) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, ATTENDANT, denied);
        if (user == null) {
            return denied[0];
        }
        JSONArray list = new JSONArray();
        for (Student student : students.values()) {
            if (user.routes.contains(student.route)) {
                list.put(studentJson(student, true));
            }
        }
        return Reply.json(ok().put("school", school).put("students", list));
    }

    private Reply student(Request request, Matcher match) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, PARENT, denied);
        if (user == null) {
            return denied[0];
        }
        int id = Integer.parseInt(match.group(1));
        if (!user.children.contains(id)) {
            return error("Student not found");
        }
        Student student = students.get(id);
        Route route = routes.get(student.route);
        if (route.vehicle != null) {
            moveBus(route);
        }
        return Reply.json(ok().put("student", studentJson(student, true)));
    }

    /** Routes the session's user may see: their children's, or the attendant's own. */
    private List<Integer> visibleRoutes(User user) {
        List<Integer> visible = new ArrayList<>();
        if (user.type == ATTENDANT) {
            visible.addAll(user.routes);
        } else {
            for (int child : user.children) {
                int route = students.get(child).route;
                if (!visible.contains(route)) {
                    visible.add(route);
                }
            }
        }
        return visible;
    }

    private Reply route(Request request, Matcher match) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, 0, denied);
        if (user == null) {
            return denied[0];
        }
        int id = Integer.parseInt(match.group(1));
        if (!visibleRoutes(user).contains(id)) {
            return error("Route not found");
        }
        Route route = routes.get(id);
        JSONArray stops = new JSONArray();
        for (int fenceId : route.routeMap) {
            stops.put(fenceJson(fences.get(fenceId), route));
        }
        JSONArray lat = new JSONArray();
        JSONArray lng = new JSONArray();
        for (int i = 0; i < route.lat.length; i++) {
            lat.put(route.lat[i]);
            lng.put(route.lng[i]);
        }
        return Reply.json(ok().put("data", new JSONObject()
                .put("id", route.id)
                .put("number", route.number)
                .put("stops", stops)
                .put("route_map", new JSONArray(route.routeMap))
                .put("lat_points", lat)
                .put("lng_points", lng)));
    }

    private Reply attendantRoutes(Request request) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, ATTENDANT, denied);
        if (user == null) {
            return denied[0];
        }
        JSONArray data = new JSONArray();
        for (int id : user.routes) {
            Route route = routes.get(id);
            JSONArray stops = new JSONArray();
            for (int fenceId : route.routeMap) {
                stops.put(fenceJson(fences.get(fenceId), route));
            }
            data.put(windowsJson(route, new JSONObject().put("id", route.id).put("number", route.number))
                    .put("z_offset", route.zOffset)
                    .put("stops", stops));
        }
        return Reply.json(ok().put("data", data));
    }

    private Reply attendantStudents(Request request, Matcher match) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, ATTENDANT, denied);
        if (user == null) {
            return denied[0];
        }
        int id = Integer.parseInt(match.group(1));
        if (!user.routes.contains(id)) {
            return error("Route not found");
        }
        JSONArray list = new JSONArray();
        for (Student student : students.values()) {
            if (student.route == id) {
                list.put(studentJson(student, false));
            }
        }
        return Reply.json(ok().put("students", list));
    }

    private Reply setAttendance(Request request, Matcher match) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, ATTENDANT, denied);
        if (user == null) {
            return denied[0];
        }
        boolean set = match.group(1).equals("set");
        long type = Long.parseLong(match.group(2));
        int subtype = Integer.parseInt(match.group(3));
        int routeId = Integer.parseInt(match.group(4));
        int stopId = Integer.parseInt(match.group(5));
        if (type != PICKUP && type != DROP) {
            return error("Unknown attendance type " + type);
        }
        if (subtype != 1 && subtype != 2) {
            return error("Unknown attendance subtype " + subtype);
        }
        if (!user.routes.contains(routeId)) {
            return error("Route not found");
        }
        Route route = routes.get(routeId);
        if (!route.routeMap.contains(stopId)) {
            return error("Stop " + stopId + " is not on route " + route.number);
        }
        LocalDate date;
        try {
            date = LocalDate.of(Integer.parseInt(match.group(6)), Integer.parseInt(match.group(7)),
                    Integer.parseInt(match.group(8)));
        } catch (RuntimeException e) {
            return error("Invalid date");
        }
        JSONArray ids;
        try {
            ids = new JSONArray(request.params.getOrDefault("students", "[]"));
        } catch (JSONException e) {
            return error("Invalid list of students");
        }
        List<Student> listed = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            Student student = students.get(ids.optInt(i, Integer.MIN_VALUE));
            if (student == null || student.route != routeId) {
                return error("Student " + ids.opt(i) + " is not on route " + route.number);
            }
            listed.add(student);
        }
        Fence stop = fences.get(stopId);
        long now = now();
        for (Student student : listed) {
            if (set) {
                markPresent(student, route, stop, type, subtype, date, now);
            } else {
                markAbsent(student, type, subtype, date);
            }
        }
        return Reply.json(ok().put("result", "SUCCESS").put("count", listed.size()));
    }

    private long[] attendanceDay(int studentId, LocalDate date, boolean create) {
        TreeMap<LocalDate, long[]> days = attendance.get(studentId);
        if (days == null) {
            if (!create) {
                return null;
            }
            days = new TreeMap<>();
            attendance.put(studentId, days);
        }
        long[] day = days.get(date);
        if (day == null && create) {
            day = new long[2];
            days.put(date, day);
        }
        return day;
    }

    /**
     * Marks the student present for the type on that date and records the board or deboard entry.
     * The day's first mark of a type keeps its time: HHMM of the route's local time, in the last
     * four digits for pickup and the four before them for drop.
     */
    private void markPresent(Student student, Route route, Fence stop, long type, int subtype,
                             LocalDate date, long timestampMillis) {
        long[] day = attendanceDay(student.id, date, true);
        LocalTime time = routeDateTime(route, timestampMillis).toLocalTime();
        long hhmm = time.getHour() * 100L + time.getMinute();
        long pickup = day[1] % 10000L;
        long drop = day[1] / 10000L % 10000L;
        if ((day[0] & type) == 0) {
            if (type == PICKUP) {
                pickup = hhmm;
            } else {
                drop = hhmm;
            }
        }
        day[0] |= type;
        day[1] = drop * 10000L + pickup;

        Boarding boarding = new Boarding();
        boarding.timestamp = timestampMillis / 1000;
        boarding.date = date;
        boarding.student = student.id;
        boarding.route = route.id;
        boarding.stop = stop.id;
        boarding.stopName = stop.name;
        boarding.type = type;
        boarding.subtype = subtype;
        boardings.add(boarding);
    }

    /** Clears the type's mark and time on that date and drops the matching board or deboard entries. */
    private void markAbsent(Student student, long type, int subtype, LocalDate date) {
        long[] day = attendanceDay(student.id, date, false);
        if (day != null) {
            day[0] &= ~type;
            long pickup = day[1] % 10000L;
            long drop = day[1] / 10000L % 10000L;
            if (type == PICKUP) {
                pickup = 0;
            } else {
                drop = 0;
            }
            day[1] = drop * 10000L + pickup;
        }
        boardings.removeIf(b -> b.student == student.id && b.date.equals(date) && b.type == type
                && b.subtype == subtype);
    }

    private Reply getAttendance(Request request, Matcher match) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, PARENT, denied);
        if (user == null) {
            return denied[0];
        }
        int id = Integer.parseInt(match.group(1));
        if (!user.children.contains(id)) {
            return error("Student not found");
        }
        int year = routeDateTime(routes.get(students.get(id).route), now()).getYear();
        long[][][] flags = new long[2][12][31];
        long[][][] times = new long[2][12][31];
        TreeMap<LocalDate, long[]> days = attendance.get(id);
        if (days != null) {
            for (Map.Entry<LocalDate, long[]> e : days.entrySet()) {
                LocalDate date = e.getKey();
                if (date.getYear() == year || date.getYear() == year - 1) {
                    flags[date.getYear() % 2][date.getMonthValue() - 1][date.getDayOfMonth() - 1] = e.getValue()[0];
                    times[date.getYear() % 2][date.getMonthValue() - 1][date.getDayOfMonth() - 1] = e.getValue()[1];
                }
            }
        }
        return Reply.json(ok().put("data", new JSONArray().put(grid(flags)).put(grid(times))));
    }

    private static JSONArray grid(long[][][] values) {
        JSONArray years = new JSONArray();
        for (long[][] year : values) {
            JSONArray months = new JSONArray();
            for (long[] month : year) {
                JSONArray days = new JSONArray();
                for (long day : month) {
                    days.put(day);
                }
                months.put(days);
            }
            years.put(months);
        }
        return years;
    }

    private Reply stops(Request request) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, PARENT, denied);
        if (user == null) {
            return denied[0];
        }
        return Reply.json(ok().put("stops", stopsJson(user)));
    }

    private Reply saveStop(Request request, Matcher match) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, PARENT, denied);
        if (user == null) {
            return denied[0];
        }
        String name = request.params.getOrDefault("name", "").trim();
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(request.params.getOrDefault("lat", ""));
            lng = Double.parseDouble(request.params.getOrDefault("lng", ""));
            radius = Double.parseDouble(request.params.getOrDefault("radius", ""));
        } catch (NumberFormatException e) {
            return error("Latitude, longitude and radius must be numbers");
        }
        if (name.isEmpty() || name.equals("null")) {
            return error("Enter a name for the stop");
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || (lat == 0 && lng == 0)) {
            return error("Choose the stop's place on the map");
        }
        if (!(radius > 0)) {
            return error("The radius must be more than 0");
        }
        ParentStop stop;
        if (match.group(1) != null && Integer.parseInt(match.group(1)) > 0) {
            stop = findStop(user, Integer.parseInt(match.group(1)));
            if (stop == null) {
                return error("Stop not found");
            }
        } else {
            stop = new ParentStop();
            stop.id = user.nextStopId++;
            user.stops.add(stop);
        }
        stop.name = name;
        stop.lat = lat;
        stop.lng = lng;
        stop.radius = radius;
        return Reply.json(ok().put("result", stopsJson(user)));
    }

    private Reply deleteStop(Request request, Matcher match) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, PARENT, denied);
        if (user == null) {
            return denied[0];
        }
        ParentStop stop = match.group(1) == null ? null : findStop(user, Integer.parseInt(match.group(1)));
        if (stop == null) {
            return error("Stop not found");
        }
        user.stops.remove(stop);
        return Reply.json(ok().put("result", stopsJson(user)));
    }

    private static ParentStop findStop(User user, int id) {
        for (ParentStop stop : user.stops) {
            if (stop.id == id) {
                return stop;
            }
        }
        return null;
    }

    private Reply alertSettings(Request request) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, PARENT, denied);
        if (user == null) {
            return denied[0];
        }
        return Reply.json(ok().put("data", alertSettingsJson(user)));
    }

    private JSONObject alertSettingsJson(User user) throws JSONException {
        JSONArray routeList = new JSONArray();
        JSONArray stopList = new JSONArray();
        Set<Integer> listedFences = new LinkedHashSet<>();
        List<Integer> visible = visibleRoutes(user);
        for (int id : visible) {
            Route route = routes.get(id);
            routeList.put(new JSONObject().put("id", route.id).put("number", route.number)
                    .put("rmap", new JSONArray(route.routeMap)));
            for (int fenceId : route.routeMap) {
                if (listedFences.add(fenceId)) {
                    Fence fence = fences.get(fenceId);
                    stopList.put(new JSONObject().put("fenceId", fence.id).put("fenceName", fence.name));
                }
            }
        }
        JSONArray chosen = new JSONArray();
        for (String choice : user.alerts) {
            String[] parts = choice.split(":");
            chosen.put(new JSONObject().put("route", Integer.parseInt(parts[0])).put("fence", Integer.parseInt(parts[1])));
        }
        return new JSONObject().put("routes", routeList).put("stops", stopList).put("alerts", chosen);
    }

    private Reply saveAlertSettings(Request request) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, PARENT, denied);
        if (user == null) {
            return denied[0];
        }
        JSONArray data;
        try {
            data = new JSONArray(request.params.getOrDefault("data", ""));
        } catch (JSONException e) {
            return error("Invalid alert settings");
        }
        List<Integer> visible = visibleRoutes(user);
        List<String> add = new ArrayList<>();
        List<String> del = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject entry = data.getJSONObject(i);
            int routeId = entry.getInt("route");
            if (!visible.contains(routeId)) {
                return error("Route " + routeId + " is not one of your routes");
            }
            Route route = routes.get(routeId);
            for (String list : new String[]{"add", "del"}) {
                JSONArray fenceIds = entry.optJSONArray(list);
                for (int j = 0; fenceIds != null && j < fenceIds.length(); j++) {
                    int fenceId = fenceIds.getInt(j);
                    if (!route.routeMap.contains(fenceId)) {
                        return error("Stop " + fenceId + " is not on route " + route.number);
                    }
                    (list.equals("add") ? add : del).add(routeId + ":" + fenceId);
                }
            }
        }
        user.alerts.addAll(add);
        user.alerts.removeAll(del);
        return Reply.json(ok().put("result", "SUCCESS").put("data", alertSettingsJson(user)));
    }

    private Reply alertHistory(Request request, Matcher match) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, 0, denied);
        if (user == null) {
            return denied[0];
        }
        int id = Integer.parseInt(match.group(1));
        if (!visibleRoutes(user).contains(id)) {
            return error("Route not found");
        }
        long mask, start, end;
        try {
            mask = Long.parseLong(request.params.getOrDefault("alerts", "-1"));
            start = Long.parseLong(request.params.getOrDefault("start", String.valueOf(Long.MIN_VALUE)));
            end = Long.parseLong(request.params.getOrDefault("end", String.valueOf(Long.MAX_VALUE)));
        } catch (NumberFormatException e) {
            return error("alerts, start and end must be numbers");
        }
        return Reply.json(ok().put("messages", alertsOf(id, mask, start, end)));
    }

    private JSONArray alertsOf(int routeId, long mask, long start, long end) throws JSONException {
        // Newest first; of two with the same second, the one recorded later comes first.
        List<Alert> found = new ArrayList<>();
        for (Alert alert : reversed(alerts)) {
            if (alert.route == routeId && (alert.alertType & mask) != 0
                    && alert.timestamp >= start && alert.timestamp <= end) {
                found.add(alert);
            }
        }
        found.sort(Comparator.comparingLong((Alert a) -> a.timestamp).reversed());
        JSONArray list = new JSONArray();
        for (Alert alert : found) {
            Fence fence = fences.get(alert.fence);
            list.put(new JSONObject()
                    .put("timestamp", alert.timestamp)
                    .put("route", routes.get(alert.route).number)
                    .put("route_id", alert.route)
                    .put("alert_type", alert.alertType)
                    .put("extra", new JSONObject().put("fence_id", fence.id).put("fence_name", fence.name)));
        }
        return list;
    }

    private Reply boardHistory(Request request, Matcher match) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, PARENT, denied);
        if (user == null) {
            return denied[0];
        }
        int id = Integer.parseInt(match.group(1));
        if (!user.children.contains(id)) {
            return error("Student not found");
        }
        return Reply.json(ok().put("data", boardingsOf(id)));
    }

    private JSONArray boardingsOf(int studentId) throws JSONException {
        // Newest first; of two with the same second, the one recorded later comes first.
        List<Boarding> found = new ArrayList<>();
        for (Boarding boarding : reversed(boardings)) {
            if (boarding.student == studentId) {
                found.add(boarding);
            }
        }
        found.sort(Comparator.comparingLong((Boarding b) -> b.timestamp).reversed());
        JSONArray list = new JSONArray();
        for (Boarding boarding : found) {
            list.put(new JSONObject()
                    .put("timestamp", boarding.timestamp)
                    .put("route", routes.get(boarding.route).number)
                    .put("route_id", boarding.route)
                    .put("type", boarding.type)
                    .put("subtype", boarding.subtype)
                    .put("stop", boarding.stopName)
                    .put("stop_id", boarding.stop));
        }
        return list;
    }

    private Reply messageHistory(Request request) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, 0, denied);
        if (user == null) {
            return denied[0];
        }
        return Reply.json(ok().put("messages", messagesJson()));
    }

    private JSONArray messagesJson() {
        List<JSONObject> sorted = new ArrayList<>(messages);
        sorted.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("timestamp")).reversed());
        return new JSONArray(sorted);
    }

    private Reply fcmInsert(Request request) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, 0, denied);
        if (user == null) {
            return denied[0];
        }
        String machine = request.params.getOrDefault("machine", "");
        String token = request.params.getOrDefault("token", "");
        if (token.isEmpty() || token.equals("null")) {
            return error("No token given");
        }
        fcmTokens.put(machine, new String[]{token, user.username});
        return Reply.json(ok().put("result", "SUCCESS"));
    }

    private Reply fcmDelete(Request request) throws JSONException {
        Reply[] denied = new Reply[1];
        User user = require(request, 0, denied);
        if (user == null) {
            return denied[0];
        }
        String machine = request.params.getOrDefault("machine", "");
        return Reply.json(ok().put("result", fcmTokens.remove(machine) != null ? "SUCCESS" : "NOT_REGISTERED"));
    }

    private Reply placeInsert(Request request) throws JSONException {
        String address = request.params.getOrDefault("address", "").trim();
        double lat, lng;
        try {
            lat = Double.parseDouble(request.params.getOrDefault("lat", ""));
            lng = Double.parseDouble(request.params.getOrDefault("lng", ""));
        } catch (NumberFormatException e) {
            return error("lat and lng must be numbers");
        }
        if (address.isEmpty()) {
            return error("No address given");
        }
        places.add(new JSONObject().put("lat", lat).put("lng", lng).put("address", address));
        return Reply.json(ok().put("result", "SUCCESS"));
    }

    // ---- geocoders ----

    /** A point the server knows a name for: a route stop, a parent's stop or a kept place. */
    private static final class Known {
        String name, kind;
        double lat, lng, distance;
    }

    private List<Known> nearestKnown(double lat, double lng, int count) {
        List<Known> all = new ArrayList<>();
        for (Fence fence : fences.values()) {
            all.add(known(fence.name, "stop", fence.lat, fence.lng, lat, lng));
        }
        for (User user : users.values()) {
            for (ParentStop stop : user.stops) {
                all.add(known(stop.name, "parent_stop", stop.lat, stop.lng, lat, lng));
            }
        }
        for (JSONObject place : places) {
            all.add(known(place.optString("address"), "place", place.optDouble("lat"), place.optDouble("lng"), lat, lng));
        }
        all.removeIf(k -> k.distance > 50000);
        all.sort(Comparator.comparingDouble(k -> k.distance));
        return all.subList(0, Math.min(count, all.size()));
    }

    private static Known known(String name, String kind, double lat, double lng, double fromLat, double fromLng) {
        Known known = new Known();
        known.name = name;
        known.kind = kind;
        known.lat = lat;
        known.lng = lng;
        known.distance = distanceMeters(fromLat, fromLng, lat, lng);
        return known;
    }

    private String displayName(Known known) {
        String base = known.kind.equals("place") ? known.name : known.name + (city.isEmpty() ? "" : ", " + city);
        long meters = Math.round(known.distance);
        return meters <= 10 ? base : meters + " m from " + base;
    }

    /**
     * This stub always answers JSON and reads only lat and lon, unlike Nominatim's reverse
     * endpoint, which defaults to XML and honours format, zoom and its other options.
     */
    private Reply nominatim(Request request) throws JSONException {
        double lat, lng;
        try {
            lat = Double.parseDouble(request.params.getOrDefault("lat", ""));
            lng = Double.parseDouble(request.params.getOrDefault("lon", ""));
        } catch (NumberFormatException e) {
            return Reply.json(new JSONObject().put("error", "Unable to geocode"));
        }
        List<Known> nearest = nearestKnown(lat, lng, 1);
        if (nearest.isEmpty()) {
            return Reply.json(new JSONObject().put("error", "Unable to geocode"));
        }
        Known known = nearest.get(0);
        // The lat and lon here echo the query, display_name may read "N m from ...", and address
        // holds only name and distance_m. Nominatim instead returns the found object's own
        // coordinates, a display_name built from its address parts, and address keys such as road,
        // city and country. It also adds fields such as place_id and licence, which this stub
        // leaves out.
        return Reply.json(new JSONObject()
                .put("lat", String.valueOf(lat))
                .put("lon", String.valueOf(lng))
                .put("display_name", displayName(known))
                .put("address", new JSONObject().put("name", known.name).put("distance_m", Math.round(known.distance))));
    }

    /**
     * Only keys given to allowGeocodeKey pass, and an empty or missing key gets the same
     * invalid-key message. The Geocoding API checks keys against their Google Cloud project and
     * answers a missing key with a message asking for one.
     */
    private Reply mapsGeocode(Request request) throws JSONException {
        String key = request.params.getOrDefault("key", "");
        if (!geocodeKeys.contains(key)) {
            return Reply.json(new JSONObject()
                    .put("error_message", "The provided API key is invalid.")
                    .put("results", new JSONArray())
                    .put("status", "REQUEST_DENIED"));
        }
        // Only latlng and key are read; the Geocoding API's language, result_type, location_type
        // and region parameters have no effect here.
        String[] latlng = request.params.getOrDefault("latlng", "").split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(latlng[0]);
            lng = Double.parseDouble(latlng[1]);
        } catch (RuntimeException e) {
            return Reply.json(new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST"));
        }
        JSONArray results = new JSONArray();
        // Candidates are only route stops, parents' stops and kept places within 50 km, at most
        // three. Where none lie near and no city is set, the answer is ZERO_RESULTS, whereas the
        // Geocoding API answers from its own map data.
        for (Known known : nearestKnown(lat, lng, 3)) {
            // A stop is a bus station, a parent's stop a premise and a kept place a street address.
            JSONArray types = known.kind.equals("stop")
                    ? new JSONArray().put("bus_station").put("transit_station").put("point_of_interest").put("establishment")
                    : known.kind.equals("parent_stop") ? new JSONArray().put("premise") : new JSONArray().put("street_address");
            JSONArray components = new JSONArray().put(new JSONObject().put("long_name", known.name)
                    .put("short_name", known.name).put("types", types));
            for (String part : city.split(",\\s*")) {
                if (!part.isEmpty() && !known.kind.equals("place")) {
                    components.put(new JSONObject().put("long_name", part).put("short_name", part)
                            .put("types", new JSONArray().put("political")));
                }
            }
            // Results here carry no place_id, and their geometry holds only a location. Every
            // Geocoding API result has a place_id and a geometry that also gives location_type and
            // viewport.
            results.put(new JSONObject()
                    .put("formatted_address", known.kind.equals("place") ? known.name : known.name + ", " + city)
                    .put("address_components", components)
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", known.lat).put("lng", known.lng)))
                    .put("types", types));
        }
        if (!city.isEmpty()) {
            // This city result has no geometry at all, unlike any Geocoding API result. It is
            // added even when no known point lies near, so status is then OK with the city alone.
            results.put(new JSONObject()
                    .put("formatted_address", city)
                    .put("address_components", new JSONArray().put(new JSONObject().put("long_name", city.split(",")[0])
                            .put("short_name", city.split(",")[0]).put("types", new JSONArray().put("locality").put("political"))))
                    .put("types", new JSONArray().put("locality").put("political")));
        }
        return Reply.json(new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS"));
    }

    // ---- routes, buses and students ----

    private static LocalDateTime routeDateTime(Route route, long epochMillis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.ofTotalSeconds(route.zOffset * 60));
    }

    private static boolean inWindow(LocalTime time, String start, String end) {
        LocalTime from = LocalTime.parse(start);
        LocalTime to = LocalTime.parse(end);
        if (!from.isAfter(to)) {
            return !time.isBefore(from) && !time.isAfter(to);
        }
        // A window across midnight, e.g. 22:00:00 to 02:00:00.
        return !time.isBefore(from) || !time.isAfter(to);
    }

    private boolean routeTime(Route route) {
        LocalTime time = routeDateTime(route, now()).toLocalTime().withNano(0);
        return inWindow(time, route.pickupStart, route.pickupEnd) || inWindow(time, route.dropStart, route.dropEnd);
    }

    /** Moves the bus to the next point of its path (after the last, back to the first), as its GPS would report. */
    private void moveBus(Route route) {
        Vehicle bus = route.vehicle;
        long now = now();
        int next = (bus.index + 1) % route.lat.length;
        double lat = route.lat[next];
        double lng = route.lng[next];
        double meters = distanceMeters(bus.lat, bus.lng, lat, lng);
        double seconds = (now - bus.timestamp) / 1000.0;
        bus.speed = seconds > 0 ? Math.min(BUS_MAX_SPEED_KMH, meters / seconds * 3.6) : BUS_MAX_SPEED_KMH;
        bus.speed = Math.round(bus.speed * 10) / 10.0;
        if (meters > 0) {
            bus.course = Math.round(bearing(bus.lat, bus.lng, lat, lng));
        }
        for (int fenceId : route.routeMap) {
            Fence fence = fences.get(fenceId);
            boolean wasInside = distanceMeters(bus.lat, bus.lng, fence.lat, fence.lng) <= fence.radius;
            boolean inside = distanceMeters(lat, lng, fence.lat, fence.lng) <= fence.radius;
            if (wasInside != inside) {
                Alert alert = new Alert();
                alert.route = route.id;
                alert.fence = fence.id;
                alert.alertType = inside ? ALERT_REACHED : ALERT_LEFT;
                alert.timestamp = now / 1000;
                alerts.add(alert);
            }
        }
        bus.index = next;
        bus.lat = lat;
        bus.lng = lng;
        bus.timestamp = now;
        bus.power = true;
        bus.status = 4;
    }

    private JSONObject windowsJson(Route route, JSONObject into) throws JSONException {
        return into.put("pickup_start", route.pickupStart)
                .put("pickup_end", route.pickupEnd)
                .put("drop_start", route.dropStart)
                .put("drop_end", route.dropEnd);
    }

    private static JSONObject fenceJson(Fence fence, Route route) throws JSONException {
        return new JSONObject()
                .put("fenceId", fence.id)
                .put("fenceName", fence.name)
                .put("center", new JSONObject().put("lat", fence.lat).put("lng", fence.lng))
                .put("radius", fence.radius)
                .put("z_offset", route.zOffset);
    }

    private static JSONObject vehicleJson(Vehicle bus) throws JSONException {
        return new JSONObject()
                .put("id", bus.id)
                .put("name", bus.name)
                .put("type", bus.type)
                .put("category", bus.category)
                .put("charging", bus.charging)
                .put("device", new JSONObject().put("id", bus.deviceId).put("type", bus.deviceType))
                .put("location", new JSONObject()
                        .put("latlng", new JSONObject().put("lat", bus.lat).put("lng", bus.lng))
                        .put("address", "")
                        .put("speed", bus.speed)
                        .put("course", bus.course)
                        .put("power", bus.power)
                        .put("status", bus.status)
                        .put("timestamp", bus.timestamp));
    }

    private JSONObject studentJson(Student student, boolean withRoute) throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", student.id)
                .put("roll_number", student.rollNumber)
                .put("name", student.name)
                .put("class", student.cls)
                .put("class_teacher", student.classTeacher)
                .put("contact", student.contact)
                .put("admission_number", student.admissionNumber);
        if (student.tagId != null) {
            json.put("tag_id", student.tagId.longValue());
        }
        if (withRoute) {
            Route route = routes.get(student.route);
            JSONObject routeJson = windowsJson(route, new JSONObject()
                    .put("id", route.id)
                    .put("number", route.number)
                    .put("route_time", routeTime(route)));
            if (route.vehicle != null) {
                routeJson.put("vehicle", vehicleJson(route.vehicle));
            }
            json.put("route", routeJson);
        }
        return json;
    }

    private JSONArray stopsJson(User user) {
        JSONArray list = new JSONArray();
        try {
            for (ParentStop stop : user.stops) {
                list.put(new JSONObject().put("id", stop.id).put("name", stop.name).put("lat", stop.lat)
                        .put("lng", stop.lng).put("radius", stop.radius));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    // ---- small helpers ----

    private static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    private static byte[] tagBytes(String tag) {
        String[] parts = tag.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /** Packs the UID bytes big-endian, as MarkAttendanceActivity does with a scanned tag. */
    private static long packTag(byte[] bytes) {
        long id = 0;
        for (byte b : bytes) {
            id = (id << 8) | (b & 0xff);
        }
        return id;
    }

    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371008.8;
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = Math.toRadians(lat2 - lat1);
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
