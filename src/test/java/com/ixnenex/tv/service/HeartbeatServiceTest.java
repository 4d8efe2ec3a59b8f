/*
 * Starts the heartbeat service and reads the venue server's record of each device's latest beat,
 * which it files under the body's device_uuid. The first beat must carry the version, local IP,
 * model and OS release, and another must follow a minute later.
 */
package com.ixnenex.tv.service;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.later;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import com.ixnenex.tv.RoomRig;
import com.ixnenex.tv.util.DeviceUtil;
import com.ixnenex.tv.util.TokenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import venue.VenueServer;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatServiceTest {

    @Test
    public void beatsReachTheServerEveryMinute() throws Exception {
        VenueServer server = RoomRig.server();
        Context c = RuntimeEnvironment.getApplication();
        // The service takes its uuid from TokenManager, so this value is the key that lastBeat is
        // looked up by.
        TokenManager.saveDeviceUuid(c, "beat-1");
        Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1);
        await(() -> server.lastBeat("beat-1") != null);
        JSONObject beat = server.lastBeat("beat-1");
        assertEquals("1.0.0", beat.getString("current_version"));
        assertEquals(DeviceUtil.getLocalIP(c), beat.getString("ip_local"));
        assertEquals(Build.MODEL, beat.getString("device_model"));
        assertEquals(Build.VERSION.RELEASE, beat.getString("os_version"));

        // Saving a new uuid before the next beat requires the service to read it again for each
        // beat; a beat still filed as beat-1 would leave beat-2 null.
        TokenManager.saveDeviceUuid(c, "beat-2");
        later(60000);
        await(() -> server.lastBeat("beat-2") != null);
    }
}
