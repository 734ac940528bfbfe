/*
 * Keeps track of whether a Bluetooth headset is connected and reports each change to one optional
 * listener and to AudioDeviceManager. The constructor does its setup only when the device has a
 * Bluetooth adapter. In that case it registers a broadcast receiver for headset state changes and
 * observes the process lifecycle. When the app comes to the foreground outside a connected group
 * call, it asks for a headset profile proxy. The proxy arrives asynchronously in
 * HeadsetServiceListener, which reads the connected devices and reports the result. The receiver
 * requests the proxy again on a connect broadcast and reports a disconnect directly for any other
 * connection state.
 */
package com.skt.prod.together.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.trtc.TrtcLog;

import app.audio.AudioDeviceManager;

import java.util.List;

public class TLifecycleBluetoothObserver implements LifecycleObserver {

    public interface BluetoothStateListener {
        boolean onHeadsetStateChanged(boolean connected);
    }

    /**
     * Holds only one listener at a time; setStateListener replaces it, and it may be null, so
     * every call site checks for null first.
     */
    private TLifecycleBluetoothObserver.BluetoothStateListener stateListener = null;
    /**
     * Set by the lifecycle callbacks and read only to decide whether the connect toast is shown.
     */
    private boolean isForeground = false;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothProfile.ServiceListener serviceListener;
    private BroadcastReceiver headsetReceiver;
    /**
     * Holds the latest headset proxy from onServiceConnected and is cleared by
     * onServiceDisconnected.
     */
    private BluetoothHeadset headset;

    /**
     * The holder class creates the instance on the first getInstance call, and the JVM makes that
     * class initialisation thread-safe.
     */
    private static class SingletonHolder {
        private static final TLifecycleBluetoothObserver INSTANCE = new TLifecycleBluetoothObserver();
    }

    public static TLifecycleBluetoothObserver getInstance() {
        return TLifecycleBluetoothObserver.SingletonHolder.INSTANCE;
    }

    /**
     * With no adapter, serviceListener and headsetReceiver stay null and no lifecycle observer is
     * added, so isForeground stays false.
     */
    private TLifecycleBluetoothObserver() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            TrtcLog.warning("TLifecycleBluetoothObserver", "Device does not support Bluetooth");
        } else {
            serviceListener = new HeadsetServiceListener();
            headsetReceiver = new HeadsetStateReceiver();

            IntentFilter headsetFilter = new IntentFilter();
            headsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            headsetFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            TRTCGroupApplication.getInstance2().registerReceiver(headsetReceiver, headsetFilter);

            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        TrtcLog.debug("TLifecycleBluetoothObserver", "onAppBackgrounded()");
        isForeground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        TrtcLog.debug("TLifecycleBluetoothObserver", "onAppForegrounded() ");
        isForeground = true;

        // 이미 연결된 블루투스 장치의 상태를 확인해서 콜 백을 날린다.
        if (GroupSessionHandler.getInstance().getActiveSession() != null
                && GroupSessionHandler.getInstance().getActiveSession().getSessionStateValue() == com.skt.trtc.session.GroupSession.CallSessionState.CONNECTED) {
            // do nothing and exit if in a call
        } else {
            // The proxy is requested when there is no active session, or when the active session
            // is in any state other than CONNECTED.
            connectHeadsetProxy();
        }
    }

    public void connectHeadsetProxy() {
        // Does nothing when AudioDeviceManager reports Bluetooth unavailable; the result arrives
        // later through serviceListener, not as a return value.
        if(AudioDeviceManager.getInstance().isBluetoothAvailable()) {
            if (bluetoothAdapter == null) {
                return;
            }

            bluetoothAdapter.getProfileProxy(TRTCGroupApplication.getInstance2(), serviceListener, BluetoothProfile.HEADSET);
        }
    }

    public void setStateListener(TLifecycleBluetoothObserver.BluetoothStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Monitors changes in Bluetooth Headset State.
     */
    private class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Callbacks for any profile other than HEADSET are ignored.
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            boolean connected = true;
            // Each getProfileProxy call, from the foreground path or from the receiver, can
            // deliver a new proxy, so a different earlier proxy is closed before it is replaced.
            if (headset != null && headset != proxy) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            }
            headset = (BluetoothHeadset) proxy;
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            // A headset counts as connected when at least one device is listed, and only the first
            // device's name is logged; for example, with two devices, connected stays true.
            if (devices.size() > 0) {
                BluetoothDevice device = devices.get(0);
                TrtcLog.debug("LOG_TAG", "BT Name : " + device.getName());
                if (isForeground) {
                    AndroidUtils.showLongToast(TRTCGroupApplication.getInstance2(),
                            TRTCGroupApplication.getInstance2().getResources().getString(R.string.connected_bt_device));
                }
            } else {
                connected = false;
            }

            // The listener's boolean return value is ignored.
            if (stateListener != null) {
                stateListener.onHeadsetStateChanged(connected);
            }

            // AudioDeviceManager is notified whether or not a listener is set.
            AudioDeviceManager.getInstance().onBluetoothConnected(connected);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }

            headset = null;
        }
    }

    /**
     * Monitors changes in the connection to the headset, and acts if the Bluetooth connection is down.
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also includes audio-state broadcasts, but only connection-state
            // broadcasts reach this branch.
            if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // If the extra is missing, the default makes the broadcast count as a disconnect;
                // CONNECTING and DISCONNECTING also take the false path.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    // A connect is not reported directly; the proxy is requested again so that
                    // onServiceConnected can read the device list.
                    bluetoothAdapter.getProfileProxy(TRTCGroupApplication.getInstance2(), serviceListener, BluetoothProfile.HEADSET);
                } else {
                    if (stateListener != null) {
                        stateListener.onHeadsetStateChanged(false);
                    }

                    AudioDeviceManager.getInstance().onBluetoothConnected(false);
                }
            }
        }
    }

}
