/*
 * Opens MainActivity with an "expired" licence and checks the expired notice, the room code and a
 * started HeartbeatService. No real-time connection is opened, and device/verify is asked again
 * only after 30 seconds.
 */
package com.ixnenex.tv.ui;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.later;
import static com.ixnenex.tv.RoomRig.screen;
import static com.ixnenex.tv.RoomRig.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixnenex.tv.MainActivity;
import com.ixnenex.tv.RoomRig;
import com.ixnenex.tv.service.HeartbeatService;
import com.ixnenex.tv.util.TokenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import venue.VenueServer;

@RunWith(RobolectricTestRunner.class)
public class ExpiredFragmentTest {

    @Test
    public void expiredLicenceShowsNoticeAndRechecksEvery30s() throws Exception {
        VenueServer server = RoomRig.server();
        String room = RoomRig.newRoomId();
        RoomRig.license(room, new JSONObject());
        // Saved before MainActivity starts, so this status picks its first screen.
        TokenManager.saveLicenseStatus(RoomRig.context(), "expired");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(a) instanceof ExpiredFragment);
        assertTrue(shows(a.getWindow().getDecorView(), "Room: CODE" + room));
        // The heartbeat still starts while the licence is expired.
        assertEquals(HeartbeatService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());

        // No real-time connection, and no check before 30 s
        TokenManager.saveLicenseStatus(a, "unknown");
        later(29000);
        // The real half-second and the empty await give an early recheck time to land before the
        // two asserts catch it.
        Thread.sleep(500);
        RoomRig.await(() -> true);
        assertEquals(0, server.subscribers(room));
        assertEquals("unknown", TokenManager.getLicenseStatus(a));

        // 30 s on, device/verify is asked again; the refusing licence keeps the notice
        later(1000);
        await(() -> "expired".equals(TokenManager.getLicenseStatus(a)));
        assertTrue(screen(a) instanceof ExpiredFragment);
    }
}
