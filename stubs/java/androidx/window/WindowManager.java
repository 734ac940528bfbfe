package androidx.window;

import android.content.Context;

import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A plain stand-in for the early alpha androidx.window WindowManager (1.0.0 final lacks this
 * API). This host has no hinge: the posture is unknown and the window has no display features.
 * Callbacks are kept with their executors and get the current state when they register.
 */
public final class WindowManager {
    private final DeviceState deviceState = new DeviceState(DeviceState.POSTURE_UNKNOWN);
    private final WindowLayoutInfo layoutInfo = new WindowLayoutInfo(Collections.<DisplayFeature>emptyList());
    private final Map<Consumer<DeviceState>, Executor> deviceStateCallbacks = new LinkedHashMap<>();
    private final Map<Consumer<WindowLayoutInfo>, Executor> layoutCallbacks = new LinkedHashMap<>();

    public WindowManager(Context context, Object windowBackend) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    public WindowLayoutInfo getWindowLayoutInfo() {
        return layoutInfo;
    }

    public void registerDeviceStateChangeCallback(Executor executor, final Consumer<DeviceState> callback) {
        deviceStateCallbacks.put(callback, executor);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.accept(deviceState);
            }
        });
    }

    public void unregisterDeviceStateChangeCallback(Consumer<DeviceState> callback) {
        deviceStateCallbacks.remove(callback);
    }

    public void registerLayoutChangeCallback(Executor executor, final Consumer<WindowLayoutInfo> callback) {
        layoutCallbacks.put(callback, executor);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.accept(layoutInfo);
            }
        });
    }

    public void unregisterLayoutChangeCallback(Consumer<WindowLayoutInfo> callback) {
        layoutCallbacks.remove(callback);
    }
}
