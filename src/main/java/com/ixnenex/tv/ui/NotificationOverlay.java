/*
 * Shows one notification at a time in a dialog whose size, position, dismissal and timeout depend
 * on a priority string. display dismisses any overlay found under the shared tag and shows a new
 * one carrying the priority, title and message as arguments. onViewCreated fills the texts, shows
 * the OK button only for fullscreen and starts the auto-dismiss timer. onStart sizes and positions
 * the window for the priority.
 */
package com.ixnenex.tv.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ixnenex.tv.R;
import com.ixnenex.tv.util.I18nManager;

/**
 * Notification Overlay — customer-visible notifications on TV.
 * Three priorities: banner (top bar, 5s), popup (center, 8s), fullscreen (tap OK).
 */
public class NotificationOverlay extends DialogFragment {

    private static final String TAG = "NotificationOverlay";
    private static final String ARG_PRIORITY = "priority";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * A null priority becomes "banner"; a null title or message is handled when the view is
     * filled.
     */
    public static void display(FragmentManager fm, String priority, String title, String message) {
        NotificationOverlay existing = (NotificationOverlay) fm.findFragmentByTag("NotificationOverlay");
        if (existing != null) existing.dismissAllowingStateLoss();

        NotificationOverlay fragment = new NotificationOverlay();
        Bundle args = new Bundle();
        args.putString(ARG_PRIORITY, priority != null ? priority : "banner");
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        fragment.show(fm, "NotificationOverlay");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a dialog window, no sizing or transparency is applied.
        if (getDialog() == null || getDialog().getWindow() == null) return;

        Window window = getDialog().getWindow();
        String priority = getArguments() != null
                ? getArguments().getString(ARG_PRIORITY, "banner") : "banner";

        // An unknown priority matches no case: the window keeps the dialog defaults, no OK button
        // is shown and no timer is set, so it closes only by cancel or by a later display call.
        switch (priority) {
            case "banner":
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.TOP);
                // With the dim cleared, the content behind the banner stays fully visible.
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                setCancelable(true);
                break;
            case "popup":
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
                setCancelable(true);
                break;
            case "fullscreen":
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.CENTER);
                // Fullscreen cannot be cancelled, so the OK button is the only way to close it.
                setCancelable(false);
                break;
        }
        // Applied for every priority, so only the inflated layout draws a background.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.overlay_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvTitle = view.findViewById(R.id.tv_notify_title);
        TextView tvMessage = view.findViewById(R.id.tv_notify_message);
        Button btnDismiss = view.findViewById(R.id.btn_notify_dismiss);

        // With no arguments the views keep their layout defaults and no timer is set.
        if (getArguments() == null) return;

        String priority = getArguments().getString(ARG_PRIORITY, "banner");
        String title = getArguments().getString(ARG_TITLE);
        String message = getArguments().getString(ARG_MESSAGE);

        // An empty or null title hides the title view entirely, so the message moves up.
        if (title != null && !title.isEmpty()) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        tvMessage.setText(message != null ? message : "");

        if ("fullscreen".equals(priority)) {
            btnDismiss.setVisibility(View.VISIBLE);
            btnDismiss.setText(I18nManager.getInstance().t("common.ok"));
            btnDismiss.setOnClickListener(v -> dismiss());
        } else {
            btnDismiss.setVisibility(View.GONE);
        }

        if ("banner".equals(priority)) {
            // Each timer is bound to this instance, so an overlay shown later by display starts
            // its own timer rather than inheriting this one.
            new Handler().postDelayed(() -> dismissAllowingStateLoss(), 5000);
        } else if ("popup".equals(priority)) {
            new Handler().postDelayed(() -> dismissAllowingStateLoss(), 8000);
        }
    }
}
