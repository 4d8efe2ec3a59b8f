package com.ixnenex.tv.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.ixnenex.tv.R;

import java.util.HashMap;
import java.util.Map;

/**
 * SoundEffects - MediaPlayer-based sound effect player.
 *
 * Usage:
 *   SoundEffects sfx = new SoundEffects(context);
 *   sfx.play("applause");
 *   sfx.play("whistle");
 *   sfx.play("cheer");
 *   sfx.release(); // when done
 *
 * Sound files are the raw resources applause, whistle and cheer.
 */
public class SoundEffects {

    private static final String TAG = "SoundEffects";

    private final Context context;
    private final Map<String, Integer> effectMap; // effectName -> R.raw resource id
    private MediaPlayer currentPlayer;

    public SoundEffects(Context context) {
        this.context = context.getApplicationContext();
        this.effectMap = new HashMap<>();

        // Map known effect names to resource IDs.
        effectMap.put("applause", R.raw.applause);
        effectMap.put("whistle",  R.raw.whistle);
        effectMap.put("cheer",    R.raw.cheer);
    }

    /**
     * Play a named sound effect. Each call creates a new MediaPlayer
     * (auto-released on completion).
     *
     * @param effectName one of "applause", "whistle", "cheer"
     */
    public void play(String effectName) {
        // Names outside effectMap are logged and ignored. Nothing is thrown.
        Integer resId = effectMap.get(effectName);
        if (resId == null) {
            Log.w(TAG, "Unknown effect: " + effectName);
            return;
        }

        try {
            // Release previous player if still active
            if (currentPlayer != null) {
                currentPlayer.release();
            }

            // create may return null, for example when the resource cannot be prepared. In that
            // case nothing plays and currentPlayer stays null.
            currentPlayer = MediaPlayer.create(context, resId);
            if (currentPlayer != null) {
                // Each player releases itself when it finishes. The identity check clears the
                // field only if no newer player has replaced it, so a late completion from an
                // earlier effect cannot drop the reference to the current one.
                currentPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    if (currentPlayer == mp) currentPlayer = null;
                });
                currentPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to play: " + effectName, e);
        }
    }

    /** Release any active player. */
    public void release() {
        if (currentPlayer != null) {
            try {
                currentPlayer.release();
            } catch (Exception ignored) {}
            currentPlayer = null;
        }
    }
}
