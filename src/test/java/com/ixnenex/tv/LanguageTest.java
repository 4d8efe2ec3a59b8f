/*
 * Tests the language path of MainActivity. With a licensed room stored, the room name shows its
 * Korean title. An ACTION_LANGUAGE_CHANGED local broadcast with "en" saves that code in
 * TokenManager, and an ACTION_TIME_WARNING broadcast that follows shows its banner in English.
 */
package com.ixnenex.tv;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.shows;
import static com.ixnenex.tv.RoomRig.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnenex.tv.ui.NotificationOverlay;
import com.ixnenex.tv.util.TokenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void savedLanguageLoadsAtStartAndChangedLanguageIsUsed() throws Exception {
        RoomRig.license(RoomRig.newRoomId(), new JSONObject());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoomRig.await(() -> a.findViewById(R.id.tv_room_name) != null);
        assertEquals("노래방", text(a.getWindow().getDecorView(), R.id.tv_room_name));

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(a);
        // LocalBroadcastManager delivers both broadcasts in order on the main looper, so the
        // warning is built after the switch.
        lbm.sendBroadcast(new Intent(MainActivity.ACTION_LANGUAGE_CHANGED).putExtra("language", "en"));
        lbm.sendBroadcast(new Intent(MainActivity.ACTION_TIME_WARNING).putExtra("minutes", 5));
        await(() -> a.getSupportFragmentManager().findFragmentByTag("NotificationOverlay") != null);
        assertEquals("en", TokenManager.getLanguageCode(a));
        DialogFragment banner = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("NotificationOverlay");
        // shows needs an exact match, so the banner must read "5 minutes left" in full.
        assertEquals(true, shows(banner.getDialog().getWindow().getDecorView(), "5 minutes left"));
    }
}
