/*
 * Keeps one lazily created controller that decides where call audio plays (Bluetooth SCO, wired
 * headset, speaker or earpiece) and tracks the mic, speaker and Bluetooth choices. User setters,
 * Bluetooth state callbacks, headset or dock broadcasts and regained audio focus all lead to
 * updateAudioDevice, which picks a route from bluetoothOn, speakerOn and the current device state.
 * Applied routes reach listeners through onAudioRouteChanged, and toggle changes through
 * notifyListeners. start must run to begin SCO and register the receiver and focus listener, and
 * stop reverses that; the mic choice is kept in SharedPreferences.
 */
package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.trtc.CallAudioManager;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.GroupSessionAudioRouteManager.AudioRoute;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.GroupSession.CallEndReason;
import com.skt.trtc.session.GroupSession.CallSessionState;

import java.util.ArrayList;

public class AudioDeviceManager {
    /**
     * Observers notified on whatever thread triggers a change; there is no locking around this
     * list.
     */
    private final ArrayList<AudioRouteListener> listeners = new ArrayList<>();
    /**
     * bluetoothOn is the chosen use of Bluetooth, while bluetoothUserSet gates whether Bluetooth
     * state callbacks may reset it to device availability; every setter sets both together, so
     * after the user turns Bluetooth off, a newly connected headset does not switch it back on.
     */
    private boolean bluetoothOn = true;
    private boolean bluetoothUserSet = true;
    /**
     * Used only while Bluetooth is not chosen; isSpeakerOn reports !bluetoothOn && speakerOn.
     */
    private boolean speakerOn = true;
    private boolean micOn, started;
    /**
     * Last applied route; starting at EARPIECE means a first setAudioRoute(EARPIECE) sends no
     * event.
     */
    AudioRoute audioRoute = AudioRoute.EARPIECE;
    private final SharedPreferences prefs;
    private final CallAudioManager callManager;
    private final AudioManager audioManager;
    private final BluetoothHeadsetManager bluetoothManager;

    /**
     * Registered only between start and stop, so focus regains re-run the route choice during a
     * call.
     */
    private final CallAudioManager.FocusGainListener bluetoothListener = new CallAudioManager.FocusGainListener() {
        @Override
        public void onFocusGained() {
            updateAudioDevice();
        }
    };

    /**
     * The intent contents are ignored; updateAudioDevice reads the plug state from AudioManager
     * itself.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAudioDevice();
        }
    };

    /**
     * Runs once through InstanceHolder; the mic choice defaults to true when nothing is stored.
     */
    private AudioDeviceManager() {
        prefs = getContext().getSharedPreferences("AudioDeviceManager", Context.MODE_PRIVATE);
        micOn = prefs.getBoolean("KEY_IS_MIC_ON", true);

        // NUGU device check
        if (NuguManager.getInstance().isNuguDevice()) {
            // store previous mic state
            prefs.edit().putBoolean("KEY_IS_MIC_ON", micOn).apply();

            // prepare new state based on NUGU mute state
            micOn = !NuguManager.getInstance().isMicMuted();
            // On a NuguManager device the mute state held by NuguManager replaces the stored mic
            // choice and the default speaker choice.
            speakerOn = !NuguManager.getInstance().isSpeakerMuted();

            // NuguManager mute changes go through the public setters, so they get the same
            // rerouting and notifications as UI toggles.
            NuguManager.getInstance().setStateListener(new NuguManager.NuguStateListener() {
                @Override
                public boolean onSpeakerMuteChanged(boolean mute) {
                    setSpeakerOn(!mute);
                    return true;
                }

                @Override
                public boolean onMicMuteChanged(boolean mute) {
                    setMicOn(!mute);
                    return true;
                }
            });
        }
        // While bluetoothUserSet is true, bluetoothOn follows availability; for example a headset
        // becoming available sets bluetoothOn true and the update then connects SCO.
        bluetoothManager = BluetoothHeadsetManager.create(getContext(), new BluetoothHeadsetManager.Callback() {
            @Override
            public void onStateChanged() {
                if (bluetoothUserSet) {
                    bluetoothOn = isBluetoothAvailable();
                }
                updateAudioDevice();
                notifyListeners();
            }
        });
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        callManager = EngineFactory.getInstance().getAudioManager();
        // When a session connects it gets the current mic choice as its mute state, so a mic
        // switched off earlier stays off.
        GroupSessionHandler.getInstance().addSessionStateListener(new GroupSessionHandler.SessionStateListener() {
            @Override
            public void onSessionStateChanged(GroupSession session, CallSessionState state, CallEndReason disconnectCause) {
                if (state == CallSessionState.CONNECTED) {
                    // apply current audio status (NUGU/Previous call)
                    session.setMuted(!micOn);
                }
            }
        });

        // The initial choice is availability alone, and bluetoothUserSet matches it so callbacks
        // keep tracking the device.
        bluetoothOn = isBluetoothAvailable();
        bluetoothUserSet = bluetoothOn;
    }

    /**
     * Unregistering a receiver that is not registered throws; the error is logged, and in debug
     * mode an IllegalStateException is thrown instead.
     */
    private void unregisterHeadsetReceiver() {
        try {
            getContext().unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            if (EngineFactory.debugMode) {
                throw new IllegalStateException("Check here");
            }
        }
    }

    /**
     * The speaker flag is masked by bluetoothOn, matching isSpeakerOn.
     */
    private void notifyListeners() {
        for (AudioRouteListener listener : listeners) {
            listener.onAudioStateChanged(micOn, !bluetoothOn && speakerOn, bluetoothOn);
        }
    }

    private Context getContext() {
        return TRTCGroupApplication.getInstance2();
    }

    /**
     * The holder class is initialised on first call, and JVM class initialisation creates exactly
     * one instance.
     */
    public static AudioDeviceManager getInstance() {
        return InstanceHolder.instance;
    }

    private boolean isWiredHeadsetConnected() {
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }

    private void registerHeadsetReceiver() {
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        receiverFilter.addAction(Intent.ACTION_DOCK_EVENT);
        getContext().registerReceiver(headsetReceiver, receiverFilter);
    }

    /**
     * Priority is the Bluetooth choice, then a wired headset, then speaker or earpiece. Example:
     * bluetoothOn true and HEADSET_AVAILABLE requests SCO and routes to EARPIECE for now; when SCO
     * connects, the Bluetooth callback calls this again and SCO_CONNECTED yields BLUETOOTH.
     */
    private void updateAudioDevice() {
        TrtcLog.info("AudioDeviceManager", "setAudioDevice " + "isMenuStateBluetoothOn: " + bluetoothOn + ", BT state: " + bluetoothManager.getState() + ", isWiredHeadsetConnected: " + isWiredHeadsetConnected() + ", isMenuStateSpeakerOn: " + (!bluetoothOn && speakerOn));
        if (bluetoothOn) {
            audioManager.setSpeakerphoneOn(false);

            if (bluetoothManager.getState() == BluetoothHeadsetManager.BluetoothState.SCO_CONNECTED) {
                setAudioRoute(AudioRoute.BLUETOOTH);
                return;
            }
            if (bluetoothManager.getState() == BluetoothHeadsetManager.BluetoothState.HEADSET_AVAILABLE) {
                bluetoothManager.connectSco();
                setAudioRoute(AudioRoute.EARPIECE);
                return;
            }
            // While SCO is still connecting, the current route is left untouched.
            if (bluetoothManager.getState() == BluetoothHeadsetManager.BluetoothState.SCO_CONNECTING) {
                return;
            }
            // no usable Bluetooth device: fall back to headset or speaker/earpiece
        }

        else {
            // With Bluetooth not chosen, any SCO link is dropped before the wired or speaker
            // choice.
            bluetoothManager.disconnectSco();
        }

        if (isWiredHeadsetConnected()) {
            audioManager.setSpeakerphoneOn(false);

            setAudioRoute(AudioRoute.WIRED_HEADSET);

        }

        else {
            // With no wired headset, speakerphone mirrors speakerOn, e.g. speakerOn false gives
            // EARPIECE.
            audioManager.setSpeakerphoneOn(speakerOn);
            setAudioRoute(speakerOn ? AudioRoute.SPEAKER : AudioRoute.EARPIECE);
        }
    }

    private void setAudioRoute(AudioRoute route) {
        // Same-route calls return early, so listeners only see real changes.
        if (audioRoute == route) return;
        TrtcLog.debug("AudioDeviceManager", "audioRoute: " + route);
        audioRoute = route;
        for (AudioRouteListener listener : listeners) {
            listener.onAudioRouteChanged(audioRoute);
        }
    }

    /**
     * started is set only after SCO, the receiver and the focus listener are in place and a route
     * has been applied.
     */
    public void start() {
        TrtcLog.debug("AudioDeviceManager", "");
        bluetoothManager.startSco();
        registerHeadsetReceiver();
        callManager.addListener(bluetoothListener);
        updateAudioDevice();
        started = true;
    }

    /**
     * Toggles and audioRoute are kept, so the next start resumes with the same choices.
     */
    public void stop() {
        TrtcLog.debug("AudioDeviceManager", "");
        bluetoothManager.stopSco();
        unregisterHeadsetReceiver();
        callManager.removeListener(bluetoothListener);
        started = false;
    }

    public void addListener(AudioRouteListener listener) {
        // Duplicate registrations are ignored; in debug mode more than 1000 listeners logs an
        // error.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }

        if(EngineFactory.debugMode) {
            if(listeners.size() > 1000) {
                TrtcLog.error("AudioDeviceManager", "Memory Leak");
            }
        }
    }

    public AudioRoute getAudioRoute() {
        return audioRoute;
    }

    public boolean isBluetoothScoConnected() {
        BluetoothHeadsetManager.BluetoothState state = bluetoothManager.getState();
        TrtcLog.debug("AudioDeviceManager", "state: " + state);
        // SCO_CONNECTING and HEADSET_AVAILABLE both return false; only a live SCO link counts.
        return state == BluetoothHeadsetManager.BluetoothState.SCO_CONNECTED;
    }

    public boolean isBluetoothAvailable() {
        return bluetoothManager.isAvailable();
    }

    public boolean isBluetoothOn() {
        return bluetoothOn;
    }

    public boolean isMicOn() {
        return micOn;
    }

    public boolean isSpeakerOn() {
        return !bluetoothOn && speakerOn;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The ringtone plays through a connected headset even when the ringer is silent.
     */
    public boolean isForcePlayAudio() {
        // Either a wired plug or a connected Bluetooth device counts, whatever bluetoothOn or the
        // SCO state is.
        return isWiredHeadsetConnected() || isBluetoothConnected();
    }

    public boolean isBluetoothConnected() {
        return bluetoothManager.isConnected();
    }

    public void onBluetoothConnected(boolean on) {
        TrtcLog.debug("AudioDeviceManager", "onConnectBluetooth(), " + on);
        // Unlike setBluetoothOn, availability is not checked here, and a same-value call returns
        // before any rerouting.
        if (bluetoothOn == on) return;
        bluetoothOn = on;
        bluetoothUserSet = bluetoothOn;
        updateAudioDevice();
        notifyListeners();
    }

    public void removeListener(AudioRouteListener listener) {
        listeners.remove(listener);
    }

    public void setBluetoothOn(boolean on) {
        TrtcLog.debug("AudioDeviceManager", "setBluetoothOn(), " + on);
        // Without an available device both flags become false, so later device callbacks leave
        // Bluetooth off until set again; rerouting and notifying happen even when nothing changed.
        if (isBluetoothAvailable()) {
            bluetoothOn = on;
            bluetoothUserSet = bluetoothOn;
        }
        else {
            bluetoothOn = false;
            bluetoothUserSet = false;
        }
        updateAudioDevice();
        notifyListeners();
    }

    public void setMicOn(boolean on) {
        // A same-value call returns before anything is written; otherwise the choice is persisted
        // and pushed to NuguManager and to the active session through both setMuted and setMicOn.
        if (micOn == on) return;
        micOn = on;
        prefs.edit().putBoolean("KEY_IS_MIC_ON", on).apply();
        if (NuguManager.getInstance().isNuguDevice()) {
            NuguManager.getInstance().setMicMuted(!on);
        }
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session != null) {
            session.setMuted(!on);
            session.setMicOn(on);
        }
        notifyListeners();
    }

    public void setSpeakerOn(boolean on) {
        TrtcLog.debug("AudioDeviceManager", "setSpeakerOn(), " + on);
        // Proceeds when Bluetooth is chosen even if speakerOn already matches: speakerOn true,
        // bluetoothOn true, setSpeakerOn(true) drops Bluetooth and routes to SPEAKER.
        if (speakerOn == on && !bluetoothOn) return;
        bluetoothOn = false;
        bluetoothUserSet = false;
        speakerOn = on;
        if (NuguManager.getInstance().isNuguDevice()) {
            NuguManager.getInstance().setSpeakerMuted(!speakerOn);
        }
        updateAudioDevice();
        notifyListeners();
    }

    public interface AudioRouteListener {
        /**
         * speakerOn arrives already masked by bluetoothOn.
         */
        void onAudioStateChanged(boolean micOn, boolean speakerOn, boolean bluetoothOn);
        void onAudioRouteChanged(AudioRoute audioRoute);
    }

    private static class InstanceHolder {
        private static final AudioDeviceManager instance = new AudioDeviceManager();
    }
}
