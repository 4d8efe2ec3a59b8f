package com.ixnenex.tv.service;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ixnenex.tv.MainActivity;
import com.ixnenex.tv.R;
import com.ixnenex.tv.RoomRig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PusherServiceTest {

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
