/*
 * Checks that MainActivity follows the venue server by polling alone, either with the real-time
 * channel disconnected or with the activity in the background. later moves the main looper's clock
 * so that polling tasks come due. await then runs the looper until the expected screen or
 * JavaScript command appears.
 */
package com.ixnenex.tv;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.later;
import static com.ixnenex.tv.RoomRig.screen;
import static com.ixnenex.tv.RoomRig.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnenex.tv.ui.IdleFragment;
import com.ixnenex.tv.ui.PlayerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import venue.VenueServer;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {

    @Test
    public void pollingFollowsTheServer() throws Exception {
        String room = RoomRig.newRoomId();
        MainActivity a = RoomRig.startRoom(room, new JSONObject());
        // With the pusher disconnected, server changes can reach the room only through polling.
        RoomRig.offline(a);
        VenueServer server = RoomRig.server();
        server.queue(room, "vidA", "Song A");
        server.queue(room, "vidB", "Song B");

        // Idle: a current song opens the player
        later(1000);
        await(() -> screen(a) instanceof PlayerFragment);
        PlayerFragment p = (PlayerFragment) screen(a);
        assertEquals("vidA", p.getCurrentVideoId());

        // The same song follows play state, volume and a seek more than 10 s away
        later(2000);
        // The first poll of the playing song applies the server's volume, which is 100 before any
        // change.
        await(() -> "setVolume(100)".equals(web(a).getLastEvaluatedJavascript()));
        server.control(room, "pause", null);
        later(2000);
        await(() -> "pauseVideo()".equals(web(a).getLastEvaluatedJavascript()));
        // 65432 ms is more than 10 s away from the playing position and arrives as seekTo(65).
        server.control(room, "seek", 65432);
        later(2000);
        await(() -> "seekTo(65)".equals(web(a).getLastEvaluatedJavascript()));
        // 70 s lies within 10 s of 65 s, so no seek is expected, and the wait looks only for the
        // volume change.
        server.control(room, "seek", 70000);
        server.control(room, "volume", 40);
        later(2000);
        await(() -> "setVolume(40)".equals(web(a).getLastEvaluatedJavascript()));

        // A new current song loads in the player
        server.control(room, "skip", null);
        later(2000);
        await(() -> "vidB".equals(p.getCurrentVideoId()));
        // The new video comes with a reload of the page HTML, which carries the id as
        // videoId:'vidB'.
        assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("videoId:'vidB'"));

        // An empty queue returns to idle
        server.control(room, "skip", null);
        later(2000);
        await(() -> screen(a) instanceof IdleFragment);
    }

    @Test
    public void queueChangesWhileInTheBackground() throws Exception {
        String room = RoomRig.newRoomId();
        MainActivity a = RoomRig.startRoom(room, new JSONObject());
        // Polling keeps running while the activity is paused and stopped, and it opens the player
        // for the song queued in the meantime, before the resume.
        RoomRig.room().pause().stop();
        RoomRig.server().queue(room, "vidC", "Song C");
        later(1000);
        await(() -> screen(a) instanceof PlayerFragment);
        RoomRig.room().start().resume();
        assertEquals("vidC", ((PlayerFragment) screen(a)).getCurrentVideoId());
    }
}
