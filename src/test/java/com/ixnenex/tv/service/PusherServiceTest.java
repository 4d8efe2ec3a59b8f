/*
 * Runs a room against the venue server's private-room-<id> channel. It checks that event data
 * becomes typed Intent extras and that a room event changes MainActivity. It also checks
 * reconnection after a drop or a refusal, and that connecting again leaves one socket subscribed.
 * subscribers counts sockets subscribed to the room's channel, so it shows both lost and duplicate
 * connections.
 */
package com.ixnenex.tv.service;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnenex.tv.MainActivity;
import com.ixnenex.tv.R;
import com.ixnenex.tv.RoomRig;

import com.pusher.client.channel.Channel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import venue.VenueServer;

@RunWith(RobolectricTestRunner.class)
public class PusherServiceTest {

    @Test
    public void eventDataBecomesTypedExtras() throws Exception {
        String room = RoomRig.newRoomId();
        MainActivity a = RoomRig.startRoom(room, new JSONObject());
        List<Intent> got = new ArrayList<>();
        // These three actions are the broadcasts that the three events sent below are expected to
        // become, one each.
        IntentFilter filter = new IntentFilter(MainActivity.ACTION_CONFIG_UPDATED);
        filter.addAction(MainActivity.ACTION_PAYMENT_OVERLAY);
        filter.addAction(MainActivity.ACTION_NOTIFICATION);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        VenueServer server = RoomRig.server();
        // One value of each JSON kind is sent so that each extra type can be read back: int, long,
        // fractional, boolean, object, array and string.
        server.event(room, "config-updated", new JSONObject("{\"count\":42,\"big\":5000000000,\"ratio\":2.5,"
                + "\"on\":true,\"obj\":{\"a\":1},\"list\":[1,2],\"name\":\"x\"}"));
        server.event(room, "payment-overlay", new JSONObject("{\"amount\":15000}"));
        server.event(room, "extension-result", new JSONObject("{\"message\":\"Extended\",\"minutes\":30}"));
        // The events share one socket and are published in the order sent, so got.get(0..2) follow
        // that order.
        await(() -> got.size() == 3);

        Intent config = got.get(0);
        assertEquals(42, config.getIntExtra("count", 0));
        // 5000000000 is above Integer.MAX_VALUE (2147483647), so it has to arrive as a long, not
        // an int.
        assertEquals(5000000000L, config.getLongExtra("big", 0));
        // 2.5 is read back as the int 2, so a fractional number is put as an int, not a double.
        assertEquals(2, config.getIntExtra("ratio", 0));
        assertTrue(config.getBooleanExtra("on", false));
        // A nested object or array arrives as its JSON text.
        assertEquals("{\"a\":1}", config.getStringExtra("obj"));
        assertEquals("[1,2]", config.getStringExtra("list"));
        assertEquals("x", config.getStringExtra("name"));
        // payment-overlay carries the whole data as a JSON string under "data", as well as each
        // field on its own.
        assertEquals("{\"amount\":15000}", got.get(1).getStringExtra("data"));
        assertEquals(15000, got.get(1).getIntExtra("amount", 0));
        // extension-result arrives as a notification: priority popup, an empty title, the message,
        // and no minutes extra.
        Intent extension = got.get(2);
        assertEquals("popup", extension.getStringExtra("priority"));
        assertEquals("", extension.getStringExtra("title"));
        assertEquals("Extended", extension.getStringExtra("message"));
        assertFalse(extension.hasExtra("minutes"));
    }

    @Test
    public void reconnectsAfterTheServerDropsTheConnection() throws Exception {
        String room = RoomRig.newRoomId();
        MainActivity a = RoomRig.startRoom(room, new JSONObject());
        VenueServer server = RoomRig.server();
        // The server closes every socket with code 4000, and its onClose drops their
        // subscriptions, so the count falls to 0.
        server.dropConnections(4000);
        await(() -> server.subscribers(room) == 0);
        RoomRig.advanceUntil(() -> server.subscribers(room) == 1);
        // The event reaches the screen only if the new socket subscribed to the room's private
        // channel with a signature the server accepts.
        server.event(room, "screen-lock", new JSONObject());
        await(() -> a.findViewById(R.id.screen_lock_overlay).getVisibility() == View.VISIBLE);
    }

    @Test
    public void retriesAgainWhenAReconnectIsRefused() throws Exception {
        String room = RoomRig.newRoomId();
        RoomRig.startRoom(room, new JSONObject());
        VenueServer server = RoomRig.server();
        // The first reconnect is closed with 4004, so the count reaches 1 only if the client tries
        // once more.
        server.refuseConnections(1);
        server.dropConnections(4000);
        await(() -> server.subscribers(room) == 0);
        RoomRig.advanceUntil(() -> server.subscribers(room) == 1);
    }

    @Test
    public void reconnectClosesThePreviousConnection() throws Exception {
        String room = RoomRig.newRoomId();
        PusherService service = RoomRig.pusher(RoomRig.startRoom(room, new JSONObject()));
        // Connecting while already connected: the count must settle at 1, not 2, since an old
        // socket would still count.
        service.connect(room);
        // roomChannel is private, so it is read by reflection to see that the new channel
        // subscribes.
        Field f = PusherService.class.getDeclaredField("roomChannel");
        f.setAccessible(true);
        Channel channel = (Channel) f.get(service);
        VenueServer server = RoomRig.server();
        await(channel::isSubscribed);
        await(() -> server.subscribers(room) == 1);
    }

    @Test
    public void roomEventReachesMainActivity() throws Exception {
        String room = RoomRig.newRoomId();
        MainActivity a = RoomRig.startRoom(room, new JSONObject());
        View overlay = a.findViewById(R.id.screen_lock_overlay);
        RoomRig.server().event(room, "screen-lock", new JSONObject("{\"message\":\"Cleaning time\"}"));
        await(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("Cleaning time", text(a.getWindow().getDecorView(), R.id.tv_lock_message));
    }
}
