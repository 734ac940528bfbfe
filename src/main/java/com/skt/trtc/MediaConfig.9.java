package com.skt.trtc;

import android.content.Context;
import android.os.Build;

import com.skt.trtc.ar.ArProcessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.webrtc.Camera2Enumerator;
import org.webrtc.voiceengine.WebRtcAudioManager;

public class MediaConfig {
    private final Context context;
    private final int apiLevel;
    private final String model;
    private final String board;
    private final String boardType;
    private final int boardLevel;
    private final String platform;
    private final String platformType;
    private final int platformLevel;
    private final boolean is64Bits;
    private final boolean isVideoBufferHwAccelerated;

    /**
     * Holds one Metrics set per fixed video tier. Being an inner class, it reads the enclosing
     * config's hardware-acceleration flag.
     */
    private class VideoQualityMetrics {
        private class Metrics {
            public int maxFps;
            public int width;
            public int height;
            public int maxKbps;
            public int maxKbpsForVP9;
            public int maxKbpsForH265;
            public String pppMode;
        }
        public Metrics LOWEST = new Metrics();
        public Metrics LOW = new Metrics();
        public Metrics NORMAL = new Metrics();
        public Metrics HIGH = new Metrics();
        public Metrics HIGHEST = new Metrics();

        /**
         * Returns the live Metrics object for a tier, not a copy, so callers that write to it
         * change the tier for everyone. Passing a null quality throws NullPointerException at the
         * switch.
         */
        Metrics getMetrics(final VideoQuality quality) {
            Metrics metrics = LOWEST;
            switch (quality) {
                case LOWEST:
                    metrics = LOWEST;
                    break;

                case LOW:
                    metrics = LOW;
                    break;

                case NORMAL:
                    metrics = NORMAL;
                    break;

                case HIGH:
                    metrics = HIGH;
                    break;

                case HIGHEST:
                    metrics = HIGHEST;
                    break;

                // EXPERIMENT has no tier of its own and lands here, so it gets the LOWEST metrics.
                default:
                    metrics = LOWEST;
                    break;
            }

            // Each tier is a single shared Metrics object, so clearing pppMode changes the stored
            // tier, not a copy. Once cleared it stays null for every later caller. Because
            // isVideoBufferHwAccelerated is final, the result is the same on every call.
            if (!isVideoBufferHwAccelerated) {
                metrics.pppMode = null;
            }

            return metrics;
        }
    }

    public enum VideoQuality {
        LOWEST (0),
        LOW (1),
        NORMAL (2),
        HIGH (3),
        HIGHEST (4),
        EXPERIMENT (5);

        private final int id;
        VideoQuality(int id) {
            this.id = id;
        }

        /**
         * Linear search over the ids. An unknown id returns null instead of throwing, so callers
         * must check for null. The ids follow declaration order, 0 through 5.
         */
        public static VideoQuality getValue(int value) {
            for (VideoQuality quality : VideoQuality.values()) {
                if (quality.id == value) {
                    return quality;
                }
            }
            return null;
        }

        public int getId() {
            return id;
        }
    }


    public enum VoiceQuality {
        NORMAL (0),
        HIGH (1),
        HIGHEST (2),
        EXPERIMENT (3);

        private final int id;
        VoiceQuality(int id) {
            this.id = id;
        }

        /**
         * Same lookup rule as VideoQuality: an unknown id returns null.
         */
        public static VoiceQuality getValue(int value) {
            for (VoiceQuality quality : VoiceQuality.values()) {
                if (quality.id == value) {
                    return quality;
                }
            }
            return null;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Coarse quality level that getVideoQuality and getVoiceQuality turn into separate video and
     * voice levels.
     */
    public enum MediaQuality {
        LOW (0),
        NORMAL (1),
        HIGH (2),
        HIGHEST (3);

        private final int id;
        MediaQuality(int id) {
            this.id = id;
        }

        /**
         * Same lookup rule: an unknown id returns null. Note that these ids start at LOW = 0,
         * unlike VideoQuality, where LOW is 1.
         */
        public static MediaQuality getValue(int value) {
            for (MediaQuality quality : MediaQuality.values()) {
                if (quality.id == value) {
                    return quality;
                }
            }
            return null;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Non-static inner class, so every instance is tied to one MediaConfig and reads its device
     * fields directly, such as context and isVideoBufferHwAccelerated.
     */
    public class StaticVariables {
        private CameraPostProcessor.CropRegion cameraPostProcessorParams;
        private final HashMap<String, Boolean> allowedVideoCodecs = new HashMap<>();
        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> openslesRecordStreamTypeMap = new HashMap<>();
        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> jniAudioRecordSourceTypeMap = new HashMap<>();
        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> audioModeMap = new HashMap<>();
        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> audioOutputMap = new HashMap<>();
        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> audioInputMap = new HashMap<>();
        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> openslesRecordSamplingRateMap = new HashMap<>();
        /**
         * Default threshold of 250000 bps, which is 250 kbps.
         */
        private int networkQOSReportThresHoldBps = 250000;
        private int ringbackToneDelayMs;
        private String comment;
        private final ArrayList<String> errors;
        private float micTimes;
        private final boolean isCamera1CaptureToTexture;
        private boolean enableCamera2API;
        private final int camera2DeviceTemplate;
        private final boolean preferExactlySameFps;
        private final VideoQuality cameraStartVideoQuality;
        private boolean enableAR;
        private final ArProcessor.Complexity visionComplexity;
        private final int hardCodedColorFormatForVideoEncoder;
        private final int hardCodedColorFormatForVideoDecoder;
        private final boolean isDynamicAudioRecordParameterSupport;
        private int audioDefaultSampleRateHz;
        private final int aecConfigType;
        private final int aecSwStreamDelayMs;
        private final int agcConfigType;
        private boolean isOpenSLESEnabled;
        private final boolean isOesTo2DTexConvertingUsedAlwaysInArProcessor;
        private final int eglVideoCallRendererFps;
        private boolean isSpatialScalerNotAllowed;
        private final int roiVideoCodingVersion;

        /**
         * Writes every setting to the log at info level, then writes each collected error at error
         * level with its position in the list.
         */
        void dump() {

            TrtcLog.info("MediaConfig", "============= MediaConfig Static Variables =============");
            TrtcLog.info("MediaConfig", "CPU_ABI: " + Build.CPU_ABI);
            TrtcLog.info("MediaConfig", "CPU_ABI2: " + Build.CPU_ABI2);
            TrtcLog.info("MediaConfig", "OS.ARCH: " + System.getProperty("os.arch"));

            // The SUPPORTED_*_ABIS fields exist only from API 21. Reading them below that level
            // would fail, so only CPU_ABI and CPU_ABI2 are logged there.
            if (Build.VERSION.SDK_INT >= 21) {
                TrtcLog.info("MediaConfig", "SUPPORTED_ABIS: " + Arrays.toString(Build.SUPPORTED_ABIS));
                TrtcLog.info("MediaConfig", "SUPPORTED_32_BIT_ABIS: " + Arrays.toString(Build.SUPPORTED_32_BIT_ABIS));
                TrtcLog.info("MediaConfig", "SUPPORTED_64_BIT_ABIS: " + Arrays.toString(Build.SUPPORTED_64_BIT_ABIS));
            }

            TrtcLog.info("MediaConfig", "ApiLevel: " + apiLevel);
            TrtcLog.info("MediaConfig", "Model: " + model);
            TrtcLog.info("MediaConfig", "Board: " + board);
            TrtcLog.info("MediaConfig", "BoardType: " + boardType);
            TrtcLog.info("MediaConfig", "BoardLevel: " + boardLevel);
            TrtcLog.info("MediaConfig", "Platform: " + platform);
            TrtcLog.info("MediaConfig", "PlatformType: " + platformType);
            TrtcLog.info("MediaConfig", "PlatformLevel: " + platformLevel);
            TrtcLog.info("MediaConfig", "Is64bits: " + is64Bits);
            TrtcLog.info("MediaConfig", "IsVideoBufferHwAccelerated: " + isVideoBufferHwAccelerated);
            TrtcLog.info("MediaConfig", "IsCamera1CaptureToTexture: " + isCamera1CaptureToTexture);
            TrtcLog.info("MediaConfig", "EnableCamera2API: " + enableCamera2API);
            TrtcLog.info("MediaConfig", "Camera2DeviceTemplate: " + camera2DeviceTemplate);
            TrtcLog.info("MediaConfig", "PreferExactlySameFps: " + preferExactlySameFps);
            // The crop region is optional, and null is logged as "Unused".
            TrtcLog.info("MediaConfig", "CameraPostProcessorParams: " + (cameraPostProcessorParams != null ? cameraPostProcessorParams.toString() : "Unused"));
            TrtcLog.info("MediaConfig", "CameraStartVideoQuality: " + cameraStartVideoQuality);
            TrtcLog.info("MediaConfig", "EnableAR: " + enableAR);
            TrtcLog.info("MediaConfig", "VisionComplexity: " + visionComplexity);
            TrtcLog.info("MediaConfig", "IsOesTo2DTexConvertingUsedAlwaysInArProcessor: " + isOesTo2DTexConvertingUsedAlwaysInArProcessor);
            TrtcLog.info("MediaConfig", "EglVideoCallRendererFps: " + eglVideoCallRendererFps);
            TrtcLog.info("MediaConfig", "IsSpatialScalerNotAllowed: " + isSpatialScalerNotAllowed);
            TrtcLog.info("MediaConfig", "RoiVideoCodingVersion: " + roiVideoCodingVersion);
            TrtcLog.info("MediaConfig", "HardCodedColorFormatForVideoEncoder: " + hardCodedColorFormatForVideoEncoder);
            TrtcLog.info("MediaConfig", "HardCodedColorFormatForVideoDecoder: " + hardCodedColorFormatForVideoDecoder);

            TrtcLog.info("MediaConfig", "AllowedVideoCodecs: " + allowedVideoCodecs.toString());

            TrtcLog.info("MediaConfig", "IsDynamicAudioRecordParameterSupport: " + isDynamicAudioRecordParameterSupport);
            TrtcLog.info("MediaConfig", "IsOpenSLESEnabled: " + isOpenSLESEnabled);
            TrtcLog.info("MediaConfig", "OpenslesRecordStreamType: " + openslesRecordStreamTypeMap);
            TrtcLog.info("MediaConfig", "JniAudioRecordSourceType: " + jniAudioRecordSourceTypeMap);
            TrtcLog.info("MediaConfig", "AudioMode: " + audioModeMap);
            TrtcLog.info("MediaConfig", "audioOutputMap: " + audioOutputMap);
            TrtcLog.info("MediaConfig", "audioInputMap: " + audioInputMap);
            TrtcLog.info("MediaConfig", "AudioDefaultSampleRateHz: " + audioDefaultSampleRateHz);
            TrtcLog.info("MediaConfig", "OpenslesRecordSamplingRateMap: " + openslesRecordSamplingRateMap);
            TrtcLog.info("MediaConfig", "AecConfigType: " + aecConfigType);
            TrtcLog.info("MediaConfig", "AecSwStreamDelayMs: " + aecSwStreamDelayMs);
            TrtcLog.info("MediaConfig", "AgcConfigType: " + agcConfigType);
            TrtcLog.info("MediaConfig", "RingbackToneDelayMs: " + ringbackToneDelayMs);
            TrtcLog.info("MediaConfig", "micTimes: " + micTimes);
            TrtcLog.info("MediaConfig", "Comment: " + comment);

            // The index shows the order in which errors were added, starting at 0.
            int errIndex = 0;
            for (String errorCode : errors) {
                TrtcLog.error("MediaConfig", String.format("error(%s) ==> %s", errIndex, errorCode));
                ++errIndex;
            }
        }

        public boolean isCamera1CaptureToTexture() {
            return isCamera1CaptureToTexture;
        }

        boolean isVideoBufferHwAccelerated() {
            return isVideoBufferHwAccelerated;
        }

        /**
         * All three conditions must hold. Short-circuiting means Camera2Enumerator is never
         * queried when video buffers are not hardware-accelerated or Camera2 is disabled.
         */
        public boolean isCamera2APISupported() {
            return isVideoBufferHwAccelerated && enableCamera2API && Camera2Enumerator.isSupported(context);
        }

        public int getCamera2DeviceTemplate() {
            return camera2DeviceTemplate;
        }

        public boolean isExactlySameFpsPreferred() {
            return preferExactlySameFps;
        }

        /**
         * Any MIME type not present in the map, including null, counts as not allowed rather than
         * failing.
         */
        public boolean isVideoCodecAllowed(String mime) {
            Boolean allowed = allowedVideoCodecs.get(mime);
            return allowed == null ? false : allowed;
        }

        boolean isOesTo2DTexConvertingUsedAlwaysInArProcessor() {
            return isOesTo2DTexConvertingUsedAlwaysInArProcessor;
        }

        boolean isEnableAR() {
            return enableAR;
        }

        ArProcessor.Complexity getVisionComplexity() {
            return visionComplexity;
        }

        VideoQuality getCameraStartVideoQuality() {
            return cameraStartVideoQuality;
        }

        CameraPostProcessor.CropRegion getCameraPostProcessorParams() {
            return cameraPostProcessorParams;
        }

        /**
         * NORMAL is covered by the default branch. EXPERIMENT is never produced here, and a null
         * argument throws NullPointerException.
         */
        VideoQuality getVideoQuality(MediaQuality mediaQuality) {
            switch (mediaQuality) {
                case LOW:
                    return VideoQuality.LOW;
                case HIGH:
                    return VideoQuality.HIGH;
                case HIGHEST:
                    return VideoQuality.HIGHEST;
                default: return VideoQuality.NORMAL;
            }
        }

        /**
         * HIGH and HIGHEST both map to VoiceQuality.HIGHEST, so this mapping never yields
         * VoiceQuality.HIGH or EXPERIMENT. A null argument throws NullPointerException.
         */
        VoiceQuality getVoiceQuality(MediaQuality mediaQuality) {
            switch (mediaQuality) {
                case LOW: return VoiceQuality.NORMAL;
                case HIGH: return VoiceQuality.HIGHEST;
                case HIGHEST: return VoiceQuality.HIGHEST;
                default: return VoiceQuality.NORMAL;
            }
        }

        int getRoiVideoCodingVersion() {
            return roiVideoCodingVersion;
        }

        float getMicTimes() {
            return micTimes;
        }

        int getnetworkQOSReportThresHoldBps() {
            return networkQOSReportThresHoldBps;
        }

        int getRingbackToneDelayMs() {
            return ringbackToneDelayMs;
        }

        public int getEglVideoCallRendererFps() {
            return eglVideoCallRendererFps;
        }

        boolean isSpatialScalerNotAllowed() {
            return isSpatialScalerNotAllowed;
        }
    }
}
