/*
 * Shows a bottom bar with a room's bill total, paid amount and amount due, loaded from
 * "payment/interim". The static showOverlay methods find an existing instance by its tag and
 * refresh it, or create one carrying the room id in its arguments; hide dismisses that same tagged
 * instance. onCreateView builds three labels with dividers, and onStart sizes the window and calls
 * refreshBill, whose callback writes the formatted amounts into the labels.
 */
package com.ixnenex.tv.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixnenex.tv.api.ApiClient;
import com.ixnenex.tv.util.TokenManager;

import org.json.JSONObject;

/**
 * Interim Bill Overlay — floating mini bill bar at the bottom of the screen.
 * Not cancelable.
 * Feature-flag gated via show_payment_on_tv.
 */
public class InterimBillOverlay extends DialogFragment {

    private static final String TAG = "InterimBillOverlay";
    /**
     * Set in onCreateView and updated by the refreshBill callback.
     */
    private TextView tvTotal;
    private TextView tvPaid;
    private TextView tvRemaining;

    /**
     * Borrows a context from the first fragment in the manager; if there is none or it is
     * detached, ctx stays null and nothing is shown.
     */
    public static void showOverlay(FragmentManager fm, String roomId) {
        Context ctx = null;
        if (!fm.getFragments().isEmpty()) {
            try {
                ctx = fm.getFragments().get(0).requireContext();
            } catch (Exception ignored) {}
        }
        showOverlay(fm, roomId, ctx);
    }

    public static void showOverlay(FragmentManager fm, String roomId, Context context) {
        if (context == null) return;
        if (!TokenManager.hasFeature(context, "show_payment_on_tv")) return;

        // An existing overlay is refreshed with the room id it was created with; the roomId passed
        // now is not used in that case.
        InterimBillOverlay existing = (InterimBillOverlay) fm.findFragmentByTag("InterimBillOverlay");
        if (existing != null) {
            existing.refreshBill();
            return;
        }

        InterimBillOverlay overlay = new InterimBillOverlay();
        Bundle args = new Bundle();
        args.putString("room_id", roomId);
        overlay.setArguments(args);
        overlay.show(fm, "InterimBillOverlay");
    }

    public static void hide(FragmentManager fm) {
        InterimBillOverlay existing = (InterimBillOverlay) fm.findFragmentByTag("InterimBillOverlay");
        if (existing != null) {
            // Allowing state loss lets hide work even after the activity has saved its state.
            existing.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // The leading CC alpha makes the bar about 80 percent opaque.
        root.setBackgroundColor(Color.parseColor("#CC1A1A2E"));
        root.setPadding(24, 12, 24, 12);

        tvTotal = makeLabel("Total: -");
        tvPaid = makeLabel("Paid: -");
        tvRemaining = makeLabel("Due: -");

        root.addView(tvTotal);
        root.addView(makeDivider());
        root.addView(tvPaid);
        root.addView(makeDivider());
        root.addView(tvRemaining);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only once the dialog has started, so its full width and bottom gravity
        // are set here rather than in onCreateView.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
        }
        // Reloading on each start refreshes the amounts whenever the overlay comes back into view.
        refreshBill();
    }

    private TextView makeLabel(String text) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setPadding(16, 0, 16, 0);
        return tv;
    }

    private View makeDivider() {
        View v = new View(requireContext());
        v.setBackgroundColor(Color.parseColor("#444466"));
        // One pixel wide and full bar height, with 4 px margins above and below.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 4, 0, 4);
        v.setLayoutParams(lp);
        return v;
    }

    public void refreshBill() {
        String roomId = getArguments() != null ? getArguments().getString("room_id") : null;
        // With no room id, nothing is requested and the labels keep their "-" placeholders.
        if (roomId == null || roomId.isEmpty()) return;

        ApiClient.getInstance(requireContext()).getAsync(
                "payment/interim?room_id=" + roomId,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject data = response.optJSONObject("data");
                        if (data == null) data = response;

                        // Missing amounts show as 0.
                        int total = data.optInt("total", 0);
                        int paid = data.optInt("paid", 0);
                        int remaining = data.optInt("remaining", 0);
                        String currency = data.optString("currency", "KRW");
                        // KRW maps to ₩ and every other currency to $; for example, total 150000
                        // in KRW displays as "Total: ₩150,000".
                        String sym = "KRW".equals(currency) ? "₩" : "$";

                        // %,d groups digits with the default locale's separator.
                        tvTotal.setText("Total: " + sym + String.format("%,d", total));
                        tvPaid.setText("Paid: " + sym + String.format("%,d", paid));
                        tvRemaining.setText("Due: " + sym + String.format("%,d", remaining));

                        // Any positive due amount is red; zero or a negative amount is green.
                        if (remaining > 0) {
                            tvRemaining.setTextColor(Color.parseColor("#E94560"));
                        } else {
                            tvRemaining.setTextColor(Color.parseColor("#2ECC71"));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // On failure the labels keep their previous values.
                        Log.e(TAG, "Load bill error", e);
                    }
                });
    }
}
