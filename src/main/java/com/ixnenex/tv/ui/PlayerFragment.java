package com.ixnenex.tv.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixnenex.tv.MainActivity;
import com.ixnenex.tv.R;
import com.ixnenex.tv.api.ApiClient;
import com.ixnenex.tv.util.TokenManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment phát video YouTube bằng WebView + YouTube IFrame API.
 * Có fallback sang embed URL nếu player báo lỗi.
 */
public class PlayerFragment extends Fragment {
    private static final String ARG_VIDEO_ID = "videoId";
    private static final String ARG_TITLE = "title";
    private static final String ARG_NEXT_TITLE = "nextTitle";
    private static final String ARG_QUEUE_ID = "queueId";
    private static final long POSITION_REPORT_INTERVAL_MS = 2000;
    /**
     * The plain embed page of the fallback has none of the custom page's helpers and no end
     * signal; this script defines them over the page's video element.
     */
    private static final String EMBED_HELPERS = "function video(){return document.querySelector('video');}"
        + "function getCurrentTimeMs(){var v=video();return v?Math.round(v.currentTime*1000):0;}"
        + "function pauseVideo(){var v=video();if(v)v.pause();}"
        + "function resumeVideo(){var v=video();if(v)v.play();}"
        + "function setVolume(x){var v=video();if(v)v.volume=x/100;}"
        + "function seekTo(sec){var v=video();if(v)v.currentTime=sec;}"
        + "document.addEventListener('ended',function(){Android.onVideoEnded();},true);";

    private WebView webView;
    private TextView tvSongTitle, tvNextSong;
    private ImageView ivNextThumb;
    private Handler positionHandler;
    private int currentQueueId = -1;
    private String currentVideoIdForFallback;
    private Boolean lastSyncedPlayState = null;
    private int lastSyncedVolume = -1;

    // Seek sync: vị trí phát cuối cùng đã biết (dùng để quyết định có seek theo server hay không)
    private int lastKnownPositionMs = 0;
    // Suppress reportPosition trong vài giây sau seek từ sync để tránh vòng lặp rebroadcast
    private long suppressPositionReportUntil = 0;
    
    /**
     * This runnable asks the page for the playback time, reports it, and then schedules itself
     * again from inside the JS callback. This way one chain runs every
     * POSITION_REPORT_INTERVAL_MS. A negative time is not reported.
     */
    private final Runnable positionReportRunnable = new Runnable() {
        @Override
        public void run() {
            if (webView != null && getContext() != null) {
                webView.evaluateJavascript("getCurrentTimeMs()", value -> {
                    try {
                        // The JS result arrives as a JSON-encoded string, so quotes are stripped
                        // before parsing. For example "12345.0" becomes 12345 ms.
                        value = value.replace("\"", "").trim();
                        int ms = (int)(Double.parseDouble(value));
                        if (ms >= 0) {
                            reportPosition(ms);
                        }
                    } catch (Exception e) {
                        Log.e("PlayerFragment", "Position parse error", e);
                    }
                    // Tiếp tục báo cáo
                    if (positionHandler != null) {
                        positionHandler.postDelayed(this, POSITION_REPORT_INTERVAL_MS);
                    }
                });
            }
        }
    };

    /**
     * A queueId of -1 means no queue entry. handleVideoEnded then does not notify the backend.
     */
    public static PlayerFragment newInstance(String videoId, String title, String nextTitle) {
        return newInstance(videoId, title, nextTitle, -1);
    }

    public static PlayerFragment newInstance(String videoId, String title, String nextTitle, int queueId) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_ID, videoId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_NEXT_TITLE, nextTitle);
        args.putInt(ARG_QUEUE_ID, queueId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.web_view);
        tvSongTitle = view.findViewById(R.id.tv_song_title);
        tvNextSong = view.findViewById(R.id.tv_next_song);
        ivNextThumb = view.findViewById(R.id.iv_next_thumb);

        setupWebView();

        if (getArguments() != null) {
            String videoId = getArguments().getString(ARG_VIDEO_ID);
            String title = getArguments().getString(ARG_TITLE);
            String nextTitle = getArguments().getString(ARG_NEXT_TITLE);
            currentQueueId = getArguments().getInt(ARG_QUEUE_ID, -1);

            if (title != null) tvSongTitle.setText(title);
            if (nextTitle != null && !nextTitle.isEmpty()) {
                tvNextSong.setText(nextTitle);
                tvNextSong.setVisibility(View.VISIBLE);
            }
            if (videoId != null) playVideo(videoId);
        }
    }

    /**
     * The WebView must be configured, and the "Android" bridge added, before playVideo loads the
     * page. The page's event handlers call Android.* methods.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Without this the iframe autoplay would wait for a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Giữ mọi navigation trong WebView
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.startsWith("https://www.youtube.com/embed/")) {
                    view.evaluateJavascript(EMBED_HELPERS, null);
                }
            }
        });

        webView.addJavascriptInterface(new JSBridge(), "Android");

        positionHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Pending runs are removed first so that repeated starts (the 3 s timer and onPlaying) do not
     * create parallel reporting chains.
     */
    private void startPositionReporting() {
        if (positionHandler == null) return;
        positionHandler.removeCallbacks(positionReportRunnable);
        positionHandler.postDelayed(positionReportRunnable, POSITION_REPORT_INTERVAL_MS);
    }

    private void stopPositionReporting() {
        if (positionHandler != null) {
            // Also removes the start timer that playVideo posts; with the handler gone, a position
            // query still in flight schedules no further run.
            positionHandler.removeCallbacksAndMessages(null);
            positionHandler = null;
        }
    }

    /**
     * The last known position is updated even during suppression so that syncSeekPosition compares
     * against fresh data. The network post runs on a new thread. It is skipped when no room id is
     * stored.
     */
    private void reportPosition(int positionMs) {
        lastKnownPositionMs = positionMs;
        // Đang trong suppression window (sau seek từ sync) → không đẩy lên server,
        // tránh rebroadcast vòng lặp
        if (System.currentTimeMillis() < suppressPositionReportUntil) return;
        new Thread(() -> {
            try {
                String roomId = TokenManager.getRoomId(getContext());
                if (roomId == null || roomId.isEmpty()) return;

                JSONObject body = new JSONObject();
                body.put("room_id", Integer.parseInt(roomId));
                body.put("position_ms", positionMs);
                ApiClient.getInstance(getContext())
                    .post("player/position", body);
            } catch (Exception e) {
                Log.e("PlayerFragment", "Report position error", e);
            }
        }).start();
    }

    /**
     * Seek về vị trí từ server sync. Debounce:
     * - Chỉ seek nếu lệch > 10s (tránh seek vô ích khi lệch nhỏ)
     * - Set suppressPositionReportUntil để position mới từ video không bị
     *   push lại lên server (tránh rebroadcast)
     */
    public void syncSeekPosition(int serverPositionMs) {
        // Example: the server is at 65432 ms and the local position is 50000 ms. The difference is
        // 15432, which is over 10000, so the player seeks to 65 s. The value is truncated to whole
        // seconds.
        if (webView == null) return;
        int diff = Math.abs(serverPositionMs - lastKnownPositionMs);
        if (diff > 10000) {
            int seconds = serverPositionMs / 1000;
            seekTo(seconds);
            lastKnownPositionMs = serverPositionMs;
            // Không báo position trong 5s tiếp theo (video đang seek → time sẽ bay)
            suppressPositionReportUntil = System.currentTimeMillis() + 5000;
        }
    }

    /**
     * Phát video bằng YouTube IFrame API.
     */
    public void playVideo(String videoId) {
        if (videoId == null || videoId.isEmpty()) return;
        currentVideoIdForFallback = videoId;

        // The id is placed inside a single-quoted JS string literal. Backslashes and quotes are
        // escaped, and angle brackets are removed so the value cannot close the script tag.
        String safeVideoId = videoId.replace("\\", "\\\\").replace("'", "\\'").replace("<", "").replace(">", "");

        String html = "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "<meta name='referrer' content='strict-origin-when-cross-origin'>"
            + "<style>*{margin:0;padding:0}body{background:#000;overflow:hidden}"
            + "#player{position:absolute;top:0;left:0;width:100%;height:100%}</style></head>"
            + "<body><div id='player'></div>"
            + "<script src='https://www.youtube.com/iframe_api'></script>"
            + "<script>var player;"
            + "function onYouTubeIframeAPIReady(){"
            + "  player=new YT.Player('player',{"
            + "    videoId:'" + safeVideoId + "',"
            + "    playerVars:{autoplay:1,controls:1,modestbranding:1,rel:0,showinfo:0,fs:1,playsinline:1,enablejsapi:1},"
            + "    events:{"
            + "      onStateChange:function(e){if(e.data===0) Android.onVideoEnded();if(e.data===1) Android.onPlaying();},"
            + "      onError:function(e){Android.onPlayerError(e.data);}"
            + "    }"
            + "  });"
            + "}"
            + "function getCurrentTimeMs(){return player?Math.round(player.getCurrentTime()*1000):0;}"
            + "function pauseVideo(){if(player)player.pauseVideo();}"
            + "function resumeVideo(){if(player)player.playVideo();}"
            + "function setVolume(v){if(player)player.setVolume(v);}"
            + "function seekTo(sec){if(player)player.seekTo(sec);}"
            + "</script></body></html>";

        // A base URL is supplied so the page has an https origin for the IFrame API. A plain data
        // load would have none.
        webView.loadDataWithBaseURL("https://tv-app.example/", html, "text/html", "UTF-8", null);

        // Bắt đầu report position sau khi video load
        if (positionHandler != null) {
            // Reporting starts 3 s after loading even if onPlaying never fires. onPlaying may
            // start it earlier.
            positionHandler.postDelayed(this::startPositionReporting, 3000);
        }
    }

    /**
     * Loads the plain embed page with a YouTube Referer. Once it has loaded, onPageFinished
     * defines the custom page's JS helpers and end signal on it.
     */
    private void loadEmbedUrlFallback() {
        if (currentVideoIdForFallback == null || webView == null) return;
        String embedUrl = "https://www.youtube.com/embed/" + currentVideoIdForFallback +
            "?autoplay=1&controls=1&modestbranding=1&rel=0&fs=1&playsinline=1";
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://www.youtube.com/");
        webView.loadUrl(embedUrl, headers);
    }

    public void pauseVideo() {
        webView.evaluateJavascript("pauseVideo()", null);
    }

    public void resumeVideo() {
        webView.evaluateJavascript("resumeVideo()", null);
    }

    public void seekTo(int seconds) {
        webView.evaluateJavascript("seekTo(" + seconds + ")", null);
    }

    // --- JavaScript Bridge ---
    @JavascriptInterface
    public void onVideoEnded() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> handleVideoEnded());
    }

    private void handleVideoEnded() {
        // Báo backend mark queue done
        final int queueId = currentQueueId;
        new Thread(() -> {
            try {
                String roomId = TokenManager.getRoomId(getContext());
                // The backend is notified only for a real queue entry (id > 0). Failures are
                // ignored, so the score screen is still shown.
                if (roomId != null && queueId > 0) {
                    JSONObject body = new JSONObject();
                    body.put("room_id", Integer.parseInt(roomId));
                    body.put("queue_id", queueId);
                    ApiClient.getInstance(getContext())
                        .post("player/ended", body);
                }
            } catch (Exception e) { /* ignore */ }
        }).start();

        // Chuyển score screen
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showScoreScreen();
        }
    }

    /**
     * Load video mới, dùng lại WebView hiện có.
     */
    public void loadNewVideo(String videoId, String title, String nextTitle, int queueId) {
        // The queue id is replaced before playback so that the end-of-video report refers to the
        // new entry. An empty next title leaves the previous one visible.
        currentQueueId = queueId;
        if (title != null && tvSongTitle != null) tvSongTitle.setText(title);
        if (nextTitle != null && !nextTitle.isEmpty() && tvNextSong != null) {
            tvNextSong.setText(nextTitle);
            tvNextSong.setVisibility(View.VISIBLE);
        }
        if (videoId != null) {
            playVideo(videoId);
        }
    }

    public String getCurrentVideoId() {
        return currentVideoIdForFallback;
    }

    /**
     * Đồng bộ trạng thái phát/tạm dừng từ server.
     * Chỉ gọi JS khi state thay đổi so với lần sync trước.
     */
    public void syncPlayState(boolean playing) {
        if (webView == null) return;
        // A null last state makes the first sync always apply. Later calls with an unchanged state
        // do not touch the player.
        if (lastSyncedPlayState != null && lastSyncedPlayState == playing) return;
        lastSyncedPlayState = playing;
        if (playing) resumeVideo(); else pauseVideo();
    }

    /**
     * Đặt âm lượng YouTube iframe (0-100). Bỏ qua nếu không đổi so với lần trước.
     */
    public void setVolume(int volume) {
        if (webView == null) return;
        // The -1 initial value makes the first call always apply.
        if (lastSyncedVolume == volume) return;
        lastSyncedVolume = volume;
        webView.evaluateJavascript("setVolume(" + volume + ")", null);
    }

    @Override
    public void onDestroyView() {
        // Reporting is stopped and the bridge removed before destroy. A scheduled runnable must
        // not call into a destroyed WebView.
        stopPositionReporting();
        if (webView != null) {
            webView.removeJavascriptInterface("Android");
            webView.destroy();
        }
        super.onDestroyView();
    }

    private class JSBridge {
        @JavascriptInterface
        public void onVideoEnded() {
            PlayerFragment.this.onVideoEnded();
        }

        @JavascriptInterface
        public void onPlaying() {
            // Video bắt đầu play → bắt đầu report position
            PlayerFragment.this.startPositionReporting();
        }

        @JavascriptInterface
        public void onPlayerError(int errorCode) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                // Các lỗi có thể fallback sang embed URL
                if (errorCode == 150 || errorCode == 152 || errorCode == 153) {
                    loadEmbedUrlFallback();
                }
            });
        }
    }
}
