/*
 * Runs the TV screen of a room. onCreate sends a device without a stored access token to
 * activation, and shows the expired screen when the license is "expired". Otherwise it registers
 * one local broadcast receiver, connects Pusher, starts the heartbeat service and starts a
 * repeating poll of player/state. Broadcast events and poll results both act on whatever fragment
 * is in fragment_container at that moment: from the idle screen they open the player, and on the
 * player they load a new video or sync playback. The show* methods are the only code that swaps
 * screens, and onDestroy stops the poll, the receiver, Pusher and the sound effects.
 */
package com.ixnenex.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnenex.tv.api.ApiClient;
import com.ixnenex.tv.service.HeartbeatService;
import com.ixnenex.tv.service.PusherService;
import com.ixnenex.tv.ui.ActivateActivity;
import com.ixnenex.tv.ui.ExpiredFragment;
import com.ixnenex.tv.ui.IdleFragment;
import com.ixnenex.tv.ui.InterimBillOverlay;
import com.ixnenex.tv.ui.NotificationOverlay;
import com.ixnenex.tv.ui.PaymentOverlay;
import com.ixnenex.tv.ui.PlayerFragment;
import com.ixnenex.tv.ui.ScoreFragment;
import com.ixnenex.tv.util.I18nManager;
import com.ixnenex.tv.util.SoundEffects;
import com.ixnenex.tv.util.TokenManager;

import org.json.JSONObject;

/**
 * Main TV Activity — hosts the player, idle, score and expired screens of a karaoke room.
 * <p>
 * Strategy:
 * 1. WebSocket (Pusher) for real-time song play events
 * 2. Polling (/player/state) every 1 second, or every 2 seconds while playing → backup sync + play/pause state
 * 3. Auto-loads the current queue song when TV opens with no active player
 */
public class MainActivity extends AppCompatActivity {

    // Broadcast actions
    public static final String ACTION_SESSION_ENDED = "com.ixnenex.tv.SESSION_ENDED";
    /**
     * Each action here is added to the filter in registerEventReceivers and switched on in
     * eventReceiver; a new action needs both a filter entry and a case, or it never reaches a
     * handler.
     */
    public static final String ACTION_NOTIFICATION = "com.ixnenex.tv.NOTIFICATION";
    public static final String ACTION_PAYMENT_OVERLAY = "com.ixnenex.tv.PAYMENT_OVERLAY";
    public static final String ACTION_SOUND_EFFECT = "com.ixnenex.tv.SOUND_EFFECT";
    public static final String ACTION_REFRESH_INTERIM_BILL = "com.ixnenex.tv.REFRESH_INTERIM_BILL";
    public static final String ACTION_TIME_WARNING = "com.ixnenex.tv.TIME_WARNING";
    public static final String ACTION_CONFIG_UPDATED = "com.ixnenex.tv.CONFIG_UPDATED";
    public static final String ACTION_LANGUAGE_CHANGED = "com.ixnenex.tv.LANGUAGE_CHANGED";
    public static final String ACTION_SCREEN_LOCK = "com.ixnenex.tv.SCREEN_LOCK";
    public static final String ACTION_SCREEN_UNLOCK = "com.ixnenex.tv.SCREEN_UNLOCK";
    // Broadcast actions for WebSocket events
    public static final String ACTION_SONG_ADDED = "com.ixnenex.tv.SONG_ADDED";
    public static final String ACTION_SONG_REMOVED = "com.ixnenex.tv.SONG_REMOVED";
    public static final String ACTION_PLAYER_STATE_CHANGED = "com.ixnenex.tv.PLAYER_STATE_CHANGED";
    public static final String ACTION_PLAYER_CONTROL = "com.ixnenex.tv.PLAYER_CONTROL";

    /**
     * Stays null when there is no room id or the license is expired, so every disconnect call
     * checks it first.
     */
    private PusherService pusherService;
    private SoundEffects soundEffects;
    /**
     * The fragment last set by a show* method, read only to pick the poll interval. Handlers look
     * up the real fragment in the container instead, because the two can differ after recreation.
     */
    private Fragment currentFragment;
    private boolean isScreenLocked = false;
    /**
     * May be null if the layout lacks the view, so the lock handlers check it before use.
     */
    private View screenLockOverlay;
    private TextView tvLockMessage;

    // Polling fallback to keep screen in sync with admin queue changes
    private static final long POLL_INTERVAL_MS = 1000; // 1 second
    /**
     * The poll runnable reads this again after every tick, so a switch to or from the player
     * changes the rate from the next tick on.
     */
    private static final long POLL_INTERVAL_PLAYING_MS = 2000; // 2 seconds when video is playing (lighter)
    /**
     * Null until startPolling runs, which never happens on the activation or expired paths;
     * onDestroy and showExpiredScreen check it for that reason.
     */
    private Handler pollHandler;
    private Runnable pollRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A TV display must not dim or sleep during playback, so the screen is kept on while this
        // window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        // Initialize screen lock overlay
        screenLockOverlay = findViewById(R.id.screen_lock_overlay);
        tvLockMessage = findViewById(R.id.tv_lock_message);
        if (screenLockOverlay != null) {
            screenLockOverlay.setVisibility(View.GONE);
        }

        // Check if device is activated
        String token = TokenManager.getAccessToken(this);
        // Without a token no other setup runs, so soundEffects, pusherService and pollHandler stay
        // null. finish() keeps Back from returning to this screen.
        if (token == null || token.isEmpty()) {
            startActivity(new Intent(this, ActivateActivity.class));
            finish();
            return;
        }

        // Load the saved language's translations before any screen shows its texts
        I18nManager.getInstance().loadLanguage(this, TokenManager.getLanguageCode(this));

        // Check license status — show expired screen if expired
        String licenseStatus = TokenManager.getLicenseStatus(this);
        if ("expired".equals(licenseStatus)) {
            // The expired path registers receivers and starts the heartbeat, but it neither
            // connects Pusher nor starts polling.
            setContentView(R.layout.activity_main); // Ensure fragment_container exists in layout
            soundEffects = new SoundEffects(this);
            registerEventReceivers();
            showExpiredScreen();
            startService(new Intent(this, HeartbeatService.class));
            return;
        }

        // SoundEffects is created before the receiver is registered, so sound-effect events find
        // it ready.
        soundEffects = new SoundEffects(this);
        registerEventReceivers();

        // Connect WebSocket for real-time events
        connectPusher();

        // Start heartbeat service
        startService(new Intent(this, HeartbeatService.class));

        // Start polling as backup sync
        startPolling();

        // Show idle screen by default (only on fresh start, not recreation)
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the previous fragment, and adding idle
            // would replace it. currentFragment then stays null until the next show* call, so the
            // poll runs at the 1 s rate.
            showIdleScreen();
        }

        // Hide any leftover interim bill overlay from previous app state
        InterimBillOverlay.hide(getSupportFragmentManager());
    }

    /**
     * Lightweight polling to keep screen fully in sync with server state.
     * Interval: 2s when playing (light), 1s when idle (active).
     * Syncs: play/pause state, volume, seek position and new songs.
     */
    private void startPolling() {
        // The handler is on the main looper, so run() and its rescheduling happen on the UI
        // thread, while the network work is in pollPlayerState's thread.
        pollHandler = new Handler(Looper.getMainLooper());
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                pollPlayerState();
                // Slower polling when video is playing, faster when idle
                long interval = (currentFragment instanceof PlayerFragment)
                        ? POLL_INTERVAL_PLAYING_MS : POLL_INTERVAL_MS;
                // The runnable reposts itself, so the loop only stops when its callbacks are
                // removed. pollPlayerState returns as soon as its thread starts, so a slow request
                // can overlap the next tick.
                pollHandler.postDelayed(this, interval);
            }
        };
        // The first poll runs 1 s after start, not at once.
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    private void pollPlayerState() {
        String roomId = TokenManager.getRoomId(this);
        // Without a room id the tick does nothing, but the loop keeps rescheduling and picks the
        // room up once it is stored.
        if (roomId == null || roomId.isEmpty())
            return;

        // The request runs off the main thread, and every screen change is posted back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject resp = ApiClient.getInstance(this).get(
                        "player/state?room_id=" + roomId);
                JSONObject data = resp.optJSONObject("data");
                // Accepts both a {"data": {...}} wrapper and a bare state object.
                JSONObject obj = data != null ? data : resp;

                JSONObject nowPlaying = obj.optJSONObject("now_playing");
                // A missing play_status counts as "idle", so serverPlaying is false.
                String playStatus = obj.optString("play_status", "idle");
                // -1 marks "no volume reported" and is skipped below; 0 is a real value and is
                // applied.
                int serverVolume = obj.optInt("volume", -1);
                boolean serverPlaying = "playing".equals(playStatus);

                runOnUiThread(() -> {
                    // The fragment is read when the UI runnable runs, not when the request
                    // started, so a screen change in between is respected.
                    Fragment f = getSupportFragmentManager()
                            .findFragmentById(R.id.fragment_container);

                    // === CASE 1: Idle screen — load current song if available ===
                    if (f instanceof IdleFragment) {
                        // With no now_playing the idle screen stays as it is.
                        if (nowPlaying != null) {
                            // A JSON null id counts as no id, not as the text "null".
                            String videoId = nowPlaying.isNull("video_id") ? "" : nowPlaying.optString("video_id");
                            String title = nowPlaying.optString("title");
                            String nextTitle = nowPlaying.optString("next_title");
                            int queueId = nowPlaying.optInt("queue_id", -1);
                            // An empty id means no playable song, so the idle screen is kept.
                            if (videoId != null && !videoId.isEmpty()) {
                                showPlayerScreen(videoId, title != null ? title : "",
                                        nextTitle != null ? nextTitle : "", queueId);
                            }
                        }
                        // === CASE 2: Player is open — sync play state + new songs ===
                    } else if (f instanceof PlayerFragment) {
                        // Only idle and player screens react to the poll; score or expired screens
                        // are left alone. With no now_playing the player falls back to idle.
                        if (nowPlaying != null) {
                            String videoId = nowPlaying.isNull("video_id") ? "" : nowPlaying.optString("video_id");
                            String title = nowPlaying.optString("title");
                            String nextTitle = nowPlaying.optString("next_title");
                            int queueId = nowPlaying.optInt("queue_id", -1);

                            PlayerFragment pf = (PlayerFragment) f;

                            // New video → load it
                            if (videoId != null && !videoId.isEmpty()
                                    && !videoId.equals(pf.getCurrentVideoId())) {
                                // For example, the player is on video "a" and the server reports
                                // "b": "b" loads with its title, next title and queue id.
                                pf.loadNewVideo(videoId, title, nextTitle, queueId);
                            }
                            // Same video → sync play/pause state from server
                            else if (videoId != null && !videoId.isEmpty()) {
                                // Same video: the server's play_status decides play or pause, so a
                                // pause sent by another client is applied within one poll.
                                pf.syncPlayState(serverPlaying);
                                // Also sync volume if the server reports one
                                if (serverVolume >= 0) {
                                    pf.setVolume(serverVolume);
                                }
                                // Sync seek position if the server reports one
                                int serverPosition = obj.optInt("position_ms", -1);
                                // position_ms is read from the outer state object, not
                                // now_playing, and goes on in milliseconds. handlePlayerControl
                                // instead passes seconds to seekTo.
                                if (serverPosition >= 0) {
                                    pf.syncSeekPosition(serverPosition);
                                }
                            }
                        } else {
                            // Queue empty, return to idle
                            showIdleScreen();
                        }
                    }
                });
            } catch (Exception e) {
                // A network or JSON error drops only this tick; the loop goes on because
                // rescheduling does not depend on the thread.
                Log.e("MainActivity", "Polling error", e);
            }
        }).start();
    }

    private void registerEventReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SONG_ADDED);
        filter.addAction(ACTION_SONG_REMOVED);
        filter.addAction(ACTION_PLAYER_CONTROL);
        filter.addAction(ACTION_PLAYER_STATE_CHANGED);
        filter.addAction(ACTION_LANGUAGE_CHANGED);
        filter.addAction(ACTION_NOTIFICATION);
        filter.addAction(ACTION_PAYMENT_OVERLAY);
        filter.addAction(ACTION_SOUND_EFFECT);
        filter.addAction(ACTION_SESSION_ENDED);
        filter.addAction(ACTION_TIME_WARNING);
        filter.addAction(ACTION_CONFIG_UPDATED);
        filter.addAction(ACTION_REFRESH_INTERIM_BILL);
        filter.addAction(ACTION_SCREEN_LOCK);
        filter.addAction(ACTION_SCREEN_UNLOCK);
        // Registered with LocalBroadcastManager, so only senders in this process reach
        // eventReceiver, and it runs on the main thread; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);
    }

    private void connectPusher() {
        String roomId = TokenManager.getRoomId(this);
        // No room id means no WebSocket, and updates then come only from polling and other local
        // broadcasts.
        if (roomId != null && !roomId.isEmpty()) {
            pusherService = new PusherService(this);
            pusherService.connect(roomId);
        }
    }

    // ==================== Screen Navigation ====================
    // Polling and events change screens also while the app is in the background, after its state
    // was saved, so these screen changes allow state loss.

    public void showExpiredScreen() {
        // Disconnect WebSocket listeners and stop polling when expired
        if (pusherService != null) {
            pusherService.disconnect();
        }
        if (pollHandler != null) {
            // Removes every pending message on the handler, which ends the poll loop. A request
            // already in flight can still post, but it only acts on idle or player screens.
            pollHandler.removeCallbacksAndMessages(null);
        }
        currentFragment = new ExpiredFragment();
        // Uses commit(), so unlike the other screen changes it must run before the activity's
        // state is saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, currentFragment)
                .commit();
    }

    public void showIdleScreen() {
        currentFragment = new IdleFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, currentFragment)
                .commitAllowingStateLoss();
    }

    public void showPlayerScreen(String videoId, String title, String nextTitle) {
        // -1 is the same "no queue id" default the intent and JSON readers use.
        showPlayerScreen(videoId, title, nextTitle, -1);
    }

    public void showPlayerScreen(String videoId, String title, String nextTitle, int queueId) {
        currentFragment = PlayerFragment.newInstance(videoId, title, nextTitle, queueId);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, currentFragment)
                .commitAllowingStateLoss();
    }

    public void showScoreScreen() {
        // With the score feature off, the caller is sent to idle instead.
        if (!TokenManager.hasFeature(this, "enable_score_screen")) {
            showIdleScreen();
            return;
        }
        currentFragment = new ScoreFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, currentFragment)
                .commitAllowingStateLoss();
    }

    // ==================== BroadcastReceiver: WebSocket Events ====================

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions with no matching case fall through the switch and are ignored.
            if (action == null)
                return;

            switch (action) {
                // === Song queued — start playing immediately ===
                case ACTION_SONG_ADDED:
                    handleSongAdded(intent);
                    break;

                // === Player control from WebSocket ===
                case ACTION_PLAYER_CONTROL:
                    handlePlayerControl(intent);
                    break;

                // === Full player state sync ===
                case ACTION_PLAYER_STATE_CHANGED:
                    handlePlayerStateChanged(intent);
                    break;

                // === Config events ===
                case ACTION_LANGUAGE_CHANGED:
                    handleLanguageChanged(intent);
                    break;

                // === Other events ===
                case ACTION_NOTIFICATION:
                    handleNotification(intent);
                    break;
                case ACTION_PAYMENT_OVERLAY:
                    handlePaymentOverlay(intent);
                    break;
                case ACTION_SOUND_EFFECT:
                    handleSoundEffect(intent);
                    break;
                case ACTION_SESSION_ENDED:
                    handleSessionEnded();
                    break;
                case ACTION_TIME_WARNING:
                    handleTimeWarning(intent);
                    break;
                case ACTION_REFRESH_INTERIM_BILL:
                    refreshInterimBill();
                    break;
                case ACTION_SCREEN_LOCK:
                    handleScreenLock(intent);
                    break;
                case ACTION_SCREEN_UNLOCK:
                    handleScreenUnlock();
                    break;


            }
        }
    };

    // ==================== WebSocket Handlers ====================

    private void handleSongAdded(Intent intent) {
        // Both camelCase and snake_case extra keys are accepted for the video id and the next
        // title.
        String videoId = intent.getStringExtra("videoId");
        if (videoId == null)
            videoId = intent.getStringExtra("video_id");
        String title = intent.getStringExtra("title");
        String nextTitle = intent.getStringExtra("nextTitle");
        if (nextTitle == null)
            nextTitle = intent.getStringExtra("next_title");
        int queueId = intent.getIntExtra("queue_id", -1);

        // Without a video id and a title the event is ignored.
        if (videoId == null || title == null)
            return;

        Fragment current = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        // Score and expired screens ignore a queued song.
        if (current instanceof IdleFragment) {
            // Idle → switch to player and start playing
            showPlayerScreen(videoId, title, nextTitle != null ? nextTitle : "", queueId);
        } else if (current instanceof PlayerFragment) {
            // Already playing → load the new video immediately
            ((PlayerFragment) current).loadNewVideo(videoId, title, nextTitle, queueId);
        }
    }

    private void handlePlayerControl(Intent intent) {
        String action = intent.getStringExtra("action");
        if (action == null)
            return;

        Fragment current = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        // Next/skip/previous: the server switches the song — just sync state from server
        if ("skip".equals(action) || "next".equals(action) || "previous".equals(action)) {
            // Skip, next and previous do not need a player on screen, because the server picks the
            // song: the fetched state can open the player from idle or return to idle.
            syncPlayerStateFromServer();
            return;
        }

        // The remaining actions only change a visible player.
        if (!(current instanceof PlayerFragment))
            return;
        PlayerFragment player = (PlayerFragment) current;

        // This receiver already runs on the main thread, so the lambda runs at once.
        runOnUiThread(() -> {
            switch (action) {
                case "pause":
                    player.pauseVideo();
                    break;
                case "resume":
                case "play":
                    player.resumeVideo();
                    break;
                case "replay":
                    player.seekTo(0);
                    break;
                case "seek":
                    // The value is in milliseconds and is turned into whole seconds by integer
                    // division; for example 90500 becomes 90. A missing value seeks to 0.
                    int posMs = intent.getIntExtra("value", 0);
                    player.seekTo(posMs / 1000);
                    break;
                case "volume":
                    // A missing value sets volume 100.
                    int volume = intent.getIntExtra("value", 100);
                    player.setVolume(volume);
                    break;
            }
        });
    }

    private void handlePlayerStateChanged(Intent intent) {
        String videoId = intent.getStringExtra("video_id");
        String title = intent.getStringExtra("title");
        String nextTitle = intent.getStringExtra("next_title");
        int queueId = intent.getIntExtra("queue_id", -1);
        // With no is_playing extra, the player is told to play.
        boolean isPlaying = intent.getBooleanExtra("is_playing", true);

        Fragment current = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        // The text "null" counts as no video, as an empty id does; idle then replaces whatever
        // screen is shown, score or expired included.
        if (videoId == null || videoId.isEmpty() || "null".equals(videoId)) {
            // Queue empty → back to idle
            runOnUiThread(this::showIdleScreen);
            return;
        }

        runOnUiThread(() -> {
            Fragment f = getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            if (f instanceof IdleFragment) {
                showPlayerScreen(videoId, title != null ? title : "",
                        nextTitle != null ? nextTitle : "", queueId);
            } else if (f instanceof PlayerFragment) {
                PlayerFragment player = (PlayerFragment) f;
                // Check if it's the same video — just sync play state
                if (videoId.equals(player.getCurrentVideoId())) {
                    player.syncPlayState(isPlaying);
                } else {
                    player.loadNewVideo(videoId, title, nextTitle, queueId);
                }
            }
        });
    }

    /**
     * Unlike the poll, this fetch runs once and only opens or loads the video, calling
     * loadNewVideo even when the id matches the current one; it does not sync play state, volume
     * or seek.
     */
    private void syncPlayerStateFromServer() {
        String roomId = TokenManager.getRoomId(this);
        if (roomId == null || roomId.isEmpty())
            return;

        new Thread(() -> {
            try {
                JSONObject resp = ApiClient.getInstance(this).get(
                        "player/state?room_id=" + roomId);
                JSONObject data = resp.optJSONObject("data");
                JSONObject obj = data != null ? data : resp;

                JSONObject nowPlaying = obj.optJSONObject("now_playing");

                runOnUiThread(() -> {
                    // With no now_playing, idle replaces any screen, not just the player.
                    if (nowPlaying != null) {
                        String videoId = nowPlaying.isNull("video_id") ? "" : nowPlaying.optString("video_id");
                        String title = nowPlaying.optString("title");
                        String nextTitle = nowPlaying.optString("next_title");
                        int queueId = nowPlaying.optInt("queue_id", -1);
                        if (videoId != null && !videoId.isEmpty()) {
                            // Directly update the player via loadNewVideo (no broadcast)
                            Fragment f = getSupportFragmentManager()
                                    .findFragmentById(R.id.fragment_container);
                            if (f instanceof IdleFragment) {
                                showPlayerScreen(videoId, title != null ? title : "",
                                        nextTitle != null ? nextTitle : "", queueId);
                            } else if (f instanceof PlayerFragment) {
                                ((PlayerFragment) f).loadNewVideo(videoId, title, nextTitle, queueId);
                            }
                        }
                    } else {
                        // No current song → back to idle
                        showIdleScreen();
                    }
                });
            } catch (Exception e) {
                // Failures use the same log message as the poll, so both paths show up together in
                // logs.
                Log.e("MainActivity", "Polling error", e);
            }
        }).start();
    }

    // ==================== Other Handlers ====================

    private void handleLanguageChanged(Intent intent) {
        String langCode = intent.getStringExtra("language");
        if (langCode != null) {
            // The code is saved before loading, so the next onCreate loads this language as well.
            TokenManager.saveLanguageCode(this, langCode);
            I18nManager.getInstance().loadLanguage(this, langCode);
        }
    }

    private void handleNotification(Intent intent) {
        String priority = intent.getStringExtra("priority");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        // Missing extras go on as null; the overlay decides how to show them.
        NotificationOverlay.display(getSupportFragmentManager(), priority, title, message);
    }

    private void handlePaymentOverlay(Intent intent) {
        // Payment details appear on the TV only when the room has this feature.
        if (!TokenManager.hasFeature(this, "show_payment_on_tv"))
            return;
        String data = intent.getStringExtra("data");
        PaymentOverlay.display(getSupportFragmentManager(), data);
    }

    private void handleSoundEffect(Intent intent) {
        String effect = intent.getStringExtra("effect");
        // soundEffects is null on the activation path, so the check also guards a late event.
        if (effect != null && soundEffects != null) {
            soundEffects.play(effect);
        }
    }

    private void handleSessionEnded() {
        // Playing without a session is allowed — keep the current screen
        if (TokenManager.hasFeature(this, "allow_play_without_session")) {
            // With this feature the current screen and song keep going after the session ends.
            return;
        }
        showIdleScreen();
    }

    private void refreshInterimBill() {
        // A refresh only hides the interim bill overlay; nothing here shows it again.
        InterimBillOverlay.hide(getSupportFragmentManager());
    }

    private void handleTimeWarning(Intent intent) {
        // Defaults to 10. The {minutes} placeholder in the translated text gets the number, so 5
        // puts "5" there.
        int minutes = intent.getIntExtra("minutes", 10);
        String msg = I18nManager.getInstance().t("notify.time_warning")
                .replace("{minutes}", String.valueOf(minutes));
        NotificationOverlay.display(getSupportFragmentManager(), "banner", null, msg);
    }

    private void handleScreenLock(Intent intent) {
        isScreenLocked = true;
        String message = intent.getStringExtra("message");
        if (screenLockOverlay != null) {
            // A missing or empty message falls back to the fixed "Screen Locked" text.
            if (message != null && !message.isEmpty()) {
                if (tvLockMessage != null) {
                    tvLockMessage.setText(message);
                }
            } else if (tvLockMessage != null) {
                tvLockMessage.setText("Screen Locked");
            }
            // The overlay shows even if the message view is missing.
            screenLockOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void handleScreenUnlock() {
        isScreenLocked = false;
        if (screenLockOverlay != null) {
            screenLockOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop polling
        if (pollHandler != null && pollRunnable != null) {
            // Stops the poll loop; a request already running can still post its result after this.
            pollHandler.removeCallbacks(pollRunnable);
        }
        // Pairs with the registration in registerEventReceivers, so no events reach a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        if (pusherService != null)
            pusherService.disconnect();
        // Null on the activation path, where no sounds were set up.
        if (soundEffects != null)
            soundEffects.release();
    }
}
