/*
 * Process-wide logger built on WebRTC's Logging. Its static level methods drop messages below
 * currentSeverity, give untagged input a trtc.sdk. tag and a call chain taken from the stack, and
 * pass the result to Logging. When EngineFactory.debugMode is set, configureDebugOutput sets that
 * severity and registers the single instance as the direct log sink, so messages arriving at
 * onLogMessage are sorted into SDK and NDK layers and fanned out to the LogListeners. A tag that
 * already contains trtc. marks a message as formatted, which keeps it from being formatted twice
 * as it moves between these paths. configureFileLog adds a rotating file sink alongside.
 */
package com.skt.trtc;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.CallSessionFileRotatingLogSink;
import org.webrtc.Logging;

/**
 * 소스코드 디버그 로그 관리 클래스.
 *
 * @see Logging
 */

public class TrtcLog implements org.webrtc.Logging.DirectLogSinkListener {
    public static final org.webrtc.Logging.Severity DEFAULT_SEVERITY = org.webrtc.Logging.Severity.LS_DEBUG;
    private static int uid = 0;
    /**
     * Shared by all the static log methods. It starts at LS_NONE and only configureDebugOutput
     * changes it.
     */
    private static org.webrtc.Logging.Severity currentSeverity = org.webrtc.Logging.Severity.LS_NONE;
    /**
     * Copy-on-write, so dispatch can iterate while another thread adds listeners.
     */
    private CopyOnWriteArrayList<LogListener> listeners = new CopyOnWriteArrayList<LogListener>();
    private CallSessionFileRotatingLogSink fileSink = null;

    /**
     * 로깅 콜백 인터페이스.
     */
    public interface LogListener {
        /**
         * 로그를 출력한다.
         *
         * @param tag 로그 TAG
         * @param msg 로그 메시지
         */
        void onTraceLog(String tag, String msg);

        /**
         * LogLayer와 Severity로 구분하여 로깅한다.
         *
         * @param layer    로깅 주체
         * @param severity 로깅 등급
         * @param tag      로그 태그
         * @param msg      로그 메시지
         */
        void onNativeLog(LogLayer layer, org.webrtc.Logging.Severity severity, String tag, String msg);
    }

    /**
     * 로그 주체
     */
    public enum LogLayer {
        SDK_LAYER,
        NDK_LAYER
    }

    private TrtcLog() {
        // Debug output starts switched off and is turned on through configureDebugOutput.
        org.webrtc.Logging.enableLogToDebugOutput(org.webrtc.Logging.Severity.LS_NONE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            uid = android.system.Os.getuid();
            // A negative uid is replaced with 0; before Lollipop uid stays 0.
            if (uid < 0) {
                uid = 0;
            }
        }
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final TrtcLog INSTANCE = new TrtcLog();
    }

    public static TrtcLog getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Debug 로깅 설정한다.
     *
     * @param enabled enabled true: 로깅 시작, false: 로깅 중지
     */
    public void setLoggingEnabled(boolean enabled) {
        configureDebugOutput(enabled, DEFAULT_SEVERITY);
    }

    /**
     * Debug 로깅 설정한다.
     *
     * @param enabled  enabled true: 로깅 시작, false: 로깅 중지
     * @param severity 로깅 등급
     */
    public void configureDebugOutput(boolean enabled, org.webrtc.Logging.Severity severity) {
        // Enabling needs both the argument and EngineFactory.debugMode. If either is false, output
        // is turned off and the sink listener is cleared.
        if (enabled && EngineFactory.debugMode) {
            org.webrtc.Logging.enableLogToDebugOutput(severity);
            currentSeverity = severity;

            try {
                org.webrtc.Logging.setDirectLogSinkListener(this);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
            info("TLog", "enable. EngineFactory is DEBUG: " + EngineFactory.debugMode);
        } else {
            org.webrtc.Logging.enableLogToDebugOutput(org.webrtc.Logging.Severity.LS_NONE);
            currentSeverity = org.webrtc.Logging.Severity.LS_NONE;
            org.webrtc.Logging.setDirectLogSinkListener(null);
        }
    }

    /**
     * 파일로 로깅한다.
     *
     * @param enabled true: 로깅 시작, false: 로깅 중지
     * @return 성공하면 true를 전달한다.
     */
    public boolean configureFileLog(boolean enabled) {
        if (enabled && EngineFactory.debugMode) {
            // A second enable while a sink exists does nothing and returns true.
            if (fileSink == null) {
                // Logs go to trtc_logs/log under external storage. Each directory is created if it
                // is absent, and a failed mkdir returns false.
                String logBasePath = Environment.getExternalStorageDirectory().getAbsolutePath();

                String logFilePath = logBasePath + File.separator + "trtc_logs";

                File dir = new File(logFilePath);
                if (!dir.exists()) {
                    if (!dir.mkdir()) {
                        error("TLog", "mkdir failed " + logFilePath);
                        return false;
                    }
                }

                logFilePath = logFilePath + File.separator + "log";
                dir = new File(logFilePath);
                if (!dir.exists()) {
                    if (!dir.mkdir()) {
                        error("TLog", "mkdir failed " + logFilePath);
                        return false;
                    }
                }
                // The sink records at DEFAULT_SEVERITY, whatever currentSeverity is.
                fileSink = new CallSessionFileRotatingLogSink(logFilePath,
                        50 * 1024 * 1024, // 50MB
                        DEFAULT_SEVERITY);

                info("TLog", "File Log Enabled " + logFilePath);
            }
        } else {
            // Disabling, or enabling without debug mode, disposes any open sink; this path also
            // returns true.
            if (fileSink != null) {
                fileSink.dispose();
                fileSink = null;
            }
        }
        return true;
    }

    /**
     * 로깅 콜백 함수 인터페이스(LogListener)를 추가한다.
     *
     * @param listener 로깅 콜백
     */
    public void addListener(LogListener listener) {
        // Duplicates are ignored. Each new listener also turns on debug output at
        // DEFAULT_SEVERITY, which still requires EngineFactory.debugMode.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            setLoggingEnabled(true);
        }
    }

    /**
     * Goes straight to the listeners' onTraceLog, without passing through Logging and without a
     * severity check.
     */
    public void log(String tag, String msg) {
        if (!tag.contains("trtc.")) {
            tag = prefixTag(LogLayer.SDK_LAYER, tag);
            msg = formatMessage(LogLayer.SDK_LAYER, msg);
        }
        dispatchLog(tag, msg);
    }

    private static String formatMessage(LogLayer layer, String msg) {
        StringBuilder formattedMessage = new StringBuilder();
        switch (layer) {
            case SDK_LAYER:
                ArrayList<String> fileNames = new ArrayList<>();
                ArrayList<String> methodNames = new ArrayList<>();
                ArrayList<Integer> lineNums = new ArrayList<>();
                // traces[0] is formatMessage, traces[1] its direct caller such as debug, and
                // traces[2] the caller of that, whose method name and line head the message.
                StackTraceElement[] traces = new Throwable().getStackTrace();
                if (traces.length > 2) {
                    int lineNum = traces[2].getLineNumber();
                    String methodName = traces[2].getMethodName();
                    String fileName = traces[2].getFileName();

                    for (int i = 3; i < traces.length && i <= 30; i++) {
                        lineNums.add(traces[i].getLineNumber());
                        methodNames.add(traces[i].getMethodName());
                        fileNames.add(traces[i].getFileName());
                    }

                    String callChain = String.format(Locale.getDefault(),
                            "[M(%s).L(%d)] %s  ",
                            methodName,
                            lineNum,
                            msg);
                    formattedMessage = new StringBuilder(callChain);
                    for (int i = 0; i < lineNums.size(); i++) {
                        formattedMessage.append("[");
                        formattedMessage.append(fileNames.get(i));
                        formattedMessage.append("(");
                        formattedMessage.append(lineNums.get(i));
                        formattedMessage.append(") ");
                        formattedMessage.append(methodNames.get(i));
                        formattedMessage.append("] ");
                    }
                } else {
                    formattedMessage = new StringBuilder(msg);
                }
                break;
            case NDK_LAYER:
                formattedMessage = new StringBuilder(msg);
                break;
        }
        return formattedMessage.toString();
    }

    private static String prefixTag(LogLayer layer, String tag) {
        if (!tag.contains("trtc.")) {
            String layerCode = "";
            switch (layer) {
                case SDK_LAYER:
                    layerCode = "sdk";
                    break;
                case NDK_LAYER:
                    layerCode = "ndk";
                    break;
            }
            // For example, SDK_LAYER with tag "Cam" gives "trtc.sdk.Cam".
            tag = String.format("%s.%s.%s", "trtc", layerCode, tag);
        }
        return tag;
    }

    private void dispatchToListeners(LogLayer layer, org.webrtc.Logging.Severity severity, String tag, String msg) {
        // Skips all formatting when no listener is registered.
        if (listeners.size() > 0) {

            if (!tag.contains("trtc.")) {
                tag = prefixTag(layer, tag);
                msg = formatMessage(layer, msg);
            }

            // LS_SENSITIVE messages get a marker prefix; other severities pass unchanged.
            switch (severity) {
                case LS_SENSITIVE:
                    msg = "[LS_SENSITIVE]" + msg;
                    break;
            }

            for (LogListener listener : listeners) {
                listener.onNativeLog(layer, severity, tag, msg);
            }
        }
    }

    private void dispatchLog(String tag, String msg) {
        if (!tag.contains("trtc.")) {
            tag = prefixTag(LogLayer.SDK_LAYER, tag);
            msg = formatMessage(LogLayer.SDK_LAYER, msg);
        }

        for (LogListener listener : listeners) {
            listener.onTraceLog(tag, msg);
        }
    }

    @Override
    public void onLogMessage(org.webrtc.Logging.Severity severity, String tag, String msg) {
        // Messages from the static methods carry trtc.sdk. tags and are reported as SDK_LAYER.
        // Everything else is reported as NDK_LAYER, and tags lacking trtc. get a trtc.ndk. prefix
        // in dispatchToListeners.
        if (tag.contains("trtc.sdk.")) {
            dispatchToListeners(TrtcLog.LogLayer.SDK_LAYER, severity, tag, msg);
        } else {
            dispatchToListeners(TrtcLog.LogLayer.NDK_LAYER, severity, tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        // A level passes only when its ordinal is not below that of currentSeverity, so filtering
        // follows the declaration order of Logging.Severity.
        if (org.webrtc.Logging.Severity.LS_VERBOSE.ordinal() < currentSeverity.ordinal()) {
            return;
        }

        if (!tag.contains("trtc.")) {
            tag = prefixTag(TrtcLog.LogLayer.SDK_LAYER, tag);
            msg = formatMessage(TrtcLog.LogLayer.SDK_LAYER, msg);
        }

        org.webrtc.Logging.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        // Same gate at LS_DEBUG. Formatting comes after the check, so filtered calls skip the
        // stack walk.
        if (org.webrtc.Logging.Severity.LS_DEBUG.ordinal() < currentSeverity.ordinal()) {
            return;
        }

        if (!tag.contains("trtc.")) {
            tag = prefixTag(LogLayer.SDK_LAYER, tag);
            msg = formatMessage(LogLayer.SDK_LAYER, msg);
        }

        org.webrtc.Logging.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (org.webrtc.Logging.Severity.LS_INFO.ordinal() < currentSeverity.ordinal()) {
            return;
        }

        if (!tag.contains("trtc.")) {
            tag = prefixTag(LogLayer.SDK_LAYER, tag);
            msg = formatMessage(LogLayer.SDK_LAYER, msg);
        }

        org.webrtc.Logging.i(tag, msg);
    }

    public static void warning(String tag, String msg) {
        if (org.webrtc.Logging.Severity.LS_WARNING.ordinal() < currentSeverity.ordinal()) {
            return;
        }

        if (!tag.contains("trtc.")) {
            tag = prefixTag(LogLayer.SDK_LAYER, tag);
            msg = formatMessage(LogLayer.SDK_LAYER, msg);
        }

        org.webrtc.Logging.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        // configureFileLog reports mkdir failures through this method, so those reports also
        // depend on currentSeverity.
        if (org.webrtc.Logging.Severity.LS_ERROR.ordinal() < currentSeverity.ordinal()) {
            return;
        }

        if (!tag.contains("trtc.")) {
            tag = prefixTag(LogLayer.SDK_LAYER, tag);
            msg = formatMessage(LogLayer.SDK_LAYER, msg);
        }

        org.webrtc.Logging.e(tag, msg);
    }
}
