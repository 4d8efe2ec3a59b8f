/*
 * Checks the two ways MainActivity can start. With no access token stored, it starts
 * ActivateActivity and finishes. With a token, room id, room code and an active licence stored, it
 * stays open on IdleFragment, showing the room code, a filled clock and a QR code image.
 */
package com.ixnenex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnenex.tv.ui.ActivateActivity;
import com.ixnenex.tv.ui.IdleFragment;
import com.ixnenex.tv.util.TokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutTokenOpensActivationAndFinishes() {
        // Robolectric starts each test with empty app storage, so no token is found here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activatedAndLicensedShowsIdleScreen() {
        // This controller is only built, not set up, so no lifecycle method runs; the activity
        // serves only as a Context for saving state before the real one starts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        TokenManager.saveAccessToken(activity, "token");
        TokenManager.saveRoomId(activity, "7");
        TokenManager.saveRoomCode(activity, "R7CODE");
        TokenManager.saveLicenseStatus(activity, "active");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(f instanceof IdleFragment);
        assertEquals("R7CODE", ((TextView) activity.findViewById(R.id.tv_room_code)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.tv_clock)).getText().toString().isEmpty());
        // The QR drawable must be a bitmap 256 pixels wide.
        assertEquals(256, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_qr_code)).getDrawable())
                .getBitmap().getWidth());
        assertFalse(activity.isFinishing());
    }
}
