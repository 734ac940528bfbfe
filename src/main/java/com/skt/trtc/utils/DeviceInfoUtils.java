/*
 * Collects device facts for the media engine: installed audio effect names, camera capabilities, a
 * display description, a 5G guess from system properties, and whether a wide-angle camera faces a
 * given way. Camera data flows from the engine's static media config into a WebRTC camera
 * enumerator (Camera2 or Camera1), and each device becomes a CameraInfo with final fields.
 * hasWideAngleCamera builds on that same enumeration. Every method is static and keeps no state
 * between calls.
 */
package com.skt.trtc.utils;

import android.content.Context;
import android.media.audiofx.AudioEffect;
import android.view.Display;
import android.view.WindowManager;

import com.skt.trtc.EngineFactory;
import com.skt.trtc.MediaConfig;
import com.skt.trtc.MediaConfig.StaticVariables;
import com.skt.trtc.TrtcLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid.CaptureFormat;
import org.webrtc.CameraEnumerationAndroid.CaptureFormat.FramerateRange;
import org.webrtc.CameraEnumerator;

public class DeviceInfoUtils {
    /**
     * Returns one name per effect descriptor, in the order queryEffects reports them; duplicate
     * names are kept.
     */
    public static List<String> getAudioEffectNames() {
        List<String> audioEffectNames = new ArrayList<>();
        for (AudioEffect.Descriptor descriptor : AudioEffect.queryEffects()) {
            audioEffectNames.add(descriptor.name);
        }
        return audioEffectNames;
    }

    public static List<CameraInfo> getCameraInfoList(Context context,
                                                     StaticVariables mediaConfig) {
        // Forwards the config values to enumerateCameras; the single isExactlySameFpsPreferred
        // value is used by whichever enumerator is chosen, Camera2 or Camera1.
        return DeviceInfoUtils.enumerateCameras(
                context,
                mediaConfig.isCamera2APISupported(),
                mediaConfig.isCamera1CaptureToTexture(),
                mediaConfig.getCamera2DeviceTemplate(), mediaConfig.isExactlySameFpsPreferred());
    }

    public static List<CameraInfo> enumerateCameras(Context context,
                                                    boolean isCamera2APISupported,
                                                    boolean isCamera1CaptureToTexture,
                                                    int camera2DeviceTemplate,
                                                    boolean isCamera2ExactlySameFpsPreferred) {
        List<CameraInfo> list = new ArrayList<>();

        CameraEnumerator enumerator;
        // Camera2 gets the context, the fps preference and the capture template; Camera1 ignores
        // the template and takes the texture-capture flag instead.
        if (isCamera2APISupported) {
            enumerator = new Camera2Enumerator(context,
                    isCamera2ExactlySameFpsPreferred,
                    camera2DeviceTemplate);
        } else {
            enumerator = new Camera1Enumerator(isCamera1CaptureToTexture,
                    isCamera2ExactlySameFpsPreferred);
        }

        final String[] deviceNames = enumerator.getDeviceNames();
        // A null name array yields an empty list rather than an error.
        if (deviceNames != null) {
            for (String deviceName : deviceNames) {
                try {
                    // Each device gets its own list of framerate ranges.
                    List<FramerateRange> framerateRanges = new ArrayList<>();
                    // The same list object is handed to getSupportedFormats and then stored in
                    // CameraInfo, so whatever the enumerator puts in it is what getFramerateRanges
                    // returns.
                    List<CaptureFormat> supportedFormats = enumerator.getSupportedFormats(deviceName, framerateRanges);
                    CameraInfo cameraManager = new CameraInfo(
                            deviceName,
                            enumerator.isFrontFacing(deviceName),
                            enumerator.isWideAngle(deviceName),
                            supportedFormats,
                            framerateRanges);
                    list.add(cameraManager);
                } catch (IllegalArgumentException e) {
                    TrtcLog.error("utils.DeviceInfoUtils", "deviceName '" + deviceName + "' is excluded to CameraInfoList by an" +
                            " exception (" + e.toString() + ")");
                }
            }
        }

        return list;
    }

    /**
     * Holds one camera's name, facing, wide-angle flag, formats and framerate ranges; the private
     * constructor means only enumerateCameras creates instances, and the getters return the stored
     * lists without copying them.
     */
    public static class CameraInfo {
        private final boolean frontFacing;
        private final boolean wideAngle;
        private final String deviceName;
        private final List<FramerateRange> framerateRanges;
        private final List<CaptureFormat> supportedFormats;

        private CameraInfo(String deviceName,
                           boolean frontFacing,
                           boolean wideAngle,
                           List<CaptureFormat> supportedFormats,
                           List<FramerateRange> framerateRanges) {
            this.deviceName = deviceName;
            this.frontFacing = frontFacing;
            this.wideAngle = wideAngle;
            this.supportedFormats = supportedFormats;
            this.framerateRanges = framerateRanges;
        }

        public List<CaptureFormat> getSupportedFormats() {
            return supportedFormats;
        }

        public String getDeviceName() {
            return this.deviceName;
        }

        public List<FramerateRange> getFramerateRanges() {
            return this.framerateRanges;
        }

        public boolean isFrontFacing() {
            return this.frontFacing;
        }

        public boolean isWideAngle() {
            return wideAngle;
        }
    }

    /**
     * Reads the hidden mDisplayInfo field of the default display by reflection and returns its
     * toString; if the field is missing or access is refused, the stack trace is printed and
     * "unknown" is returned.
     */
    public static String getDisplayInfo(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        String info;

        try {
            Field mDisplayInfo = Display.class.getDeclaredField("mDisplayInfo");
            mDisplayInfo.setAccessible(true);
            Object dispInfo = mDisplayInfo.get(display);
            info = dispInfo.toString();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            info = "unknown";
        }
        return info;
    }

    /**
     * Returns true if any comma-separated entry of ro.telephony.default_network parses to 24 or
     * more; otherwise it is true only if ro.product.lge.5g_networks is exactly "true". For
     * example, "9,26" is true because of the second entry, while "9,abc" falls through to the
     * second property.
     */
    public static boolean is5gNetwork() {
        boolean result = false;

        try {
            String str_network = MediaConfig.SystemProperties_get("ro.telephony.default_network");
            String[] network_data = str_network.split(",");
            for (String data : network_data) {
                // A non-numeric entry is skipped; the other entries and the second property are
                // still checked.
                try {
                    // Integer.valueOf does not trim, so an entry such as " 26" with a leading
                    // space is skipped as non-numeric.
                    if (data != null && Integer.valueOf(data) >= 24) {
                        result = true;
                    }
                } catch (NumberFormatException ignored) {
                    // not a network type code
                }
            }

            // Once any entry qualifies, the second property is never read.
            if (result)
                return result;

            // 기본 네트워크 타입 값이 유효하지 않을 경우, LG 제조사에서 제공하는 특정 prop 값을 확인해서 5G 여부를 확인
            str_network = MediaConfig.SystemProperties_get("ro.product.lge.5g_networks");
            // The comparison is case-sensitive, so "TRUE" does not count.
            if (str_network != null && "true".equals(str_network)) {
                result = true;
                return result;
            }
        } catch (NumberFormatException e) {
            result = false;
        }

        return result;
    }

    /**
     * Enumerates the cameras again on every call, using the engine's current static config, and
     * returns true at the first camera that has the requested facing and is also wide-angle; it
     * returns false if none match or no cameras are found.
     */
    public static boolean hasWideAngleCamera(Context context, boolean front) {
        for (CameraInfo info : DeviceInfoUtils.getCameraInfoList(context, EngineFactory.getInstance().getMediaConfig().getStaticVariables())) {
            if (info.frontFacing == front) {
                if (info.wideAngle) {
                    return true;
                }
            }
        }
        return false;
    }
}
