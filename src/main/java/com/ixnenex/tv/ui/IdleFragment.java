/*
 * Fills the idle screen with the stored room code, a pattern image made from that code, a
 * localized room name, and a clock. onViewCreated binds the views, fills them and starts a
 * self-posting clock runnable on a main-thread handler. onDestroyView removes that runnable so it
 * stops with the view.
 */
package com.ixnenex.tv.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnenex.tv.R;
import com.ixnenex.tv.util.I18nManager;
import com.ixnenex.tv.util.TokenManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IdleFragment extends Fragment {

    /**
     * Twenty-four-hour hours and minutes, so for example 13:05.
     */
    private static final String TIME_FORMAT = "HH:mm";

    private TextView tvRoomCode;
    private TextView tvClock;
    private ImageView ivQrCode;
    private TextView tvRoomName;
    private Handler clockHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_idle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvRoomCode = view.findViewById(R.id.tv_room_code);
        tvClock = view.findViewById(R.id.tv_clock);
        ivQrCode = view.findViewById(R.id.iv_qr_code);
        tvRoomName = view.findViewById(R.id.tv_room_name);

        // With no stored room code, both the text and the image keep their layout defaults.
        String roomCode = TokenManager.getRoomCode(getContext());
        if (roomCode != null) {
            tvRoomCode.setText(roomCode);
            ivQrCode.setImageBitmap(generateQrBitmap(roomCode, 256));
        }

        // tvRoomName is the only view checked for null before use.
        if (tvRoomName != null) {
            tvRoomName.setText(I18nManager.getInstance().t("room.name"));
        }

        startClock();
    }

    private void startClock() {
        clockHandler = new Handler();
        // The first tick runs at once and then every 30 seconds, so the shown minute can lag a
        // real minute change by up to 30 seconds.
        clockHandler.post(new Runnable() {
            @Override
            public void run() {
                // isAdded stops writes after the fragment has left its activity.
                if (tvClock != null && isAdded()) {
                    SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
                    tvClock.setText(sdf.format(new Date()));
                }
                // clockHandler is never reset to null here, so the loop ends only when
                // onDestroyView removes its callbacks.
                if (clockHandler != null) {
                    clockHandler.postDelayed(this, 30000);
                }
            }
        });
    }

    private Bitmap generateQrBitmap(String content, int size) {
        try {
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // The grid scales with the string length; for example, size 256 and a 3-character code
            // give 256 / 11 = 23 px cells, so 12 columns fit, the last one only 3 px wide and
            // clipped by the bounds checks below.
            int cellSize = size / (content.length() + 8);
            // Strings longer than size minus 8 would give a zero cell size and an endless loop,
            // hence the floor of 1.
            if (cellSize < 1) cellSize = 1;

            bmp.eraseColor(Color.WHITE);

            int hash = content.hashCode();
            for (int y = 0; y < size; y += cellSize) {
                for (int x = 0; x < size; x += cellSize) {
                    // Each cell takes one bit of the string's hashCode, chosen by (column + row)
                    // mod 30; for example, column 2, row 1 reads bit 3, so only bits 0 to 29 are
                    // used and diagonals share a colour.
                    int cellVal = (hash >> ((x / cellSize + y / cellSize) % 30)) & 1;
                    if (cellVal == 1) {
                        for (int dy = 0; dy < cellSize && y + dy < size; dy++) {
                            for (int dx = 0; dx < cellSize && x + dx < size; dx++) {
                                bmp.setPixel(x + dx, y + dy, Color.BLACK);
                            }
                        }
                    }
                }
            }
            return bmp;
        } catch (Exception e) {
            // Any failure yields a 1×1 bitmap, so the caller always gets a non-null image.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (clockHandler != null) clockHandler.removeCallbacksAndMessages(null);
    }
}
