package com.ixnenex.tv.ui;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.DialogFragment;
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
        server.bill(room, 30000, 10000, "KRW");
        FragmentManager fm = a.getSupportFragmentManager();
        InterimBillOverlay.showOverlay(fm, room);
        await(() -> true);
        assertNull(fm.findFragmentByTag("InterimBillOverlay"));

        TokenManager.saveFeatures(a, "{\"show_payment_on_tv\":true}");
        InterimBillOverlay.showOverlay(fm, room);
        await(() -> bill(fm) != null && find(bill(fm), "Due: ₩20,000") != null);
        assertEquals(Color.parseColor("#E94560"), find(bill(fm), "Due: ₩20,000").getCurrentTextColor());
        await(() -> find(bill(fm), "Total: ₩30,000") != null && find(bill(fm), "Paid: ₩10,000") != null);

        server.bill(room, 30000, 30000, "KRW");
        InterimBillOverlay.showOverlay(fm, room);
        await(() -> find(bill(fm), "Due: ₩0") != null);
        assertEquals(Color.parseColor("#2ECC71"), find(bill(fm), "Due: ₩0").getCurrentTextColor());
        assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof InterimBillOverlay).count());

        server.event(room, "payment-submitted", new JSONObject());
        await(() -> fm.findFragmentByTag("InterimBillOverlay") == null);
    }

    private static View bill(FragmentManager fm) {
        DialogFragment d = (DialogFragment) fm.findFragmentByTag("InterimBillOverlay");
        return d != null && d.getDialog() != null ? d.getDialog().getWindow().getDecorView() : null;
    }
}
