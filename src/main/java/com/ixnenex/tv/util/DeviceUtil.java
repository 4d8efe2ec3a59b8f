package com.ixnenex.tv.util;

import android.content.Context;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * Facts about this device that the server is told: its id, local address, model and OS version.
 */
public class DeviceUtil {

    /**
     * A random id made on the first call and kept through TokenManager, so every later call and
     * start returns the same one.
     */
    public static synchronized String getDeviceUUID(Context context) {
        String uuid = TokenManager.getDeviceUuid(context);
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            TokenManager.saveDeviceUuid(context, uuid);
        }
        return uuid;
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or "" when there is none.
     */
    public static String getLocalIP(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address) return addr.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
