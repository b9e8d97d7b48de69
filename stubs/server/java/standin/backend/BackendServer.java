/*
 * Stand-in for the app's backend, which cannot be had: the caption service (start info, OAuth 1.0
 * sign-in, schedule, image params, guest users, snaps, galleries, share activity), the video
 * preview and rehash playlists, the social feed, and the images all of them link to. Every answer
 * is computed from the request and the server's state; the events, playlists and social entries
 * come from small data files beside this class, their times relative to the server's start.
 * Sign-in is a plain stand-in: any xAuth request whose consumer signature holds gets a token.
 *
 * It reads the app's own config (src/main/assets/prd.config.properties): it listens on the port
 * of base_api_url and checks signatures with api_consumer_key and api_consumer_secret.
 * Run alone: see the README; tests call start() and stop().
 */
package standin.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BackendServer {

    public static final String CONFIG_PATH = "src/main/assets/prd.config.properties";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern OAUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern FRAME_NAME =
        Pattern.compile("(\\d{4}-\\d{2}-\\d{2})T(\\d{2})-(\\d{2})-(\\d{2})([+-]\\d{4})--(\\d+)x(\\d+)\\.jpg");
    private static final int MAX_USERNAME = 15;

    /** name, verb, route; every route is signed and plain http. */
    private static final String[][] ROUTES = {
        {"access_token", "POST", "api/oauth/access_token"},
        {"schedule", "GET", "api/schedule.json"},
        {"event_image_params", "GET", "api/events/:id/image_params.json"},
        {"create_guest_user", "POST", "api/guest_users.json"},
        {"update_guest_user", "PUT", "api/guest_users/:id.json"},
        {"gallery_events", "GET", "api/events/gallery.json"},
        {"snaps_for_event", "GET", "api/events/:id/snaps.json"},
        {"snaps_for_guest_user", "GET", "api/guest_users/:id/snaps.json"},
        {"create_image_snap", "POST", "api/snaps.json"},
        {"destroy_snap", "DELETE", "api/snaps/:id.json"},
        {"snap_shared", "POST", "api/snaps/:id/shared.json"},
    };

    static final class Event {
        long id, showId, start, duration;
        double timeDelta;
        String callSign, title, subtitle;
    }

    public static final class Snap {
        public long id, eventId, userId, thumbpoint, inpoint, outpoint;
        public String topText, text, textProfile;
        public int shares;
    }

    private final int mPort;
    private final String mConsumerKey;
    private final String mConsumerSecret;
    private final long mStartTime = System.currentTimeMillis();
    private final SecureRandom mRandom = new SecureRandom();
    private final List<Event> mEvents = new ArrayList<>();
    private final JsonNode mPlaylists;
    private final JsonNode mSocial;
    private final Map<String, String> mTokens = new LinkedHashMap<>();
    private final Map<Long, String> mUsers = new LinkedHashMap<>();
    private final Map<Long, Snap> mSnaps = new LinkedHashMap<>();
    private long mNextUserId = 1;
    private long mNextSnapId = 1;
    private HttpServer mServer;

    public BackendServer(Properties config) throws IOException {
        mPort = URI.create(config.getProperty("base_api_url")).getPort();
        mConsumerKey = config.getProperty("api_consumer_key");
        mConsumerSecret = config.getProperty("api_consumer_secret");
        for (JsonNode e : readData("events.json")) {
            Event event = new Event();
            event.id = e.get("id").asLong();
            event.callSign = e.get("call_sign").asText();
            event.showId = e.get("show_id").asLong();
            event.title = e.get("episode_title").asText();
            event.subtitle = e.get("episode_subtitle").asText();
            event.start = mStartTime + e.get("start_minutes").asLong() * 60000L;
            event.duration = e.get("duration_minutes").asLong() * 60000L;
            event.timeDelta = e.get("time_delta").asDouble();
            mEvents.add(event);
            // The fans' captions of past episodes, so that the featured gallery has something.
            for (JsonNode s : e.path("snaps")) {
                long userId = userNamed(s.get("username").asText());
                addSnap(event.id, userId, event.start + s.get("second").asLong() * 1000L,
                    s.get("top_text").asText(), s.get("text").asText(), "cw000");
            }
        }
        mPlaylists = readData("playlists.json");
        mSocial = readData("social.json");
    }

    public static BackendServer fromAppConfig() throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(CONFIG_PATH)) {
            config.load(in);
        }
        return new BackendServer(config);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = fromAppConfig();
        server.start();
        System.out.println("Backend stand-in listening on port " + server.mPort + "; Ctrl-C stops it.");
    }

    public synchronized void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 50);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            ((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
            mServer = null;
        }
    }

    /** Moves an event in time, so that a test can put it on or off the air. */
    public synchronized void moveEvent(long id, long start, long duration) throws Refused {
        Event event = event(Long.toString(id));
        event.start = start;
        event.duration = duration;
    }

    public synchronized List<Snap> getSnaps() {
        return new ArrayList<>(mSnaps.values());
    }

    public synchronized Map<Long, String> getUsers() {
        return new LinkedHashMap<>(mUsers);
    }

    private static JsonNode readData(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            return JSON.readTree(in);
        }
    }

    /*
     * HTTP
     */

    private static final class Answer {
        final int code;
        final String type;
        final byte[] body;

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static Answer json(Object value) throws IOException {
        return new Answer(200, "application/json", JSON.writeValueAsBytes(value));
    }

    private static Answer text(int code, String type, String body) {
        return new Answer(code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            String method = ex.getRequestMethod();
            String query = "GET".equals(method) || "DELETE".equals(method)
                ? ex.getRequestURI().getRawQuery() : readBody(ex.getRequestBody());
            answer = route(ex, method, ex.getRequestURI().getRawPath(), parseParams(query));
        } catch (Refused e) {
            answer = text(e.code, "text/plain", e.getMessage());
        } catch (RuntimeException | ParseException e) {
            answer = text(400, "text/plain", "Bad request: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", answer.type);
        if (answer.code == 204) {
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.sendResponseHeaders(answer.code, answer.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer.body);
            }
        }
        ex.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** name and value pairs in their order, duplicates kept, as the client signed them. */
    private static List<String[]> parseParams(String query) {
        List<String[]> result = new ArrayList<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.add(new String[] {decode(name), decode(value)});
            }
        }
        return result;
    }

    private static String param(List<String[]> params, String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    private static String required(List<String[]> params, String name) throws Refused {
        String value = param(params, name);
        if (value == null || value.isEmpty()) {
            throw new Refused(422, "Missing parameter " + name);
        }
        return value;
    }

    private static Matcher at(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private Answer route(HttpExchange ex, String method, String path, List<String[]> params)
        throws IOException, Refused, ParseException {
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        Matcher m;
        if (path.startsWith("/api/") && !path.equals("/api/system/start.json")) {
            verify(ex, method, path, params);
        }
        if (method.equals("GET") && path.equals("/api/system/start.json")) {
            return start(params);
        } else if (method.equals("POST") && path.equals("/api/oauth/access_token")) {
            return accessToken(params);
        } else if (method.equals("GET") && path.equals("/api/schedule.json")) {
            return schedule();
        } else if (method.equals("GET") && (m = at("/api/events/(\\d+)/image_params.json", path)) != null) {
            return imageParams(host, event(m.group(1)));
        } else if (method.equals("POST") && path.equals("/api/guest_users.json")) {
            return saveUser(0, required(params, "username"));
        } else if (method.equals("PUT") && (m = at("/api/guest_users/(\\d+).json", path)) != null) {
            return saveUser(Long.parseLong(m.group(1)), required(params, "username"));
        } else if (method.equals("GET") && path.equals("/api/events/gallery.json")) {
            return galleryEvents(host, param(params, "call_sign"), param(params, "show_id"));
        } else if (method.equals("GET") && (m = at("/api/events/(\\d+)/snaps.json", path)) != null) {
            return snapsOfEvent(host, event(m.group(1)).id);
        } else if (method.equals("GET") && (m = at("/api/guest_users/(\\d+)/snaps.json", path)) != null) {
            return snapsOfUser(host, Long.parseLong(m.group(1)), param(params, "show_id"));
        } else if (method.equals("POST") && path.equals("/api/snaps.json")) {
            return createSnap(host, params);
        } else if (method.equals("DELETE") && (m = at("/api/snaps/(\\d+).json", path)) != null) {
            return destroySnap(Long.parseLong(m.group(1)));
        } else if (method.equals("POST") && (m = at("/api/snaps/(\\d+)/shared.json", path)) != null) {
            return snapShared(Long.parseLong(m.group(1)), params);
        } else if (method.equals("GET") && (m = at("/frames/(\\d+)/([^/]+)", path)) != null) {
            return frame(event(m.group(1)), m.group(2), param(params, "event_id"));
        } else if (method.equals("GET") && (m = at("/snaps/(\\d+).jpg", path)) != null) {
            return snapImage(Long.parseLong(m.group(1)));
        } else if (method.equals("GET") && (m = at("/featured/(\\d+).jpg", path)) != null) {
            Event event = event(m.group(1));
            return jpeg(Pictures.frame(event.title, event.subtitle, event.duration / 2, 320, 180, event.id));
        } else if (method.equals("GET") && (m = at("/media/([\\w-]+).jpg", path)) != null) {
            return jpeg(Pictures.card(m.group(1).replace('-', ' '), 640, 360));
        } else if (method.equals("GET") && (m = at("/avatars/(\\w+).jpg", path)) != null) {
            return jpeg(Pictures.avatar(m.group(1)));
        } else if (method.equals("GET") && (m = at("/feeds/(preview|rehash)(_old)?.json", path)) != null) {
            return playlist(host, m.group(1), m.group(2) != null);
        } else if (method.equals("GET") && (m = at("/social/posts/(\\d+)", path)) != null) {
            return socialPost(Long.parseLong(m.group(1)));
        } else if (method.equals("GET") && (m = at("/social/([^/]+)/([^/]+)/([\\d.]+)", path)) != null) {
            return socialFeed(host, decode(m.group(1)), decode(m.group(2)));
        }
        throw new Refused(404, "No such resource: " + method + " " + path);
    }

    /*
     * OAuth 1.0
     */

    /** RFC 3986 percent-encoding, as OAuth 1.0 signs with it. */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmacSha1(String base, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks the HMAC-SHA1 signature of the Authorization header over the method, the URL without
     * its query, and the sorted request and oauth_* parameters; the key is the consumer secret
     * and the secret of the token the header names, if any.
     */
    private void verify(HttpExchange ex, String method, String path, List<String[]> params) throws Refused {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            throw new Refused(401, "Not signed");
        }
        Map<String, String> oauth = new TreeMap<>();
        Matcher m = OAUTH_FIELD.matcher(header);
        while (m.find()) {
            oauth.put(m.group(1), decode(m.group(2)));
        }
        if (!mConsumerKey.equals(oauth.get("oauth_consumer_key"))
            || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")) || oauth.get("oauth_signature") == null) {
            throw new Refused(401, "Unknown consumer or signature method");
        }
        String tokenSecret = "";
        if (oauth.containsKey("oauth_token")) {
            synchronized (this) {
                tokenSecret = mTokens.get(oauth.get("oauth_token"));
            }
            if (tokenSecret == null) {
                throw new Refused(401, "Unknown token");
            }
        }
        List<String> normalized = new ArrayList<>();
        for (String[] p : params) {
            normalized.add(encode(p[0]) + "=" + encode(p[1]));
        }
        for (Map.Entry<String, String> field : oauth.entrySet()) {
            if (field.getKey().startsWith("oauth_") && !field.getKey().equals("oauth_signature")) {
                normalized.add(encode(field.getKey()) + "=" + encode(field.getValue()));
            }
        }
        Collections.sort(normalized);
        String base = method + "&" + encode("http://" + ex.getRequestHeaders().getFirst("Host") + path)
            + "&" + encode(String.join("&", normalized));
        String expected = hmacSha1(base, encode(mConsumerSecret) + "&" + encode(tokenSecret));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
            oauth.get("oauth_signature").getBytes(StandardCharsets.UTF_8))) {
            throw new Refused(401, "Bad signature");
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private synchronized Answer accessToken(List<String[]> params) throws Refused {
        if (!"client_auth".equals(param(params, "x_auth_mode"))) {
            throw new Refused(400, "x_auth_mode must be client_auth");
        }
        // Neither credential is compared with anything; each only has to be present and non-empty.
        // An xAuth exchange, by contrast, exists to verify the username and password against the
        // account.
        required(params, "x_auth_username");
        required(params, "x_auth_password");
        String key = randomHex(12);
        String secret = randomHex(20);
        mTokens.put(key, secret);
        return text(200, "text/plain", "oauth_token=" + encode(key) + "&oauth_token_secret=" + encode(secret));
    }

    /*
     * Caption service
     */

    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String date(long time) {
        return dateFormat().format(new Date(time));
    }

    private Answer start(List<String[]> params) throws IOException, ParseException, Refused {
        long since = dateFormat().parse(required(params, "since")).getTime();
        Map<String, Object> routes = new LinkedHashMap<>();
        for (String[] r : ROUTES) {
            Map<String, Object> route = new LinkedHashMap<>();
            route.put("route", r[2]);
            route.put("verb", r[1]);
            route.put("is_signed", true);
            route.put("is_secure", false);
            routes.put(r[0], route);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        result.put("time_interval", Math.round((now - since) / 1000.0));
        result.put("expire", date(now + 24 * 3600000L));
        result.put("routes", routes);
        return json(result);
    }

    private Event event(String id) throws Refused {
        for (Event e : mEvents) {
            if (e.id == Long.parseLong(id)) {
                return e;
            }
        }
        throw new Refused(404, "No event " + id);
    }

    private Answer schedule() throws IOException {
        long now = System.currentTimeMillis();
        List<Object> events = new ArrayList<>();
        for (Event e : mEvents) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("id", e.id);
            event.put("call_sign", e.callSign);
            event.put("time", date(e.start));
            event.put("duration_in_seconds", e.duration / 1000);
            event.put("time_delta", e.timeDelta);
            event.put("episode_title", e.title);
            event.put("show_id", e.showId);
            events.add(Collections.singletonMap("event", event));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("expire", date(now + 15 * 60000L));
        result.put("events", events);
        return json(result);
    }

    private Answer imageParams(String host, Event event) throws IOException {
        Map<String, Object> urlParams = new LinkedHashMap<>();
        urlParams.put("event_id", Long.toString(event.id));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("base_url", host + "/frames/" + event.id);
        result.put("url_params", urlParams);
        return json(result);
    }

    /** A frame name is its time with ':' written as '-', then its size. */
    private Answer frame(Event event, String name, String eventParam) throws Refused, ParseException, IOException {
        Matcher m = FRAME_NAME.matcher(name);
        if (!m.matches() || !Long.toString(event.id).equals(eventParam)) {
            throw new Refused(404, "No such frame: " + name);
        }
        long time = dateFormat().parse(m.group(1) + "T" + m.group(2) + ":" + m.group(3) + ":" + m.group(4) + m.group(5)).getTime();
        return jpeg(Pictures.frame(event.title, event.subtitle, time - event.start,
            Integer.parseInt(m.group(6)), Integer.parseInt(m.group(7)), event.id));
    }

    private long userNamed(String username) {
        for (Map.Entry<Long, String> u : mUsers.entrySet()) {
            if (u.getValue().equalsIgnoreCase(username)) {
                return u.getKey();
            }
        }
        long id = mNextUserId++;
        mUsers.put(id, username);
        return id;
    }

    private boolean isTaken(String username, long exceptId) {
        for (Map.Entry<Long, String> u : mUsers.entrySet()) {
            if (u.getKey() != exceptId && u.getValue().equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    /** Creates the user when id is 0, else renames it; a taken name gets a free suggestion. */
    private synchronized Answer saveUser(long id, String username) throws IOException, Refused {
        if (id != 0 && !mUsers.containsKey(id)) {
            throw new Refused(404, "No user " + id);
        }
        if (isTaken(username, id)) {
            String suggestion;
            int n = 1;
            do {
                String suffix = Integer.toString(n++);
                String base = username.length() + suffix.length() > MAX_USERNAME
                    ? username.substring(0, MAX_USERNAME - suffix.length()) : username;
                suggestion = base + suffix;
            } while (isTaken(suggestion, id));
            return json(Collections.singletonMap("unique_username", suggestion));
        }
        if (id == 0) {
            id = mNextUserId++;
        }
        mUsers.put(id, username);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("username", username);
        return json(Collections.singletonMap("guest_user", user));
    }

    private Snap addSnap(long eventId, long userId, long thumbpoint, String topText, String text, String profile) {
        Snap snap = new Snap();
        snap.id = mNextSnapId++;
        snap.eventId = eventId;
        snap.userId = userId;
        snap.thumbpoint = thumbpoint;
        snap.inpoint = Math.max(thumbpoint - 10000, 0);
        snap.outpoint = thumbpoint + 10000;
        snap.topText = topText;
        snap.text = text;
        snap.textProfile = profile;
        mSnaps.put(snap.id, snap);
        return snap;
    }

    private Map<String, Object> snapJson(String host, Snap snap) throws Refused {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", snap.id);
        result.put("thumb_url", host + "/snaps/" + snap.id + ".jpg");
        result.put("event_id", snap.eventId);
        result.put("guest_user_id", snap.userId);
        result.put("top_text", snap.topText);
        result.put("text", snap.text);
        result.put("text_profile", snap.textProfile);
        result.put("thumbpoint", date(snap.thumbpoint));
        result.put("inpoint", date(snap.inpoint));
        result.put("outpoint", date(snap.outpoint));
        result.put("event_episode_subtitle", event(Long.toString(snap.eventId)).subtitle);
        result.put("share_count", snap.shares);
        return result;
    }

    private Answer collection(String host, List<Snap> snaps) throws IOException, Refused {
        List<Object> result = new ArrayList<>();
        for (Snap s : snaps) {
            result.add(Collections.singletonMap("snap", snapJson(host, s)));
        }
        return json(Collections.singletonMap("snappy_collection", Collections.singletonMap("result", result)));
    }

    private synchronized Answer snapsOfEvent(String host, long eventId) throws IOException, Refused {
        List<Snap> result = new ArrayList<>();
        for (Snap s : mSnaps.values()) {
            if (s.eventId == eventId) {
                result.add(0, s);
            }
        }
        return collection(host, result);
    }

    private synchronized Answer snapsOfUser(String host, long userId, String showId) throws IOException, Refused {
        if (!mUsers.containsKey(userId)) {
            throw new Refused(404, "No user " + userId);
        }
        List<Snap> result = new ArrayList<>();
        for (Snap s : mSnaps.values()) {
            if (s.userId == userId && (showId == null
                || Long.toString(event(Long.toString(s.eventId)).showId).equals(showId))) {
                result.add(0, s);
            }
        }
        return collection(host, result);
    }

    private synchronized Answer galleryEvents(String host, String callSign, String showId) throws IOException {
        long now = System.currentTimeMillis();
        List<Object> result = new ArrayList<>();
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            Event e = mEvents.get(i);
            boolean hasSnaps = false;
            for (Snap s : mSnaps.values()) {
                hasSnaps |= s.eventId == e.id;
            }
            if (hasSnaps && e.start + e.duration < now && (callSign == null || callSign.equals(e.callSign))
                && (showId == null || showId.equals(Long.toString(e.showId)))) {
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("id", e.id);
                event.put("featured_image_url", host + "/featured/" + e.id + ".jpg");
                event.put("episode_subtitle", e.subtitle);
                result.add(Collections.singletonMap("event", event));
            }
        }
        return json(result);
    }

    /** The client escapes spaces and quotes in the two texts before the usual encoding. */
    private static String unescapeText(String text) {
        return text.replace("%20", " ").replace("%22", "\"");
    }

    private synchronized Answer createSnap(String host, List<String[]> params) throws Refused, ParseException, IOException {
        Event event = event(required(params, "event_id"));
        long userId = Long.parseLong(required(params, "guest_user_id"));
        if (!mUsers.containsKey(userId)) {
            throw new Refused(404, "No user " + userId);
        }
        long thumbpoint = dateFormat().parse(required(params, "thumbpoint")).getTime();
        String top = param(params, "top_text");
        String bottom = param(params, "text");
        Snap snap = addSnap(event.id, userId, thumbpoint, top == null ? "" : unescapeText(top),
            bottom == null ? "" : unescapeText(bottom), required(params, "text_profile"));
        snap.inpoint = dateFormat().parse(required(params, "inpoint")).getTime();
        snap.outpoint = dateFormat().parse(required(params, "outpoint")).getTime();
        return json(Collections.singletonMap("snap", snapJson(host, snap)));
    }

    private synchronized Answer destroySnap(long id) throws Refused, IOException {
        if (mSnaps.remove(id) == null) {
            throw new Refused(404, "No snap " + id);
        }
        return json(Collections.singletonMap("result", "OK"));
    }

    private synchronized Answer snapShared(long id, List<String[]> params) throws Refused, IOException {
        Snap snap = mSnaps.get(id);
        if (snap == null) {
            throw new Refused(404, "No snap " + id);
        }
        required(params, "activity_type");
        if ("1".equals(param(params, "completed"))) {
            snap.shares++;
        }
        return json(Collections.singletonMap("result", "OK"));
    }

    private Answer snapImage(long id) throws Refused, IOException {
        Snap snap;
        synchronized (this) {
            snap = mSnaps.get(id);
        }
        if (snap == null) {
            throw new Refused(404, "No snap " + id);
        }
        Event event = event(Long.toString(snap.eventId));
        return jpeg(Pictures.snap(Pictures.frame(event.title, event.subtitle, snap.thumbpoint - event.start, 320, 180, event.id),
            snap.topText, snap.text, snap.textProfile));
    }

    private static Answer jpeg(byte[] image) {
        return new Answer(200, "image/jpeg", image);
    }

    /*
     * Playlists and the social feed
     */

    /** The old feeds carry no images; the app takes them from the current feed by guid. */
    private Answer playlist(String host, String name, boolean old) throws IOException {
        List<Object> playlist = new ArrayList<>();
        for (JsonNode v : mPlaylists.get(name)) {
            String guid = v.get("guid").asText();
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("guid", guid);
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("title", v.get("title").asText());
            fields.put("seoShowTitle", v.get("seoShowTitle").asText());
            entry.put("assetFields", fields);
            if (!old) {
                entry.put("images", Collections.singletonMap("cwtv640x360",
                    Collections.singletonMap("uri", host + "/media/" + guid + ".jpg")));
            }
            entry.put("videos", Collections.singletonMap(old ? "mobile700" : "ds700",
                Collections.singletonMap("uri", host + "/videos/" + guid + ".mp4")));
            playlist.add(entry);
        }
        return json(Collections.singletonMap("playlist", playlist));
    }

    /** As the app writes a filter in the URL: no leading '#', spaces as dashes, lower case. */
    private static String filterComponent(String value) {
        return (value.startsWith("#") ? value.substring(1) : value).replace(" ", "-").toLowerCase(Locale.US);
    }

    private Answer socialFeed(String host, String name, String tag) throws IOException {
        long now = System.currentTimeMillis();
        Map<String, List<String>> filters = new LinkedHashMap<>();
        List<Object> entries = new ArrayList<>();
        for (JsonNode e : mSocial) {
            String source = e.get("source").asText();
            List<String> sourceTags = filters.computeIfAbsent(source, k -> new ArrayList<>());
            boolean tagMatches = tag.equals("all");
            List<String> tags = new ArrayList<>();
            for (JsonNode t : e.get("tags")) {
                tags.add(t.asText());
                if (!sourceTags.contains(t.asText())) {
                    sourceTags.add(t.asText());
                }
                tagMatches |= filterComponent(t.asText()).equals(tag);
            }
            if (!(name.equals("all") || filterComponent(source).equals(name)) || !tagMatches) {
                continue;
            }
            List<String> media = new ArrayList<>();
            for (JsonNode mediaName : e.get("media")) {
                media.add(host + "/media/" + mediaName.asText() + ".jpg");
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("source", Collections.singletonMap("name", source));
            entry.put("displayname", e.get("displayname").asText());
            entry.put("username", e.get("username").asText());
            entry.put("profile_image_url", host + "/avatars/" + e.get("username").asText() + ".jpg");
            entry.put("content", e.get("content").asText());
            entry.put("permalink", host + "/social/posts/" + e.get("id").asLong());
            entry.put("published", date(now - e.get("minutes_ago").asLong() * 60000L));
            entry.put("media", media);
            entry.put("tags", tags);
            entries.add(entry);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("filters", filters);
        result.put("count", entries.size());
        result.put("entries", entries);
        return json(result);
    }

    private Answer socialPost(long id) throws Refused {
        for (JsonNode e : mSocial) {
            if (e.get("id").asLong() == id) {
                String page = "<html><body><h1>" + e.get("displayname").asText() + "</h1><p>@"
                    + e.get("username").asText() + " on " + e.get("source").asText() + "</p><p>"
                    + e.get("content").asText() + "</p></body></html>";
                return text(200, "text/html", page);
            }
        }
        throw new Refused(404, "No post " + id);
    }
}
