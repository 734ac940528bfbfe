/*
 * Writes Android log entries under one fixed tag, gated by a static debuggable flag that each log
 * method checks before doing any work. formatMessage builds each entry by placing the message
 * between a short trace of the calling code and a separator line. The trace comes from
 * buildStackTrace and findCallerIndex, and every line carries the caller's code prefix. logChunked
 * splits long messages into pieces sized from a 4000-byte budget minus the wrapper's length.
 * dumpIntent formats an Intent's URI and extras and passes the text through logChunked.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * 로그 유틸
 */
public class DebugLog {
    private static int stackOffset = 5;

    /**
     * Static and shared; starts false, so every log method does nothing until setDebuggable(true)
     * is called.
     */
    private static boolean debuggable;

    private static String logTag = "RpClient_";

    /** 디버깅 모드를 설정한다 */
    public static void setDebuggable(Boolean debuggableSet) {
        // A null argument throws NullPointerException on unboxing, which is caught here, so the
        // previous setting stays and the error is logged even with debugging off.
        try {
            debuggable = debuggableSet;
        } catch(Exception e){
            Log.e(logTag, "set Debug Error : " + e.getMessage());
        }
    }

    /** 디버깅 모드 여부를 리턴한다 */
    public static boolean isDebuggable() {
        return  debuggable;
    }

    /** 상세(verbose) 로그를 디버깅 모드에서만 출력한다 */
    public static void logVerbose(String codePrefix, String msg) {
        if(debuggable && (msg != null)) {
            Log.v(logTag, formatMessage(codePrefix, msg));
        }
    }

    /** 디버그 로그를 디버깅 모드에서만 출력한다 */
    public static void logDebug(String msg) {
        if(debuggable && (msg != null)){
            Log.d(logTag, formatMessage("", msg));
        }
    }

    public static void logError(String msg) {
        if(debuggable && (msg != null)){
            Log.e(logTag, formatMessage("", msg));
        }
    }

    /** 정보 로그를 디버깅 모드에서만 출력한다 */
    public static void logInfo(String codePrefix, String msg) {
        if(debuggable && (msg != null)){
            Log.i(logTag, formatMessage(codePrefix, msg));
        }
    }

    /** 경고 로그를 디버깅 모드에서만 출력한다 */
    public static void logWarning(String codePrefix, String msg) {
        if(debuggable && (msg != null)){
            Log.w(logTag, formatMessage(codePrefix, msg));
        }
    }

    /** 에러 로그를 디버깅 모드에서만 출력한다 */
    public static void logPrefixedError(String codePrefix, String msg) {
        if(debuggable && (msg != null)){
            Log.e(logTag, formatMessage(codePrefix, msg));
        }
    }

    /**
     * 호출자의 스택 테이블을 계산하는데 필요한 정보를 구한다.
     */
    private static int findCallerIndex( StackTraceElement[] e ) {
        // Returns the index just before the first frame, from stackOffset on, whose class is not
        // DebugLog, which is the DebugLog frame entered by the caller, or -1 if there is none.
        // Scanning instead of using a fixed depth keeps this right whether formatMessage is
        // reached directly or through dumpIntent and logChunked.
        for (int i = stackOffset; i < e.length; i++) {
            if ( !TextUtils.equals( e[ i ].getClassName() , DebugLog.class.getName()) ) {
                return i - 1;
            }
        }
        return -1;
    }
    /**
     * "a.b.C" gives "C"; a name without a dot is returned whole because lastIndexOf gives -1.
     */
    private static String shortClassName(String className) {
        if ( TextUtils.isEmpty( className ) ) return "";

        int idx = className.lastIndexOf(".");

        return className.substring(idx + 1);
    }

    private static String buildStackTrace(String codePrefix) {
        StackTraceElement[] e = Thread.currentThread().getStackTrace();
        int cI = findCallerIndex(e);
        // Prints frame cI+2 and then cI+1, the direct caller, each indented further than the last.
        int start = 2;

        // On a short stack start shrinks; e.g. a length of 10 and cI of 9 give start 0, so the
        // loop is skipped and the trace is empty.
        if (cI + 2 > e.length) {
            start = e.length - cI - 1 ;
        }


        StringBuilder sb = new StringBuilder();

        String tab = " ";
        for (int i = start; i >= 1; i--) {
            int actual = i + cI;

            if (actual < e.length) {
                sb.append(codePrefix + tab).append(shortClassName(e[actual].getClassName())
                ).append(".").append(e[actual].getMethodName()).append(" ").append(" (")
                        .append(e[actual].getFileName()).append(":")
                        .append(e[actual].getLineNumber()).append(")");

                tab += "   ";

                // Only the first printed frame gets a newline; formatMessage adds the one after
                // the last frame.
                if (i == start) {
                    sb.append("\n");
                }
            }
        }

        return sb.toString();
    }


    public static void logException(String codePrefix, Exception e) {
        if(debuggable && (e != null)){
            Log.e(logTag, codePrefix + ": " + e.getMessage());
        }
    }

    public static void logChunked(String codePrefix, String msg) {
        if(debuggable && (msg != null)) {
            // The 4000 limit covers the whole entry; each chunk is shortened by the bytes of the
            // prefix, trace and separator that formatMessage adds.
            int chunkSize = 4000 - formatMessage(codePrefix, "").getBytes(Charset.forName("UTF-8")).length;
            if(msg.length() > chunkSize) {
                Log.v(logTag, "msg.length = " + msg.length());
                // For example, a message of 2.5 chunks gives chunkCount 2, so it is logged as two
                // full chunks and one partial chunk.
                int chunkCount = msg.length() / chunkSize;     // integer division
                // With chunkSize 3700 and a 9000-char message, chunkCount is 2: pass 0 logs
                // 0–3700, pass 1 logs 3700–7400, and pass 2, whose max of 11100 lies past the end,
                // logs from 7400 to the end.
                for (int i = 0; i <= chunkCount; i++) {
                    int max = chunkSize * (i + 1);
                    if (max >= msg.length()) {
                        Log.d(logTag, formatMessage(codePrefix, msg.substring(chunkSize * i)));
                    } else {
                        Log.d(logTag, formatMessage(codePrefix, msg.substring(chunkSize * i, max)));
                    }
                }
            } else {
                Log.d(logTag, formatMessage(codePrefix, msg));
            }
        }
    }



    /**
     * An entry is the trace, then the prefix plus the message, then the prefix plus a separator
     * line. The trace is recomputed on every call, including the empty-message call logChunked
     * makes to size its chunks.
     */
    private static String formatMessage(String codePrefix, String msg) {
        return codePrefix + " " + buildStackTrace(codePrefix)
                + "\n" + codePrefix + " " + msg +
                "\n" + codePrefix  + " \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
    }

    /**
     * Intent에 포함되어 있는 데이터나 파라미터의 정보를 출력한다.
     */
    public static void dumpIntent(String tag, Intent intent) {

        // A null intent leaves the text empty, and logChunked still writes an entry with an empty
        // body when debugging is on.
        StringBuilder sb = new StringBuilder();
        if (intent != null) {
            if (intent.getData() != null) {
                sb.append("host").append(" : ")
                        .append(intent.getData().getHost()).append("\n");

                sb.append("Scheme").append(" : ")
                        .append(intent.getData().getScheme()).append("\n");

                sb.append("path").append(" : ")
                        .append(intent.getData().getPath()).append("\n");

                sb.append("query").append(" : ")
                        .append(intent.getData().getQuery()).append("\n");
            }

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Iterator iterator = bundle.keySet().iterator();
                sb.append("Dumping Intent start").append("\n");

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Concatenating with "" prints a null value as "null" instead of throwing.
                    String value = bundle.get(key) + "";
                    sb.append("[" + key).append(" = ").append(value + "]").append("\n");
                }
                sb.append("Dumping Intent end").append("\n");
            }
        }
        // tag becomes the code prefix; the Android log tag stays fixed.
        logChunked(tag, sb.toString());
    }


}
