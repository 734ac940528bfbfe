/*
 * Bridges JavaScript in a WebView to the UAF operation classes. Each page call builds an Operation
 * through OperationFactory, records it in mOperation with a request code, and executes it. The
 * hosting activity must then pass its activity result to setResult, which checks the request code
 * and hands the data to the pending operation. The operation reports back through
 * mOperationCallback, which calls the page's named completion or error function by loading a
 * javascript: URL on the UI thread.
 */
package com.skplanet.fido.uaf.tidclient;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.skplanet.fido.uaf.tidclient.operataion.AuthenticateOperation;
import com.skplanet.fido.uaf.tidclient.operataion.DeregisterOperation;
import com.skplanet.fido.uaf.tidclient.operataion.Operation;
import com.skplanet.fido.uaf.tidclient.operataion.OperationCallback;
import com.skplanet.fido.uaf.tidclient.operataion.OperationFactory;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;

public class WebViewInterface extends Activity
{
    private final static String TAG = WebViewInterface.class.getSimpleName();
    /**
     * Starts at 0xff, which no operation uses, so setResult rejects every result until the page
     * has started an operation.
     */
    private int mRequestCode = 0xff;
    private WebView mWebView;
    private Activity mActivity;
    private String mCompletionCallback;
    private String mErrorCallback;
    private String mDeviceInfo;
    /**
     * Read from the WebView once, at construction; later navigation does not change the origin
     * given to operations.
     */
    private String mOrigin;
    private Operation mOperation;
    private String mChannelBindings;
    /**
     * Only the five-argument constructor sets this, and getInstance calls the four-argument one,
     * so instances made there keep false.
     */
    private boolean mIsExplicit = false;

    private WebViewInterface(WebView view, Activity activity, String deviceInfo, String channnelBindings) {
        mWebView = view;
        mActivity = activity;
        mOrigin = view.getOriginalUrl();
        mDeviceInfo = deviceInfo;
        mChannelBindings = channnelBindings;

    }

    private WebViewInterface(WebView view, Activity activity, String deviceInfo, String channnelBindings,
            boolean isExplicit) {
        mWebView = view;
        mActivity = activity;
        mOrigin = view.getOriginalUrl();
        mDeviceInfo = deviceInfo;
        mChannelBindings = channnelBindings;
        mIsExplicit = isExplicit;
    }

    /**
     * Returns null instead of an instance when either the view or the activity is null.
     */
    public static WebViewInterface getInstance(WebView view, Activity activity,
            String deviceInfo, String channnelBindings)
    {
        if (activity == null || view == null) {
            return null;
        }
        return new WebViewInterface(view, activity, deviceInfo, channnelBindings);
    }

    @JavascriptInterface
    public void checkPolicy(String message, String cb)
    {
        DebugLog.logVerbose(TAG, "checkPolicy message: " + message + ", cb: " + cb);
        mErrorCallback = cb;

        AuthenticateOperation op = (AuthenticateOperation) OperationFactory.newAuthenticate(
        		mActivity, message, mOperationCallback, mIsExplicit);
        op.setOrigin(mOrigin);
        mOperation = op;
        // Request code 0 marks a policy check; the other calls use 1 for discover, 2, 3 and 5 for
        // Reg, Auth and Dereg, and 6 for notify.
        mRequestCode = 0;
        op.setRequestCode(mRequestCode).execute();
    }

    @JavascriptInterface
    public void discover(String completeCb, String errorCb)
    {
        DebugLog.logVerbose(TAG, "discover completionCallback: " + completeCb
                + ", errorCallback: " + errorCb);
        mCompletionCallback = completeCb;
        mErrorCallback = errorCb;
        mRequestCode = 1;
        mOperation = OperationFactory.newDiscover(mActivity, mOperationCallback, mIsExplicit);
        mOperation.setRequestCode(mRequestCode).execute();
    }

    @JavascriptInterface
    public String getDeviceInfo()
    {
        return mDeviceInfo;
    }

    @JavascriptInterface
    public void notifyUAFResult(int status, String message)
    {
        DebugLog.logVerbose(TAG, "" + "notifyUAFResult responseCode: " + status
                + ", uafResponse: " + message);
        mOperation = OperationFactory
                .newNotify(mActivity, message, status, mIsExplicit);
        mRequestCode = 6;
        mOperation.setRequestCode(mRequestCode).execute();
    }

    @JavascriptInterface
    public void processUAFOperation(String operation, String userName,
            String message, String completionCallback, String errorCallback)
    {
        DebugLog.logVerbose(TAG, "processUAFOperation message: " + message
                + ", completionCallback: " + completionCallback
                + ", errorCallback: " + errorCallback);
        mCompletionCallback = completionCallback;
        mErrorCallback = errorCallback;

        DeregisterOperation op = OperationFactory
                .newDeregister(mActivity, message, mChannelBindings, mOperationCallback, mIsExplicit);
        op.setUserName(userName);
        op.setOrigin(mOrigin);
        mOperation = op;

        // An operation string other than these three leaves mRequestCode at its previous value,
        // and a null string throws NullPointerException in the switch.
        switch (operation) {
        case "Reg":
            mRequestCode = 2;
            break;
        case "Auth":
            mRequestCode = 3;
            break;
        case "Dereg":
            mRequestCode = 5;
            break;
        }
        mOperation.setRequestCode(mRequestCode).execute();
    }

    /**
     * Makes text fit inside a single-quoted JavaScript string in a javascript: URL. A backslash
     * followed by a letter, digit, quote, backslash or slash is copied as an existing escape, so
     * "a\"b" stays as it is. A backslash before any other character is dropped, and a lone
     * trailing backslash becomes "\\\\". Quotes, line breaks and the line terminators U+2028 and
     * U+2029 would otherwise end the literal. A percent sign becomes \x25 so it cannot be read as
     * a percent-escape when the URL is loaded.
     */
    private static String toJsStringLiteralBody(String text)
    {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                if (Character.isLetterOrDigit(next) || next == '"' || next == '\\'
                        || next == '/' || next == '\'') {
                    sb.append('\\').append(next);
                    i += 2;
                    continue;
                }
                i++;
                continue;
            }
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '\'':
                sb.append("\\'");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '%':
                sb.append("\\x25");
                break;
            case '\u2028':
                sb.append("\\u2028");
                break;
            case '\u2029':
                sb.append("\\u2029");
                break;
            default:
                sb.append(c);
                break;
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Returns true only when requestCode matches the last operation started here and data carries
     * a "UAFIntentType" extra; otherwise the result is logged and dropped.
     */
    public boolean setResult(final int requestCode, int resultCode, Intent data)
    {
        if (mRequestCode != requestCode) {
            DebugLog.logWarning(TAG, "requestCode:" + requestCode + " is invalid");
            return false;
        } else {
            if (data == null || !data.hasExtra("UAFIntentType")) {
                DebugLog.logWarning(TAG, "data is invalid");
                return false;
            }

            mOperation.setResult(requestCode, resultCode, data);
        }

        return true;
    }

    /**
     * The page's callback functions are called through runOnUiThread, because JavascriptInterface
     * methods run off the UI thread and WebView may only be used on it.
     */
    OperationCallback mOperationCallback = new OperationCallback()
    {

        @Override
        public void onComplete(final String message)
        {
            if (mCompletionCallback == null) {
                return;
            }

            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (message == null) {
                        DebugLog.logVerbose(TAG, "message is null");
                        mWebView.loadUrl("javascript:"+ mCompletionCallback + "(null);");
                    }
                    else {
                        DebugLog.logVerbose(TAG, message);
                        // Turn arrays that were serialized as quoted strings back into JSON arrays
                        String msg = message.replace("}]\"}", "}]}");
                        // For example {"list":"[{"a":1}]"} becomes {"list":[{"a":1}]}.
                        msg = msg.replace(":\"[{", ":[{");

                        // The whole message becomes one single-quoted string argument, so the page
                        // function receives JSON text, not an object.
                        String js = "javascript:" + mCompletionCallback + "('" + toJsStringLiteralBody(msg) + "');";
                        DebugLog.logVerbose(TAG, js);
                        mWebView.loadUrl(js);
                    }
                }
            });
        }

        @Override
        public void onError(final int errorCode)
        {
            if (mErrorCallback == null) {
                return;
            }

            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The error code is put into the call as a bare number, e.g. cb(255);.
                    String js = "javascript:" + mErrorCallback + "(" + errorCode + ");";
                    DebugLog.logChunked(TAG, js);
                    mWebView.loadUrl(js);
                }
            });
        }
    };

}
