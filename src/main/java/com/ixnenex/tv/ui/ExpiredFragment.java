/*
 * Shows a "subscription expired" screen built in code and, while the fragment is resumed, asks the
 * verify endpoint every 30 seconds for the license status. onResume creates a main-thread handler
 * and schedules checkRunnable, and onPause removes pending checks. Each check runs on a new
 * thread, saves whatever status it gets and re-posts itself unless the status is "active". When
 * the status is "active", it saves the features and asks the host MainActivity to show the idle
 * screen.
 */
package com.ixnenex.tv.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnenex.tv.MainActivity;
import com.ixnenex.tv.api.ApiClient;
import com.ixnenex.tv.util.TokenManager;

import org.json.JSONObject;

public class ExpiredFragment extends Fragment {

    /**
     * Thirty seconds in milliseconds, matching the "every 30 seconds" text shown on screen.
     */
    private static final long CHECK_INTERVAL = 30000;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built without XML; setPadding and the topMargin values below are raw
        // pixels, not dp.
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.parseColor("#1A1A2E"));
        layout.setPadding(60, 60, 60, 60);

        TextView icon = new TextView(requireContext());
        icon.setText("⚠");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 72);
        icon.setGravity(Gravity.CENTER);
        layout.addView(icon);

        TextView title = new TextView(requireContext());
        title.setText("Subscription Expired");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        title.setTextColor(Color.parseColor("#E94560"));
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = 30;
        layout.addView(title, tp);

        TextView msg = new TextView(requireContext());
        msg.setText("Contact store admin to renew subscription.");
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        msg.setTextColor(Color.parseColor("#B0B0B0"));
        msg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.topMargin = 20;
        layout.addView(msg, mp);

        // The room line is added only when a room code has been stored.
        String roomCode = TokenManager.getRoomCode(requireContext());
        if (roomCode != null) {
            TextView code = new TextView(requireContext());
            code.setText("Room: " + roomCode);
            code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            code.setTextColor(Color.parseColor("#666680"));
            code.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.topMargin = 40;
            layout.addView(code, cp);
        }

        TextView checking = new TextView(requireContext());
        checking.setText("Auto-checking every 30 seconds...");
        checking.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        checking.setTextColor(Color.parseColor("#444460"));
        checking.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams chp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chp.topMargin = 40;
        layout.addView(checking, chp);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new handler is made on each resume; the first check comes a full interval later, not
        // at once.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(checkRunnable, CHECK_INTERVAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears scheduled checks while paused; the null check covers onPause running before any
        // onResume.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(() -> {
                try {
                    // requireContext throws once the fragment is detached; that exception is
                    // caught below, logged, and the check is scheduled again.
                    String uuid = TokenManager.getDeviceUuid(requireContext());
                    ApiClient api = ApiClient.getInstance(requireContext());
                    JSONObject resp = api.get("device/verify?device_uuid=" + uuid);
                    JSONObject data = resp.optJSONObject("data");
                    // Like activation, the license fields are read from "data" or from the top
                    // level.
                    if (data == null) data = resp;

                    // A missing status becomes "expired" and is saved on every check, so such a
                    // reply overwrites a stored status.
                    String status = data.optString("license_status", "expired");
                    TokenManager.saveLicenseStatus(requireContext(), status);

                    // The screen is left only on exactly "active" and only when the host is
                    // MainActivity; any other case schedules another check.
                    if ("active".equals(status) && getActivity() instanceof MainActivity) {
                        // data was reassigned above, so the lambda needs this effectively final
                        // copy.
                        final JSONObject d = data;
                        requireActivity().runOnUiThread(() -> {
                            JSONObject features = d.optJSONObject("features");
                            if (features != null) {
                                TokenManager.saveFeatures(requireContext(), features.toString());
                            }
                            ((MainActivity) getActivity()).showIdleScreen();
                        });
                        // No further check is scheduled once the idle screen has been requested.
                        return;
                    }
                } catch (Exception e) {
                    Log.e("ExpiredFragment", "Check error", e);
                }
                // Reached after any status other than "active", or after an error.
                if (handler != null) handler.postDelayed(checkRunnable, CHECK_INTERVAL);
            }).start();
        }
    };
}
