/*
 * Registers the device with the server, shows the activation code it returns, then asks the verify
 * endpoint every five seconds whether the device has been activated. onCreate calls
 * requestActivationCode, which runs the activate call on a worker thread; only after a code is
 * shown does startPolling schedule pollRunnable on the shared main-thread handler. Each poll makes
 * one request on a new thread and re-posts itself while the polling flag is true. On activation
 * the tokens, room and license fields go to TokenManager and MainActivity replaces this screen.
 * onDestroy clears the flag and every pending post.
 */
package com.ixnenex.tv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnenex.tv.MainActivity;
import com.ixnenex.tv.R;
import com.ixnenex.tv.api.ApiClient;
import com.ixnenex.tv.util.DeviceUtil;
import com.ixnenex.tv.util.TokenManager;

import org.json.JSONObject;

public class ActivateActivity extends AppCompatActivity {

    /**
     * Delay between verify calls in milliseconds; the activate retry uses its own literal 5000, so
     * changing this leaves that retry unchanged.
     */
    private static final long POLL_INTERVAL = 5000;

    private TextView tvActivationCode, tvInstructions;
    private ProgressBar progressBar;
    /**
     * Created in onCreate with no looper argument, so it is bound to the main thread; both the
     * activate retries and the polls are posted here, which lets onDestroy cancel them all with
     * one call.
     */
    private Handler handler;
    private String deviceUuid;
    /**
     * Set by startPolling and cleared on activation or in onDestroy; pollRunnable checks it on
     * entry and again before re-posting.
     */
    private boolean polling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        tvActivationCode = findViewById(R.id.tv_activation_code);
        tvInstructions = findViewById(R.id.tv_instructions);
        progressBar = findViewById(R.id.progress_loading);
        handler = new Handler();
        // Read once and reused as the activate body field, the verify query parameter and the
        // value saved on activation.
        deviceUuid = DeviceUtil.getDeviceUUID(this);

        requestActivationCode();
    }

    /**
     * Runs the network call on a background thread. On failure or an unsuccessful reply it
     * schedules itself again after 5000 ms, with no limit on attempts, unless the activity has
     * been destroyed by the time the reply arrives.
     */
    private void requestActivationCode() {
        progressBar.setVisibility(View.VISIBLE);
        tvActivationCode.setVisibility(View.GONE);

        // Network calls cannot run on the main thread, so the request runs here and every view
        // change goes back through runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("device_uuid", deviceUuid);
                body.put("device_type", "tv");
                body.put("device_model", DeviceUtil.getModel());
                body.put("os_version", DeviceUtil.getOsVersion());

                ApiClient api = ApiClient.getInstance(this);
                JSONObject resp = api.post("device/activate", body);
                // A reply without a "success" key counts as a failure and takes the retry branch.
                boolean respSuccess = resp.optBoolean("success", false);

                if (respSuccess && resp.has("data")) {
                    JSONObject data = resp.getJSONObject("data");
                    // getString throws if "activation_code" is absent; the catch below then shows
                    // the error and retries.
                    String code = data.getString("activation_code");

                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        tvActivationCode.setVisibility(View.VISIBLE);
                        tvActivationCode.setText(code);
                        tvInstructions.setText("Enter this code in your admin panel to activate this device");
                        // Polling starts only once a code is on screen, so the verify calls never
                        // run before the activate call has succeeded, and never on a destroyed
                        // activity.
                        if (!isDestroyed()) startPolling();
                    });
                } else {
                    String errMsg = resp.optString("message", "Server error");
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        tvInstructions.setText(errMsg + ". Retrying...");
                        if (!isDestroyed()) handler.postDelayed(() -> requestActivationCode(), 5000);
                    });
                }
            } catch (Exception e) {
                String errDetail = e.getClass().getSimpleName() + ": " + e.getMessage();
                Log.e("Activate", "Connection failed", e);
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    tvInstructions.setText("Error: " + errDetail + "\nRetrying in 5s...");
                    if (!isDestroyed()) handler.postDelayed(() -> requestActivationCode(), 5000);
                });
            }
        }).start();
    }

    /**
     * The first verify call comes one full interval after the code appears, not at once.
     */
    private void startPolling() {
        polling = true;
        handler.postDelayed(pollRunnable, POLL_INTERVAL);
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops a post that a worker thread made after activation or destroy from starting
            // another request.
            if (!polling) return;
            new Thread(() -> {
                try {
                    ApiClient api = ApiClient.getInstance(ActivateActivity.this);
                    JSONObject resp = api.get("device/verify?device_uuid=" + deviceUuid);
                    boolean success = resp.optBoolean("success", false);
                    JSONObject data = resp.optJSONObject("data");
                    // The activation fields are accepted either nested under "data" or at the top
                    // level of the reply.
                    if (data == null) data = resp; // fallback
                    // Both flags must be true; for example
                    // {"success":true,"data":{"activated":false}} keeps polling.
                    boolean activated = success && data.optBoolean("activated", false);

                    if (activated) {
                        // Missing fields are stored as empty strings rather than skipped.
                        String accessToken = data.optString("access_token", "");
                        String refreshToken = data.optString("refresh_token", "");
                        String tenantId = data.optString("tenant_id", "");
                        String roomId = data.optString("room_id", "");
                        String roomCode = data.optString("room_code", "");

                        TokenManager.saveAccessToken(ActivateActivity.this, accessToken);
                        TokenManager.saveRefreshToken(ActivateActivity.this, refreshToken);
                        TokenManager.saveDeviceUuid(ActivateActivity.this, deviceUuid);
                        TokenManager.saveTenantId(ActivateActivity.this, tenantId);
                        TokenManager.saveRoomId(ActivateActivity.this, roomId);
                        TokenManager.saveRoomCode(ActivateActivity.this, roomCode);

                        // A reply without "license_status" stores "expired".
                        String licenseStatus = data.optString("license_status", "expired");
                        TokenManager.saveLicenseStatus(ActivateActivity.this, licenseStatus);

                        // Features are saved only when the reply holds an object, so previously
                        // stored features otherwise remain.
                        JSONObject features = data.optJSONObject("features");
                        if (features != null) {
                            TokenManager.saveFeatures(ActivateActivity.this, features.toString());
                        }

                        runOnUiThread(() -> {
                            polling = false;
                            Intent intent = new Intent(ActivateActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        });
                        // Returning here skips the re-post below, which ends polling.
                        return;
                    }
                } catch (Exception e) {
                    // Network and parse errors are only logged; control falls through to the
                    // re-post, so polling continues.
                    Log.e("Activate", "Polling error", e);
                }

                if (polling) {
                    // The next poll is counted from when this reply arrives, so the real period is
                    // five seconds plus the request time.
                    handler.postDelayed(pollRunnable, POLL_INTERVAL);
                }
            }).start();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all callbacks cancels a pending activate retry and a pending poll; a worker
        // thread already running still sees the cleared flag and does not re-post.
        polling = false;
        handler.removeCallbacksAndMessages(null);
    }
}
