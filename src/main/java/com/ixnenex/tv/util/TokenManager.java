/*
 * Stores device session and configuration values as strings in one private SharedPreferences file,
 * with a static saver and getter for each key. Saves use apply(), so the disk write happens in the
 * background while later reads see the new value at once. Getters return null for a value that was
 * never saved, except the language code, license status and feature set, which have fixed
 * defaults. Features are kept as raw JSON text and parsed again on every hasFeature call.
 */
package com.ixnenex.tv.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class TokenManager {

    /**
     * Every key below lives in this single file, so clearAll removes all of them together.
     */
    private static final String PREFS_NAME = "karaoke_tv_prefs";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_DEVICE_UUID = "device_uuid";
    private static final String KEY_TENANT_ID = "tenant_id";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_ROOM_CODE = "room_code";
    private static final String KEY_LANGUAGE_CODE = "language_code";
    private static final String KEY_LICENSE_STATUS = "license_status";
    private static final String KEY_FEATURES = "features";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveAccessToken(Context context, String token) {
        getPrefs(context).edit().putString(KEY_ACCESS_TOKEN, token).apply();
    }

    public static String getAccessToken(Context context) {
        return getPrefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    public static void saveRefreshToken(Context context, String token) {
        getPrefs(context).edit().putString(KEY_REFRESH_TOKEN, token).apply();
    }

    public static String getRefreshToken(Context context) {
        return getPrefs(context).getString(KEY_REFRESH_TOKEN, null);
    }

    public static void saveDeviceUuid(Context context, String uuid) {
        getPrefs(context).edit().putString(KEY_DEVICE_UUID, uuid).apply();
    }

    public static String getDeviceUuid(Context context) {
        return getPrefs(context).getString(KEY_DEVICE_UUID, null);
    }

    public static void saveTenantId(Context context, String tenantId) {
        getPrefs(context).edit().putString(KEY_TENANT_ID, tenantId).apply();
    }

    public static String getTenantId(Context context) {
        return getPrefs(context).getString(KEY_TENANT_ID, null);
    }

    public static void saveRoomId(Context context, String roomId) {
        getPrefs(context).edit().putString(KEY_ROOM_ID, roomId).apply();
    }

    public static String getRoomId(Context context) {
        return getPrefs(context).getString(KEY_ROOM_ID, null);
    }

    public static void saveRoomCode(Context context, String roomCode) {
        getPrefs(context).edit().putString(KEY_ROOM_CODE, roomCode).apply();
    }

    public static String getRoomCode(Context context) {
        return getPrefs(context).getString(KEY_ROOM_CODE, null);
    }

    public static void saveLanguageCode(Context context, String code) {
        getPrefs(context).edit().putString(KEY_LANGUAGE_CODE, code).apply();
    }

    public static String getLanguageCode(Context context) {
        // Defaults to "ko" when nothing was saved, the same code I18nManager starts with.
        return getPrefs(context).getString(KEY_LANGUAGE_CODE, "ko");
    }

    public static void saveLicenseStatus(Context context, String status) {
        getPrefs(context).edit().putString(KEY_LICENSE_STATUS, status).apply();
    }

    public static String getLicenseStatus(Context context) {
        return getPrefs(context).getString(KEY_LICENSE_STATUS, "unknown");
    }

    public static void saveFeatures(Context context, String featuresJson) {
        getPrefs(context).edit().putString(KEY_FEATURES, featuresJson).apply();
    }

    public static String getFeatures(Context context) {
        // Returns the text of an empty JSON object when unset, so hasFeature parses it and finds
        // no flags.
        return getPrefs(context).getString(KEY_FEATURES, "{}");
    }

    /**
     * Each call parses the stored text afresh. A missing key, stored text that will not parse, or
     * a value that is neither a boolean nor the string true or false all give false. For example,
     * stored {"lyrics":true} gives true for "lyrics" and false for "score".
     */
    public static boolean hasFeature(Context context, String key) {
        try {
            JSONObject f = new JSONObject(getFeatures(context));
            return f.optBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes every stored value, tokens and device UUID included, so afterwards each getter
     * returns its default.
     */
    public static void clearAll(Context context) {
        getPrefs(context).edit().clear().apply();
    }
}
