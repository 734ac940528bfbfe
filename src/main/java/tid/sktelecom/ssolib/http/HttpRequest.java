/*
 * Runs one HTTP or HTTPS call per instance on its own worker thread and hands the result to a
 * caller-supplied dispatcher handler. request() resolves the URL, optionally shows a loading view,
 * then starts a thread that prepares a Looper, builds messageHandler on it and posts MESSAGE_SEND
 * to itself. That message runs sendRequest(), which encodes the params filled by addParams(),
 * makes the call and posts a RESPONSE_* message back to the same handler. The handler forwards it
 * to the dispatcher and calls shutdown(), which releases the connection, params and loading view
 * and quits the looper so the thread ends.
 */
package tid.sktelecom.ssolib.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.LoadingView;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.http.ResponseCallback.ErrorInfo;
import tid.sktelecom.ssolib.manager.ChainTrustManager;

public class HttpRequest {

    /**
     * Size of the buffers wrapped around the request output stream and the response reader.
     */
    private static final int BUFFER_SIZE = 8192;
    // message codes passed through the request looper and to the dispatcher
    private static final int MESSAGE_SEND = 1001;
    /**
     * These codes are handled by messageHandler and then reposted unchanged as Message.what to the
     * dispatcher's handler, so the dispatcher has to test for these same values.
     */
    private static final int RESPONSE_SUCCESS = 2001;
    private static final int RESPONSE_ERROR = 2002;
    private static final int RESPONSE_CERT_ERROR = 2003;

    /**
     * Set by sendRequest() on the worker thread and closed and cleared by disconnect2().
     */
    private URLConnection connection = null;
    /**
     * Counter shared by all instances; nextSeq() pre-increments it, so the first request gets
     * 10001.
     */
    private static int connectionSeq = 10000;
    /**
     * Non-null from the first request() until shutdown(); while it is set, request() will not
     * start another call.
     */
    private Thread thread = null;
    /**
     * looper and messageHandler are both created on the worker thread inside run(); shutdown()
     * quits the looper.
     */
    Looper looper = null;
    Handler messageHandler = null;
    private Context context = null;
    /**
     * Filled by addParams() before request(); disconnect2() empties it and sets it to null after
     * the call.
     */
    private HashMap<String, Object> params = new HashMap<>();
    /**
     * Set by cancel(); when messageHandler sees it on any message it shuts down without sending or
     * forwarding anything.
     */
    boolean stopRequested = false;
    private LoadingView  loadingPopup = null;
    private boolean showLoadingPopup = false;
    /**
     * Per-request number taken from nextSeq() when the worker starts, used only to tag log lines.
     */
    int connSeq = 0;

    /**
     * HttpRequest 생성자 함수
     * @param context 상위 Activity의 Context
     */
    public HttpRequest(Context context) {
        this.context = context;
    }

    /**
     * Builds a form-encoded string from params. A plain value becomes key=value, while a Map value
     * is flattened so each of its entries is appended under its own key and the outer key is
     * dropped. Values go through String.valueOf and encode(), and order follows HashMap iteration.
     * Example: {a:"x y", m:{b:"z"}} gives a=x+y and b=z joined by '&' in some order; empty params
     * give an empty string.
     */
    private String buildQuery(SendType sendType) {
        StringBuilder sbParams = new StringBuilder();
        Set<String> keys = this.params.keySet();
        for (String key : keys) {

            if(!(this.params.get(key) instanceof Map)){
                sbParams.append(key + "=" + encode(String.valueOf(this.params.get(key))) + "&");  // key=value
            }else{
                Map map = (Map) this.params.get(key);
                Set<String> paramKeys =  map.keySet();

                for(String k:paramKeys){
                    sbParams.append(k + "=" + encode(String.valueOf(map.get(k))) + "&");
                }
            }
        }

        // Removes the '&' appended after the last pair; skipped when nothing was appended.
        if (sbParams.length() > 0) {
            sbParams.setLength(sbParams.length() - 1);
        }
        String send = sbParams.toString();
        return send;
    }

    /**
     * URL-encodes as UTF-8, so a space becomes '+'; UTF-8 is a charset every Java platform must
     * support, and the catch falls back to the raw value.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Makes the call synchronously on the worker thread and posts one RESPONSE_* message to
     * messageHandler on each path, success or failure; the finally block then releases the
     * connection, params and loading view.
     */
    final void sendRequest(String img5_api, SendType sendType) {
        String urlParams = "";
        String send = null;
        try {

            // Holds whichever HTTP method the switch below picks, not only GET.
            String SEND_METHOD_GET = "GET";


            // GET, DELETE and any other type put the query in the URL, which ends in a bare '?'
            // when params are empty. POST and PUT send the query as the body, and JSON sends
            // params serialized by JsonUtil as a POST body.
            switch (sendType) {
                case SEND_TYPE_GET:
                    urlParams = buildQuery(sendType);
                    img5_api = img5_api + "?" + urlParams;
                    SEND_METHOD_GET = "GET";
                    break;
                case SEND_TYPE_DELETE:
                    urlParams = buildQuery(sendType);
                    img5_api = img5_api + "?" + urlParams;
                    SEND_METHOD_GET = "DELETE";
                    break;
                case SEND_TYPE_JSON:
                    send = getJsonParams();
                    SEND_METHOD_GET = "POST";
                    break;
                case SEND_TYPE_PUT:
                    send = buildQuery(sendType);
                    SEND_METHOD_GET = "PUT";
                    break;
                case SEND_TYPE_POST:
                    send = buildQuery(sendType);
                    SEND_METHOD_GET = "POST";
                    break;
                default:
                    urlParams = buildQuery(sendType);
                    img5_api = img5_api + "?" + urlParams;
                    SEND_METHOD_GET = "GET";
                    break;

            }

            URL url = new URL(img5_api);

            // For HTTPS a fresh TLS context is built per request with a ChainTrustManager checking
            // certificates, while host names go through the platform's default verifier.
            if( url.getProtocol() != null && url.getProtocol().equalsIgnoreCase("https")) {
                TrustManager[] certs = null;
                certs = new TrustManager[]{
                        new ChainTrustManager()
                };

                SSLContext context = null;

                context = SSLContext.getInstance("TLS");
                context.init(null, certs, null);
                HttpsURLConnection https = null;
                https = (HttpsURLConnection) url.openConnection();
                https.setSSLSocketFactory(context.getSocketFactory());
                https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());


                https.setRequestMethod(SEND_METHOD_GET);
                connection = https;
            }else {
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod(SEND_METHOD_GET);
                connection = http;
            }


            // Headers, timeouts and doOutput must all be set before the first getOutputStream() or
            // getInputStream(), because the connection is opened there. Connect and read each time
            // out after DefaultConstants.timeoutMillis.
            if (connection != null) {
                connection.setRequestProperty("Connection", "Close");
                connection.setConnectTimeout(DefaultConstants.timeoutMillis);
                connection.setReadTimeout(DefaultConstants.timeoutMillis);
                connection.setRequestProperty( "Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                connection.setRequestProperty("User-Agent", userAgent());
                connection.setUseCaches(false);

                // Only POST, PUT and JSON set send, so only they write a body; setDoOutput(true)
                // must come before getOutputStream().
                if (send != null) {
                    SsoLog.debug(send);
                    connection.setRequestProperty("Content-Length", String.valueOf(send.getBytes().length));
                    connection.setDoOutput(true);

                    OutputStream dos = new BufferedOutputStream(connection.getOutputStream(),BUFFER_SIZE);
                    dos.write(send.getBytes("UTF-8"));
                    dos.close();
                }else {
                    SsoLog.debug("read prepare...setDoInput");
                    connection.setDoInput(true);
                }

                // HttpURLConnection.getInputStream() throws for HTTP error statuses, so those
                // responses end in the catch block as RESPONSE_ERROR. Lines are joined without
                // their line breaks.
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"), BUFFER_SIZE);
                String line;
                String result = "";
                while ((line = rd.readLine()) != null) {
                    result += line;
                }
                rd.close();
                SsoLog.info("requestChatMessage strUrl=" + img5_api + ", result=" + result);
                Message msg = null;
                // JSON requests succeed only if the trimmed body starts with '{' and ends with
                // '}'; anything else, such as an HTML page or a JSON array, becomes
                // RESPONSE_ERROR. Other types pass the untrimmed text on as success.
                if(SendType.SEND_TYPE_JSON==sendType) {
                    String resultStr = result.trim();
                    SsoLog.debug("API Result = " + resultStr);

                    if (resultStr.startsWith("{") && resultStr.endsWith("}")) {
                        msg = messageHandler.obtainMessage(RESPONSE_SUCCESS, resultStr);
                    } else {
                        ErrorInfo info = new ErrorInfo(new Exception("Result is not JSON Format"), img5_api);
                        msg = messageHandler.obtainMessage(RESPONSE_ERROR, info);
                    }
                }else {
                    msg = messageHandler.obtainMessage(RESPONSE_SUCCESS, result);
                }
                messageHandler.sendMessage(msg);
            }else {
                ErrorInfo info = new ErrorInfo(new Exception("Connection is null. \uBE44\uC815\uC0C1 \uC811\uC18D."), img5_api);
                Message msg = messageHandler.obtainMessage(RESPONSE_ERROR, info);
                messageHandler.sendMessage(msg);
            }

        } catch (Exception e) {

            SsoLog.warn("conn_seq["+connSeq+"] execute exception="+e.toString());
            ErrorInfo info = new ErrorInfo(e, img5_api);

            // The direct cause's class must equal CertificateException exactly; a subclass, a
            // deeper-nested cause or a top-level certificate error is reported as a plain
            // RESPONSE_ERROR.
            if(e.getCause()!=null && e.getCause().getClass().equals(CertificateException.class)) {
                messageHandler.sendMessage(messageHandler.obtainMessage(RESPONSE_CERT_ERROR, info));
            }else{
                messageHandler.sendMessage(messageHandler.obtainMessage(RESPONSE_ERROR, info));
            }
        } finally {
            // Runs on every path; shutdown() calls disconnect2() again afterwards, and its null
            // checks make the second call do nothing.
            disconnect2();
        }
    }

    /**
     * Static and synchronized, so workers of different instances never get the same number.
     */
    static synchronized int nextSeq() {
        connectionSeq++;
        return connectionSeq;
    }

    /**
     * Serializes the whole params map, nested values included, as the body for SEND_TYPE_JSON.
     */
    private String getJsonParams() {
        return JsonUtil.toJson(params);
    }

    private String userAgent() {
        // Returns an empty string, so the User-Agent header is sent with an empty value.
        String userAgent = "";
        SsoLog.debug("user-agent=" + userAgent);
        return userAgent;
    }

    /**
     * Closes the connection, empties and drops params, and dismisses the loading view. Each step
     * is null-checked so repeat calls are no-ops, and the two try blocks mean a failure while
     * closing the connection is logged and the loading view is still dismissed.
     */
    private synchronized void disconnect2() {

        try {
            if (connection != null) {

                // Both branches reach HttpURLConnection.disconnect(), since HttpsURLConnection
                // extends it.
                if(connection instanceof HttpsURLConnection){
                    ((HttpsURLConnection)connection).disconnect();
                }else{
                    ((HttpURLConnection)connection).disconnect();
                }

                connection = null;
            }
            if (params != null) {
                params.clear();
                params = null;
            }
        } catch (Exception e) {
            SsoLog.debug("disconnect exception=" + e.toString());
        }

        try {
            if(loadingPopup!=null) {
                SsoLog.debug("disconnect stop loadingPopup...");
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }catch(Exception e){
            SsoLog.debug("disconnect stop loadingPopup exception=" + e.toString());
        }
    }

    final void shutdown() {
        disconnect2();
        // Quitting the looper makes Looper.loop() in the worker's run() return, which ends the
        // thread.
        if (looper != null) {
            looper.quit();
            looper = null;
            thread = null;
        }
    }

    /**
     * 서버에 요청 진행 중단
     *
     * <dl>
     * <dt>상세설명</dt>
     * <dd>HttpRequest.request()의 호출된 후 서버에 요청이 완료되기전에 호출하면 요청 진행이 취소된다.</dd>
     * </dl>
     *
     */
    public void cancel() {
        // Only a flag: an in-flight connection is not interrupted; its result message is dropped
        // and shutdown() runs instead of forwarding.
        stopRequested = true;
    }

    /**
     * HttpRequest param 세팅
     * @param json Request를 위하여 HttpRequest의 HashMap에 Param을 세팅한다.
     * @return void
     *
     */
    public void addParams(String json) {
        // Copies each top-level member of the parsed JSON into params, replacing any value already
        // stored under that key; buildQuery flattens a member only if JsonUtil gave it as a Map.
        Map map = JsonUtil.fromJson(json,Map.class);
        Set<String> keySet = map.keySet();

        for(String key:keySet){
            this.params.put(key,map.get(key));
        }
    }

    /**
     * 서버에 JSON 전송
     * @param api request 전송하는 서버에 대한 URL string
     * @param sendType request Type
     * @param dispatcher response에 대하여 요청 객체에 return 할수 있는 handler
     *
     */
    public void request(final String api, final SendType sendType, final ResponseDispatcher dispatcher) {

        String img5_api = api;
        // Anything starting with "http", https included, is used as is; a relative path such as
        // "/x" is prefixed with DefaultConstants.getHostUrl().
        if (!img5_api.startsWith("http")) {
            img5_api = DefaultConstants.getHostUrl()  +img5_api;
        }
        final String img5_url = img5_api;
        // One call per instance: while thread is set, later calls only log and return.
        if (thread == null) {

            // The loading view appears only if setShowLoadingPopup(true) was called first and the
            // context is an Activity; it is shown on the calling thread.
            if(showLoadingPopup){
                try {
                    if(context!=null && context instanceof Activity){
                        loadingPopup = new LoadingView(context);
                        if(loadingPopup!=null) {
                            loadingPopup.show();
                        }
                    }
                } catch (Exception e) {
                    SsoLog.error(e.getMessage());
                }
            }

            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Must precede new Handler() so the handler binds to this worker's queue
                    // rather than the caller's.
                    Looper.prepare();

                    connSeq = nextSeq();

                    looper = Looper.myLooper();

                    messageHandler = new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            super.handleMessage(message);

                            SsoLog.debug("conn_seq[" + connSeq + "] what=" + message.what + ", mStopRequest=" + stopRequested);

                            // Checked before every message, so a cancel before MESSAGE_SEND is
                            // handled skips the network call, and a cancel during the call drops
                            // its result.
                            if (stopRequested) {
                                shutdown();
                                return;
                            }

                            // Success carries the response String in obj and both error codes
                            // carry an ErrorInfo; all are reposted with the same what and obj, so
                            // the dispatcher handles them on its own handler's thread.
                            switch (message.what) {
                                case RESPONSE_SUCCESS:
                                case RESPONSE_ERROR:
                                    if (dispatcher != null && dispatcher.handler!=null) {
                                        Message msg = dispatcher.handler.obtainMessage(message.what,message.obj);
                                        dispatcher.handler.sendMessage(msg);
                                    }
                                    shutdown();
                                    break;
                                case RESPONSE_CERT_ERROR:
                                    if (dispatcher != null && dispatcher.handler!=null) {
                                        Message msg = dispatcher.handler.obtainMessage(message.what,message.obj);
                                        dispatcher.handler.sendMessage(msg);
                                    }
                                    shutdown();
                                    break;
                                case MESSAGE_SEND:
                                    // Runs the call on this worker; the RESPONSE_* message it
                                    // posts is queued back here and handled in a later pass of
                                    // this method.
                                    sendRequest(img5_url, sendType);
                                    break;
                            }
                        }
                    };

                    // Queued before Looper.loop() starts, so it is the first message the loop
                    // handles.
                    messageHandler.sendEmptyMessage(MESSAGE_SEND);
                    Looper.loop();
                }
            });
            thread.setName("SSOTick");
            thread.start();
        } else {
            SsoLog.debug("SSO does not support REUSE.");
        }

    }

    /**
     * 서버 JSON 전송 작업중 로딩 팝업 표시 여부 설정
     * @param flag 화면에 로딩 팝업 표시 여부
     * @return void
     *
     */
    public void setShowLoadingPopup(boolean flag){
        // Read by request(), so it has to be set before that call.
        this.showLoadingPopup = flag;
    }

    /**
     * JSON is the only type whose response must look like a JSON object to count as success.
     */
    public enum SendType {
        SEND_TYPE_GET,
        SEND_TYPE_POST,
        SEND_TYPE_PUT,
        SEND_TYPE_DELETE,
        SEND_TYPE_JSON
    }
}
