/*
 * Checks three rules. TokenManager.hasFeature is true only for a stored JSON true. I18nManager.t
 * falls back to the key or to a given default. ApiClient sends a Bearer header only after a token
 * is saved, and it returns an error response as a result instead of throwing. The HTTP check
 * answers every request with 401 from a JDK HttpServer on the port that API_BASE_URL uses.
 */
package com.ixnenex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixnenex.tv.api.ApiClient;
import com.ixnenex.tv.util.I18nManager;
import com.ixnenex.tv.util.TokenManager;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context c = RoomRig.context();

    @Test
    public void featureIsOffUnlessExplicitlyTrue() {
        TokenManager.saveFeatures(c, "{\"on\":true,\"number\":1,\"off\":false}");
        assertTrue(TokenManager.hasFeature(c, "on"));
        // The number 1 does not count as true.
        assertFalse(TokenManager.hasFeature(c, "number"));
        assertFalse(TokenManager.hasFeature(c, "off"));
        assertFalse(TokenManager.hasFeature(c, "missing"));
        // A stored value that is not JSON turns every feature off instead of throwing.
        TokenManager.saveFeatures(c, "not json");
        assertFalse(TokenManager.hasFeature(c, "on"));
    }

    @Test
    public void translationsFallBackToKeys() {
        I18nManager i18n = I18nManager.getInstance();
        i18n.loadLanguage(c, "en");
        assertEquals("Your Score", i18n.t("score.title"));
        assertEquals("no.such.key", i18n.t("no.such.key"));
        assertEquals("Fallback", i18n.t("no.such.key", "Fallback"));
        // For a language with no translations, every key comes back as itself.
        i18n.loadLanguage(c, "xx");
        assertEquals("score.title", i18n.t("score.title"));
    }

    @Test
    public void bearerOnlyWithTokenAndErrorBodiesAreResults() throws Exception {
        // Stopping the shared VenueServer frees port 18080 for this server; RoomRig.server()
        // starts a new one the next time it is called.
        RoomRig.stopServer();
        List<String> auth = new ArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        http.createContext("/", ex -> {
            // String.valueOf records a missing header as "null".
            auth.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            byte[] body = "{\"success\":false,\"message\":\"Unauthorized\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            // Clearing the singleton makes getInstance build a new client, not one kept from an
            // earlier test.
            Field instance = ApiClient.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            JSONObject result = ApiClient.getInstance(c).get("player/state?room_id=1");
            // The 401 body is returned as the result's JSON.
            assertEquals("Unauthorized", result.getString("message"));
            TokenManager.saveAccessToken(c, "tok");
            ApiClient.getInstance(c).post("device/heartbeat", new JSONObject());
            // The first request went out before any token was saved and had no header; the second,
            // after saveAccessToken, carried Bearer tok.
            assertEquals(List.of("null", "Bearer tok"), auth);
        } finally {
            http.stop(0);
        }
    }
}
