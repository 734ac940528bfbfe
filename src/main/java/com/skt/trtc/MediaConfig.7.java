package com.skt.trtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonWriter;
import com.skt.trtc.utils.DeviceInfoUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.voiceengine.WebRtcAudioManager;

public class MediaConfig {
    @SuppressWarnings("unused")
    public enum VideoQuality {
        LOWEST(0),
        LOW(1),
        NORMAL(2),
        HIGH(3),
        HIGHEST(4),
        EXPERIMENT(5);

        private final int id;

        VideoQuality(final int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        @SuppressWarnings("unused")
        public static VideoQuality getValue(int id) {
            for (VideoQuality element : VideoQuality.values()) {
                if (element.getId() == id) {
                    return element;
                }
            }
            return null;
        }
    }

    /**
     * AEC settings come from one of three sources: a fixed preset for certain models, the shared
     * preferences, or the static config type with resource defaults.
     */
    class AecConfig {
        final boolean aec_enable_hw;

        final boolean aec_enable_sw;

        final boolean aec_prefer_hw;

        final int aec_sw_type;

        final int aec_sw_aecm_mode;

        final int aec_sw_stream_delay_ms;

        final boolean aec3_enable;

        final String aec3_configs;

        /**
         * Passing null selects the path that uses no preferences.
         */
        AecConfig() {
            this(null);
        }

        /**
         * The outer fields model, context and staticVariables must already be set. staticVariables
         * is read in every branch, including the model branch, so a null value throws
         * NullPointerException. Every field is final, so each path below has to assign all of them
         * exactly once.
         */
        AecConfig(SharedPreferences preferences) {
            // these models always use the hardware AEC
            if (model.contains("NU300") || model.contains("NU310")) {
                aec_enable_sw = false;
                aec_enable_hw = true;
                aec_prefer_hw = true;
                aec_sw_type = 1;
                aec_sw_aecm_mode = 0;
                aec_sw_stream_delay_ms = staticVariables.aecSwStreamDelayMs;
                aec3_enable = false;
                aec3_configs = "";
                return;
            }

            // With preferences, the AEC3 config string is read only when AEC3 is enabled.
            // Otherwise it is the empty string, and that is what writeToJson emits.
            if (preferences != null) {
                aec_enable_sw = sharedPrefGetBoolean(preferences,
                        TrtcPrefKeys.pref_trtc_aec_enable_sw_key,
                        TrtcPrefKeys.pref_trtc_aec_enable_sw_default);

                aec_enable_hw = sharedPrefGetBoolean(preferences,
                        TrtcPrefKeys.pref_trtc_aec_enable_hw_key,
                        TrtcPrefKeys.pref_trtc_aec_enable_hw_default);

                aec_prefer_hw = sharedPrefGetBoolean(preferences,
                        TrtcPrefKeys.pref_trtc_aec_prefer_hw_key,
                        TrtcPrefKeys.pref_trtc_aec_prefer_hw_default);

                aec_sw_type = sharedPrefGetInteger(preferences,
                        TrtcPrefKeys.pref_trtc_aec_sw_type_key,
                        TrtcPrefKeys.pref_trtc_aec_sw_type_default);

                aec_sw_aecm_mode = sharedPrefGetInteger(preferences,
                        TrtcPrefKeys.pref_trtc_aec_sw_aecm_mode_key,
                        TrtcPrefKeys.pref_trtc_aec_sw_aecm_mode_default);

                aec_sw_stream_delay_ms = sharedPrefGetInteger(preferences,
                        TrtcPrefKeys.pref_trtc_aec_sw_stream_delay_ms_key,
                        TrtcPrefKeys.pref_trtc_aec_sw_stream_delay_ms_default);

                aec3_enable = sharedPrefGetBoolean(preferences,
                        TrtcPrefKeys.pref_trtc_aec3_enable_key,
                        TrtcPrefKeys.pref_trtc_aec3_enable_default);

                if (aec3_enable) {
                    aec3_configs = sharedPrefGetString(preferences,
                            TrtcPrefKeys.pref_trtc_aec3_configs_key,
                            TrtcPrefKeys.pref_trtc_aec3_configs_default);
                } else {
                    aec3_configs = "";
                }
            } else {
                // Without preferences, aecConfigType picks a fixed preset. Any value other than 1,
                // 2 or 3 falls back to the string defaults from resources.
                final int aecConfigType = staticVariables.aecConfigType;
                switch (aecConfigType) {
                    case 1:
                        aec_enable_sw = true;
                        aec_enable_hw = false;
                        aec_prefer_hw = false;
                        aec_sw_type = 1;
                        aec_sw_aecm_mode = 0;
                        aec_sw_stream_delay_ms = staticVariables.aecSwStreamDelayMs;
                        aec3_enable = false;
                        break;
                    case 2:
                        aec_enable_sw = true;
                        aec_enable_hw = false;
                        aec_prefer_hw = false;
                        aec_sw_type = 2;
                        aec_sw_aecm_mode = 1;
                        aec_sw_stream_delay_ms = -1;
                        aec3_enable = false;
                        break;
                    case 3:
                        aec_enable_sw = false;
                        aec_enable_hw = false;
                        aec_prefer_hw = false;
                        aec_sw_type = 1;
                        aec_sw_aecm_mode = 0;
                        aec_sw_stream_delay_ms = staticVariables.aecSwStreamDelayMs;
                        aec3_enable = true;
                        break;
                    default:
                        // Boolean.valueOf is true only for "true", in any letter case. Any other
                        // resource text gives false.
                        aec_enable_sw = Boolean.valueOf(context.getString(
                                TrtcPrefKeys.pref_trtc_aec_enable_sw_default));

                        aec_enable_hw = Boolean.valueOf(context.getString(
                                TrtcPrefKeys.pref_trtc_aec_enable_hw_default));

                        aec_prefer_hw = Boolean.valueOf(context.getString(
                                TrtcPrefKeys.pref_trtc_aec_prefer_hw_default));

                        // Integer.parseInt throws NumberFormatException if the resource text is
                        // not a plain integer, and that aborts construction.
                        aec_sw_type = Integer.parseInt(context.getString(
                                TrtcPrefKeys.pref_trtc_aec_sw_type_default));

                        aec_sw_aecm_mode = Integer.parseInt(context.getString(
                                TrtcPrefKeys.pref_trtc_aec_sw_aecm_mode_default));

                        aec_sw_stream_delay_ms = Integer.parseInt(context.getString(
                                TrtcPrefKeys.pref_trtc_aec_sw_stream_delay_ms_default));

                        aec3_enable = Boolean.valueOf(context.getString(
                                TrtcPrefKeys.pref_trtc_aec3_enable_default));
                        break;
                }

                // aec3_configs is assigned after the switch rather than in each case. That keeps
                // the final field assigned exactly once on every path.
                if (aec3_enable) {
                    aec3_configs = context.getString(
                            TrtcPrefKeys.pref_trtc_aec3_configs_default);
                } else {
                    aec3_configs = "";
                }
            }
        }

        /**
         * This writes names straight into the current object, so the caller must already have
         * called beginObject. JsonWriter rejects a name outside an object. The output is
         * "aec":{"sw":{...},"hw":{...}}, "aec3":{"enable":...}, "aec3_configs":{"json":"..."}.
         */
        void writeToJson(JsonWriter jsonWriter) {
            try {
                jsonWriter.name("aec");
                jsonWriter.beginObject();
                {
                    jsonWriter.name("sw");
                    jsonWriter.beginObject();
                    {
                        jsonWriter.name("enable").value(aec_enable_sw);
                        jsonWriter.name("type").value(aec_sw_type);
                        jsonWriter.name("aecm_mode").value(aec_sw_aecm_mode);
                        jsonWriter.name("stream_delay_ms").value(aec_sw_stream_delay_ms);
                    }
                    jsonWriter.endObject();

                    jsonWriter.name("hw");
                    jsonWriter.beginObject();
                    {
                        jsonWriter.name("enable").value(aec_enable_hw);
                        jsonWriter.name("prefer").value(aec_prefer_hw);
                    }
                    jsonWriter.endObject();
                }
                jsonWriter.endObject();

                jsonWriter.name("aec3");
                jsonWriter.beginObject();
                {
                    jsonWriter.name("enable").value(aec3_enable);
                }
                jsonWriter.endObject();

                jsonWriter.name("aec3_configs");
                jsonWriter.beginObject();
                {
                    jsonWriter.name("json").value(aec3_configs);
                }
                jsonWriter.endObject();

            } catch (Throwable e) {
                // IOException and other checked exceptions from JsonWriter leave this method
                // unchanged but undeclared.
                throw sneakyThrow(e);
            }
        }

        // rethrows the given throwable unchanged, without declaring checked exceptions
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private final Context context;

    private final String model;

    private HashMap<String, Boolean> allowedVideoResolutions;

    private StaticVariables staticVariables;

    private final boolean isVideoBufferHwAccelerated;

    /**
     * The constructor only decides allowedVideoResolutions and the metrics table. Every size, fps
     * and bitrate starts at 0 until update() is called.
     */
    class VideoQualityVariables {
        private static final int START_BITRATE_RATIO = 100;

        private int previewWidth = 0;

        private int previewHeight = 0;

        private int previewMaxFps = 0;

        private int width = 0;

        private int height = 0;

        private String pppMode = null;

        private int maxFps = 0;

        private int minKbps = 0;

        private int maxKbps = 0;

        private int startKbps = 0;

        private int minKbpsForVP9 = 0;

        private int maxKbpsForVP9 = 0;

        private int startKbpsForVP9 = 0;

        private int minKbpsForH265 = 0;

        private int maxKbpsForH265 = 0;

        private int startKbpsForH265 = 0;

        private VideoQualityMetrics videoQualityMetrics;

        private int sssVersion;

        VideoQualityVariables() {
            final int DEFAULT_VALUE = 0;
            final boolean DEFAULT_VALUE_FOR_BOOL = false;

            // if no opt is specified, the following default value will be set
            int previewWidth = DEFAULT_VALUE;
            int previewHeight = DEFAULT_VALUE;
            int previewMaxFps = DEFAULT_VALUE;
            int width = DEFAULT_VALUE;
            int height = DEFAULT_VALUE;
            String pppMode = null;
            int maxFps = DEFAULT_VALUE;
            int minKbps = DEFAULT_VALUE;
            int maxKbps = DEFAULT_VALUE;
            int startKbps = DEFAULT_VALUE;
            int minKbpsForVP9 = DEFAULT_VALUE;
            int maxKbpsForVP9 = DEFAULT_VALUE;
            int startKbpsForVP9 = DEFAULT_VALUE;
            int minKbpsForH265 = DEFAULT_VALUE;
            int maxKbpsForH265 = DEFAULT_VALUE;
            int startKbpsForH265 = DEFAULT_VALUE;

            // Each construction replaces the outer map, so resolutions allowed by an earlier
            // instance do not carry over. The map only ever holds true values, so a missing key
            // means "not allowed".
            allowedVideoResolutions = new HashMap<>();

            // only the first camera that qualifies is examined
            for (DeviceInfoUtils.CameraInfo camera : DeviceInfoUtils.enumerateCameras(context,
                    staticVariables.isCamera2APISupported(),
                    staticVariables.isCamera1CaptureToTexture,
                    staticVariables.camera2DeviceTemplate,
                    staticVariables.preferExactlySameFps)) {
                if (!camera.isFrontFacing()) {
                    continue;
                }

                List<CameraEnumerationAndroid.CaptureFormat> formats = camera.getSupportedFormats();
                final float minAspectRation = 1.2903227f;
                final int qhdDiffThreshold = 147456;
                final int fhdDiffThreshold = 82944;
                final int qhdResolution = 2560 * 1440;
                TrtcLog.info("MediaConfig", "## Find Allowable Video Resolution: minAspectRation= " + minAspectRation + " / qhdDiffThreshold= " + qhdDiffThreshold + " / fhdDiffThreshold= " + fhdDiffThreshold);
                for (CameraEnumerationAndroid.CaptureFormat format : formats) {
                    final float cameraAspectRatio = (float) format.width / (float) format.height;
                    String logString = "Capture Format: " + format.toString() + " / aspectRatio= " + cameraAspectRatio;

                    // The test is written as a negated >=, so a NaN ratio (a 0x0 format) is
                    // skipped as well. A zero height with a nonzero width gives Infinity, which
                    // passes.
                    if (!(cameraAspectRatio >= minAspectRation)) {
                        TrtcLog.info("MediaConfig", logString);
                        continue;
                    }

                    final int resolution = format.width * format.height;
                    final int qhdDiff = Math.abs(resolution - qhdResolution);
                    final int fhdDiff = Math.abs(resolution - 1920 * 1080);

                    // A format counts as QHD only if its pixel count is within 147456 of 2560*1440
                    // = 3686400 and not above it, so from 3538945 to 3686400. A format that
                    // matches QHD is never also tested against FHD.
                    if (qhdDiff < qhdDiffThreshold && resolution <= qhdResolution) {
                        allowedVideoResolutions.put("2560x1440", true);
                        TrtcLog.info("MediaConfig", logString + " / qhdDiff= " + qhdDiff + " / fhdDiff= " + fhdDiff + " ==> Allow QHD");
                    } else {
                        // FHD needs a pixel count within 82944 of 1920*1080 = 2073600, so from
                        // 1990657 to 2156543. A 1920x1080 format gives a difference of 0 and is
                        // allowed.
                        if (fhdDiff < fhdDiffThreshold) {
                            allowedVideoResolutions.put("1920x1080", true);
                            TrtcLog.info("MediaConfig", logString + " / qhdDiff= " + qhdDiff + " / fhdDiff= " + fhdDiff + " ==> Allow FHD");
                        } else {
                            TrtcLog.info("MediaConfig", logString + " / qhdDiff= " + qhdDiff + " / fhdDiff= " + fhdDiff);
                        }
                    }
                }
                // Only the first front-facing camera's formats are scanned.
                break;
            }
            // 1280x720 is added after the scan whatever the cameras report. Later steps only
            // remove the two larger keys, so this entry is always present.
            allowedVideoResolutions.put("1280x720", true);


            // QHD(2560x1440) is allowed only on 5G devices
            if (!DeviceInfoUtils.is5gNetwork()) {
                allowedVideoResolutions.remove("2560x1440");
                TrtcLog.info("MediaConfig", "2560x1440(QHD) video resolution should not be allowed " +
                        "because it is supported only for 5G device.");
            }

            if (!MediaCodecVideoEncoder.isH265HwSupportedUsingTextures() ||
                    !MediaCodecVideoDecoder.isH265HwSupported()) {
                allowedVideoResolutions.remove("1920x1080");
                allowedVideoResolutions.remove("2560x1440");
                TrtcLog.info("MediaConfig", "2560x1440(QHD), 1920x1080(FHD) video resolutions should not be allowed " +
                        "because H.265 codec is not supported in this device.");
            }

            // check if HD(1920x1080,2560x1440) can be allowed only for HIGH quality according to the performance of device
            boolean allowHDOnlyForHighVideoQuality = (Boolean) checkConstraints("HD Performance for HIGH Video Quality",
                    "allowHDOnlyForHighVideoQuality", DEFAULT_VALUE_FOR_BOOL);
            if (allowHDOnlyForHighVideoQuality) {
                // check whether the processor is HD compatible or not.
                if (model.contains("SM-N920") ||
                        model.contains("SM-A520") ||
                        model.contains("SM-A720") ||
                        model.contains("SM-A830") ||
                        model.contains("SM-A920") ||
                        model.contains("SM-G920") ||
                        model.contains("SM-G925") ||
                        model.contains("SM-G928") ||
                        model.contains("LGM-G600") ||
                        model.contains("LM-Q925")
                ) {
                    allowedVideoResolutions.remove("2560x1440");
                    TrtcLog.info("MediaConfig", "The exceptional model allows FHD for HIGH video quality.");
                } else {
                    allowedVideoResolutions.remove("1920x1080");
                    allowedVideoResolutions.remove("2560x1440");
                    TrtcLog.info("MediaConfig", "2560x1440(QHD), 1920x1080(FHD) video resolutions should not be allowed due to low performance of the processor.");
                }
            }

            videoQualityMetrics = (VideoQualityMetrics) checkConstraints("VideoQuality", "VideoQualityMetrics", new VideoQualityMetrics());

            // A missing key reads as false, so a resolution removed above is treated the same as
            // one the camera never offered.
            Boolean valueFhd = allowedVideoResolutions.get("1920x1080");
            final boolean allowFhdResolution = (valueFhd != null) ? valueFhd : DEFAULT_VALUE_FOR_BOOL;
            Boolean valueQhd = allowedVideoResolutions.get("2560x1440");
            final boolean allowQhdResolution = (valueQhd != null) ? valueQhd : DEFAULT_VALUE_FOR_BOOL;

            int sssVersion;
            // Spatial Scalable Sender needs a hardware-accelerated texture buffer in camera1 texture mode,
            // and FHD(1080p) or QHD has to be allowed.
            if (isVideoBufferHwAccelerated == false
                    || staticVariables.isCamera1CaptureToTexture == false
                    || staticVariables.isSpatialScalerNotAllowed == true
                    || (allowFhdResolution == false && allowQhdResolution == false)) {
                sssVersion = 0;
            } else {
                boolean isSSSAllowed = (Boolean) checkConstraints("SSS Mode Black List", "isSSSAllowed", true);
                sssVersion = isSSSAllowed ? 1 : 0;
            }
            sssVersion = 0;

            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.previewMaxFps = previewMaxFps;
            this.width = width;
            this.height = height;
            this.pppMode = pppMode;
            this.maxFps = maxFps;
            this.minKbps = minKbps;
            this.maxKbps = maxKbps;
            this.startKbps = startKbps;
            this.minKbpsForVP9 = minKbpsForVP9;
            this.maxKbpsForVP9 = maxKbpsForVP9;
            this.startKbpsForVP9 = startKbpsForVP9;
            this.minKbpsForH265 = minKbpsForH265;
            // Each call or preview value copied here is still 0 at this point.
            this.maxKbpsForH265 = maxKbpsForH265;
            this.startKbpsForH265 = startKbpsForH265;
            this.sssVersion = sssVersion;
        }

        /**
         * The three kinds of input are handled in order of precedence. A null quality zeroes the
         * preview or call values. EXPERIMENT uses fixed values and skips both the metrics and the
         * preferences. Any other quality takes the metrics first, then lets non-null preferences
         * override them.
         */
        private void update(VideoQuality videoQuality, boolean isPreview, SharedPreferences sharedProperties) {
            if (videoQuality == null) {
                if (isPreview) {
                    updateForPreview(0, 0, 0);
                } else {
                    updateForCall(0, 0, null, 0, 0, 0, 0);
                }
            } else {
                // EXPERIMENT picks 2560x1440 with the Camera2 API and 1920x1080 without it. These
                // values ignore allowedVideoResolutions.
                if (videoQuality == VideoQuality.EXPERIMENT) {
                    if (staticVariables.isCamera2APISupported()) {
                        if (isPreview) {
                            updateForPreview(2560, 1440, 24);
                        } else {
                            updateForCall(2560, 1440, null, 24, 10000, 7000, 5000);
                        }
                    } else {
                        if (isPreview) {
                            updateForPreview(1920, 1080, 24);
                        } else {
                            updateForCall(1920, 1080, null, 24, 3000, 3000, 3000);
                        }
                    }
                } else {
                    VideoQualityMetrics.Metrics metrics = videoQualityMetrics.getMetrics(videoQuality);
                    if (isPreview) {
                        updateForPreview(metrics.width, metrics.height, metrics.maxFps);
                    } else {
                        updateForCall(metrics.width, metrics.height, metrics.pppMode, metrics.maxFps,
                                metrics.maxKbps, metrics.maxKbpsForVP9, metrics.maxKbpsForH265);
                    }

                    // set preferences which should be used first
                    if (sharedProperties != null) {
                        String resolution = sharedPrefGetString(sharedProperties, TrtcPrefKeys.pref_trtc_video_quality_resol_key,
                                TrtcPrefKeys.pref_trtc_video_quality_resol_default);
                        // The separator is one or more spaces or 'x', so "1280x720" and "1280 x
                        // 720" both split into two parts. Any other number of parts leaves the
                        // metrics size in place.
                        String[] dimensions = resolution.split("[ x]+");
                        if (dimensions.length == 2) {
                            try {
                                this.width = Integer.parseInt(dimensions[0]);
                                this.height = Integer.parseInt(dimensions[1]);
                            } catch (NumberFormatException ignore) {
                                // If exception occurs, do nothing
                            }
                        }

                        String pppMode = sharedPrefGetString(sharedProperties, TrtcPrefKeys.pref_trtc_video_quality_ppp_mode_key,
                                TrtcPrefKeys.pref_trtc_video_quality_ppp_mode_default);
                        // "Unused" maps to null, the same value updateForCall receives when no PPP
                        // mode applies.
                        this.pppMode = pppMode.equals("Unused") ? null : pppMode;

                        String maxFps = sharedPrefGetString(sharedProperties, TrtcPrefKeys.pref_trtc_video_quality_fps_key,
                                TrtcPrefKeys.pref_trtc_video_quality_fps_default);
                        try {
                            this.maxFps = Integer.parseInt(maxFps);
                        } catch (NumberFormatException ignore) {
                            // If exception occurs, do nothing
                        }

                        {
                            String minBitrateStr = sharedPrefGetString(sharedProperties, TrtcPrefKeys.pref_trtc_video_quality_min_bitrate_key,
                                    TrtcPrefKeys.pref_trtc_video_quality_min_bitrate_default);
                            try {
                                // One value is shared by all three codecs. An empty string sets 0.
                                // A non-numeric string logs an error and keeps the values set by
                                // updateForCall.
                                this.minKbps = this.minKbpsForVP9 = this.minKbpsForH265 = ((minBitrateStr.length() == 0) ? 0 : Integer.parseInt(minBitrateStr));
                            } catch (NumberFormatException ne) {
                                TrtcLog.error("MediaConfig", String.format("%s:%s", minBitrateStr, "NumberFormatException"));
                            }
                        }

                        {
                            String maxBitrateStr = sharedPrefGetString(sharedProperties, TrtcPrefKeys.pref_trtc_video_quality_max_bitrate_key,
                                    TrtcPrefKeys.pref_trtc_video_quality_max_bitrate_default);
                            try {
                                this.maxKbps = this.maxKbpsForVP9 = this.maxKbpsForH265 = ((maxBitrateStr.length() == 0) ? 0 : Integer.parseInt(maxBitrateStr));
                            } catch (NumberFormatException ne) {
                                TrtcLog.error("MediaConfig", String.format("%s:%s", maxBitrateStr, "NumberFormatException"));
                            }
                        }

                        {
                            String startBitrateStr = sharedPrefGetString(sharedProperties, TrtcPrefKeys.pref_trtc_video_quality_start_bitrate_key,
                                    TrtcPrefKeys.pref_trtc_video_quality_start_bitrate_default);
                            try {
                                this.startKbps = this.startKbpsForVP9 = this.startKbpsForH265 = ((startBitrateStr.length() == 0) ? 0 : Integer.parseInt(startBitrateStr));
                            } catch (NumberFormatException ne) {
                                TrtcLog.error("MediaConfig", String.format("%s:%s", startBitrateStr, "NumberFormatException"));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Minimum bitrates always reset to 0 here, and the caller's preference overrides may
         * replace them later.
         */
        private void updateForCall(int width, int height, String pppMode, int maxFps, int maxKbps, int maxKbpsForVP9, int maxKbpsForH265) {
            this.width = width;
            this.height = height;
            this.pppMode = pppMode;
            this.maxFps = maxFps;
            this.maxKbps = maxKbps;
            this.minKbps = 0;
            // With START_BITRATE_RATIO at 100, the start rate equals the maximum, for example
            // 10000 gives 10000. The multiply happens before the divide, so a maximum above about
            // 21474836 overflows int.
            this.startKbps = maxKbps * START_BITRATE_RATIO / 100;
            this.maxKbpsForVP9 = maxKbpsForVP9;
            this.minKbpsForVP9 = 0;
            this.startKbpsForVP9 = maxKbpsForVP9 * START_BITRATE_RATIO / 100;
            this.maxKbpsForH265 = maxKbpsForH265;
            this.minKbpsForH265 = 0;
            this.startKbpsForH265 = maxKbpsForH265 * START_BITRATE_RATIO / 100;
        }

        private void updateForPreview(int previewWidth, int previewHeight, int previewMaxFps) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.previewMaxFps = previewMaxFps;
        }

        void dump() {
            TrtcLog.info("MediaConfig", "============= MediaConfig Video Quality Variables =============");
            TrtcLog.info("MediaConfig", "AllowedVideoResolutions: " + allowedVideoResolutions.toString());
            TrtcLog.info("MediaConfig", "SssVersion: " + this.sssVersion);
            TrtcLog.info("MediaConfig", "PreviewWidth: " + this.previewWidth);
            TrtcLog.info("MediaConfig", "PreviewHeight: " + this.previewHeight);
            TrtcLog.info("MediaConfig", "PreviewMaxFps: " + this.previewMaxFps);
            TrtcLog.info("MediaConfig", "Width: " + this.width);
            TrtcLog.info("MediaConfig", "Height: " + this.height);
            TrtcLog.info("MediaConfig", "PppMode: " + this.pppMode);
            TrtcLog.info("MediaConfig", "MaxFps: " + this.maxFps);
            TrtcLog.info("MediaConfig", "MaxKbps: " + this.maxKbps);
            TrtcLog.info("MediaConfig", "MinKbps: " + this.minKbps);
            TrtcLog.info("MediaConfig", "StartKbps: " + this.startKbps);
            TrtcLog.info("MediaConfig", "MaxKbpsForVP9: " + this.maxKbpsForVP9);
            TrtcLog.info("MediaConfig", "MinKbpsForVP9: " + this.minKbpsForVP9);
            TrtcLog.info("MediaConfig", "StartKbpsForVP9: " + this.startKbpsForVP9);
            TrtcLog.info("MediaConfig", "MaxKbpsForH265: " + this.maxKbpsForH265);
            TrtcLog.info("MediaConfig", "MinKbpsForH265: " + this.minKbpsForH265);
            TrtcLog.info("MediaConfig", "StartKbpsForH265: " + this.startKbpsForH265);
        }

        public int getHeight() {
            return height;
        }

        /**
         * The HIGH getters read the metrics table directly. They ignore the quality last passed to
         * update() and any preference overrides.
         */
        public int getHeightInHigh() {
            return videoQualityMetrics.getMetrics(VideoQuality.HIGH).height;
        }

        public int getMaxFps() {
            return maxFps;
        }

        public int getMaxFpsInHigh() {
            return videoQualityMetrics.getMetrics(VideoQuality.HIGH).maxFps;
        }

        public int getMaxKbps() {
            return maxKbps;
        }

        public int getMaxKbpsForH265() {
            return maxKbpsForH265;
        }

        public int getMaxKbpsForVP9() {
            return maxKbpsForVP9;
        }

        public int getMinKbps() {
            return minKbps;
        }

        public int getMinKbpsForH265() {
            return minKbpsForH265;
        }

        public int getMinKbpsForVP9() {
            return minKbpsForVP9;
        }

        public String getPPPMode() {
            return pppMode;
        }

        public int getPreviewHeight() {
            return previewHeight;
        }

        public int getPreviewMaxFps() {
            return previewMaxFps;
        }

        public int getPreviewWidth() {
            return previewWidth;
        }

        public int getSSSVersion() {
            return sssVersion;
        }

        public int getStartKbps() {
            return startKbps;
        }

        public int getStartKbpsForH265() {
            return startKbpsForH265;
        }

        public int getStartKbpsForVP9() {
            return startKbpsForVP9;
        }

        public int getWidth() {
            return width;
        }

        public int getWidthInHigh() {
            return videoQualityMetrics.getMetrics(VideoQuality.HIGH).width;
        }
    }

    public class StaticVariables {
        private CameraPostProcessor.CropRegion cameraPostProcessorParams;

        private final HashMap<String, Boolean> allowedVideoCodecs = new HashMap<>();

        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> openslesRecordStreamTypeMap = new HashMap<>();

        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> jniAudioRecordSourceTypeMap = new HashMap<>();

        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> audioModeMap = new HashMap<>();

        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> audioOutputMap = new HashMap<>();

        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> audioInputMap = new HashMap<>();

        private final HashMap<WebRtcAudioManager.AudioRoute, Integer> openslesRecordSamplingRateMap = new HashMap<>();

        private int networkQOSReportThresHoldBps = 250 * 1000; // default network QOS report threshold is 250k bps.

        private int ringbackToneDelayMs;

        private String comment;

        private final ArrayList<String> errors;

        private float micTimes;

        private final boolean isCamera1CaptureToTexture;

        private boolean enableCamera2API;
    }
}
