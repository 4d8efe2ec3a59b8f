/*
 * Loads a translation table from a JSON asset at lang/<code>.json and serves strings from it
 * through one lazily created shared instance. Until a language loads, the table is empty and every
 * lookup returns its fallback.
 */
package com.ixnenex.tv.util;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONObject;

public class I18nManager {
    private static I18nManager instance;
    private String currentLang = "ko";
    private JSONObject translations = new JSONObject();

    private I18nManager() {}

    public static synchronized I18nManager getInstance() {
        if (instance == null) {
            instance = new I18nManager();
        }
        return instance;
    }

    public void loadLanguage(Context context, String langCode) {
        // Set before the asset is read, so it keeps the requested code even when loading fails and
        // the table is reset to empty.
        this.currentLang = langCode;
        try (InputStream is = context.getAssets().open("lang/" + langCode + ".json")) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            translations = new JSONObject(new String(buffer, "UTF-8"));
        } catch (Exception e) {
            Log.e("I18nManager", "Failed to load language: " + langCode, e);
            translations = new JSONObject();
        }
    }

    /**
     * Falls back to the key itself, so a missing entry shows the key text.
     */
    public String t(String key) {
        return translations.optString(key, key);
    }

    public String t(String key, String defaultValue) {
        return translations.optString(key, defaultValue);
    }

    public String getCurrentLang() {
        return currentLang;
    }

    public void switchLanguage(Context context, String langCode) {
        if (!langCode.equals(currentLang)) {
            loadLanguage(context, langCode);
        }
    }
}
