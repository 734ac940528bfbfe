/*
 * Collects error-report fields in a lazily created singleton and sends them as query parameters of
 * a GET request through ServerConnection. Setters store values in a shared map and return the
 * instance for chaining. The map persists between reports, so a field stays set until it is
 * overwritten or resetInstance discards the instance. The constructor seeds the package name, and
 * sendReport adds a timestamp before building the URL.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.data.RpUrl;
import com.skplanet.fido.uaf.tidclient.network.ResultCallback;
import com.skplanet.fido.uaf.tidclient.network.ServerConnection;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ErrorReporter {

    /**
     * Keys are unique, so setting a field again replaces its earlier value.
     */
    private HashMap<String, String> params = new HashMap<String, String>();
    private ServerConnection conn = new ServerConnection();

    private static ErrorReporter instance;
    private ErrorReporter() {
        setPackageName( RpClient.getPackageName() );
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Only records the transaction id on the shared instance, creating the instance if needed;
     * nothing is sent here.
     */
    public static void sendErrorForTransaction(String tid) {
        if ( instance == null ) instance = new ErrorReporter();

        instance.setTransactionId(tid);
    }

    public static ErrorReporter getInstance() {
        if ( instance == null ) instance = new ErrorReporter();

        return instance;
    }

    /**
     * Applied to message and segment only; tid, code, package name and date go into the URL as
     * given.
     */
    private String encodeParam(String value) {
        String encode;
        try {
            encode = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            encode = value;
        }
        return encode;

    }

    public void sendReport(boolean isForce) {
        // 릴리스 빌드에서는 강제 전송이 아니면 에러 로그를 보내지 않는다
        if ( !isForce && !TextUtils.equals("release", "debug") ) {
            DebugLog.logDebug("release is No Send Error Log");
            return;
        }
        Date now = new Date();
        // Gives a 14-digit local timestamp, ordered from year down to seconds.
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        String time = sdfNow.format(now);

        params.put( "date" , time );

        StringBuilder sb = new StringBuilder( RpUrl.HOST_NAME + "/trace/v10/sdk/error" );
        sb.append("?");



        // HashMap iteration order is unspecified, so the order of parameters in the URL can vary
        // between reports.
        for (String key : params.keySet()) {
            sb.append(key).append("=").append( params.get( key ) ).append("&");
        }

        sb.substring(0, sb.length() - 1 ) ;

        conn.get( sb.toString() , null , null , new ResultCallback() {
            @Override
            public void onResponse(RpNetworkResponse rpNetworkResponse) {

            }

            @Override
            public void onFailure(RpNetworkError rpNetworkError) {

            }
        });


    }

    public ErrorReporter setTransactionId(String tid) {
        params.put("tid", tid);
        return this;
    }

    public ErrorReporter setCode(String code) {
        params.put("code" , code );
        return this;
    }

    /**
     * Passes false, so whether anything is sent depends on the build check at the top of
     * sendReport.
     */
    public void send() {
        sendReport(false);
    }



    public ErrorReporter setMessage( String message) {

        params.put("message" , encodeParam(message) );
        return this;
    }

    public ErrorReporter setSegment( String segment) {
        params.put("segment" , encodeParam(segment) );
        return this;
    }

    public ErrorReporter setPackageName( String value) {
        params.put( "packageName" , value );
        return this;
    }


}
