/*
 * Performs one HTTP request per fetch call on a new thread. It hands the outcome back on the main
 * thread through a Handler bound to the main Looper. A completed exchange of any status reaches
 * the callback's onResponse with status, headers and body. An exception from connecting or reading
 * reaches onError instead.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * GETs a URL on a worker thread without following redirects, and reports on the main thread.
 */
public class UrlFetcher {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void fetch(final String url, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Redirects are not followed, so a 3xx status reaches the callback as is, with
                    // its headers.
                    conn.setInstanceFollowRedirects(false);
                    // Locals are final because the anonymous Runnable posted below reads them.
                    final int status = conn.getResponseCode();
                    final Map<String, List<String>> headers = conn.getHeaderFields();
                    // From status 400 up, the body comes from the error stream. If that stream is
                    // null, the body stays empty.
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (in != null) {
                        try {
                            byte[] buf = new byte[4096];
                            // read returns -1 at the end of the stream, which ends the loop.
                            for (int n; (n = in.read(buf)) > 0; ) {
                                out.write(buf, 0, n);
                            }
                        } catch (Exception readError) {
                            // A failed read drops the connection and rethrows, so the outer catch
                            // reports the error through onError.
                            conn.disconnect();
                            throw readError;
                        } finally {
                            in.close();
                        }
                    }
                    final byte[] body = out.toByteArray();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(status, headers, body);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
