/*
 * Subscribes to a room's private Pusher channel and turns each known server event into a local
 * broadcast whose extras mirror the event's JSON fields. connect builds an authorizer for the
 * API's pusher/auth endpoint carrying the current bearer token, then opens the connection. It
 * subscribes to the room channel and binds every pair in EVENT_ACTIONS plus extension-result. A
 * connection listener schedules a reconnect three seconds after a disconnect or error. On reaching
 * CONNECTED with a room set, the listener cancels pending retries and resubscribes.
 */
package com.ixnenex.tv.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnenex.tv.BuildConfig;
import com.ixnenex.tv.api.ApiClient;
import com.ixnenex.tv.util.TokenManager;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PusherService {
    private static final String TAG = "PusherService";
    private static final String PUSHER_KEY = BuildConfig.PUSHER_KEY;
    private static final String PUSHER_CLUSTER = "ap3";

    private static final long RECONNECT_DELAY_MS = 3000;

    private Pusher pusher;
    private Channel roomChannel;
    private final Context context;
    private String currentRoomId;
    private Handler reconnectHandler;
    /**
     * Stops more than one reconnect from being pending at once; scheduleReconnect sets it, and
     * the retry itself, reaching CONNECTED or calling disconnect clears it.
     */
    private boolean isReconnecting = false;

    // Pairs of Pusher event name and the local broadcast action it maps to
    private static final String[] EVENT_ACTIONS = {
        "song-added", "com.ixnenex.tv.SONG_ADDED",
        "song-removed", "com.ixnenex.tv.SONG_REMOVED",
        "player-control", "com.ixnenex.tv.PLAYER_CONTROL",
        "player-state-changed", "com.ixnenex.tv.PLAYER_STATE_CHANGED",
        "language-changed", "com.ixnenex.tv.LANGUAGE_CHANGED",
        "notification", "com.ixnenex.tv.NOTIFICATION",
        "payment-overlay", "com.ixnenex.tv.PAYMENT_OVERLAY",
        "sound-effect", "com.ixnenex.tv.SOUND_EFFECT",
        "room-session-ended", "com.ixnenex.tv.SESSION_ENDED",
        "time-warning", "com.ixnenex.tv.TIME_WARNING",
        "config-updated", "com.ixnenex.tv.CONFIG_UPDATED",
        "order-created", "com.ixnenex.tv.NOTIFICATION",
        "staff-called", "com.ixnenex.tv.NOTIFICATION",
        "extension-requested", "com.ixnenex.tv.NOTIFICATION",
        "payment-submitted", "com.ixnenex.tv.REFRESH_INTERIM_BILL",
        "screen-lock", "com.ixnenex.tv.SCREEN_LOCK",
        "screen-unlock", "com.ixnenex.tv.SCREEN_UNLOCK",
        "queue-reordered", "com.ixnenex.tv.SONG_ADDED",
        "song-ended", "com.ixnenex.tv.SONG_ADDED",
        "song-prioritized", "com.ixnenex.tv.SONG_ADDED",
    };

    public PusherService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The token is read once here, so the authorizer keeps it until connect runs again; with no
     * token, no Authorization header is sent. Any exception during setup is logged and leaves the
     * service with no channel.
     */
    public void connect(String roomId) {
        try {
            String baseUrl = ApiClient.getBaseUrl();
            HttpAuthorizer authorizer = new HttpAuthorizer(baseUrl + "pusher/auth");
            String token = TokenManager.getAccessToken(context);
            if (token != null) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                authorizer.setHeaders(headers);
            }

            PusherOptions options = new PusherOptions()
                    .setCluster(PUSHER_CLUSTER)
                    .setHost(BuildConfig.PUSHER_HOST)
                    .setWsPort(BuildConfig.PUSHER_WS_PORT)
                    .setUseTLS(BuildConfig.PUSHER_USE_TLS)
                    .setAuthorizer(authorizer);

            // A reconnect replaces the previous client, which is disconnected first; the changes
            // and errors of a replaced client are ignored.
            if (pusher != null) pusher.disconnect();
            final Pusher client = pusher = new Pusher(PUSHER_KEY, options);
            // ConnectionState.ALL makes the listener receive every state change.
            pusher.connect(new ConnectionEventListener() {
                @Override
                public void onConnectionStateChange(ConnectionStateChange change) {
                    if (client != pusher) return;
                    ConnectionState state = change.getCurrentState();
                    Log.d(TAG, "Pusher state: " + state.name());

                    // Handle reconnection on disconnect
                    if (state == ConnectionState.DISCONNECTED && !isReconnecting) {
                        // A disconnect with no retry pending schedules one; while isReconnecting
                        // is true, further disconnects are ignored.
                        scheduleReconnect();
                    } else if (state == ConnectionState.CONNECTED && currentRoomId != null) {
                        // Reconnected successfully, resubscribe
                        isReconnecting = false;
                        // Cancels a scheduled retry, since the link is already up again.
                        if (reconnectHandler != null) {
                            reconnectHandler.removeCallbacksAndMessages(null);
                        }
                        resubscribe();
                    }
                }

                @Override
                public void onError(String message, String code, Exception e) {
                    if (client != pusher) return;
                    Log.e(TAG, "Pusher error: " + message);
                    // An error triggers the same delayed reconnect as a disconnect.
                    if (!isReconnecting) {
                        scheduleReconnect();
                    }
                }
            }, ConnectionState.ALL);

            // The stored room id lets scheduleReconnect and resubscribe rebuild the channel name
            // later.
            currentRoomId = roomId;
            // For room 12 this subscribes to private-room-12; the private prefix makes the library
            // authorise through pusher/auth before joining.
            String channelName = "private-room-" + roomId;
            roomChannel = pusher.subscribePrivate(channelName);

            bindAllEvents(roomChannel);

            // extension-result is broadcast as a popup-priority notification
            roomChannel.bind("extension-result", new RoomEventListener() {
                @Override
                public void onEvent(PusherEvent event) {
                    try {
                        // Only the message field is forwarded, with an empty title and popup
                        // priority; a missing message becomes an empty string.
                        JSONObject data = new JSONObject(event.getData());
                        Intent intent = new Intent("com.ixnenex.tv.NOTIFICATION");
                        intent.putExtra("priority", "popup");
                        intent.putExtra("title", "");
                        intent.putExtra("message", data.optString("message", ""));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "extension-result parse error", e);
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Failed to connect Pusher", e);
        }
    }

    /**
     * A private channel takes only PrivateChannelEventListener; its subscription results are
     * logged.
     */
    private abstract static class RoomEventListener implements PrivateChannelEventListener {
        @Override
        public void onSubscriptionSucceeded(String channelName) {
            Log.d(TAG, "Subscribed to " + channelName);
        }

        @Override
        public void onAuthenticationFailure(String message, Exception e) {
            Log.e(TAG, "Channel authorisation failed: " + message, e);
        }
    }

    /**
     * Overload that targets the current roomChannel; it does nothing while that field is null.
     */
    private void bindEvent(String eventName, String broadcastAction) {
        bindEvent(roomChannel, eventName, broadcastAction);
    }

    private void bindAllEvents(Channel channel) {
        // Steps by two through the flat name and action pairs, so the array length must stay even.
        // Several events share an action; queue-reordered, song-ended and song-prioritized all
        // broadcast SONG_ADDED.
        for (int i = 0; i < EVENT_ACTIONS.length; i += 2) {
            bindEvent(channel, EVENT_ACTIONS[i], EVENT_ACTIONS[i + 1]);
        }
    }

    private void bindEvent(Channel channel, String eventName, String broadcastAction) {
        if (channel == null) return;
        channel.bind(eventName, new RoomEventListener() {
            @Override
            public void onEvent(PusherEvent event) {
                try {
                    // The event data must be a JSON object; anything else throws, is logged and
                    // sends no broadcast.
                    JSONObject data = new JSONObject(event.getData());
                    Intent intent = new Intent(broadcastAction);
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Each top-level field becomes an extra under the same key, and the checks
                        // below choose its type.
                        Object val = data.get(key);
                        if (val instanceof String) intent.putExtra(key, (String) val);
                        else if (val instanceof Long) {
                            // Longs that fit in an int are stored as int extras, so 42L becomes
                            // int 42, while 5000000000L stays a long.
                            long lv = (Long) val;
                            if (lv >= Integer.MIN_VALUE && lv <= Integer.MAX_VALUE)
                                intent.putExtra(key, (int) lv);
                            else
                                intent.putExtra(key, lv);
                        }
                        else if (val instanceof Integer) intent.putExtra(key, (int) val);
                        else if (val instanceof Double) intent.putExtra(key, ((Double) val).intValue());
                        else if (val instanceof Number) intent.putExtra(key, ((Number) val).intValue());
                        else if (val instanceof Boolean) intent.putExtra(key, (boolean) val);
                        else if (val instanceof JSONObject || val instanceof JSONArray) {
                            intent.putExtra(key, val.toString());
                        }
                        else intent.putExtra(key, val.toString());
                    }
                    // Always include raw data as JSON string for payment-overlay
                    if (broadcastAction.equals("com.ixnenex.tv.PAYMENT_OVERLAY")) {
                        intent.putExtra("data", event.getData());
                    }
                    // A local broadcast delivers the intent only within this app's process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Event parse error: " + eventName, e);
                }
            }
        });
    }

    /**
     * Cancels any pending retry before disconnecting, so a queued runnable cannot reconnect
     * afterwards; it is harmless if connect never ran.
     */
    public void disconnect() {
        isReconnecting = false;
        if (reconnectHandler != null) {
            reconnectHandler.removeCallbacksAndMessages(null);
            reconnectHandler = null;
        }
        if (pusher != null) {
            pusher.disconnect();
            pusher = null;
            roomChannel = null;
            currentRoomId = null;
        }
    }

    /**
     * Returns false both before connect and after disconnect, because pusher is null then.
     */
    public boolean isConnected() {
        return pusher != null &&
               pusher.getConnection().getState() == ConnectionState.CONNECTED;
    }

    public String getCurrentRoomId() {
        return currentRoomId;
    }

    /**
     * The retry runs on the main looper three seconds later and reuses the stored room id; if
     * disconnect cleared that id in the meantime, the retry does nothing. The retry clears the
     * flag, so that a retry that fails again schedules the next one.
     */
    private void scheduleReconnect() {
        if (isReconnecting) return;
        isReconnecting = true;

        if (reconnectHandler == null) {
            reconnectHandler = new Handler(Looper.getMainLooper());
        }

        reconnectHandler.postDelayed(() -> {
            isReconnecting = false;
            if (currentRoomId != null) {
                Log.d(TAG, "Attempting to reconnect Pusher...");
                connect(currentRoomId);
            }
        }, RECONNECT_DELAY_MS);
    }

    /**
     * Subscribes a new Channel object and binds the EVENT_ACTIONS pairs to it; roomChannel is not
     * updated, and only connect binds extension-result.
     */
    private void resubscribe() {
        if (currentRoomId == null || pusher == null) return;

        String channelName = "private-room-" + currentRoomId;
        try {
            Channel channel = pusher.subscribePrivate(channelName);
            bindAllEvents(channel);
            Log.d(TAG, "Pusher reconnected and resubscribed");
        } catch (Exception e) {
            Log.e(TAG, "Failed to resubscribe", e);
        }
    }
}
