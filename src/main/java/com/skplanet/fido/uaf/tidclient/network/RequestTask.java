/*
 * Performs one HTTP request on a ServerConnection worker thread and hands the outcome back to the
 * main thread. It logs the request, opens an HttpURLConnection with 10-second timeouts and
 * redirects turned off, and adds the optional User-Agent and the caller's headers. It writes the
 * body if there is one, then reads the status, response headers and body text. Success and HTTP
 * error statuses alike are posted as a ResponseNotifier, while a MalformedURLException or
 * IOException posts the matching notifier instead. The ResultCallback is therefore always invoked
 * on the main looper, never on the worker thread.
 */
package com.skplanet.fido.uaf.tidclient.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RequestTask implements Runnable {

	final String uri;
	final String method;
	final HashMap headers;
	final String body;
	final ResultCallback callBack;
	final Object tag;
	final ServerConnection serverConnection;

	RequestTask(final ServerConnection serverConnection, final String uri, final String method, final HashMap headers
			, final String body, final ResultCallback callBack, final Object tag) {
		this.serverConnection = serverConnection;
		this.uri = uri;
		this.method = method;
		this.headers = headers;
		this.body = body;
		this.callBack = callBack;
		this.tag = tag;
	}

	@Override
	public void run() {

		StringBuilder sb = new StringBuilder();

		// The decoded form is used only for the log. If decoding fails, the log shows the raw uri
		// twice, and the request itself always uses the undecoded uri.
		String decode = uri;
		try {
			decode = URLDecoder.decode(uri, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// keep the undecoded uri for logging
		}
		sb.append("method").append(" : ").append(method).append("\n")
		  .append("url").append(" : ").append(uri).append("\n")
		  .append("url(Decode)").append(" : ").append(decode).append("\n")
		  .append("header").append(" : ").append(headers != null ? headers.toString() : "").append("\n")
		  .append("Body").append(" : ").append(body);

		DebugLog.logChunked(ServerConnection.TAG, sb.toString());

		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(uri);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod(method);
			// Both the connect and read timeouts are 10000 ms. A timeout surfaces as an
			// IOException and is handled by IoExceptionNotifier.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setDoInput(true);
			// With redirects off, a 302 reaches the status check below instead of being followed.
			// Other 3xx statuses take the body-reading branch.
			urlConnection.setInstanceFollowRedirects(false);
			// userAgent is read when the task runs, not when it is queued, so a setUserAgent call
			// made before then still applies.
			if (!TextUtils.isEmpty(serverConnection.userAgent)) {
				urlConnection.setRequestProperty("User-Agent", serverConnection.userAgent);
			}

			if (headers != null) {
				Set<String> keys = headers.keySet();
				for (String key : keys) {
					// The raw map's values are cast to String, so a non-String value would throw
					// ClassCastException. addRequestProperty appends rather than replaces, so a
					// User-Agent key in the map adds a second value.
					String value = (String) headers.get(key);
					DebugLog.logDebug(key + " " + value);
					urlConnection.addRequestProperty(key, value);
				}
			}

			// Output is enabled only when there is a body. ServerConnection's GET and DELETE
			// helpers pass null, so they send no request body.
			if (body != null) {
				urlConnection.setDoOutput(true);
				OutputStream os = urlConnection.getOutputStream();
				try {
					// String.getBytes() with no argument encodes in the platform default charset.
					os.write(body.getBytes());
					os.flush();
				} finally {
					os.close();
				}
			}

			int resultCode = urlConnection.getResponseCode();
			Map<String, List<String>> respHeaders = urlConnection.getHeaderFields();

			String message = "";
			// redirects are not followed; the target location is handed back instead
			if (resultCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				message = urlConnection.getHeaderField("Location");
			} else {
				StringBuilder responseBuilder = new StringBuilder();
				InputStream inputStream;
				// HttpURLConnection returns a non-null error stream for error statuses, so 4xx and
				// 5xx bodies are read from it instead of making getInputStream throw.
				if (urlConnection.getErrorStream() != null) {
					inputStream = urlConnection.getErrorStream();
				} else {
					inputStream = urlConnection.getInputStream();
				}
				BufferedReader responseReader = new BufferedReader(new InputStreamReader(inputStream));
				String responseLineString;
				try {
					// readLine drops line terminators, so a multi-line body comes back as one
					// string with no newlines.
					while ((responseLineString = responseReader.readLine()) != null) {
						responseBuilder.append(responseLineString);
					}
				} finally {
					responseReader.close();
				}
				message = responseBuilder.toString();
			}
			urlConnection.disconnect();

			DebugLog.logDebug("Code : " + resultCode + " [ " + urlConnection.getRequestMethod() + "] " );
			DebugLog.logDebug("Response : " + message);
			
			// The result is marshalled onto the main looper so the callback can touch UI objects.
			new Handler(Looper.getMainLooper()).post(new ResponseNotifier(this, resultCode, respHeaders, message));
		} catch (MalformedURLException e) {
			DebugLog.logError(e.getLocalizedMessage());
			new Handler(Looper.getMainLooper()).post(new MalformedUrlNotifier(this, e));
		} catch (IOException e) {
			DebugLog.logException(e.getMessage(), e);
			new Handler(Looper.getMainLooper()).post(new IoExceptionNotifier(this, e));
		} finally {
			// This disconnect also runs on the exception paths, where the one inside the try was
			// skipped.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
