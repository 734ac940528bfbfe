/*
 * Sends HTTP requests from one lazily created shared instance. The get, post and delete methods
 * pick the method and default headers and pass them to doRequest, which queues a RequestTask on a
 * cached thread pool. That task reports its result through ResultCallback on the main looper. The
 * package-visible userAgent field is read by RequestTask when it runs. loadUrlImage works
 * separately: it uses a new thread per call and invokes its callback on that background thread.
 */
package com.skplanet.fido.uaf.tidclient.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerConnection {

	static final String TAG = "ServerConnection";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String ACCEPT = "Accept";
	private static final String JSON_ACCEPT = "application/json; charset=utf-8";
	private static final String FIDO_CONTENT_TYPE = "application/fido+uaf; charset=utf-8";
	private static final String FIDO_ACCEPT = "application/fido+uaf";
	private static ServerConnection Instance;
	
	private final String GET = "GET";
	private final String POST = "POST";
	private final String DELETE = "DELETE";
	private final String USER_AGENT = "User-Agent";
	String userAgent;

	private final int TIME_OUT = 10000;

	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	private Handler mainLooperHandler = new Handler(Looper.getMainLooper());

	/**
	 * Every call queues a new task. The cached pool reuses idle threads or creates new ones, so
	 * requests run concurrently and their callbacks may arrive in any order.
	 */
	private void doRequest(final String method, final String uri,
			final HashMap<String, String> headers, final String body,
			final ResultCallback callBack, final Object tag) {
		threadPool.execute(new RequestTask(this, uri, method, headers, body, callBack, tag));
	}
	
	/**
	 * A new map is built on each call, so a caller may add headers without affecting other
	 * requests.
	 */
	public static HashMap<String, String> getFidoUafHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put(CONTENT_TYPE, FIDO_CONTENT_TYPE);
		headers.put(ACCEPT, FIDO_ACCEPT);
		return headers;
	}

	public static ServerConnection getInstance() {
		if (Instance == null)
			Instance = new ServerConnection();
		return Instance;
	}
	
	/**
	 * This sets Content-Type, not Accept, to the JSON value. It is the default header set for get
	 * and delete.
	 */
	public static HashMap<String, String> getJsonAcceptHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put(CONTENT_TYPE, JSON_ACCEPT);
		return headers;
	}

	public void delete(String uri, Object tag, ResultCallback callBack) {
		doRequest(DELETE, uri, getJsonAcceptHeaders(), null, callBack, tag);
	}

	public void get(String uri, Object tag, ResultCallback callBack) {
		doRequest(GET, uri, getJsonAcceptHeaders(), null, callBack, tag);
	}

	public void get(String uri, HashMap<String, String> headers, Object tag, ResultCallback callBack) {
		doRequest(GET, uri, headers, null, callBack, tag);
	}

	/**
	 * The callback runs on the new background thread, not the main thread. A decoded bitmap is
	 * passed with true and the status code. An IOException, which getInputStream throws for error
	 * statuses, gives false with NETWORK_ERROR's code and a null bitmap.
	 * BitmapFactory.decodeStream yields null for undecodable data, and that case still reports
	 * true.
	 */
	public void loadUrlImage(final String url, final ResultLoadImageCallback callback) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoInput(true);
					conn.connect();

					int statusCode = conn.getResponseCode();
					InputStream in = conn.getInputStream();
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}

					callback.onResponse(true, statusCode, bitmap, null);
				} catch (IOException e) {
					DebugLog.logException(e.getLocalizedMessage(), e);
					callback.onResponse(false, AuthenticatorStatus.NETWORK_ERROR.getCode(), null, null);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * This overload sends the body with the FIDO UAF content type and accept headers. The next
	 * overload sends only the caller's headers.
	 */
	public void post(String uri, String json, Object tag, ResultCallback callBack) {
		doRequest(POST, uri, getFidoUafHeaders(), json, callBack, tag);
	}

	public void post(String uri, HashMap<String, String> headers, String json, Object tag, ResultCallback callBack) {
		doRequest(POST, uri, headers, json, callBack, tag);
	}

	public void setUserAgent(String userAgent) {
		this.userAgent  = userAgent;
	}
}
