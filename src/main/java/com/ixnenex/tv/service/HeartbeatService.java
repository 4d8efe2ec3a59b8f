/*
 * Sends a device heartbeat to the server every 60 seconds while the service runs. onStartCommand
 * starts the loop once, each tick posts device details on a new thread, and onDestroy stops the
 * rescheduling. The running flag keeps repeated start commands from stacking extra loops.
 */
package com.ixnenex.tv.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ixnenex.tv.api.ApiClient;
import com.ixnenex.tv.util.DeviceUtil;
import com.ixnenex.tv.util.TokenManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class HeartbeatService extends Service {
    private static final String TAG = "HeartbeatService";
    private static final long INTERVAL = 60000; // 60 seconds

    private Handler handler;
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Sends first and then reschedules itself, so ticks are spaced 60 seconds apart on the
     * service's handler while the network work runs elsewhere.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            sendHeartbeat();
            if (running.get()) {
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command posts the runnable; START_STICKY asks the system to
        // recreate the service if it is killed.
        if (!running.get()) {
            running.set(true);
            handler.post(heartbeatRunnable);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendHeartbeat() {
        // Each beat gets a fresh thread because the blocking post must not run on the main thread;
        // a failure is only logged and the next tick tries again.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("device_uuid", TokenManager.getDeviceUuid(this));
                body.put("current_version", "1.0.0");
                body.put("ip_local", DeviceUtil.getLocalIP(this));
                body.put("device_model", DeviceUtil.getModel());
                body.put("os_version", DeviceUtil.getOsVersion());
                body.put("status", "online");

                ApiClient.getInstance(this).post("device/heartbeat", body);
            } catch (Exception e) {
                Log.e(TAG, "Heartbeat failed", e);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        running.set(false);
        // Removes the pending tick so no beat is scheduled after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
