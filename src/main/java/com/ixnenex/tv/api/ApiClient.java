/*
 * Sends authenticated JSON GET and POST requests to one fixed base URL through a single shared
 * OkHttp client. Requests can block on the caller's thread, or run on a four-thread pool with the
 * result posted back to the main thread. getInstance builds the process-wide instance lazily and
 * keeps the application context, which is used to read the access token before every request. Each
 * call adds a bearer header only when that token is non-empty, and parses the whole response body
 * as a JSON object whatever the HTTP status. The async variants wrap the blocking ones, so both
 * paths share timeouts, TLS setup and logging.
 */
package com.ixnenex.tv.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixnenex.tv.BuildConfig;
import com.ixnenex.tv.util.TokenManager;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.json.JSONObject;

public class ApiClient {
    private static final String TAG = "ApiClient";
    /**
     * Set once by getInstance under the class lock and kept for the life of the process.
     */
    private static ApiClient instance;

    /**
     * Endpoints are appended directly, so they must not start with a slash; "device/heartbeat"
     * becomes the base URL followed by device/heartbeat.
     */
    private static final String BASE_URL = BuildConfig.API_BASE_URL;

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Static, so all async calls share one pool of four workers; a fifth concurrent request waits
     * in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Context context;
    private final OkHttpClient client;
    private final Handler mainHandler;

    private ApiClient(Context context) {
        // The application context outlives any Activity, which matters because the singleton lives
        // for the whole process.
        this.context = context.getApplicationContext();
        // Bound to the main looper so callbacks run on the UI thread whichever worker finished the
        // request.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.client = createClient();
    }

    private OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true);

        // In debug builds the socket factory is wrapped by Tls12SocketFactory, while certificates
        // are still checked by the platform trust manager. If any step throws, the error is logged
        // and the builder keeps OkHttp's default factory.
        if (BuildConfig.DEBUG) {
            try {
                X509TrustManager defaultTrustManager = defaultTrustManager();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{defaultTrustManager}, new SecureRandom());
                Tls12SocketFactory tls12Factory = new Tls12SocketFactory(sslContext.getSocketFactory());
                builder.sslSocketFactory(tls12Factory, defaultTrustManager);
                Log.w(TAG, "SSL: TLS 1.2 socket factory enabled for DEBUG builds only!");
            } catch (Exception e) {
                Log.e(TAG, "SSL setup failed", e);
            }
        } else {
            Log.d(TAG, "SSL: Using default certificate validation for RELEASE builds");
        }

        // The two specs are offered in order: the first allows TLS 1.2 and 1.3, and the second
        // falls back to 1.2 down to 1.0. CLEARTEXT serves a plain http base URL, such as the
        // stand-in's on this machine.
        ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build();
        ConnectionSpec cs2 = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                .allEnabledCipherSuites()
                .build();
        builder.connectionSpecs(Arrays.asList(cs, cs2, ConnectionSpec.CLEARTEXT));

        return builder.build();
    }

    /**
     * Returns the first X509TrustManager from a factory initialised with a null key store, which
     * selects the system default CA store; throws if there is none.
     */
    private static X509TrustManager defaultTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        throw new IllegalStateException("No default X509TrustManager");
    }

    /**
     * synchronized ensures only one instance is created when several threads call first; the
     * Context passed on later calls is ignored.
     */
    public static synchronized ApiClient getInstance(Context ctx) {
        if (instance == null) instance = new ApiClient(ctx);
        return instance;
    }

    /** Returns the API base URL, with trailing slash. */
    public static String getBaseUrl() {
        return BASE_URL;
    }

    /**
     * Blocking, so it must not run on the main thread. A missing body parses as an empty object,
     * while a non-JSON body makes the JSONObject constructor throw. The status code is only
     * logged, so a 401 or 500 with a JSON body is returned as a normal result.
     */
    public JSONObject get(String endpoint) throws Exception {
        String token = TokenManager.getAccessToken(context);

        Request.Builder rb = new Request.Builder()
                .url(BASE_URL + endpoint)
                .get();

        if (token != null && !token.isEmpty()) {
            rb.addHeader("Authorization", "Bearer " + token);
        }

        Log.d(TAG, "GET " + BASE_URL + endpoint);
        // try-with-resources closes the response even if reading or parsing throws.
        try (Response resp = client.newCall(rb.build()).execute()) {
            String body = resp.body() != null ? resp.body().string() : "{}";
            // Logs at most 200 characters; Math.min keeps substring in range, so a 50-character
            // body is logged whole.
            Log.d(TAG, "GET " + resp.code() + ": " + body.substring(0, Math.min(200, body.length())));
            return new JSONObject(body);
        }
    }

    public JSONObject post(String endpoint, JSONObject json) throws Exception {
        String token = TokenManager.getAccessToken(context);
        RequestBody body = RequestBody.create(JSON_TYPE, json.toString());

        Request.Builder rb = new Request.Builder()
                .url(BASE_URL + endpoint)
                .post(body);

        if (token != null && !token.isEmpty()) {
            rb.addHeader("Authorization", "Bearer " + token);
        }

        Log.d(TAG, "POST " + BASE_URL + endpoint + " body=" + json.toString().substring(0, Math.min(100, json.toString().length())));
        try (Response resp = client.newCall(rb.build()).execute()) {
            String b = resp.body() != null ? resp.body().string() : "{}";
            Log.d(TAG, "POST " + resp.code() + ": " + b.substring(0, Math.min(200, b.length())));
            return new JSONObject(b);
        }
    }

    /**
     * Runs get on the shared pool and delivers exactly one of onSuccess or onError on the main
     * thread; any exception, including a parse error, goes to onError.
     */
    public void getAsync(String endpoint, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject result = get(endpoint);
                mainHandler.post(() -> cb.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "GET error " + endpoint + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
                mainHandler.post(() -> cb.onError(e));
            }
        });
    }

    public void postAsync(String endpoint, JSONObject json, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject result = post(endpoint, json);
                mainHandler.post(() -> cb.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "POST error " + endpoint + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
                mainHandler.post(() -> cb.onError(e));
            }
        });
    }

    /**
     * Both methods are called on the main thread through mainHandler.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject data);
        void onError(Exception e);
    }
}
