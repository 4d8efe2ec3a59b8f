/*
 * Drives ActivateActivity against the venue server. It shows a six-digit code from
 * device/activate, and after an operator activates that code it saves the room, tokens and
 * features, then starts MainActivity. A failed request shows the error and retries after five
 * seconds. Once the activity is destroyed, it neither retries nor acts on an activation.
 */
package com.ixnenex.tv.ui;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.later;
import static com.ixnenex.tv.RoomRig.screen;
import static com.ixnenex.tv.RoomRig.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixnenex.tv.MainActivity;
import com.ixnenex.tv.R;
import com.ixnenex.tv.RoomRig;
import com.ixnenex.tv.util.DeviceUtil;
import com.ixnenex.tv.util.TokenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import venue.VenueServer;

@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {

    @Test
    public void operatorActivatesShownCodeThenExpiredScreen() throws Exception {
        VenueServer server = RoomRig.server();
        ActivateActivity a = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        TextView code = a.findViewById(R.id.tv_activation_code);
        // The server formats the code with %06d, so it is always six digits, leading zeros
        // included.
        await(() -> code.getText().length() == 6);
        // activate returns false when no device shows this code, so true proves the shown code
        // came from this device's request.
        assertTrue(server.activate(code.getText().toString(), "41", "A41",
                new JSONObject("{\"enable_score_screen\":true}")));
        later(5000);
        await(() -> shadowOf(a).peekNextStartedActivity() != null);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("41", TokenManager.getRoomId(a));
        assertEquals("A41", TokenManager.getRoomCode(a));
        // The server issues a random UUID access token on activation.
        assertFalse(TokenManager.getAccessToken(a).isEmpty());
        assertEquals(DeviceUtil.getDeviceUUID(a), TokenManager.getDeviceUuid(a));
        // device/verify always answers license_status "expired", so the saved status and
        // MainActivity's first screen follow it.
        assertEquals("expired", TokenManager.getLicenseStatus(a));
        assertTrue(TokenManager.hasFeature(a, "enable_score_screen"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(screen(main) instanceof ExpiredFragment);
        assertTrue(shows(main.getWindow().getDecorView(), "Room: A41"));
    }

    @Test
    public void noServerShowsErrorAndRetries() throws Exception {
        // With no server the activate request fails, and the instructions must read "Error: …"
        // ending in "\nRetrying in 5s...".
        RoomRig.stopServer();
        ActivateActivity a = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        TextView instructions = a.findViewById(R.id.tv_instructions);
        await(() -> instructions.getText().toString().startsWith("Error: "));
        assertTrue(instructions.getText().toString().endsWith("\nRetrying in 5s..."));

        // The server is back before the five-second retry, so the next request must bring a code.
        RoomRig.server();
        later(5000);
        TextView code = a.findViewById(R.id.tv_activation_code);
        await(() -> code.getText().length() == 6);
    }

    @Test
    public void destroyedWhileItsRequestFailsStopsRetrying() throws Exception {
        RoomRig.stopServer();
        ActivateActivity a = Robolectric.buildActivity(ActivateActivity.class).create().destroy().get();
        TextView instructions = a.findViewById(R.id.tv_instructions);
        await(() -> instructions.getText().toString().startsWith("Error: "));
        RoomRig.server();
        later(5000);
        TextView code = a.findViewById(R.id.tv_activation_code);
        // A one-second real-time bound: advanceUntil stops on a code or on timeout, and the assert
        // accepts only the timeout.
        long end = System.nanoTime() + 1_000_000_000L;
        RoomRig.advanceUntil(() -> code.getText().length() > 0 || System.nanoTime() > end);
        assertEquals("", code.getText().toString());
    }

    @Test
    public void destroyedBeforeItsCodeArrivesDoesNotPoll() throws Exception {
        VenueServer server = RoomRig.server();
        ActivateActivity a = Robolectric.buildActivity(ActivateActivity.class).create().destroy().get();
        TextView code = a.findViewById(R.id.tv_activation_code);
        // The code still arrives after destroy; what must not happen is the verify poll that would
        // start MainActivity.
        await(() -> code.getText().length() == 6);
        assertTrue(server.activate(code.getText().toString(), "43", "A43", new JSONObject()));
        later(5000);
        long end = System.nanoTime() + 1_000_000_000L;
        RoomRig.advanceUntil(() -> shadowOf(a).peekNextStartedActivity() != null || System.nanoTime() > end);
        assertNull(shadowOf(a).peekNextStartedActivity());
    }
}
