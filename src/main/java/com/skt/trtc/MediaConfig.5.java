package com.skt.trtc;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.JsonWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * Holds the call's media settings. It builds the JSON config string from call arguments,
 * optionally overridden by SharedPreferences, and can write the derived defaults back into those
 * preferences.
 */
public class MediaConfig {
    /**
     * Static, so every MediaConfig instance shares this one list. The getter below returns the
     * list itself, so anything a caller adds or removes is seen by all instances.
     */
    private static final ArrayList<String> UNIQUE_SDP_KEYWORDS_TO_DETECT_IF_AMR_MULTI_FRAME_DECODING_IS_POSSIBLE = new ArrayList<>();
    private VideoQualityVariables videoQualityVariables;
    private SharedPreferences sharedPref = null;
    private String trtcConfigInJson = null;
    private final Context context;
    private final String platform;
    private final boolean is64Bits;
    private StaticVariables staticVariables;

    /**
     * AGC2 settings. With no preferences, agc2_enable is false.
     */
    class Agc2Config {
        final boolean agc2_enable;

        Agc2Config() {
            this(null);
        }

        Agc2Config(SharedPreferences preferences) {
            if (preferences != null) {
                // With preferences present, the value comes from the stored key, falling back to
                // the resource default.
                agc2_enable = MediaConfig.this.sharedPrefGetBoolean(preferences, R.string.pref_trtc_agc2_enable_key,
                        R.string.pref_trtc_agc2_enable_default);
            } else {
                agc2_enable = false;
            }
        }

        /**
         * Writes an "agc2" object holding one "enable" field. The writer must be positioned where
         * a name is allowed, i.e. inside an open object.
         */
        void writeToJson(JsonWriter writer) {
            try {
                writer.name("agc2");
                writer.beginObject();
                writer.name("enable").value(agc2_enable);
                writer.endObject();
            } catch (Throwable e) {
                // JsonWriter throws IOException. It is rethrown unchanged rather than wrapped, so
                // callers see the original exception type even though this method declares none.
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it.
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Because of erasure the cast to T does nothing at runtime, so the original throwable
            // is thrown as is. The RuntimeException return type only lets callers write "throw
            // sneakyThrow(e)"; this method never returns.
            throw (T) thrown;
        }
    }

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
         * Linear scan by id. It returns null for an id with no constant, so callers must handle
         * null.
         */
        public static VideoQuality getValue(int i) {
            for (VideoQuality quality : values()) {
                if (quality.id == i) {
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
        NORMAL(0),
        HIGH(1),
        HIGHEST(2),
        EXPERIMENT(3);

        private final int id;

        VoiceQuality(int id) {
            this.id = id;
        }

        /**
         * Returns null for an unknown id, like VideoQuality.getValue.
         */
        public static VoiceQuality getValue(int i) {
            for (VoiceQuality quality : values()) {
                if (quality.id == i) {
                    return quality;
                }
            }
            return null;
        }

        public int getId() {
            return id;
        }
    }

    public enum MediaQuality {
        LOW(0),
        NORMAL(1),
        HIGH(2),
        HIGHEST(3);

        private final int id;

        MediaQuality(int id) {
            this.id = id;
        }

        /**
         * Returns null for an unknown id. A stored preference outside 0..3 therefore yields null.
         */
        public static MediaQuality getValue(int i) {
            for (MediaQuality quality : values()) {
                if (quality.id == i) {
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
     * Null until update has run at least once.
     */
    String getTRTCConfigInJson() {
        return this.trtcConfigInJson;
    }

    /**
     * This is the shared static list, not a copy.
     */
    List<String> getUniqueSdpKeywordsToDetectIfAmrMultiFrameDecodingIsPossible() {
        return UNIQUE_SDP_KEYWORDS_TO_DETECT_IF_AMR_MULTI_FRAME_DECODING_IS_POSSIBLE;
    }

    VideoQualityVariables getVideoQualityVariables() {
        // Created lazily at HIGH quality and updated with both flag values. The true pass is the
        // same one getVideoQualityVariablesForPreview uses; no preferences are consulted here.
        if (this.videoQualityVariables == null) {
            VideoQualityVariables videoQualityVariables = new VideoQualityVariables();
            this.videoQualityVariables = videoQualityVariables;
            VideoQuality videoQuality = VideoQuality.HIGH;
            videoQualityVariables.update(videoQuality, true, null);
            this.videoQualityVariables.update(videoQuality, false, null);
        }
        return this.videoQualityVariables;
    }

    /**
     * Mutates and returns the shared cached instance rather than a copy. It forces a 1280x720
     * preview at 20 fps and zeroes width and height, so later getVideoQualityVariables callers see
     * these values until the next update.
     */
    VideoQualityVariables getVideoQualityVariablesForPreview(VideoQuality quality) {
        VideoQualityVariables videoQualityVariables = getVideoQualityVariables();
        videoQualityVariables.update(quality, true, sharedPref);
        videoQualityVariables.previewWidth = 1280;
        videoQualityVariables.previewHeight = 720;
        videoQualityVariables.previewMaxFps = 20;
        videoQualityVariables.maxFps = 20;
        videoQualityVariables.width = 0;
        videoQualityVariables.height = 0;
        return videoQualityVariables;
    }

    /**
     * Clearing the preferences (non-null to null) resets staticVariables, and resets the video
     * variables if they already existed. Values loaded from the old preferences are then not
     * carried into the preference-less path of update.
     */
    void setSharedPref(SharedPreferences sharedPref) {
        if (this.sharedPref != null && sharedPref == null) {
            this.staticVariables = new StaticVariables();
            if (this.videoQualityVariables != null) {
                // The replacement does not get the two HIGH-quality update calls that the lazy
                // getter makes.
                this.videoQualityVariables = new VideoQualityVariables();
            }
        }
        this.sharedPref = sharedPref;
    }

    SharedPreferences getSharedPref() {
        return this.sharedPref;
    }

    public boolean is64Bits() {
        return is64Bits;
    }

    public StaticVariables getStaticVariables() {
        return staticVariables;
    }

    /**
     * pref_id is a string resource whose text is the preference key. sharedPref must not be null.
     */
    public String sharedPrefGetString(SharedPreferences sharedPref, int pref_id, String defaultValue) {
        return sharedPref.getString(this.context.getString(pref_id), defaultValue);
    }

    public void sharedPrefPutBoolean(SharedPreferences.Editor sharedPrefEditor, int pref_id, boolean value) {
        sharedPrefEditor.putBoolean(this.context.getString(pref_id), value);
    }

    public void sharedPrefPutBooleanWithId(SharedPreferences.Editor sharedPrefEditor, int pref_id, int value_id) {
        // Boolean.valueOf(String) is true only for "true", ignoring case. Any other resource text
        // stores false.
        sharedPrefEditor.putBoolean(this.context.getString(pref_id), Boolean.valueOf(this.context.getString(value_id)).booleanValue());
    }

    public void sharedPrefPutString(SharedPreferences.Editor sharedPrefEditor, int pref_id, String value) {
        sharedPrefEditor.putString(this.context.getString(pref_id), value);
    }

    public void sharedPrefPutStringWithId(SharedPreferences.Editor sharedPrefEditor, int pref_id, int value_id) {
        sharedPrefEditor.putString(this.context.getString(pref_id), this.context.getString(value_id));
    }

    /**
     * Without preferences, the JSON comes from the arguments alone and the OpenSL ES device check
     * runs. With preferences, the stored values override the arguments, and that check is not
     * called here.
     */
    public void update(VoiceQuality amrQuality, VideoQuality resQuality, CallMode callMode) {
        if (this.sharedPref == null) {
            getVideoQualityVariables().update(resQuality, false, null);
            this.trtcConfigInJson = toJsonString(amrQuality, resQuality, callMode, null);
            checkAvailOpenSLESForLgDevice();
            return;
        }
        this.trtcConfigInJson = overrideMediaConfigWithSharedPref(this.sharedPref, amrQuality, resQuality, callMode);
    }

    /**
     * Builds a one-line summary of device and video settings. staticVariables must be non-null.
     * Example output:
     * "v{ver}_{RELEASE}\nMODEL_platform_API29_camAPI2_1280x720_mode_me(20_vp9-h264[hp]_max)".
     */
    public String getSettingStatus(SharedPreferences sharedPrefTest, boolean includeTimestamp) {
        String status = Build.MODEL + "_" + this.platform + "_API" + Build.VERSION.SDK_INT;
        if (this.staticVariables.enableCamera2API) {
            status = String.format("%s_%s", status, "camAPI2");
        } else {
            status = String.format("%s_%s", status, "camAPI1");
        }
        // Spaces are stripped, so the stored "1280 x 720" from updateSharedPrefWithMediaConfig
        // becomes "1280x720".
        String videoResolution = sharedPrefTest.getString(this.context.getString(R.string.pref_trtc_video_quality_resol_key), this.context.getString(R.string.pref_trtc_video_quality_resol_default)).replaceAll(" ", "");
        String pppMode = sharedPrefTest.getString(this.context.getString(R.string.pref_trtc_video_quality_ppp_mode_key), this.context.getString(R.string.pref_trtc_video_quality_ppp_mode_default));
        String fps = sharedPrefTest.getString(this.context.getString(R.string.pref_trtc_video_quality_fps_key), this.context.getString(R.string.pref_trtc_video_quality_fps_default));
        String videoCodec = "";
        if (this.staticVariables.isVideoCodecAllowed("vp9")) {
            videoCodec = videoCodec + "vp9";
        }
        if (this.staticVariables.isVideoCodecAllowed("h264")) {
            // The dash separates h264 from a preceding vp9 entry.
            if (!videoCodec.isEmpty()) {
                videoCodec = videoCodec + "-";
            }
            videoCodec = videoCodec + "h264";
            // The suffix is [hp] when h264hp is allowed and [bl] otherwise.
            if (this.staticVariables.isVideoCodecAllowed("h264hp")) {
                videoCodec = videoCodec + "[hp]";
            } else {
                videoCodec = videoCodec + "[bl]";
            }
        }
        if (this.staticVariables.isVideoCodecAllowed("h265")) {
            videoCodec = videoCodec + "h265";
        }
        String maxBitrate = sharedPrefTest.getString(this.context.getString(R.string.pref_trtc_video_quality_max_bitrate_key), this.context.getString(R.string.pref_trtc_video_quality_max_bitrate_default));
        String status2 = String.format("%s\n%s_%s_%s_me(%s_%s_%s)",
                String.format("v{%s}_{%s}", EngineFactory.getInstance().getCallManager().getVersion(), EngineFactory.debugMode ? "DEBUG" : "RELEASE"),
                status, videoResolution, pppMode, fps, videoCodec, maxBitrate);
        if (includeTimestamp) {
            // Appends 14 digits from year to seconds, in the device's default time zone.
            return String.format("%s_%s", status2, new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date()));
        }
        return status2;
    }

    /**
     * Writes defaults derived from the stored media quality and the call mode back into the
     * preferences. Existing values for these keys are overwritten.
     */
    public void updateSharedPrefWithMediaConfig(SharedPreferences sharedPref, CallMode callMode) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        // A stored integer with no MediaQuality constant gives null here.
        MediaQuality mediaQuality = MediaQuality.getValue(sharedPrefGetInteger(sharedPref, R.string.pref_trtc_generic_media_quality_key, R.string.pref_trtc_generic_media_quality_default));
        VideoQualityVariables videoQualityVariables = getVideoQualityVariables();
        // This updates the shared cached video variables in place, so the change outlives this
        // call.
        videoQualityVariables.update(this.staticVariables.getVideoQuality(mediaQuality), false, null);
        // Stored as "W x H" with spaces, for example "1280 x 720". getSettingStatus removes the
        // spaces.
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_resol_key, String.format("%d x %d", Integer.valueOf(videoQualityVariables.getWidth()), Integer.valueOf(videoQualityVariables.getHeight())));
        // A null PPP mode is stored as the text "Unused".
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_ppp_mode_key, videoQualityVariables.getPPPMode() == null ? "Unused" : videoQualityVariables.getPPPMode());
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_fps_key, Integer.toString(videoQualityVariables.getMaxFps()));
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_min_bitrate_key, Integer.toString(videoQualityVariables.getMinKbps()));
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_max_bitrate_key, Integer.toString(videoQualityVariables.getMaxKbps()));
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_start_bitrate_key, Integer.toString(videoQualityVariables.getStartKbps()));
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_video_quality_do_not_allow_spatial_scaler_key, this.staticVariables.isSpatialScalerNotAllowed());
        // An SSS version of 0 is stored as "Unused" instead of "0".
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_sss_version_key, videoQualityVariables.getSSSVersion() == 0 ? "Unused" : Integer.toString(videoQualityVariables.getSSSVersion()));
        // The WithId writers copy a resource default rather than a computed value.
        sharedPrefPutStringWithId(sharedPrefEditor, R.string.pref_trtc_enablear_settings_key, R.string.pref_trtc_enablear_settings_default);
        sharedPrefPutStringWithId(sharedPrefEditor, R.string.pref_trtc_cameraapi_settings_key, R.string.pref_trtc_cameraapi_settings_default);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_vp9_codec_enable_key, this.staticVariables.isVideoCodecAllowed("vp9"));
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_h264_codec_enable_key, this.staticVariables.isVideoCodecAllowed("h264"));
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_h264_codec_enable_hp_key, this.staticVariables.isVideoCodecAllowed("h264hp"));
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_h265_codec_enable_key, this.staticVariables.isVideoCodecAllowed("h265"));
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_jb_audio_max_pkts_in_buffer_key, R.string.pref_trtc_jb_audio_max_pkts_in_buffer_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_jb_audio_max_delay_ms_key, R.string.pref_trtc_jb_audio_max_delay_ms_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_jb_audio_min_delay_ms_key, R.string.pref_trtc_jb_audio_min_delay_ms_default);
        sharedPrefPutFloatWithId(sharedPrefEditor, R.string.pref_trtc_jb_audio_iat_factor_key, R.string.pref_trtc_jb_audio_iat_factor_default);
        sharedPrefPutFloatWithId(sharedPrefEditor, R.string.pref_trtc_jb_audio_limit_probability_key, R.string.pref_trtc_jb_audio_limit_probability_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_jb_audio_max_num_peaks_key, R.string.pref_trtc_jb_audio_max_num_peaks_default);
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_jb_audio_enable_fast_acc_key, R.string.pref_trtc_jb_audio_enable_fast_acc_default);
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_opus_codec_enable_key, R.string.pref_trtc_opus_codec_enable_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_opus_codec_bitrate_nb_key, R.string.pref_trtc_opus_codec_bitrate_nb_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_opus_codec_bitrate_wb_key, R.string.pref_trtc_opus_codec_bitrate_wb_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_opus_codec_bitrate_swb_key, R.string.pref_trtc_opus_codec_bitrate_swb_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_opus_codec_bitrate_fb_key, R.string.pref_trtc_opus_codec_bitrate_fb_default);
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_opus_codec_enable_fec_key, R.string.pref_trtc_opus_codec_enable_fec_default);
        // DTX is on only for roaming and group calls.
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_opus_codec_enable_dtx_key, callMode == CallMode.ROAMING || callMode == CallMode.GROUP_CALL);
        // Only roaming takes the resource default for max ptime. Every other mode forces it off.
        if (callMode == CallMode.ROAMING) {
            sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_opus_codec_use_max_ptime_instead_of_ptime_key, R.string.pref_trtc_opus_codec_use_max_ptime_instead_of_ptime_default);
        } else {
            sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_opus_codec_use_max_ptime_instead_of_ptime_key, false);
        }
        // Roaming reads its own enable default for AMR-WB. The same pattern is used for AMR-NB
        // below.
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_amr_wb_codec_enable_key, callMode == CallMode.ROAMING ? R.string.pref_trtc_amr_wb_codec_enable_roaming_default : R.string.pref_trtc_amr_wb_codec_enable_default);
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_amr_wb_codec_enable_octet_align_key, R.string.pref_trtc_amr_wb_codec_enable_octet_align_default);
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_amr_wb_codec_enable_dtx_key, R.string.pref_trtc_amr_wb_codec_enable_dtx_default);
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_amr_wb_codec_use_max_ptime_instead_of_ptime_key, R.string.pref_trtc_amr_wb_codec_use_max_ptime_instead_of_ptime_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_amr_wb_codec_remote_mode_key, R.string.pref_trtc_amr_wb_codec_remote_mode_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_amr_wb_codec_local_mode_key, R.string.pref_trtc_amr_wb_codec_local_mode_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_amr_wb_codec_local_packet_duration_key, R.string.pref_trtc_amr_wb_codec_local_packet_duration_default);
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_amr_nb_codec_enable_key, callMode == CallMode.ROAMING ? R.string.pref_trtc_amr_nb_codec_enable_roaming_default : R.string.pref_trtc_amr_nb_codec_enable_default);
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_amr_nb_codec_enable_octet_align_key, R.string.pref_trtc_amr_nb_codec_enable_octet_align_default);
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_amr_nb_codec_enable_dtx_key, R.string.pref_trtc_amr_nb_codec_enable_dtx_default);
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_amr_nb_codec_use_max_ptime_instead_of_ptime_key, R.string.pref_trtc_amr_nb_codec_use_max_ptime_instead_of_ptime_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_amr_nb_codec_remote_mode_key, R.string.pref_trtc_amr_nb_codec_remote_mode_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_amr_nb_codec_local_mode_key, R.string.pref_trtc_amr_nb_codec_local_mode_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_amr_nb_codec_local_packet_duration_key, R.string.pref_trtc_amr_nb_codec_local_packet_duration_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_codec_common_attributes_packet_duration_key, R.string.pref_trtc_codec_common_attributes_packet_duration_default);
        sharedPrefPutIntegerWithId(sharedPrefEditor, R.string.pref_trtc_codec_common_attribute_codec_dup_send_type_key, R.string.pref_trtc_codec_common_attribute_codec_dup_send_type_default);
        sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_apm_enable_hpf_key, R.string.pref_trtc_apm_enable_hpf_default);
        // Built without preferences, so the values written are the config class defaults rather
        // than the user's current settings.
        AecConfig aecConfig = new AecConfig();
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_aec_enable_sw_key, aecConfig.aec_enable_sw);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_aec_enable_hw_key, aecConfig.aec_enable_hw);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_aec_prefer_hw_key, aecConfig.aec_prefer_hw);
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_aec_sw_type_key, aecConfig.aec_sw_type);
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_aec_sw_aecm_mode_key, aecConfig.aec_sw_aecm_mode);
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_aec_sw_stream_delay_ms_key, aecConfig.aec_sw_stream_delay_ms);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_aec3_enable_key, aecConfig.aec3_enable);
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_aec3_configs_key, aecConfig.aec3_configs);
        AgcConfig agcConfig = new AgcConfig();
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_agc_tx_enable_sw_key, agcConfig.agc_tx_enable_sw);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_agc_tx_enable_hw_key, agcConfig.agc_tx_enable_hw);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_agc_tx_prefer_hw_key, agcConfig.agc_tx_prefer_hw);
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_agc_tx_sw_type_key, agcConfig.agc_tx_sw_type);
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_agc_tx_sw_tar_level_key, agcConfig.agc_tx_sw_tar_level);
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_agc_tx_sw_dig_comp_gain_key, agcConfig.agc_tx_sw_dig_comp_gain);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_agc_tx_sw_use_limit_key, agcConfig.agc_tx_sw_use_limit);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_agc_rx_enable_sw_key, agcConfig.agc_rx_enable_sw);
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_agc_rx_sw_type_key, agcConfig.agc_rx_sw_type);
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_agc_rx_sw_tar_level_key, agcConfig.agc_rx_sw_tar_level);
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_agc_rx_sw_dig_comp_gain_key, agcConfig.agc_rx_sw_dig_comp_gain);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_agc_rx_sw_use_limit_key, agcConfig.agc_rx_sw_use_limit);
        // NS defaults depend on the call mode.
        NsConfig nsConfig = new NsConfig(callMode);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_ns_enable_sw_key, nsConfig.ns_enable_sw);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_ns_enable_hw_key, nsConfig.ns_enable_hw);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_ns_prefer_hw_key, nsConfig.ns_prefer_hw);
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_ns_sw_level_key, nsConfig.ns_sw_level);
        // The no-preference constructor always gives agc2_enable false, so false is written here.
        Agc2Config agc2Config = new Agc2Config();
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_agc2_enable_key, agc2Config.agc2_enable);
        DrcConfig drcConfig = new DrcConfig();
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_drc_tx_enable_key, drcConfig.drc_tx_enable);
        sharedPrefPutFloat(sharedPrefEditor, R.string.pref_trtc_drc_tx_tar_gain_mb_key, drcConfig.drc_tx_tar_gain_mb);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_drc_rx_enable_key, drcConfig.drc_rx_enable);
        sharedPrefPutFloat(sharedPrefEditor, R.string.pref_trtc_drc_rx_tar_gain_mb_key, drcConfig.drc_rx_tar_gain_mb);
        // 0 means OpenSL ES and 1 means the other device type.
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_adev_dev_type_key, this.staticVariables.isOpenSLESEnabled ? 0 : 1);
        // The stored audio device values are taken from the earpiece route entry of each map.
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_adev_opensles_recorder_stream_type_key, (Integer) this.staticVariables.openslesRecordStreamTypeMap.get(WebRtcAudioManager.AudioRoute.EARPIECE));
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_adev_audio_source_type_key, (Integer) this.staticVariables.jniAudioRecordSourceTypeMap.get(WebRtcAudioManager.AudioRoute.EARPIECE));
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_adev_audio_mode_key, (Integer) this.staticVariables.audioModeMap.get(WebRtcAudioManager.AudioRoute.EARPIECE));
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_adev_out_sample_rate_key, this.staticVariables.audioDefaultSampleRateHz);
        // Nothing above is persisted until this point. apply() saves all the edits together and
        // writes to disk asynchronously.
        sharedPrefEditor.apply();
    }
}
