/*
 * Stand-in for the venue's server, which can't be had here. It runs on this machine (127.0.0.1),
 * where the app's BuildConfig points, keeps its state in memory and does the real work:
 * - the REST API under /api/ that the TV app calls (device activation and verification,
 *   heartbeats, the room's player state, position and end of song, the interim bill, and
 *   pusher/auth, which signs a socket's channel subscription);
 * - the operator's side, what the admin panel and the guests' phones do, under /operator/ over
 *   HTTP and as methods for tests: activate a shown code for a room, queue a song, control the
 *   player, send any room event, set the room's bill;
 * - the rooms' real-time channels, through PusherSocketServer.
 * The licence always refuses: every device/verify answer says license_status "expired".
 * Start it alone: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=venue.VenueServer
 */
package venue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class VenueServer {
    public static final int HTTP_PORT = 18080;
    public static final int WS_PORT = 16001;
    /** The real-time app key that the TV app connects with, and the secret that signs its channels. */
    static final String KEY = "room-tv-key";
    private static final String SECRET = "room-tv-secret";

    private static class Device {
        String code, roomId, roomCode, accessToken, refreshToken;
        JSONObject features = new JSONObject();
        JSONObject lastBeat;
    }

    private static class Room {
        final List<JSONObject> queue = new ArrayList<>();
        final Deque<JSONObject> played = new ArrayDeque<>();
        String playStatus = "idle";
        int volume = 100, positionMs;
        long total, paid;
        String currency = "KRW";
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextQueueId = 1;
    private final HttpServer http;
    private final PusherSocketServer sockets;

    public VenueServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.createContext("/", this::exchange);
        sockets = new PusherSocketServer(WS_PORT);
    }

    public static void main(String[] args) throws Exception {
        new VenueServer().start();
        System.out.println("Venue stand-in: API on http://127.0.0.1:" + HTTP_PORT + "/api/, "
                + "real-time on ws://127.0.0.1:" + WS_PORT + ", operator on http://127.0.0.1:" + HTTP_PORT + "/operator/");
    }

    public void start() throws InterruptedException {
        http.start();
        sockets.startAndWait();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        sockets.stop(1000);
    }

    // ==================== HTTP ====================

    private void exchange(HttpExchange ex) throws IOException {
        JSONObject answer;
        int status = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/operator/")) {
                answer = operator(path.substring("/operator/".length()), parse(body.isEmpty() ? "{}" : body));
            } else if (path.equals("/api/pusher/auth")) {
                Map<String, String> f = form(body);
                answer = json("auth", KEY + ":" + signature(f.get("socket_id") + ":" + f.get("channel_name")));
            } else {
                answer = api(ex.getRequestMethod() + " " + path, query,
                        ex.getRequestMethod().equals("POST") ? parse(body.isEmpty() ? "{}" : body) : null);
            }
            if (answer == null) {
                status = 404;
                answer = json("success", false, "message", "Not found: " + path);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = json("success", false, "message", String.valueOf(e.getMessage()));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The app's API; null for an unknown route. */
    private synchronized JSONObject api(String route, Map<String, String> query, JSONObject body) {
        switch (route) {
            case "POST /api/device/activate": {
                String uuid = body.optString("device_uuid");
                if (uuid.isEmpty()) return json("success", false, "message", "device_uuid is required");
                Device d = devices.computeIfAbsent(uuid, u -> new Device());
                d.code = String.format("%06d", random.nextInt(1_000_000));
                return json("success", true, "data", json("activation_code", d.code));
            }
            case "GET /api/device/verify": {
                Device d = devices.get(query.getOrDefault("device_uuid", ""));
                if (d == null) return json("success", false, "message", "Unknown device",
                        "data", json("activated", false, "license_status", "expired"));
                if (d.accessToken == null) {
                    return json("success", true, "data", json("activated", false, "license_status", "expired"));
                }
                return json("success", true, "data", json("activated", true, "license_status", "expired",
                        "access_token", d.accessToken, "refresh_token", d.refreshToken, "tenant_id", "1",
                        "room_id", d.roomId, "room_code", d.roomCode, "features", d.features));
            }
            case "POST /api/device/heartbeat": {
                devices.computeIfAbsent(body.optString("device_uuid"), u -> new Device()).lastBeat = body;
                return json("success", true);
            }
            case "GET /api/player/state":
                return json("success", true, "data", state(query.get("room_id")));
            case "POST /api/player/position": {
                room(body.optString("room_id")).positionMs = body.optInt("position_ms");
                return json("success", true);
            }
            case "POST /api/player/ended": {
                Room r = room(body.optString("room_id"));
                int queueId = body.optInt("queue_id");
                if (!r.queue.isEmpty() && r.queue.get(0).optInt("queue_id") == queueId) {
                    advance(r);
                } else {
                    r.queue.removeIf(s -> s.optInt("queue_id") == queueId);
                }
                return json("success", true);
            }
            case "GET /api/payment/interim": {
                Room r = room(query.get("room_id"));
                return json("success", true, "data", json("total", r.total, "paid", r.paid,
                        "remaining", r.total - r.paid, "currency", r.currency));
            }
            default:
                return null;
        }
    }

    /** The operator's routes over HTTP, each a method below. */
    private JSONObject operator(String route, JSONObject b) {
        String roomId = b.optString("room_id");
        switch (route) {
            case "activate":
                return json("success", activate(b.optString("code"), roomId, b.optString("room_code"),
                        b.optJSONObject("features") != null ? b.optJSONObject("features") : new JSONObject()));
            case "queue":
                return json("success", true, "data", queue(roomId, b.optString("video_id"), b.optString("title")));
            case "control":
                control(roomId, b.optString("action"), b.has("value") ? b.optInt("value") : null);
                return json("success", true);
            case "event":
                event(roomId, b.optString("event"), b.optJSONObject("data") != null ? b.optJSONObject("data") : new JSONObject());
                return json("success", true);
            case "bill":
                bill(roomId, b.optLong("total"), b.optLong("paid"), b.optString("currency", "KRW"));
                return json("success", true);
            default:
                return null;
        }
    }

    // ==================== The operator's side ====================

    /** Activates the device that shows this code for a room; false when no device shows it. */
    public synchronized boolean activate(String code, String roomId, String roomCode, JSONObject features) {
        for (Device d : devices.values()) {
            if (code.equals(d.code)) {
                d.roomId = roomId;
                d.roomCode = roomCode;
                d.features = features;
                d.accessToken = UUID.randomUUID().toString();
                d.refreshToken = UUID.randomUUID().toString();
                d.code = null;
                return true;
            }
        }
        return false;
    }

    /** Queues a song and sends song-added with the now-playing entry; returns the new entry. */
    public JSONObject queue(String roomId, String videoId, String title) {
        JSONObject song, nowPlaying;
        synchronized (this) {
            Room r = room(roomId);
            song = json("queue_id", nextQueueId++, "video_id", videoId, "title", title);
            r.queue.add(song);
            if (r.queue.size() == 1) {
                r.playStatus = "playing";
                r.positionMs = 0;
            }
            nowPlaying = nowPlaying(r);
        }
        event(roomId, "song-added", nowPlaying);
        return song;
    }

    /**
     * Changes the room's player as the action says (pause, resume or play, replay, seek to value
     * ms, volume, skip or next, previous) and sends player-control with the action and its value.
     */
    public void control(String roomId, String action, Integer value) {
        synchronized (this) {
            Room r = room(roomId);
            switch (action) {
                case "pause": r.playStatus = "paused"; break;
                case "resume": case "play": r.playStatus = "playing"; break;
                case "replay": r.positionMs = 0; r.playStatus = "playing"; break;
                case "seek": r.positionMs = value != null ? value : 0; break;
                case "volume": r.volume = value != null ? value : 100; break;
                case "skip": case "next": advance(r); break;
                case "previous":
                    if (!r.played.isEmpty()) {
                        r.queue.add(0, r.played.pop());
                        r.positionMs = 0;
                        r.playStatus = "playing";
                    }
                    break;
                default: throw new IllegalArgumentException("Unknown action: " + action);
            }
        }
        event(roomId, "player-control", json("action", action, "value", value));
    }

    /** Sends any event to the room's channel, private-room-<id>. */
    public void event(String roomId, String event, JSONObject data) {
        sockets.publish("private-room-" + roomId, event, data);
    }

    public synchronized void bill(String roomId, long total, long paid, String currency) {
        Room r = room(roomId);
        r.total = total;
        r.paid = paid;
        r.currency = currency;
    }

    /** What player/state answers for the room. */
    public synchronized JSONObject state(String roomId) {
        Room r = room(roomId);
        return json("now_playing", r.queue.isEmpty() ? JSONObject.NULL : nowPlaying(r),
                "play_status", r.playStatus, "volume", r.volume, "position_ms", r.positionMs);
    }

    /** The last heartbeat that the device sent, or null. */
    public synchronized JSONObject lastBeat(String deviceUuid) {
        Device d = devices.get(deviceUuid);
        return d != null ? d.lastBeat : null;
    }

    /** How many sockets are subscribed to the room's channel. */
    public int subscribers(String roomId) {
        return sockets.subscribers("private-room-" + roomId);
    }

    /** Refuses the next n real-time connections, as a server over its connection quota does (4004). */
    public void refuseConnections(int n) {
        sockets.refusals.set(n);
    }

    /** Closes every real-time connection with this close code. */
    public void dropConnections(int code) {
        sockets.dropAll(code);
    }

    // ==================== State ====================

    private Room room(String roomId) {
        if (roomId == null || roomId.isEmpty()) throw new IllegalArgumentException("room_id is required");
        return rooms.computeIfAbsent(roomId, id -> new Room());
    }

    /** The current song ends or is skipped: the next one becomes current. */
    private static void advance(Room r) {
        if (!r.queue.isEmpty()) r.played.push(r.queue.remove(0));
        r.positionMs = 0;
        r.playStatus = r.queue.isEmpty() ? "idle" : "playing";
    }

    private static JSONObject nowPlaying(Room r) {
        JSONObject cur = r.queue.get(0);
        return json("video_id", cur.optString("video_id"), "title", cur.optString("title"),
                "next_title", r.queue.size() > 1 ? r.queue.get(1).optString("title") : "",
                "queue_id", cur.optInt("queue_id"));
    }

    // ==================== Helpers ====================

    /** HMAC-SHA256 of the text with the secret, in lower-case hex: a channel subscription's signature. */
    static String signature(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A JSON object of key, value pairs; a null value leaves its key out. */
    static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a JSON object: " + text);
        }
    }
}
