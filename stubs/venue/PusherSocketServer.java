/*
 * Stand-in for the venue's real-time service (part of the server stand-in, see VenueServer): a
 * WebSocket server on this machine that speaks the Pusher protocol, version 7, to
 * pusher-java-client. A client connects to /app/<key> and gets a new socket id; it subscribes to
 * private channels with the signature that the server's pusher/auth gave it, which is checked
 * here; pings are answered; a room's events reach that channel's subscribers with their data as
 * a JSON string.
 */
package venue;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

class PusherSocketServer extends WebSocketServer {
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch started = new CountDownLatch(1);
    /** How many of the next connections are refused. */
    final AtomicInteger refusals = new AtomicInteger();

    PusherSocketServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    void startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/app/" + VenueServer.KEY + "?")) {
            send(conn, "pusher:error", null, VenueServer.json("code", 4001, "message", "App key not in this app"));
            conn.close(4001, "App key not in this app");
            return;
        }
        if (refusals.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            conn.close(4004, "Over connection quota");
            return;
        }
        String socketId = random.nextInt(1_000_000) + "." + random.nextInt(1_000_000);
        conn.setAttachment(socketId);
        subscriptions.put(conn, ConcurrentHashMap.newKeySet());
        send(conn, "pusher:connection_established", null,
                VenueServer.json("socket_id", socketId, "activity_timeout", 120));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject msg = VenueServer.parse(message);
        Object raw = msg.opt("data");
        JSONObject data = raw instanceof JSONObject ? (JSONObject) raw
                : raw instanceof String && !((String) raw).isEmpty() ? VenueServer.parse((String) raw) : new JSONObject();
        String channel = data.optString("channel");
        switch (msg.optString("event")) {
            case "pusher:ping":
                send(conn, "pusher:pong", null, new JSONObject());
                break;
            case "pusher:subscribe":
                String expected = VenueServer.KEY + ":" + VenueServer.signature(conn.getAttachment() + ":" + channel);
                if (channel.startsWith("private-") && !expected.equals(data.optString("auth"))) {
                    send(conn, "pusher:error", null, VenueServer.json("message", "Invalid signature for " + channel));
                    return;
                }
                subscriptions.get(conn).add(channel);
                send(conn, "pusher_internal:subscription_succeeded", channel, new JSONObject());
                break;
            case "pusher:unsubscribe":
                subscriptions.get(conn).remove(channel);
                break;
        }
    }

    /** Sends an event to every socket subscribed to the channel. */
    void publish(String channel, String event, JSONObject data) {
        subscriptions.forEach((conn, channels) -> {
            if (channels.contains(channel)) send(conn, event, channel, data);
        });
    }

    /** How many sockets are subscribed to the channel now. */
    int subscribers(String channel) {
        return (int) subscriptions.values().stream().filter(c -> c.contains(channel)).count();
    }

    /** Closes every connection with the given close code. */
    void dropAll(int code) {
        for (WebSocket conn : subscriptions.keySet()) conn.close(code, "Dropped by the server");
    }

    private static void send(WebSocket conn, String event, String channel, JSONObject data) {
        JSONObject out = VenueServer.json("event", event, "channel", channel, "data", data.toString());
        if (conn.isOpen()) conn.send(out.toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        subscriptions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("venue websocket: " + ex);
    }
}
