/*
 * Tracks whether a Bluetooth headset is connected and the state of its SCO audio link, and opens
 * or closes that link through AudioManager. The state starts from the adapter's headset profile at
 * construction. It then follows system broadcasts once startSco has registered the receiver, and
 * each broadcast is reported through Callback. connectSco and disconnectSco set the state before
 * the system broadcasts arrive, and those broadcasts later confirm or override it.
 */
package app.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.skt.trtc.TrtcLog;

/**
 * Bluetooth headset and SCO link state for AudioDeviceManager, written from its callers: it follows
 * the headset connection and the SCO audio state broadcasts, and starts and stops the SCO link
 * through AudioManager.
 */
public class BluetoothHeadsetManager {

    public enum BluetoothState {
        UNAVAILABLE,
        HEADSET_AVAILABLE,
        SCO_CONNECTING,
        SCO_CONNECTED
    }

    public interface Callback {
        void onStateChanged();
    }

    private final Context context;
    private final Callback callback;
    private final AudioManager audioManager;
    private BluetoothState state = BluetoothState.UNAVAILABLE;
    /**
     * This is the profile-level connection, kept apart from SCO. It decides whether a dropped SCO
     * link falls back to HEADSET_AVAILABLE or to UNAVAILABLE.
     */
    private boolean headsetConnected;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int s = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                headsetConnected = s == BluetoothProfile.STATE_CONNECTED;
                // A headset change overrides any SCO state. For example, SCO_CONNECTED becomes
                // UNAVAILABLE when the headset drops.
                state = headsetConnected ? BluetoothState.HEADSET_AVAILABLE : BluetoothState.UNAVAILABLE;
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                int s = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                if (s == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    state = BluetoothState.SCO_CONNECTED;
                } else if (s == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                    state = BluetoothState.SCO_CONNECTING;
                } else {
                    // A disconnected, error or any other SCO value falls back on the headset flag.
                    state = headsetConnected ? BluetoothState.HEADSET_AVAILABLE : BluetoothState.UNAVAILABLE;
                }
            }
            TrtcLog.debug("UafAsmCore", "action: " + action + ", state: " + state);
            // Called for every received action, even when the state did not change.
            callback.onStateChanged();
        }
    };

    private BluetoothHeadsetManager(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A device without an adapter, or a SecurityException such as a missing permission raises,
        // counts as no headset.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            headsetConnected = adapter != null
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            headsetConnected = false;
        }
        state = headsetConnected ? BluetoothState.HEADSET_AVAILABLE : BluetoothState.UNAVAILABLE;
    }

    public static BluetoothHeadsetManager create(Context context, Callback callback) {
        return new BluetoothHeadsetManager(context, callback);
    }

    public BluetoothState getState() {
        return state;
    }

    public boolean isAvailable() {
        return state != BluetoothState.UNAVAILABLE;
    }

    public boolean isConnected() {
        return headsetConnected;
    }

    /**
     * Only registers the receiver for headset and SCO broadcasts, and a second call does nothing.
     * The link itself is opened by connectSco.
     */
    public void startSco() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    public void stopSco() {
        // SCO is closed before the receiver is removed, and disconnectSco resets the state
        // directly because no later broadcast will be heard.
        disconnectSco();
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public void connectSco() {
        // Acts only from HEADSET_AVAILABLE, so calls made while connecting or connected do
        // nothing.
        if (audioManager == null || state != BluetoothState.HEADSET_AVAILABLE) {
            return;
        }
        // Set before the system broadcast, so a second connectSco is rejected before SCO_CONNECTED
        // arrives.
        state = BluetoothState.SCO_CONNECTING;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public void disconnectSco() {
        // Acts only while connecting or connected. From HEADSET_AVAILABLE or UNAVAILABLE it
        // returns at once.
        if (audioManager == null || (state != BluetoothState.SCO_CONNECTED && state != BluetoothState.SCO_CONNECTING)) {
            return;
        }
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        state = headsetConnected ? BluetoothState.HEADSET_AVAILABLE : BluetoothState.UNAVAILABLE;
    }
}
