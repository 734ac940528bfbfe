/*
 * Applies a change of call audio route to the WebRTC audio stack and remembers the last applied
 * route in audioRoute. notifyAudioRouteChange must run on the handler's looper. It returns without
 * recording the route while the call audio state isn't VOICE, or while no peer connection or
 * factory exists, so a later call with the same route is still applied. On a real change it
 * updates the WebRTC audio manager and audio mode, reconfigures the factory's devices and
 * echo/gain processing for the target route, then calls resetJBContext.
 */
package com.skt.trtc;

import android.os.Handler;

import com.skt.trtc.utils.ThreadUtils2;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.voiceengine.WebRtcAudioManager;

public class GroupSessionAudioRouteManager {
    public enum AudioRoute {
        EARPIECE,
        SPEAKER,
        WIRED_HEADSET,
        BLUETOOTH
    }

    private static final String TAG = "GroupSessionAudioRouteManager";

    private final EngineFactory.SharedPeerConnectionFactory peerConnectionHolder;
    private final PeerConnection peerConnection;
    private final Handler handler = new Handler(ThreadUtils2.getOrCreateLooper("GroupSessionThread"));

    /**
     * Starts as EARPIECE, so a first notification of EARPIECE changes no audio settings.
     */
    private AudioRoute audioRoute = AudioRoute.EARPIECE;

    public GroupSessionAudioRouteManager(final EngineFactory.SharedPeerConnectionFactory peerConnectionHolder, final PeerConnection peerConnection) {
        this.peerConnectionHolder = peerConnectionHolder;
        this.peerConnection = peerConnection;
    }

    void notifyAudioRouteChange(final AudioRoute pendedAudioRoute)
    {
        ThreadUtils2.checkHandlerThread(handler);

        TrtcLog.info(TAG, "notifyAudioRouteChange audioRoute : " + pendedAudioRoute);

        CallAudioManager audioManager = EngineFactory.getInstance().getAudioManager();
        // Without an audio manager the state check is skipped and the change goes ahead.
        if(audioManager != null) {
            CallAudioManager.AudioState cs = audioManager.getState();
            if (cs != CallAudioManager.AudioState.VOICE) {
                TrtcLog.info(TAG, "notifyAudioRouteChange audio route change is pended for INVALID CALL STATE(" + cs + "). pendedAudioRoute= " + pendedAudioRoute);
                return;
            }
        }

        if(peerConnectionHolder == null || peerConnectionHolder.getFactory() == null || peerConnection == null) {
            TrtcLog.info(TAG, "notifyAudioRouteChange audio route change is pended for NO PEER CONNECTION. pendedAudioRoute= " + pendedAudioRoute);
            return;
        }

        // When the routes are equal, all reconfiguration is skipped, but the log and assignment
        // below still run.
        if (audioRoute != pendedAudioRoute) {
            if(WebRtcAudioManager.isDynamicAudioRecordParameterSupport()
                    || WebRtcAudioManager.getDynamicAudioDeviceIOControl()
                   )
            {
                // The second argument is true only for Bluetooth.
                WebRtcAudioManager.setCurrentAudioRoute(toWebRtcAudioRoute(pendedAudioRoute), pendedAudioRoute == AudioRoute.BLUETOOTH);
            }

            if (audioManager != null) {
                audioManager.getVoiceCall().updateAudioMode();
            }

            // hasDiffAudioDeviceSetting compares the old route, still held in audioRoute, with the
            // new one, which is why audioRoute is assigned only at the end.
            final PeerConnectionFactory factory = peerConnectionHolder.getFactory();
            final boolean hasDiffAudioDeviceSetting = WebRtcAudioManager.hasDifferentAudioDeviceSettingBetweenRoutes(
                    toWebRtcAudioRoute(audioRoute), toWebRtcAudioRoute(pendedAudioRoute));

            switch (pendedAudioRoute) {
                case EARPIECE:
                // Example: SPEAKER to EARPIECE turns AGC2 off and then SW AEC on; EARPIECE to
                // WIRED_HEADSET turns SW AEC off and back on.
                case WIRED_HEADSET: {
                    if(WebRtcAudioManager.getDynamicAudioDeviceIOControl()) {
                        factory.setDynamicAudioOutput(WebRtcAudioManager.getDynamicAudioDeviceOutput());
                        factory.setDynamicAudioInput(WebRtcAudioManager.getDynamicAudioDeviceInput());
                    }

                    if(WebRtcAudioManager.isDynamicAudioRecordParameterSupport() && hasDiffAudioDeviceSetting) {
                        // 사운드패스간 장치가 변경될 때만 recorder 를 재시작해 준다.
                        factory.recreateAudioRecorder();
                    }

                    // coming from speaker or bluetooth: AGC2 off, otherwise SW AEC off first
                    if(audioRoute != AudioRoute.SPEAKER && audioRoute != AudioRoute.BLUETOOTH) {
                        factory.enableSwAecInRuntime(false);
                    } else {
                        factory.enableAgc2InRuntime(false);
                    }

                    // SW AEC on
                    factory.enableSwAecInRuntime(true);
                    break;
                }
                case SPEAKER:
                // Example: EARPIECE to SPEAKER turns AGC2 on and SW AEC off; SPEAKER to BLUETOOTH
                // leaves both unchanged.
                case BLUETOOTH: {
                    if(WebRtcAudioManager.getDynamicAudioDeviceIOControl()) {
                        factory.setDynamicAudioInput(WebRtcAudioManager.getDynamicAudioDeviceInput());
                        factory.setDynamicAudioOutput(WebRtcAudioManager.getDynamicAudioDeviceOutput());
                    }

                    if(WebRtcAudioManager.isDynamicAudioRecordParameterSupport() && hasDiffAudioDeviceSetting) {
                        // 사운드패스간 장치가 변경될 때만 recorder 를 재시작해 준다.
                        factory.recreateAudioRecorder();
                    }

                    // coming from earpiece or wired headset: AGC2 on and SW AEC off
                    if(audioRoute == AudioRoute.EARPIECE || audioRoute == AudioRoute.WIRED_HEADSET) {
                        factory.enableAgc2InRuntime(true);
                        factory.enableSwAecInRuntime(false);
                    }
                    break;
                }
            }

            // Runs once for each actual route change, after the factory reconfiguration.
            peerConnection.resetJBContext();
        }

        TrtcLog.info(TAG, "notifyAudioRouteChange lastAudioRoute: " + audioRoute + " --> new: " + pendedAudioRoute);
        audioRoute = pendedAudioRoute;
    }

    /**
     * Maps each value one to one. No enum constant reaches the trailing EARPIECE return, and a
     * null argument throws NullPointerException at the switch.
     */
    WebRtcAudioManager.AudioRoute toWebRtcAudioRoute(AudioRoute audioRoute)
    {
        switch (audioRoute) {
            case EARPIECE: return WebRtcAudioManager.AudioRoute.EARPIECE;
            case WIRED_HEADSET: return WebRtcAudioManager.AudioRoute.WIRED_HEADSET;
            case SPEAKER: return WebRtcAudioManager.AudioRoute.SPEAKER;
            case BLUETOOTH: return WebRtcAudioManager.AudioRoute.BLUETOOTH;
        }

        return WebRtcAudioManager.AudioRoute.EARPIECE;
    }
}
