/*
 * Runs account requests on a background thread and reports on the main thread. registerExternal
 * wraps the payload under "data", post sends it as JSON over HTTP and parses the JSON reply, and
 * RegisterExternalResponse.fromJson checks it; any failure on the way ends in onFailure. One
 * lazily made instance is shared.
 */
package com.mivolia.Remote;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivolia.Remote.model.DataRequest;
import com.mivolia.Remote.model.ExternalLoginRequest;
import com.mivolia.Remote.model.RegisterExternalResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the account server. Its base address is the system property {@link #BASE_URL_PROPERTY},
 * this machine by default.
 */
public class AccountRepository {
    public static final String BASE_URL_PROPERTY = "com.mivolia.accountServer";
    private static final String DEFAULT_BASE_URL = "http://localhost:8080/";
    private static final String TAG = "AccountRepository";
    private static final int TIMEOUT_MS = 15000;

    private static AccountRepository instance;

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread finished the
     * request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized AccountRepository getInstance() {
        if (instance == null) instance = new AccountRepository();
        return instance;
    }

    /**
     * Registers the account a provider signed in, off the main thread; the callback runs on the
     * main thread.
     */
    public void registerExternal(final String userAgent, final DataRequest<ExternalLoginRequest> request,
                                 final AccountCallbacks.RegisterExternalCallback callback) {
        // Each call starts a new thread, so concurrent requests run side by side.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RegisterExternalResponse response = null;
                try {
                    JSONObject body = new JSONObject().put("data", request.getData().toJson());
                    response = RegisterExternalResponse.fromJson(post("account/register-external", userAgent, body));
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "register external failed", e);
                }
                // Copied to a final local so the inner Runnable can capture it.
                final RegisterExternalResponse result = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) callback.onSuccess(result);
                        else callback.onFailure();
                    }
                });
            }
        }).start();
    }

    private JSONObject post(String path, String userAgent, JSONObject body) throws IOException, JSONException {
        // Read on every call, so a changed property applies from the next request.
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        // Ensures exactly one slash between base and path when the base ends in a port or path
        // segment.
        if (!base.endsWith("/")) base += "/";
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            // Connect and read each give up after 15 seconds with SocketTimeoutException, an
            // IOException.
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", userAgent);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404 or 500, becomes an IOException before the
            // body is read.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads 4 KB chunks until end of stream, then decodes the whole body as UTF-8 at
                // once so no multi-byte character is split.
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
