/*
 * Sends a POST with params serialised as JSON on a new background thread, retrying only when an
 * attempt throws before a parse result. A non-200 status, an unparsable body or a null parse
 * result ends the run at once with onFailed, and a successful parse posts onSuccess. Each run ends
 * in a single onSuccess or onFailed, always posted to the main looper.
 */
package httpclient;

import android.os.Handler;
import android.os.Looper;

import com.common.common.givengift.net.NetCallback;
import com.common.common.utils.LogHelper;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts params as JSON off the main thread and hands the parsed answer back on the main thread.
 */
public class HttpClientHelper {

    private static final String TAG = "HttpClientHelper";
    private static final int TIMEOUT_MS = 10000;
    private static final Gson gson = new Gson();

    /**
     * @param tryTimes how many times the request is sent while it can't reach the server (at least once)
     */
    public static <T> void request(final Map<String, Object> params, final String url, final int tryTimes,
                                   final Type type, final NetCallback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // failCode stays "-1" for the case where every attempt threw; failMsg keeps only
                // the last exception's text.
                String failCode = "-1";
                String failMsg = "";
                // A tryTimes of 0 or less still makes one attempt; with 3, three thrown attempts
                // produce a single onFailed("-1", last error).
                for (int i = 0; i < Math.max(1, tryTimes); i++) {
                    try {
                        // Each attempt opens a fresh connection, since a connection that has
                        // already been used can't be sent again.
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(TIMEOUT_MS);
                        conn.setReadTimeout(TIMEOUT_MS);
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(gson.toJson(params).getBytes(StandardCharsets.UTF_8));
                        }
                        int code = conn.getResponseCode();
                        // A server that answers with another status is not retried.
                        if (code != HttpURLConnection.HTTP_OK) {
                            deliverFail(callback, String.valueOf(code), conn.getResponseMessage());
                            return;
                        }
                        String body;
                        try (InputStream in = conn.getInputStream()) {
                            body = readAll(in);
                        }
                        LogHelper.debug(TAG, url + " -> " + body);
                        // An empty body parses to null and is reported below as "-2".
                        final T data = gson.fromJson(body, type);
                        if (data == null) {
                            deliverFail(callback, "-2", "empty answer");
                            return;
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(data);
                            }
                        });
                        return;
                    } catch (com.google.gson.JsonParseException e) {
                        deliverFail(callback, "-2", String.valueOf(e.getMessage()));
                        return;
                    } catch (Exception e) {
                        // Connection and I/O errors fall through to the next attempt.
                        failMsg = String.valueOf(e);
                    }
                }
                deliverFail(callback, failCode, failMsg);
            }
        }).start();
    }

    /**
     * Failures are also posted to the main thread, so callers never get a callback on the worker
     * thread.
     */
    private static void deliverFail(final NetCallback<?> callback, final String code, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(code, msg);
            }
        });
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // Bytes are collected first and decoded once, so a multi-byte UTF-8 character split across
        // two 4096-byte reads still decodes correctly.
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
