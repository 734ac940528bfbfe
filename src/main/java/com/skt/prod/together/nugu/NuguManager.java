/*
 * A lazily created singleton that connects the app to the speaker device. On a matching device,
 * its constructor caches the microphone and speaker mute state and registers one receiver. That
 * receiver keeps the cache current, reports changes to a NuguStateListener, sends the user home on
 * key code 301, and on a service-update start ends the session, closes all tasks and refreshes the
 * server session. A device service connector forwards global-button presses to a
 * NuguDeviceActionListener. An idle timer, fed by touches through an overlay, returns to the home
 * screen after ten minutes outside a call, and call state changes are broadcast as start, connect
 * or end actions.
 */
package com.skt.prod.together.nugu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.utils.TLifecycleObserver;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.ThreadUtils2;

import java.lang.reflect.Method;

import speaker.device.DeviceServiceConnector;
import speaker.device.WifiSsidProperty;

public class NuguManager {

    /**
     * Cache for isNuguDevice: -1 means not yet checked, 1 a matching device, and 0 any other
     * device.
     */
    long nuguFlag = -1;
    /**
     * Assigned only when the constructor finds a matching device, so the mute getters and setters
     * that use it depend on running on such a device.
     */
    private AudioManager audioManager = null;
    private BroadcastReceiver stateReceiver = null;
    private NuguStateListener stateListener = null;
    DeviceServiceConnector nuguDeviceService;
    NuguDeviceActionListener actionListener;

    private boolean micMuted = false;
    private boolean speakerMuted = false;

    public interface NuguStateListener {
        boolean onMicMuteChanged(boolean isMuted);
        boolean onSpeakerMuteChanged(boolean isMuted);
    }

    /**
     * The holder idiom defers construction until the first getInstance() call. JVM class
     * initialization then makes that construction run once.
     */
    private static class NuguManagerHolder {
        private static final NuguManager instance = new NuguManager();
    }

    public static NuguManager getInstance() {
        return NuguManagerHolder.instance;
    }

    private NuguManager() {

        // Field initializers have already run, so nuguFlag is -1 here and isNuguDevice computes
        // it. stateReceiver is still null at this point.
        if (isNuguDevice() && stateReceiver == null) {
            audioManager = (AudioManager) TRTCGroupApplication.getInstance2().getSystemService(Context.AUDIO_SERVICE);
            micMuted = audioManager.isMicrophoneMute();
            // The initial speaker state is taken as the opposite of the speakerphone flag. Later
            // stream-mute events replace it with the value read by isSpeakerMuted.
            speakerMuted = !audioManager.isSpeakerphoneOn();
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    TrtcLog.debug("NuguLog", "BroadcastReceiver start");
                    TrtcLog.debug("NuguLog", "action " + intent.getAction());
                    String action = intent.getAction();

                    if (AudioManager.ACTION_MICROPHONE_MUTE_CHANGED.equals(action)) {
                        micMuted = audioManager.isMicrophoneMute();
                        TrtcLog.debug("NuguLog", "mIsMicMuted = " + micMuted);
                        if (stateListener != null) {
                            stateListener.onMicMuteChanged(micMuted);
                        } else {
                            TrtcLog.debug("NuguLog", "mNuguStateListener is null ");
                        }

                    } else if ("android.media.STREAM_MUTE_CHANGED_ACTION".equals(action)) {
                        // Only changes to STREAM_VOICE_CALL update speakerMuted. Other stream
                        // types, or a missing extra that yields -1, are logged and ignored.
                        int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                        TrtcLog.debug("NuguLog", "BroadcastReceiver streamType " + streamType);
                        if (streamType == AudioManager.STREAM_VOICE_CALL) {
                            speakerMuted = isSpeakerMuted();
                            TrtcLog.debug("NuguLog", "mIsSpeakerMuted = " + speakerMuted);
                            if (stateListener != null) {
                                stateListener.onSpeakerMuteChanged(speakerMuted);
                            } else {
                                TrtcLog.debug("NuguLog", "mNuguStateListener is null ");
                            }
                        }
                    } else if ("aria.intent.action.GLOBAL_BUTTON".equals(action)){
                        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        int buttonType = event.getKeyCode();
                        TrtcLog.debug("NuguLog", "BroadcastReceiver Global Button Type " + buttonType);
                        switch(buttonType){
                            case 301:
                                goHome();
                                break;
                        }
                    } else if ("nugu.intent.action.startservice.ACTION_NUGU_SERVICE_UPDATE_START".equals(action)) {
                        // Three main-thread tasks are queued in this order: tell the action
                        // listener to exit, finish all app tasks, then refresh the server session
                        // if the user is still logged in.
                        ThreadUtils2.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (actionListener != null) {
                                    TrtcLog.debug("NuguLog", "BroadcastReceiver onExit");
                                    actionListener.onExit();
                                }
                            }
                        });

                        /**
                         * Activity 모~두 종료
                         */
                        ThreadUtils2.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                TrtcLog.debug("NuguLog", "BroadcastReceiver finishAllActivitys");
                                finishAllActivities();
                            }
                        });

                        ThreadUtils2.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                TrtcLog.debug("NuguLog", "BroadcastReceiver stopPushReceiver Login " + AuthManager.getInstance().isLoggedIn());
                                if (AuthManager.getInstance().isLoggedIn()) {
                                    TrtcLog.debug("NuguLog", "BroadcastReceiver stopPushReceiver");
                                    GroupSessionHandler.getInstance().updateServerSession();
                                }
                            }
                        });
                    }
                    TrtcLog.debug("NuguLog", "BroadcastReceiver end");
                }
            };

            IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction(AudioManager.ACTION_MICROPHONE_MUTE_CHANGED);
            stateFilter.addAction("android.media.STREAM_MUTE_CHANGED_ACTION");
            stateFilter.addAction("aria.intent.action.GLOBAL_BUTTON");
            stateFilter.addAction("nugu.intent.action.startservice.ACTION_NUGU_SERVICE_UPDATE_START");
            // The receiver is registered on the application context, so it is not tied to any
            // single Activity; finalize unregisters it.
            TRTCGroupApplication.getInstance2().registerReceiver(stateReceiver, stateFilter);
        }

        TrtcLog.debug("NuguLog", "NuguManager() isNugu " + nuguFlag);
    }

    @Override
    protected void finalize() {
        if (stateReceiver == null) {
            return;
        }
        TRTCGroupApplication.getInstance2().unregisterReceiver(stateReceiver);
    }

    public void setStateListener(NuguStateListener listener) {
        stateListener = null;
        stateListener = listener;
    }

    public void startNuguService() {
        // The connector is created once. Later calls do nothing, even after a disconnect callback.
        if (nuguDeviceService == null) {
            nuguDeviceService = DeviceServiceConnector.create(TRTCGroupApplication.getInstance2(), new DeviceServiceConnector.DeviceCallback() {
                @Override
                public void onServiceConnected() {
                    TrtcLog.debug("NuguLog", "NUGUDeviceService connected");
                }

                @Override
                public void onServiceDisconnected() {
                    TrtcLog.debug("NuguLog", "NUGUDeviceService disconnected");
                }

                @Override
                public void onGlobalButtonPressed() {
                    // The field is read into a local once, so the null check and the call use the
                    // same listener even if it is cleared in between.
                    NuguDeviceActionListener actionListener = NuguManager.this.actionListener;
                    if (actionListener != null) {
                        actionListener.onCallKeyDown();
                    } else {
                        TrtcLog.debug("NuguLog", " Nugu Device Action Listener is not exist!!");
                    }
                }

                @Override
                public void onSettingDrawerBlocked() {

                }
            });
            TrtcLog.debug("NuguLog", "NUGUDeviceService after ");
        }
    }

    public void clearActionListener() {
        // The listener is cleared only after startNuguService has created the connector. Before
        // that, this call leaves actionListener as it is.
        if (nuguDeviceService != null) {
            actionListener = null;
        }
    }

    public void finishAllActivities() {
        ActivityManager am = (ActivityManager) TRTCGroupApplication.getInstance2().getSystemService(Context.ACTIVITY_SERVICE);

        Log.d("NuguLog", "finishAllActivitys Activity before size " + am.getAppTasks().size());
        // finishAndRemoveTask closes each task of this app and drops it from recents. The second
        // size log shows how many remain.
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            if (task != null) {
                task.finishAndRemoveTask();
            }
        }

        Log.d("NuguLog", "finishAllActivitys Activity after size " + am.getAppTasks().size());
    }

    public String getNuguSdkVersion() {
        return WifiSsidProperty.getWifiSsid();
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public boolean isNuguDevice() {
        // The result is computed once and cached in nuguFlag. A model whose upper-cased name
        // starts with the four-letter prefix gives 1. A name whose first two letters match that
        // prefix and whose third character is a digit also gives 1. If the third character is a
        // letter, the result is 0.
        if (nuguFlag == -1) {
            String deviceName = Build.MODEL.toUpperCase();
            if (deviceName.startsWith("NUGU")) {
                nuguFlag = 1;
            } else {
                nuguFlag = 0;
                String front2 = deviceName.substring(0, 2);
                TrtcLog.debug("NuguLog", "isNugu() " + front2);
                String front3 = deviceName.substring(2, 3);
                TrtcLog.debug("NuguLog", "isNugu() " + front3);
                if (front2.equals("NU")) {
                    if (!Character.isLetter(front3.charAt(0))) {
                        nuguFlag = 1;
                    }
                }
            }
        }

        return nuguFlag == 1;
    }

    public void setMicMuted(boolean mute) {
        this.micMuted = mute;
        audioManager.setMicrophoneMute(this.micMuted);
    }

    public boolean isSpeakerMuted() {
        try {
            // AudioManager.isStreamMute is looked up by reflection. On any exception, the stack
            // trace is printed and the last cached speakerMuted is returned unchanged.
            @SuppressLint("PrivateApi") Method isStreamMute = AudioManager.class.getMethod("isStreamMute", int.class);
            speakerMuted = (Boolean) isStreamMute.invoke(audioManager, AudioManager.STREAM_VOICE_CALL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return speakerMuted;
    }

    public void setActionListener(NuguDeviceActionListener listener) {
        actionListener = listener;
    }

    public void setSpeakerMuted(boolean mute) {
        // The audio call is skipped when the requested state already matches the cache. Flags of 0
        // mean adjustStreamVolume shows no volume UI.
        if (speakerMuted == mute) {
            return;
        }
        speakerMuted = mute;
        if (speakerMuted) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_MUTE, 0);
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_UNMUTE, 0);
        }
    }

    public void attachTouchLayer(Activity activity) {
        ViewGroup parentLayout = (ViewGroup) activity.getWindow().getDecorView();
        LayoutInflater inflater = activity.getLayoutInflater();
        // The overlay is inflated without a parent, added to the decor view, and then found by id.
        View touchLayout = inflater.inflate(R.layout.nugu_touch, null);
        parentLayout.addView(touchLayout);
        View touchLayout2 = activity.findViewById(R.id.nugu_touch_layout);

        touchLayout2.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch goes through postTouchRunnable to rearm the idle timer. Returning
                // false leaves the event unconsumed by this listener.
                postTouchRunnable();
                return false;
            }
        });
    }

    public void goHome() {
        // Tasks are finished in every case. The stop-connect broadcast and the home launcher
        // intent are sent only while TLifecycleObserver reports the app in the foreground.
        finishAllActivities();
        if(TLifecycleObserver.getInstance().isInForeground()){
            TRTCGroupApplication.getInstance2().sendBroadcast(new Intent("com.skt.aidev.nugu.connect.ACTION_STOP_CONNECT_SERVICE"));
            Intent intent = new Intent();
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                            | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            TRTCGroupApplication.getInstance2().startActivity(intent);
        }
    }

    public void sendCallStateBroadcast(GroupSession session) {
        TrtcLog.debug("NuguLog", "sendCallState session " + session);
        String callStateAction = null;
        // CREATED, RECV_PRESENT_ACK and ENTERING send the start action only for an active session,
        // and REQUESTING always sends it. CONNECTED sends connect only for an active session,
        // RELEASED always sends end, and any other state sends nothing. For example, an inactive
        // session in RECV_PRESENT_ACK leaves callStateAction null.
        switch (session.getSessionStateValue()) {
            case CREATED:
            case RECV_PRESENT_ACK:
            case ENTERING:
                if (session.isActiveSession()) {
                    callStateAction = "com.skt.prod.together.action.zalviTiaCallStart";
                }
                break;
            case REQUESTING:
                callStateAction = "com.skt.prod.together.action.zalviTiaCallStart";
                break;
            case CONNECTED:
                if (session.isActiveSession()) {
                    callStateAction = "com.skt.prod.together.action.zalviTiaCallConnect";
                }
                break;
            case RELEASED:
                callStateAction = "com.skt.prod.together.action.zalviTiaCallEnd";
                break;
            default:
                TrtcLog.debug("NuguLog", " Dont care State!!");
        }

        if (callStateAction != null) {
            Intent intent = new Intent();
            intent.setAction(callStateAction);
            TrtcLog.debug("NuguLog", "sendCallState sendBroadcast " + callStateAction);
            TRTCGroupApplication.getInstance2().sendBroadcast(intent);
        } else {
            TrtcLog.debug("NuguLog", "sendCallState sendBroadcast null !!");
        }
    }

    /**
     * Only the runnable held here when its ten-minute delay expires may go home. Replacing this
     * field, or setting it to null, disarms any earlier post.
     */
    private Runnable touchRunnable;
    private long lastTouchTime = 0;

    public void startTouchDetector() {
        Log.d("NuguLog", "startTouchDetector() ");
        postTouchRunnable();
    }

    private void postTouchRunnable() {
        /**
         * 영상 통화 중일 때, return
         */

        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        // No timer is armed while the active session is connected, so touches during a call reset
        // nothing.
        if (session != null) {
            if (session.isActiveSession() && session.isConnected()) {
                Log.d("NuguLog", "runTouchRunnable() " + "Return in Call");
                return ;
            }
        }

        long current = System.currentTimeMillis();
        // A new runnable is posted when none exists, or when the last one was posted more than a
        // minute ago. Example: a touch at 0 s posts A for 600 s, and a touch at 30 s is ignored. A
        // touch at 90 s posts B for 690 s and replaces A. At 600 s, A finds it is no longer
        // touchRunnable and does nothing. At 690 s, B goes home unless a session is active.
        if (lastTouchTime + (1000 * 60) < current || touchRunnable == null) {
            Log.d("NuguLog", "runTouchRunnable() ");
            touchRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d("NuguLog", "runTouchRunnable Run ");
                    GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
                    if (session != null) {
                        // At fire time, any active session blocks going home, whether connected or
                        // not, which is broader than the connected check done before posting.
                        if (session.isActiveSession()) {
                            Log.d("NuguLog", "runTouchRunnable() " + "Return in Call");
                            return ;
                        }
                    }
                    if (touchRunnable == this) {
                        Log.d("NuguLog", "runTouchRunnable Run Start Home");
                        goHome();
                    }
                }
            };
            ThreadUtils2.postToMainDelayed(touchRunnable, 1000 * 60 * 10);
            lastTouchTime = current;
        }
    }

    /**
     * Setting the field to null makes any pending runnable fail its identity check, so it stays
     * queued but does nothing. The next touch creates a fresh runnable because touchRunnable is
     * null.
     */
    public void unregisterTouchDetector() {
        Log.d("NuguLog", "unregisterTouchDetector() ");
        touchRunnable = null;
    }

    public interface NuguDeviceActionListener {
        void onCallKeyDown();
        void onExit();
    }
}
