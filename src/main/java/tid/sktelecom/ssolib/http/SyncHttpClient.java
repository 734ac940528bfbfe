/*
 * Performs a blocking POST request. Callers set the URL and parameters, then requestSync starts a
 * RequestTask on the main thread and waits on a lock until the task's background work fills the
 * shared response. The url, params, connection, response and done fields are shared between the
 * calling thread and the task thread, and done is read and written only under lock. After each
 * request the task clears url and params, so both must be set again before the next call.
 */
package tid.sktelecom.ssolib.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.manager.ChainTrustManager;
import tid.sktelecom.ssolib.model.HttpSyncResponse;

public class SyncHttpClient {

    private Context context = null;
    private URLConnection connection = null;
    private String url;
    private HashMap<String, Object> params = null;
    private Object lock = new Object();
    /**
     * Set false before the task starts and true in the task's finally block; the while loop around
     * wait guards against spurious wakeups.
     */
    private boolean done;
    /**
     * A fresh object is created on each requestSync call; the task writes into it, and the caller
     * gets that same instance back after the wait.
     */
    private HttpSyncResponse response;

    public SyncHttpClient(Context context) {
        this.context = context;
    }

    private String toParamsJson() {
        return JsonUtil.toJson(params);
    }

    private String getUserAgent() {
        // Always empty, so the User-Agent header is sent with no value.
        String header = "";

        SsoLog.debug("user-agent=" + header);
        return header;
    }

    public HttpSyncResponse requestSync() {
        response = new HttpSyncResponse();
        // Starting at "FAIL" means an early return, or a task that never sets a code, reports
        // failure.
        response.setResultCode("FAIL");

        if (url == null) {
            // With no URL, no task starts and the call returns "FAIL" at once.
            return response;
        }

        done = false;

        // The task is always started from the main thread: directly when already on it, otherwise
        // by posting to the main Looper; either way the current thread then blocks below.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new RequestTask().execute(new String[]{url, toParamsJson()});
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // url and params are read when the posted runnable runs, not at the moment
                    // requestSync was called.
                    new RequestTask().execute(new String[]{url, toParamsJson()});
                }
            });
        }

        // block until the request task signals completion
        try {
            synchronized (lock) {
                while (!done) {
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            // On interrupt the wait ends early and the response is returned with whatever code it
            // holds then, "FAIL" unless the task already set another.
            SsoLog.warn(e.toString());
        }

        return response;
    }

    public void addParams(String json) {
        // Parses the JSON object into a map and merges every key into params, which is created on
        // first use; a key already present is overwritten by the newer value.
        Map<String, String> map = JsonUtil.fromJson(json, Map.class);
        Set<String> keys = map.keySet();
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        for (String key: keys) {
            Object value = map.get(key);
            params.put(key, value);
        }
    }

    public void setUrl(String url) {
        // Any URL starting with "http", including "https", is used as is; anything else is a path
        // appended to the host URL, e.g. "/api/x" becomes the host URL followed by "/api/x".
        if (url.startsWith("http")) {
            this.url = url;
        } else {
            this.url = DefaultConstants.getHostUrl() + url;
        }
    }

    private class RequestTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is always given a String array holding the URL and the parameter JSON, so
            // this cast holds.
            return performRequest((String[]) params);
        }

        protected String performRequest(String... params) {
            String urlString;
            if (params.length == 2) {
                urlString = params[0];
            } else {
                return null;
            }

            String message = params[1];

            StringBuilder oResult = new StringBuilder();

            try {
                URL url = new URL(urlString);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(DefaultConstants.timeoutMillis);
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", getUserAgent());
                urlConnection.setUseCaches(false);

                String strResponse = "";

                // HTTPS connections get a socket factory from a TLS context whose certificate
                // checks use ChainTrustManager; plain HTTP keeps the default connection; both use
                // POST.
                if (urlString.startsWith("https://")) {
                    TrustManager[] trustAllCerts = new TrustManager[]{new ChainTrustManager()};

                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustAllCerts, null);
                    HttpsURLConnection urlc = (HttpsURLConnection) urlConnection;
                    urlc.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlc.setRequestMethod("POST");
                    connection = urlc;
                } else {
                    HttpURLConnection urlc = (HttpURLConnection) urlConnection;
                    urlc.setRequestMethod("POST");

                    connection = urlc;
                }

                if (connection != null) {
                    connection.setRequestProperty("Connection", "Close");
                    connection.setConnectTimeout(DefaultConstants.timeoutMillis);

                    if (message != null) {
                        SsoLog.debug(message);

                        connection.setRequestProperty("Content-Length", String.valueOf(message.getBytes().length));
                        // setDoOutput has to be set before getOutputStream; writing and closing
                        // the body sends the request.
                        connection.setDoOutput(true);
                        BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
                        bos.write(message.getBytes("UTF-8"));
                        bos.close();
                    } else {
                        SsoLog.debug("read prepare...setDoInput");
                        connection.setDoInput(true);
                    }

                    // Reads the whole body line by line; line breaks are dropped, so a multi-line
                    // body is joined into one string.
                    BufferedReader oBufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String oRecvLine = "";

                    while ((oRecvLine = oBufferedReader.readLine()) != null) {
                        oResult.append(oRecvLine);
                    }

                    oBufferedReader.close();

                    SsoLog.info("requestChatMessage strUrl=" + urlString + ", serverResponse=" + oResult.toString());
                    strResponse = oResult.toString().trim();
                    String strResult = strResponse;

                    SsoLog.debug("API Result = " + strResult);
                    // Only a trimmed body that starts with "{" and ends with "}" counts as success
                    // and is stored, e.g. "{\"a\":1}" gives "OK", while an empty body or an HTML
                    // page gives "FAIL".
                    if (strResult != null && strResult.startsWith("{") && strResult.endsWith("}")) {
                        response.setResultCode("OK");
                        response.setResult(strResult);
                    } else {
                        response.setResultCode("FAIL");
                    }

                } else {
                    response.setResultCode("FAIL");
                }

            } catch (Exception e) {
                SsoLog.warn(e.toString());

                // Only an exception whose direct cause has exactly the class CertificateException,
                // not a subclass, becomes "SSL_VERIFY_FAIL"; any other failure, including an HTTP
                // error status thrown from getInputStream, becomes "FAIL".
                if (e.getCause() != null && e.getCause().getClass().equals(CertificateException.class)) {
                    SsoLog.error("server ssl check fail");
                    response.setResultCode("SSL_VERIFY_FAIL");
                } else {
                    response.setResultCode("FAIL");
                }

            } finally {
                // done is signalled before resources are released, so the waiting caller may
                // resume while the connection is still closing and url and params are being
                // cleared.
                synchronized(lock) {
                    done = true;
                    lock.notifyAll();
                }
                releaseResources();
            }

            // The raw body is the task's result, but this class does not override onPostExecute;
            // callers read the outcome from response instead.
            return oResult.toString();
        }

        /**
         * Disconnects the connection and clears the outer url and params fields; synchronized on
         * the task instance, and any exception here is only logged.
         */
        private synchronized void releaseResources() {
            try {
                if (connection != null) {
                    if (connection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) connection).disconnect();
                    } else {
                        ((HttpURLConnection) connection).disconnect();
                    }
                    connection = null;
                }

                if (params != null) {
                    params.clear();
                    params = null;
                }

                if (url != null) {
                    url = null;
                }
            } catch(Exception e) {
                SsoLog.debug("disconnect exception=" + e.toString());
            }
        }

    }
}
