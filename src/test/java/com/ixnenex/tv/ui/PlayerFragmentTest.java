/*
 * Plays a two-song queue in PlayerFragment's WebView. It covers the embedded page, volume,
 * position reports to player/position, the fallback to the embed URL on embed errors, and the end
 * of a song. Page callbacks are driven with page(...), and script calls are read from the
 * WebView's last evaluated JavaScript.
 */
package com.ixnenex.tv.ui;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.later;
import static com.ixnenex.tv.RoomRig.page;
import static com.ixnenex.tv.RoomRig.screen;
import static com.ixnenex.tv.RoomRig.text;
import static com.ixnenex.tv.RoomRig.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixnenex.tv.MainActivity;
import com.ixnenex.tv.R;
import com.ixnenex.tv.RoomRig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import venue.VenueServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    @Test
    public void playerPlaysReportsEndsAndFallsBack() throws Exception {
        String room = RoomRig.newRoomId();
        MainActivity a = RoomRig.startRoom(room, new JSONObject("{\"enable_score_screen\":true}"));
        VenueServer server = RoomRig.server();
        // The id holds a quote and angle brackets, so the check below can see how it is written
        // into the page script.
        server.queue(room, "a'<b>", "Song A");
        server.queue(room, "vidB", "Song B");
        // Waiting for the next title as well means both song-added events and the state have been
        // applied.
        await(() -> screen(a) instanceof PlayerFragment
                && "Song B".equals(text(a.getWindow().getDecorView(), R.id.tv_next_song)));
        PlayerFragment p = (PlayerFragment) screen(a);
        View v = p.requireView();
        assertEquals("Song A", text(v, R.id.tv_song_title));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_next_song).getVisibility());
        // In the page data the brackets are gone and the quote is escaped, giving 'a\'b'.
        assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("videoId:'a\\'b',"));

        // Position reports start on onPlaying and reach the server
        later(3000);
        // The server's volume for a new room is 100, and the player sets it on the page.
        await(() -> "setVolume(100)".equals(web(a).getLastEvaluatedJavascript()));
        page(p, "onPlaying");
        later(2000);
        assertEquals("getCurrentTimeMs()", web(a).getLastEvaluatedJavascript());
        // The value comes back as a JSON string holding a fraction; 65000.0 must reach the server
        // as position_ms 65000.
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"65000.0\"");
        await(() -> server.state(room).optInt("position_ms") == 65000);

        // Only the embed errors fall back to the embed URL
        page(p, "onPlayerError", 2);
        // Error 2 reloads no URL.
        assertNull(web(a).getLastLoadedUrl());
        web(a).performSuccessfulPageLoadClientCallbacks();
        page(p, "onPlayerError", 150);
        // Error 150 loads the embed URL with the raw id and autoplay, with youtube.com as the
        // Referer.
        assertTrue(web(a).getLastLoadedUrl().startsWith("https://www.youtube.com/embed/a'<b>?autoplay=1"));
        assertEquals("https://www.youtube.com/", web(a).getLastAdditionalHttpHeaders().get("Referer"));
        // The loaded embed page gets the helpers and the end signal
        await(() -> web(a).getLastEvaluatedJavascript().contains("function getCurrentTimeMs()"));
        assertTrue(web(a).getLastEvaluatedJavascript().contains("'ended',function(){Android.onVideoEnded();}"));

        // The end of the video: player/ended moves the queue on, and the score screen shows
        page(p, "onVideoEnded");
        await(() -> screen(a) instanceof ScoreFragment);
        // The server moves on only when queue_id matches the head of the queue, so vidB playing
        // proves the ended report named Song A.
        await(() -> "vidB".equals(server.state(room).optJSONObject("now_playing").optString("video_id")));
    }
}
