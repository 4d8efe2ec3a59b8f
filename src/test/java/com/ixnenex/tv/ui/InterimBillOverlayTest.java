/*
 * Shows the interim bill overlay from player/payment data. It is shown only when the
 * show_payment_on_tv feature is on, and a second show refreshes the one dialog instead of adding
 * another. It closes when the room's payment-submitted event arrives.
 */
package com.ixnenex.tv.ui;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.dialog;
import static com.ixnenex.tv.RoomRig.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import androidx.fragment.app.FragmentManager;

import com.ixnenex.tv.MainActivity;
import com.ixnenex.tv.RoomRig;
import com.ixnenex.tv.util.TokenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import venue.VenueServer;

@RunWith(RobolectricTestRunner.class)
public class InterimBillOverlayTest {

    @Test
    public void billShowsRefreshesAndHidesWhenPaymentSubmitted() throws Exception {
        String room = RoomRig.newRoomId();
        MainActivity a = RoomRig.startRoom(room, new JSONObject());
        VenueServer server = RoomRig.server();
        // total 30000 minus paid 10000 leaves 20000 remaining, shown below as "Due: ₩20,000".
        server.bill(room, 30000, 10000, "KRW");
        FragmentManager fm = a.getSupportFragmentManager();
        InterimBillOverlay.showOverlay(fm, room);
        // With the feature off, showOverlay adds nothing, so the tag is still unused after the
        // looper runs.
        await(() -> true);
        assertNull(fm.findFragmentByTag("InterimBillOverlay"));

        TokenManager.saveFeatures(a, "{\"show_payment_on_tv\":true}");
        InterimBillOverlay.showOverlay(fm, room);
        await(() -> dialog(a, "InterimBillOverlay") != null && find(dialog(a, "InterimBillOverlay"), "Due: ₩20,000") != null);
        // A positive amount due is drawn in #E94560.
        assertEquals(Color.parseColor("#E94560"), find(dialog(a, "InterimBillOverlay"), "Due: ₩20,000").getCurrentTextColor());
        await(() -> find(dialog(a, "InterimBillOverlay"), "Total: ₩30,000") != null && find(dialog(a, "InterimBillOverlay"), "Paid: ₩10,000") != null);

        // Paid now equals total, so remaining is 0, which must show in #2ECC71.
        server.bill(room, 30000, 30000, "KRW");
        InterimBillOverlay.showOverlay(fm, room);
        await(() -> find(dialog(a, "InterimBillOverlay"), "Due: ₩0") != null);
        assertEquals(Color.parseColor("#2ECC71"), find(dialog(a, "InterimBillOverlay"), "Due: ₩0").getCurrentTextColor());
        // The second showOverlay refreshed the existing dialog instead of adding one.
        assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof InterimBillOverlay).count());

        server.event(room, "payment-submitted", new JSONObject());
        await(() -> fm.findFragmentByTag("InterimBillOverlay") == null);
    }
}
