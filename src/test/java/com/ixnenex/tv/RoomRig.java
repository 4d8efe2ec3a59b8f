package com.ixnenex.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ixnenex.tv.service.PusherService;
import com.ixnenex.tv.ui.PlayerFragment;
import com.ixnenex.tv.util.TokenManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import venue.VenueServer;

/** Test helper: the venue stand-in in this process, a licensed room, and the main looper. */
public class RoomRig {
    private static VenueServer server;
    private static final AtomicInteger rooms = new AtomicInteger(100);
    private static ActivityController<MainActivity> last;

    public static synchronized VenueServer server() throws Exception {
        if (server == null) {
            server = new VenueServer();
            server.start();
        }
        return server;
    }

    public static synchronized void stopServer() throws Exception {
        if (server != null) server.stop();
        server = null;
    }

    /** A new room id for each test, so that rooms on the shared stand-in don't meet. */
    public static String newRoomId() {
        return String.valueOf(rooms.incrementAndGet());
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores an activated, licensed state for the room, behind the licence check. */
    public static void license(String roomId, JSONObject features) {
        Context c = context();
        TokenManager.saveAccessToken(c, "token-" + roomId);
        TokenManager.saveDeviceUuid(c, "device-" + roomId);
        TokenManager.saveRoomId(c, roomId);
        TokenManager.saveRoomCode(c, "CODE" + roomId);
        TokenManager.saveLicenseStatus(c, "active");
        TokenManager.saveFeatures(c, features.toString());
    }

    /**
     * Starts the licensed room's MainActivity and waits until its channel is subscribed. The
     * room started before, in an earlier test, is closed first.
     */
    public static MainActivity startRoom(String roomId, JSONObject features) throws Exception {
        server();
        if (last != null) last.pause().stop().destroy();
        license(roomId, features);
        last = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> server.subscribers(roomId) > 0);
        return last.get();
    }

    public static PusherService pusher(MainActivity a) throws Exception {
        Field f = MainActivity.class.getDeclaredField("pusherService");
        f.setAccessible(true);
        return (PusherService) f.get(a);
    }

    /** The controller of the room that startRoom started last. */
    public static ActivityController<MainActivity> room() {
        return last;
    }

    /** Takes the room off its real-time channel, so that only polling follows the server. */
    public static void offline(MainActivity a) throws Exception {
        pusher(a).disconnect();
    }

    /** What the player page's JavaScript does: calls a method of the "Android" bridge. */
    public static void page(PlayerFragment p, String method, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) p.requireView().findViewById(R.id.web_view)).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
    }

    public static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.web_view));
    }

    /** Runs the main looper's due tasks until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Condition not met in 10 s");
    }

    /** Lets the main looper run in real time, 100 ms at a time, until the condition holds (at most 10 s). */
    public static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            later(100);
        }
        if (!condition.getAsBoolean()) fail("Condition not met in 10 s");
    }

    /** Lets the main looper's clock run on by ms. */
    public static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The window of the dialog shown under this tag, or null. */
    public static View dialog(MainActivity a, String tag) {
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        return d != null && d.getDialog() != null ? d.getDialog().getWindow().getDecorView() : null;
    }

    public static Fragment screen(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The visible TextView under root that shows exactly this text, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
