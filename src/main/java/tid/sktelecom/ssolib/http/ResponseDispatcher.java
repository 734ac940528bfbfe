/*
 * Routes request outcomes to a ResponseCallback through an Android Handler. A sender posts a
 * Message whose what is one of the RES_RESULT constants and whose obj is a response string or an
 * ErrorInfo. handleMessage then invokes the matching callback method on the handler's thread.
 */
package tid.sktelecom.ssolib.http;

import android.os.Handler;
import android.os.Message;

import tid.sktelecom.ssolib.common.SsoLog;

public class ResponseDispatcher {

    private static final int RES_RESULT_OK = 2001;
    private static final int RES_RESULT_ERROR_FAIL = 2002;
    private static final int RES_RESULT_ERROR_SSL_VERIFY_FAIL = 2003;

    private ResponseCallback callback;

    public ResponseDispatcher(ResponseCallback responseCallback) {
        this.callback = responseCallback;
    }


    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates the dispatcher, and callbacks run on that thread; that thread must have a Looper.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SsoLog.debug("what=" + msg.what);
            // Messages with any other what value are ignored; obj must match the type each case
            // casts to, or a ClassCastException is thrown.
            switch (msg.what) {
                case RES_RESULT_OK: {
                    ResponseDispatcher.this.callback.onResult("OK", (String) msg.obj);
                    break;
                }
                case RES_RESULT_ERROR_SSL_VERIFY_FAIL: {
                    ResponseCallback.ErrorInfo result = (ResponseCallback.ErrorInfo) msg.obj;
                    // The "SSL_VERIFY_FAIL" string is what makes notifyError pick the SSL error
                    // code instead of the network error.
                    ResponseDispatcher.this.callback.notifyError("SSL_VERIFY_FAIL", result);
                    break;
                }
                case RES_RESULT_ERROR_FAIL: {
                    ResponseCallback.ErrorInfo result = (ResponseCallback.ErrorInfo) msg.obj;
                    ResponseDispatcher.this.callback.notifyError("FAIL", result);
                    break;
                }
            }
        }
    };
}
