/*
 * Application entry point that wires up process-wide services at start-up in a fixed order. It
 * records itself as the static instance, initialises the school or corporate client, and installs
 * a crash handler that releases the group session and pauses the camera before passing the crash
 * on. It then sets up logging and initialises the engine, call tones, session service and helpers.
 * It also picks the API base URL and signal server from a static server type, the client's school
 * or corporate flag, and an optional local-host override, and as TrtcLog's listener it forwards
 * native log lines to Android's Log.
 */
package com.skt.prod.together.application;

import android.content.ContentResolver;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import app.base.BaseApplication;
import app.audio.CameraHandler;

import com.app.jni.NEJni;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.TRTCGroupSessionService;
import com.skt.prod.together.group.view.VirtualBackgroundManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.telecom.ZalviTiaCallManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.TLifecycleBluetoothObserver;
import com.skt.prod.together.utils.VersionChecker;
import com.skt.trtc.CallAudioManager;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;

import java.io.File;

import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;

public class TRTCGroupApplication extends BaseApplication implements TrtcLog.LogListener {
    /**
     * Server environment read by getApiBaseUrl and getSignalServer.
     */
    public enum ServerType {
        ALPHA,
        BETA,
        REAL
    }

    public static boolean debugMode;
    /**
     * Static, and reset to REAL on every onCreate through resetToRealServer, so no other value
     * survives a process start.
     */
    private static ServerType serverType = ServerType.REAL;
    /**
     * One pattern shared by the ringtone and the session service, both set in configureCalls.
     */
    private final long vibrationPattern[] = { 0, 300, 500 };

    /**
     * Null until onCreate sets it; EncryptedPreferenceManager reads its context through it, so it
     * must be set before any such instance is built.
     */
    private static TRTCGroupApplication instance2 = null;
    private static Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Releases the group session with APP_CRASHED and pauses the camera, then passes the crash to
     * the handler captured in onCreate so the previous crash path still runs.
     */
    private static Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            TrtcLog.debug("TRTCGroupApplication", "uncaughtException occurred. false, " + e);

            GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.APP_CRASHED, false);

            CameraHandler.getInstance().pauseCamera(false);

            defaultExceptionHandler.uncaughtException(t, e);
        }
    };

    // Builds a colored copy of the log line by tag; the result is not used.
    private void printColoredLog(String tag, String text) {
        String output = "<< " + tag + ">> " + text;
        SpannableString ss1 = new SpannableString(output + "\r\n");
        // The first matching substring wins, checked in the order TSignal, DTLS, Media, Framework;
        // other tags get no span.
        if (tag.contains("TSignal")) {
            ss1.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, output.length(), 0);

            ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#339999")), 0, output.length(), 0);
        } else if (tag.contains("DTLS")) {
            ss1.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, output.length(), 0);

            ss1.setSpan(new ForegroundColorSpan(Color.MAGENTA), 0, output.length(), 0);
        } else if (tag.contains("Media")) {
            ss1.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, output.length(), 0);

            ss1.setSpan(new ForegroundColorSpan(Color.BLUE), 0, output.length(), 0);
        } else if (tag.contains("Framework")) {
            ss1.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, output.length(), 0);

            ss1.setSpan(new ForegroundColorSpan(Color.RED), 0, output.length(), 0);
        }
    }

    public static TRTCGroupApplication getInstance2() {
        return instance2;
    }

    public static String getApiBaseUrl() {
        // The together.local property (a host) points the servers at this machine.
        String localHost = System.getProperty("together.local");
        if (localHost != null && !localHost.isEmpty()) {
            return "http://" + localHost + ":18700";
        }
        // default shares the REAL branch; each environment then picks its corporate host when
        // isCorporate() is true.
        switch (serverType) {
            default:
            case REAL:
                if (ZalviTiaClientManager.getInstance().isCorporate()) {
                    return "https://biz-api.meeting.example";
                }

                return "https://api.meeting.example";

            case ALPHA:
                if (ZalviTiaClientManager.getInstance().isCorporate()) {
                    return "https://alpha-biz-api.meeting.example";
                }

                return "https://alpha-api.meeting.example";

            case BETA:
                if (ZalviTiaClientManager.getInstance().isCorporate()) {
                    return "https://beta-biz-api.meeting.example";
                }

                return "https://beta-api.meeting.example";
        }
    }

    private Uri getResourceUri(int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator + File.separator + File.separator + this.getPackageName() + File.separator + resId);
    }

    public static ServerType getServerType() {
        return serverType;
    }

    /**
     * Returns host:port with no scheme. For REAL and BETA, school is checked before corporate;
     * ALPHA has no school host, so a school client there gets the corporate or plain ALPHA host.
     * Ports differ between hosts.
     */
    public static String getSignalServer() {
        String localHost = System.getProperty("together.local");
        if (localHost != null && !localHost.isEmpty()) {
            // Local override example: devbox gives devbox:18707.
            return localHost + ":18707";
        }
        switch (serverType) {
            default:
            case REAL:
                if (ZalviTiaClientManager.getInstance().isSchool()) {
                    return "school-signal.meeting.example:11100";
                } else if (ZalviTiaClientManager.getInstance().isCorporate()) {
                    return "biz-signal.meeting.example:11100";
                }

                return "signal.meeting.example:11100";

            case ALPHA:
                if (ZalviTiaClientManager.getInstance().isCorporate()) {
                    return "alpha-biz-signal.meeting.example:11100";
                }

                return "alpha-signal.meeting.example:11100";

            case BETA:
                if (ZalviTiaClientManager.getInstance().isSchool()) {
                    return "beta-school-signal.meeting.example:11100";
                } else if (ZalviTiaClientManager.getInstance().isCorporate()) {
                    return "beta-biz-signal.meeting.example:21100";
                }

                return "beta-signal.meeting.example:21100";
        }
    }

    private void configureCalls(CallAudioManager audioManager) {
        // Ringtone and ringback use the same bundled raw resource, while the notification tone
        // uses the system default.
        audioManager.getRingtone().setRingtoneUri(getResourceUri(R.raw.zalvitia01));
        audioManager.getRingtone().setVibrationPattern(vibrationPattern);

        audioManager.getVoiceCall().setToneUri(CallAudioManager.ToneType.RINGBACK_TONE, getResourceUri(R.raw.zalvitia01));

        audioManager.getVoiceCall().setToneUri(CallAudioManager.ToneType.NOTIFICATION, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        TRTCGroupSessionService.getInstance().setVibrationPattern(vibrationPattern);
    }

    private void resetToRealServer() {
        TrtcLog.info("TRTCGroupApplication", "set server type to REAL");
        serverType = ServerType.REAL;
    }

    @Override
    public void onNativeLog(TrtcLog.LogLayer layer, Logging.Severity severity, String tag, String text) {
        printColoredLog(tag, text);

        // Any severity not listed falls to verbose through the shared default label.
        switch (severity) {
            default:
            case LS_VERBOSE:
                Log.v(tag, text);
                break;

            case LS_ERROR:
                Log.e(tag, text);
                break;

            case LS_INFO:
                Log.i(tag, text);
                break;

            case LS_WARNING:
                Log.w(tag, text);
                break;

            case LS_DEBUG:
                Log.d(tag, text);
                break;
        }
    }

    @Override
    public void onTraceLog(String section, String text) {
        // Trace lines always go out at error level, whatever their content.
        Log.e(section, text);
    }

    /**
     * Null until onCreate creates it; it is built before the engine is initialised.
     */
    private SessionComponent sessionComponent;
    public SessionComponent getSessionComponent() {
        return sessionComponent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NEJni.call__process2(this);

        // Set before the client init and every later step, since code reached from them may call
        // getInstance2().
        instance2 = this;

        if (ZalviTiaClientManager.getInstance().isSchool()) {
            ZalviTiaClientManager.getInstance().initGwangjuClient();
        } else if (ZalviTiaClientManager.getInstance().isCorporate()) {
            ZalviTiaClientManager.getInstance().initCorporateClient();
        }

        // The previous handler is saved before it is replaced, so crashHandler can forward to it;
        // installing it this early covers crashes in the rest of start-up.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        resetToRealServer();

        // A VmPolicy built with no detect calls detects nothing, replacing any stricter policy set
        // before.
        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder().build());

        // Registered as listener before debug output is enabled, so onNativeLog receives lines
        // from this point on.
        TrtcLog.getInstance().addListener(this);
        TrtcLog.getInstance().configureDebugOutput(true, Logging.Severity.LS_DEBUG);

        // File logging is turned on only when the engine is in debug mode and storage permission
        // is already granted.
        if (EngineFactory.debugMode == true && AndroidUtils.hasStoragePermission())
            TrtcLog.getInstance().configureFileLog(true);

        TrtcLog.info("TRTCGroupApplication", "Version Name: " + AndroidUtils.getAppVersion());
        sessionComponent = new SessionComponent(this);
        EngineFactory engineFactory = EngineFactory.getInstance();
        // initialize must run before getAudioManager and the tone setup that uses it.
        engineFactory.initialize(this);
        engineFactory.dumpConfig();

        CallAudioManager audioManager = engineFactory.getAudioManager();

        configureCalls(audioManager);

        TRTCGroupSessionService.getInstance().initialize(this);

        VersionChecker.getInstance().checkForUpdate();

        ZalviTiaCallManager.getInstance().registerPhoneAccount();

        new VirtualBackgroundManager().restoreSelection();

        TLifecycleBluetoothObserver.getInstance().connectHeadsetProxy();
        PeerConnectionFactory.nativeSetMaxNumFd(4096);

    }
}
