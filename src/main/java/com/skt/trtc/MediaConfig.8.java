package com.skt.trtc;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.skt.trtc.ar.ArProcessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * This class manages Media configurations per each device model.
 */
public class MediaConfig {

    private final Context context;
    private final String platform;
    private final String model;
    private final boolean is64Bits;
    private final int apiLevel;
    private final boolean isVideoBufferHwAccelerated;

    /**
     * Each id equals the constant's ordinal, 0 through 5. A new constant needs a unique id, or
     * getValue returns the first match.
     */
    public enum VideoQuality {
        LOWEST(0),
        LOW(1),
        NORMAL(2),
        HIGH(3),
        HIGHEST(4),
        EXPERIMENT(5);

        private final int id;

        VideoQuality(int id) {
            this.id = id;
        }

        /**
         * This is a linear scan over the constants. It returns null for an id outside 0..5, so
         * callers must check for null.
         */
        public static VideoQuality getValue(int id) {
            for (VideoQuality quality : VideoQuality.values()) {
                if (quality.getId() == id) {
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
     * The class is non-static and reads the outer class's final fields (context, platform, model,
     * apiLevel, flags). Those fields must be assigned before an instance is built. The private
     * constructor means only MediaConfig can create one.
     */
    public class StaticVariables {

        private final HashMap<String, Boolean> allowedVideoCodecs = new HashMap<>();
        /**
         * Every map below gets exactly the four routes EARPIECE, SPEAKER, BLUETOOTH and
         * WIRED_HEADSET. Any other route has no entry.
         */
        private final HashMap<WebRtcAudioManager.AudioRoute, Integer>
                openslesRecordStreamTypeMap = new HashMap<>(),
                jniAudioRecordSourceTypeMap = new HashMap<>(),
                audioModeMap = new HashMap<>(),
                audioOutputMap = new HashMap<>(),
                audioInputMap = new HashMap<>(),
                openslesRecordSamplingRateMap = new HashMap<>();

        private int audioDefaultSampleRateHz;
        private int ringbackToneDelayMs = 0;
        private boolean isCamera1CaptureToTexture;
        private int camera2DeviceTemplate;
        private boolean preferExactlySameFps;
        private VideoQuality cameraStartVideoQuality;
        private ArProcessor.Complexity visionComplexity;
        private int hardCodedColorFormatForVideoEncoder;
        private int hardCodedColorFormatForVideoDecoder;
        private int aecConfigType;
        private int aecSwStreamDelayMs;
        private int agcConfigType;
        private String comment = "";
        private final ArrayList<String> errors = new ArrayList<>();
        private float micTimes = 1.0F;
        private boolean isDynamicAudioRecordParameterSupport;
        private boolean isOesTo2DTexConvertingUsedAlwaysInArProcessor;
        private int eglVideoCallRendererFps;
        private boolean isSpatialScalerNotAllowed;
        private int roiVideoCodingVersion;
        private boolean isOpenSLESEnabled;
        private boolean enableCamera2API;
        private boolean enableAR;

        /**
         * The CameraDevice template values are compile-time int constants and are inlined. The
         * annotation only silences lint, and the constructor runs on any API level.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private StaticVariables() {
            // Texture capture needs both hardware-accelerated video buffers and API 18 or higher.
            // It is false when either is missing.
            isCamera1CaptureToTexture = isVideoBufferHwAccelerated && (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2);

            // camera2 api
            enableCamera2API = (boolean) checkConstraints("Camera2 API Black List", "enableCamera2API", Boolean.TRUE);

            // contains() is a substring match, so "LG-F500" also matches any longer model string
            // that includes it, such as "LG-F500K". The same four models get 15 fps at the
            // renderer setting below.
            if (model.contains("LG-F500") || model.contains("LG-F600") || model.contains("LG-F700") || model.contains("LG-F800")) {
                camera2DeviceTemplate = CameraDevice.TEMPLATE_PREVIEW;
            } else {
                camera2DeviceTemplate = CameraDevice.TEMPLATE_RECORD;
            }

            // Below KitKat exact fps is always preferred, whatever the model.
            if (apiLevel < Build.VERSION_CODES.KITKAT) {
                preferExactlySameFps = true;
            } else {
                if (model.contains("SM-J510") || model.contains("SM-G600")) {
                    preferExactlySameFps = false;
                } else if (model.contains("SM-G950") || model.contains("SM-G955")) {
                    preferExactlySameFps = true;
                } else {
                    preferExactlySameFps = true;
                }
            }

            cameraStartVideoQuality = VideoQuality.HIGH;

            XmlConfigParser parser;
            Map<String, Object> ret;

            parser = XmlConfigParser.parse(context.getResources().getXml(R.xml.media_config));
            ret = parser.query("ar_config", XmlConfigParser.toArgs(
                    Build.MANUFACTURER, platform, model, String.valueOf(is64Bits), String.valueOf(apiLevel),
                    String.valueOf(isVideoBufferHwAccelerated)),
                    true);
            enableAR = (boolean) ret.get("result");
            // Each query appends "|" plus its comment. After both queries this reads "|<ar
            // comment>|<complexity comment>". A null comment appends the text "null".
            comment = comment + "|" + ret.get("comment");
            if (ret.get("error") != null) {
                // An entry reads "enableAR:<error>". The result above is kept even when an error
                // is reported.
                errors.add(String.format("%s:%s", "enableAR", ret.get("error")));
            }

            parser = XmlConfigParser.parse(context.getResources().getXml(R.xml.media_config));
            ret = parser.query("vision.complexity_config", XmlConfigParser.toArgs(
                    Build.MANUFACTURER, platform, model, String.valueOf(is64Bits), String.valueOf(apiLevel),
                    String.valueOf(isVideoBufferHwAccelerated)),
                    ArProcessor.Complexity.NORMAL.ordinal());
            // The stored value is an ordinal, so Complexity.values() must keep its order. A result
            // outside 0..values().length-1 throws ArrayIndexOutOfBoundsException. The default is
            // NORMAL.ordinal().
            visionComplexity = ArProcessor.Complexity.values()[(int) ret.get("result")];
            comment = comment + "|" + ret.get("comment");
            if (ret.get("error") != null) {
                errors.add(String.format("%s:%s", "visionComplexity", ret.get("error")));
            }

            // set webrtc wrapper

            if (platform.contains("mt6785")) {
                // On the mt6785 platform, H.265 width and height are aligned to 16.
                MediaCodecVideoEncoder.enableCodecWidthHeightAlignmentForH265(16);
            }

            if (model.contains("SHW-M440") || model.contains("LG-F160") || model.contains("IM-A840")) {
                // Only the encoder is forced on these models. The decoder stays at -1.
                hardCodedColorFormatForVideoEncoder = 21;
                hardCodedColorFormatForVideoDecoder = -1;
            } else {
                hardCodedColorFormatForVideoEncoder = -1;
                hardCodedColorFormatForVideoDecoder = -1;
            }

            // -1 means no hard-coded format, and the codec wrapper is left untouched.
            if (hardCodedColorFormatForVideoEncoder != -1) {
                MediaCodecVideoEncoder.setHardCodedColorFormat(hardCodedColorFormatForVideoEncoder);
            }
            if (hardCodedColorFormatForVideoDecoder != -1) {
                MediaCodecVideoDecoder.setHardCodedColorFormat(hardCodedColorFormatForVideoDecoder);
            }

            // video codec
            allowedVideoCodecs.put("vp9", true);
            allowedVideoCodecs.put("h264", true);
            // h264hp is the only codec whose permission comes from config. vp9, h264 and h265 are
            // always true.
            allowedVideoCodecs.put("h264hp", (boolean) checkConstraints("H.264 High Profile Black List",
                    "enableH264HP", true));
            allowedVideoCodecs.put("h265", true);

            // Audio Record Parameters Control-List
            isDynamicAudioRecordParameterSupport = (boolean) checkConstraints("Audio Record Parameters Control-List",
                    "support", false);

            // OpenSLES Stream Type Control-List
            openslesRecordStreamTypeMap.put(
                    WebRtcAudioManager.AudioRoute.EARPIECE, (int) checkConstraints(
                            "OpenSLES Stream Type Control-List",
                            "openslesRecordStreamTypeWhenEarpiece", 4));
            openslesRecordStreamTypeMap.put(
                    WebRtcAudioManager.AudioRoute.SPEAKER, (int) checkConstraints(
                            "OpenSLES Stream Type Control-List",
                            "openslesRecordStreamTypeWhenSpeaker", 4));
            openslesRecordStreamTypeMap.put(
                    WebRtcAudioManager.AudioRoute.BLUETOOTH, (int) checkConstraints(
                            "OpenSLES Stream Type Control-List",
                            "openslesRecordStreamTypeWhenBluetooth", 4));
            openslesRecordStreamTypeMap.put(
                    WebRtcAudioManager.AudioRoute.WIRED_HEADSET, (int) checkConstraints(
                            "OpenSLES Stream Type Control-List",
                            "openslesRecordStreamTypeWhenWiredHeadset", 4));

            // JNI AudioRecord Source Type Control-List
            jniAudioRecordSourceTypeMap.put(
                    WebRtcAudioManager.AudioRoute.EARPIECE, (int) checkConstraints(
                            "JNI AudioRecord Source Type Control-List",
                            "jniAudioRecordSourceTypeWhenEarpiece", MediaRecorder.AudioSource.VOICE_COMMUNICATION));
            jniAudioRecordSourceTypeMap.put(
                    WebRtcAudioManager.AudioRoute.SPEAKER, (int) checkConstraints(
                            "JNI AudioRecord Source Type Control-List",
                            "jniAudioRecordSourceTypeWhenSpeaker", MediaRecorder.AudioSource.VOICE_COMMUNICATION));
            jniAudioRecordSourceTypeMap.put(
                    WebRtcAudioManager.AudioRoute.BLUETOOTH, (int) checkConstraints(
                            "JNI AudioRecord Source Type Control-List",
                            "jniAudioRecordSourceTypeWhenBluetooth", MediaRecorder.AudioSource.VOICE_COMMUNICATION));
            jniAudioRecordSourceTypeMap.put(
                    WebRtcAudioManager.AudioRoute.WIRED_HEADSET, (int) checkConstraints(
                            "JNI AudioRecord Source Type Control-List",
                            "jniAudioRecordSourceTypeWhenWiredHeadset", MediaRecorder.AudioSource.VOICE_COMMUNICATION));

            // Audio Mode Control-List
            audioModeMap.put(
                    WebRtcAudioManager.AudioRoute.EARPIECE, (int) checkConstraints(
                            "Audio Mode Control-List",
                            "audioModeWhenEarpiece", AudioManager.MODE_IN_COMMUNICATION));
            audioModeMap.put(
                    WebRtcAudioManager.AudioRoute.SPEAKER, (int) checkConstraints(
                            "Audio Mode Control-List",
                            "audioModeWhenSpeaker", AudioManager.MODE_IN_COMMUNICATION));
            audioModeMap.put(
                    WebRtcAudioManager.AudioRoute.BLUETOOTH, (int) checkConstraints(
                            "Audio Mode Control-List",
                            "audioModeWhenBluetooth", AudioManager.MODE_IN_COMMUNICATION));
            audioModeMap.put(
                    WebRtcAudioManager.AudioRoute.WIRED_HEADSET, (int) checkConstraints(
                            "Audio Mode Control-List",
                            "audioModeWhenWiredHeadset", AudioManager.MODE_IN_COMMUNICATION));

            // Device Speaker Control-List
            audioOutputMap.put(
                    WebRtcAudioManager.AudioRoute.EARPIECE,
                    (int) checkConstraints("Device Speaker Control-List",
                            "audioModeWhenEarpiece", WebRtcAudioManager.DeviceRoute.BOTH.ordinal()));
            audioOutputMap.put(
                    WebRtcAudioManager.AudioRoute.SPEAKER,
                    (int) checkConstraints("Device Speaker Control-List",
                            "audioModeWhenSpeaker", WebRtcAudioManager.DeviceRoute.BOTH.ordinal()));
            audioOutputMap.put(
                    WebRtcAudioManager.AudioRoute.BLUETOOTH,
                    (int) checkConstraints("Device Speaker Control-List",
                            "audioModeWhenBluetooth", WebRtcAudioManager.DeviceRoute.BOTH.ordinal()));
            audioOutputMap.put(
                    WebRtcAudioManager.AudioRoute.WIRED_HEADSET,
                    (int) checkConstraints("Device Speaker Control-List",
                            "audioModeWhenWiredHeadset", WebRtcAudioManager.DeviceRoute.BOTH.ordinal()));

            // Device Mic Control-List
            audioInputMap.put(
                    WebRtcAudioManager.AudioRoute.EARPIECE, (int) checkConstraints(
                            "Device Mic Control-List",
                            "audioModeWhenEarpiece", WebRtcAudioManager.DeviceRoute.BOTH.ordinal()));
            audioInputMap.put(
                    WebRtcAudioManager.AudioRoute.SPEAKER, (int) checkConstraints(
                            "Device Mic Control-List",
                            "audioModeWhenSpeaker", WebRtcAudioManager.DeviceRoute.BOTH.ordinal()));
            audioInputMap.put(
                    WebRtcAudioManager.AudioRoute.BLUETOOTH, (int) checkConstraints(
                            "Device Mic Control-List",
                            "audioModeWhenBluetooth", WebRtcAudioManager.DeviceRoute.BOTH.ordinal()));
            audioInputMap.put(
                    WebRtcAudioManager.AudioRoute.WIRED_HEADSET, (int) checkConstraints(
                            "Device Mic Control-List",
                            "audioModeWhenWiredHeadset", WebRtcAudioManager.DeviceRoute.BOTH.ordinal()));

            // OpenSLES Sampling Rate Control-List
            audioDefaultSampleRateHz = (int)checkConstraints(
                    "WebRtcAudioUtils.setDefaultSampleRateHz Black-List",
                    "WebRtcAudioUtils.setDefaultSampleRateHz", 48000);
            // Each route's default is audioDefaultSampleRateHz. That value must be read first, or
            // the routes fall back to 0 instead of the configured rate (48000 unless overridden).
            openslesRecordSamplingRateMap.put(
                    WebRtcAudioManager.AudioRoute.EARPIECE, (int)checkConstraints(
                            "OpenSLES Sampling Rate Control-List",
                            "openslesRecordSamplingRateWhenEarpiece", audioDefaultSampleRateHz));
            openslesRecordSamplingRateMap.put(
                    WebRtcAudioManager.AudioRoute.SPEAKER, (int)checkConstraints(
                            "OpenSLES Sampling Rate Control-List",
                            "openslesRecordSamplingRateWhenSpeaker", audioDefaultSampleRateHz));
            openslesRecordSamplingRateMap.put(
                    WebRtcAudioManager.AudioRoute.BLUETOOTH, (int)checkConstraints(
                            "OpenSLES Sampling Rate Control-List",
                            "openslesRecordSamplingRateWhenBluetooth", audioDefaultSampleRateHz));
            openslesRecordSamplingRateMap.put(
                    WebRtcAudioManager.AudioRoute.WIRED_HEADSET, (int)checkConstraints(
                            "OpenSLES Sampling Rate Control-List",
                            "openslesRecordSamplingRateWhenWiredHeadset", audioDefaultSampleRateHz));

            // AEC Configuration Type
            aecConfigType = (int) checkConstraints("AEC Configuration Type", "aecConfigType", 0);
            // The default is -1 when the device has no entry.
            aecSwStreamDelayMs = (int) checkConstraints("SW AEC Stream Delay", "aecSwStreamDelayMs", -1);
            agcConfigType = (int) checkConstraints("AGC Configuration Type", "agcConfigType", 0);

            // Device Mic Amplifier Times
            micTimes = (float) checkConstraints("Device Mic Amplifier Times", "micTimes", 1.0F);

            // call static setter
            WebRtcAudioManager.setDynamicAudioRecordParameterSupport(isDynamicAudioRecordParameterSupport);

            isOpenSLESEnabled = (boolean) checkConstraints("OpenSLES Black List", "isOpenSLESEnabled", true);
            // OpenSL ES is switched on or off before the per-route recorder settings are pushed.
            WebRtcAudioManager.enableOpenSLES(isOpenSLESEnabled);

            // The setters below are static, so their effect is process-wide, and building another
            // StaticVariables overwrites it. HashMap iteration gives the routes in no fixed order.
            for (WebRtcAudioManager.AudioRoute key : openslesRecordStreamTypeMap.keySet()) {
                WebRtcAudioManager.setOpenSLESRecorderStreamType(key,
                        openslesRecordStreamTypeMap.get(key));
            }

            for (WebRtcAudioManager.AudioRoute key : audioModeMap.keySet()) {
                WebRtcAudioManager.setAudioMode(key, audioModeMap.get(key));
            }

            for (WebRtcAudioManager.AudioRoute key : jniAudioRecordSourceTypeMap.keySet()) {
                WebRtcAudioRecord.setAudioSource(key, jniAudioRecordSourceTypeMap.get(key));
            }

            for (WebRtcAudioManager.AudioRoute key : audioOutputMap.keySet()) {
                // Config values here are DeviceRoute ordinals, BOTH.ordinal() by default.
                // Reordering DeviceRoute changes what every stored number means, and an
                // out-of-range value throws.
                WebRtcAudioManager.setAudioOutput(key, WebRtcAudioManager.DeviceRoute.values()[audioOutputMap.get(key)]);
            }

            for (WebRtcAudioManager.AudioRoute key : audioInputMap.keySet()) {
                WebRtcAudioManager.setAudioInput(key, WebRtcAudioManager.DeviceRoute.values()[audioInputMap.get(key)]);
            }

            for (WebRtcAudioManager.AudioRoute key : openslesRecordSamplingRateMap.keySet()) {
                WebRtcAudioManager.setOpenSLESRecorderSamplingRate(key, openslesRecordSamplingRateMap.get(key));
            }

            // Default Sample Rate / Dynamic Audio Device IO Control
            WebRtcAudioUtils.setDefaultSampleRateHz(audioDefaultSampleRateHz);
            // Both IO-control switches default to false. They are only ever turned on here and are
            // never reset to false.
            if ((boolean) checkConstraints("WebRtcAudioUtils.setDynamicAudioDeviceIOControl",
                    "WebRtcAudioUtils.setDynamicAudioDeviceIOControl", false)) {
                WebRtcAudioManager.setDynamicAudioDeviceIOControl(true);
                TrtcLog.info("MediaConfig", "WebRtcAudioUtils.setDynamicAudioDeviceIOControl set");
            }
            if ((boolean) checkConstraints("WebRtcAudioUtils.setReverseDynamicAudioDeviceIOControl",
                    "WebRtcAudioUtils.setReverseDynamicAudioDeviceIOControl", false)) {
                WebRtcAudioManager.setReverseDynamicAudioDeviceIOControl(true);
                TrtcLog.info("MediaConfig", "WebRtcAudioUtils.setReverseDynamicAudioDeviceIOControl set");
            }

            // This depends on enableAR from the ar_config query, so it must stay below that query.
            isOesTo2DTexConvertingUsedAlwaysInArProcessor =
                    (model.contains("IM-A870") && enableAR);

            // specific device setting for video call renderer fps : LG-F500 ~ LG-F800
            if (model.contains("LG-F500") || model.contains("LG-F600") || model.contains("LG-F700") || model.contains("LG-F800")) {
                // This must be kept in step with the camera2 template list above, which names the
                // same models.
                eglVideoCallRendererFps = 15;
            } else {
                eglVideoCallRendererFps = 24;
            }

            if (model.contains("SHW-M440") || model.contains("GT-I9300") || model.contains("SHV-E210") || model.contains("SHV-E250") || model.contains("GT-N7100")) {
                isSpatialScalerNotAllowed = true;
            } else {
                isSpatialScalerNotAllowed = false;
            }

            isSpatialScalerNotAllowed = false;

            // This reads isCamera1CaptureToTexture, so it must run after that flag is set at the
            // top of the constructor. The mt6785 platform gets version 0 even when capture goes to
            // a texture.
            if (isVideoBufferHwAccelerated && isCamera1CaptureToTexture) {
                if (platform.contains("mt6785")) {
                    roiVideoCodingVersion = 0;
                } else {
                    roiVideoCodingVersion = 1;
                }
            } else {
                roiVideoCodingVersion = 0;
            }

            // Only SM-G720 gets a 100 ms ringback delay. Every other model keeps the 0 set at the
            // field declaration.
            if (model.contains("SM-G720")) {
                ringbackToneDelayMs = 100;
            }
        }

    }

}
