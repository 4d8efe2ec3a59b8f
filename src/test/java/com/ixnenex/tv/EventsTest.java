/*
 * Robolectric tests that drive MainActivity with real-time events from the in-process VenueServer
 * and check the screen, dialogs and player JavaScript that result. Each test takes a fresh room id
 * from RoomRig and starts the licensed room with chosen features. It then pushes events with send
 * or server.control and waits with await, which runs the main looper until a condition holds.
 * Dialogs are found by tag, and player commands are read as the last JavaScript the WebView
 * evaluated.
 */
package com.ixnenex.tv;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.later;
import static com.ixnenex.tv.RoomRig.screen;
import static com.ixnenex.tv.RoomRig.shows;
import static com.ixnenex.tv.RoomRig.text;
import static com.ixnenex.tv.RoomRig.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixnenex.tv.ui.IdleFragment;
import com.ixnenex.tv.ui.PaymentOverlay;
import com.ixnenex.tv.ui.PlayerFragment;
import com.ixnenex.tv.util.TokenManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import venue.VenueServer;

/** The room's real-time events, sent by the stand-in, as MainActivity handles them. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * A new id for each test instance keeps these events out of rooms that earlier tests left
     * subscribed on the shared server.
     */
    private final String room = RoomRig.newRoomId();
    private MainActivity a;

    /**
     * The data must be valid JSON, or the JSONObject constructor throws before anything is sent.
     */
    private void send(String event, String data) throws Exception {
        RoomRig.server().event(room, event, new JSONObject(data));
    }

    private View dialog(String tag) {
        return RoomRig.dialog(a, tag);
    }

    /**
     * Waits until the tagged dialog exists and a visible TextView in it shows exactly this text; a
     * partial match does not count.
     */
    private void awaitDialog(String tag, String text) throws Exception {
        await(() -> dialog(tag) != null && shows(dialog(tag), text));
    }

    /**
     * Only the most recent script counts, so a command that was followed by another one never
     * satisfies this.
     */
    private void awaitJs(String js) throws Exception {
        await(() -> js.equals(web(a).getLastEvaluatedJavascript()));
    }

    /**
     * Casts whatever fills fragment_container, so this throws ClassCastException while the idle
     * screen is up.
     */
    private PlayerFragment player() {
        return (PlayerFragment) screen(a);
    }

    @Test
    public void songsAndPlayerControls() throws Exception {
        a = RoomRig.startRoom(room, new JSONObject());
        VenueServer server = RoomRig.server();
        server.queue(room, "vidA", "Song A");
        server.queue(room, "vidB", "Song B");
        // With two songs queued, the first one, vidA, opens the player.
        await(() -> screen(a) instanceof PlayerFragment);
        assertEquals("vidA", player().getCurrentVideoId());

        // A song-added event carrying a video_id switches the player to that video.
        send("song-added", "{\"video_id\":\"vidX\",\"title\":\"Song X\",\"queue_id\":9}");
        await(() -> "vidX".equals(player().getCurrentVideoId()));
        // This event has no title or queue_id, and the assert after the pause shows that it leaves
        // vidX playing.
        send("song-added", "{\"video_id\":\"vidY\"}");
        server.control(room, "pause", null);
        awaitJs("pauseVideo()");
        assertEquals("vidX", player().getCurrentVideoId());

        server.control(room, "resume", null);
        awaitJs("resumeVideo()");
        server.control(room, "replay", null);
        awaitJs("seekTo(0)");
        // The seek arrives in milliseconds and reaches the page in whole seconds, with the
        // fraction dropped: 90500 becomes seekTo(90).
        server.control(room, "seek", 90500);
        awaitJs("seekTo(90)");
        server.control(room, "volume", 40);
        awaitJs("setVolume(40)");

        // skip: the server moves on and the player follows its state
        server.control(room, "skip", null);
        await(() -> "vidB".equals(player().getCurrentVideoId()));

        // is_playing false for the current video turns into pauseVideo().
        send("player-state-changed", "{\"video_id\":\"vidB\",\"is_playing\":false}");
        awaitJs("pauseVideo()");
        // A video_id of the string "null" sends the room back to the idle screen.
        send("player-state-changed", "{\"video_id\":\"null\"}");
        await(() -> screen(a) instanceof IdleFragment);
    }

    @Test
    public void notificationsAndTimeWarnings() throws Exception {
        a = RoomRig.startRoom(room, new JSONObject());
        send("notification", "{\"priority\":\"banner\",\"title\":\"Hello\",\"message\":\"Drinks are here\"}");
        awaitDialog("NotificationOverlay", "Drinks are here");
        assertTrue(shows(dialog("NotificationOverlay"), "Hello"));
        // A banner has no dismiss button, and later(5000) runs the looper long enough for it to
        // close by itself.
        assertEquals(View.GONE, dialog("NotificationOverlay").findViewById(R.id.btn_notify_dismiss).getVisibility());
        later(5000);
        await(() -> dialog("NotificationOverlay") == null);

        // A fullscreen notification shows the dismiss button with its label and stays open until
        // that button is clicked.
        send("notification", "{\"priority\":\"fullscreen\",\"message\":\"Closing soon\"}");
        awaitDialog("NotificationOverlay", "확인");
        dialog("NotificationOverlay").findViewById(R.id.btn_notify_dismiss).performClick();
        await(() -> dialog("NotificationOverlay") == null);

        send("notification", "{\"priority\":\"popup\",\"message\":\"Welcome\"}");
        awaitDialog("NotificationOverlay", "Welcome");
        // A time-warning shows its text for the given minutes; with no minutes field it uses 10.
        send("time-warning", "{\"minutes\":5}");
        awaitDialog("NotificationOverlay", "남은 시간 5분");
        send("time-warning", "{}");
        awaitDialog("NotificationOverlay", "남은 시간 10분");
    }

    @Test
    public void paymentOverlayOnlyWithShowPaymentOnTv() throws Exception {
        a = RoomRig.startRoom(room, new JSONObject());
        String payment = "{\"bank_name\":\"KB Bank\",\"account_number\":\"123-456\",\"account_holder\":\"Room Owner\","
                + "\"amount\":15000,\"transfer_note\":\"Room 7\",\"status\":\"%s\"}";
        // Without show_payment_on_tv this event must show nothing. The screen-lock sent after it
        // marks when both events have been handled, so the null check below does not run too
        // early.
        send("payment-overlay", String.format(payment, "pending"));
        send("screen-lock", "{}");
        await(() -> a.findViewById(R.id.screen_lock_overlay).getVisibility() == View.VISIBLE);
        assertNull(dialog("PaymentOverlay"));

        // Saving the feature while the room runs is enough, because the next payment event is
        // handled with show_payment_on_tv on.
        TokenManager.saveFeatures(a, "{\"show_payment_on_tv\":true}");
        send("payment-overlay", String.format(payment, "pending"));
        // The amount 15000 is shown with a thousands separator and the won unit.
        awaitDialog("PaymentOverlay", "15,000 원");
        for (String s : new String[] {"KB Bank", "123-456", "Room Owner", "Room 7", "입금 대기 중"}) {
            assertTrue(s, shows(dialog("PaymentOverlay"), s));
        }
        PaymentOverlay overlay = (PaymentOverlay) a.getSupportFragmentManager().findFragmentByTag("PaymentOverlay");
        // updateStatus changes the shown status text directly, without a new event.
        overlay.updateStatus("rejected");
        assertTrue(shows(dialog("PaymentOverlay"), "결제 거절"));
        PaymentOverlay.hide(a.getSupportFragmentManager());
        await(() -> dialog("PaymentOverlay") == null);

        // An approved payment closes itself, which later(3000) lets happen.
        send("payment-overlay", String.format(payment, "approved"));
        awaitDialog("PaymentOverlay", "결제 완료");
        later(3000);
        await(() -> dialog("PaymentOverlay") == null);
    }

    @Test
    public void approvedPaymentClosesWhileInTheBackground() throws Exception {
        a = RoomRig.startRoom(room, new JSONObject("{\"show_payment_on_tv\":true}"));
        send("payment-overlay", "{\"amount\":15000,\"status\":\"approved\"}");
        awaitDialog("PaymentOverlay", "결제 완료");
        // The three-second close comes due while the activity is stopped; after the resume, the
        // fragment itself must be gone, not only its dialog.
        RoomRig.room().pause().stop();
        later(3000);
        RoomRig.room().start().resume();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("PaymentOverlay") == null);
    }

    @Test
    public void soundEffectsPlayTheirRawSounds() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Giving every source a 500 ms length lets the players prepare and start, and the create
        // listener collects the shadow of each player made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        a = RoomRig.startRoom(room, new JSONObject());
        send("sound-effect", "{\"effect\":\"boo\"}");
        send("sound-effect", "{\"effect\":\"applause\"}");
        // Rooms of earlier tests may play it too; no player is made for an unknown name
        await(() -> !players.isEmpty() && players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        assertTrue(players.stream().allMatch(p -> p.getSourceResId() == R.raw.applause));
    }

    @Test
    public void sessionEndAndScreenLock() throws Exception {
        // With allow_play_without_session, the session end leaves the player up; the screen-lock
        // after it marks when both events have been handled.
        a = RoomRig.startRoom(room, new JSONObject("{\"allow_play_without_session\":true}"));
        RoomRig.server().queue(room, "vidA", "Song A");
        await(() -> screen(a) instanceof PlayerFragment);
        send("room-session-ended", "{}");
        send("screen-lock", "{\"message\":\"Cleaning\"}");
        await(() -> a.findViewById(R.id.screen_lock_overlay).getVisibility() == View.VISIBLE);
        assertEquals("Cleaning", text(a.getWindow().getDecorView(), R.id.tv_lock_message));
        assertTrue(screen(a) instanceof PlayerFragment);

        // With the features cleared, the next session end returns the room to idle.
        TokenManager.saveFeatures(a, "{}");
        send("room-session-ended", "{}");
        await(() -> screen(a) instanceof IdleFragment);
        send("screen-unlock", "{}");
        await(() -> a.findViewById(R.id.screen_lock_overlay).getVisibility() == View.GONE);
        send("screen-lock", "{}");
        await(() -> a.findViewById(R.id.screen_lock_overlay).getVisibility() == View.VISIBLE);
        // A screen-lock without a message shows the default text.
        assertEquals("Screen Locked", text(a.getWindow().getDecorView(), R.id.tv_lock_message));
    }
}
