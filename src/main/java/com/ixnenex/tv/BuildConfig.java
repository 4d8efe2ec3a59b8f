package com.ixnenex.tv;

/**
 * Build settings, as Android's build generates them for a debug build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.ixnenex.tv";
    public static final String BUILD_TYPE = "debug";

    // The venue's server: this build points at the stand-in on this machine (stubs/).
    public static final String API_BASE_URL = "http://127.0.0.1:18080/api/";
    public static final String PUSHER_HOST = "127.0.0.1";
    public static final int PUSHER_WS_PORT = 16001;
    public static final boolean PUSHER_USE_TLS = false;
    public static final String PUSHER_KEY = "room-tv-key";
}
