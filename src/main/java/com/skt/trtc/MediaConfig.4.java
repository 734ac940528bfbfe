package com.skt.trtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import lombok.SneakyThrows;

public class MediaConfig {

    /**
     * Used to read default values from string resources when no SharedPreferences are given.
     */
    private final Context context;
    /**
     * Dereferenced unconditionally in toJsonString, so it must be set before any call.
     */
    private StaticVariables staticVariables;
    private VideoQualityVariables videoQualityVariables;

    public enum VoiceQuality {
        NORMAL(0),
        HIGH(1),
        HIGHEST(2),
        EXPERIMENT(3),;

        private final int id;
        VoiceQuality(int id) { this.id = id; }
        public int getId() { return id; }
        /**
         * Matches on id rather than ordinal. Returns null for an unknown id, so callers must
         * handle null.
         */
        public static VoiceQuality getValue(int i) {
            for(VoiceQuality e : values()) {
                if(e.id == i) return e;
            }
            return null;
        }
    }

    public enum VideoQuality {
        LOWEST(0),
        LOW(1),
        NORMAL(2),
        HIGH(3),
        HIGHEST(4),
        EXPERIMENT(5),;
        private final int id;
        VideoQuality(int id) { this.id = id; }
        public int getId() { return id; }
        /**
         * Matches on id rather than ordinal. Returns null for an unknown id, so callers must
         * handle null.
         */
        public static VideoQuality getValue(int i) {
            for(VideoQuality e : values()) {
                if(e.id == i) return e;
            }
            return null;
        }
    }

    /**
     * Inner, not static, so it needs an enclosing MediaConfig instance. Without preferences AGC2
     * is always disabled.
     */
    class Agc2Config {
        final boolean agc2_enable;
        Agc2Config() {
            this(null);
        }

        Agc2Config(SharedPreferences sharedPref) {
            if(sharedPref != null) {
                agc2_enable = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_agc2_enable_key, R.string.pref_trtc_agc2_enable_default);
            } else {
                agc2_enable = false;
            }
        }

        /**
         * The IOException from JsonWriter escapes undeclared here, but the catch in toJsonString
         * still catches it, so a failure in any writeToJson also yields a null result.
         */
        @SneakyThrows
        void writeToJson(JsonWriter writer) {
            // Writes a named member, so it must be called while an object is open in the writer,
            // which is speech_proc in toJsonString.
            writer.name("agc2");
            writer.beginObject();
            writer.name("enable").value(agc2_enable);
            writer.endObject();
        }
    }

    /**
     * Builds the media configuration JSON handed to the engine. mediaSettings must not be null,
     * since its product name is read unconditionally. staticVariables must be set before the call.
     * A null sharedPref falls back to resource defaults and leaves out several sections. Returns
     * null if any IOException occurs, including an unbalanced document caught at close.
     */
    private String toJsonString(VoiceQuality voiceQuality, VideoQuality videoQuality, MediaSettings mediaSettings, SharedPreferences sharedPref) {
        boolean hasVideo = videoQuality != null;
        // Only the AMR-WB and AMR-NB enable defaults depend on roaming.
        boolean isRoaming = mediaSettings == MediaSettings.ROAMING;
        if(sharedPref != null) {
            TrtcLog.log("MediaConfig", "Shared preferences applied to media config.");
        }
        String result = null;
        try {
            StringWriter stringWriter = new StringWriter();
            JsonWriter writer = new JsonWriter(stringWriter);
            writer.beginObject();
            writer.name("product").value(mediaSettings.getProductName());
            writer.name("media_transport");
            writer.beginObject();
            writer.name("dtls");
            writer.beginObject();
            // DTLS is enabled for every MediaSettings value except CALLAR.
            writer.name("enable").value(mediaSettings != MediaSettings.CALLAR);
            writer.endObject();
            writer.endObject();

            if(sharedPref != null) {
                writer.name("speech_proc");
                writer.beginObject();
                new AecConfig(sharedPref).writeToJson(writer);
                new AgcConfig(sharedPref).writeToJson(writer);
                new NsConfig(sharedPref, mediaSettings).writeToJson(writer);
                new Agc2Config(sharedPref).writeToJson(writer);
                new DrcConfig(sharedPref).writeToJson(writer);
                writer.name("hpf");
                writer.beginObject();
                boolean hpfEnable = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_apm_enable_hpf_key, R.string.pref_trtc_apm_enable_hpf_default);
                writer.name("enable").value(hpfEnable);
                writer.endObject();
                writer.name("cagen");
                writer.beginObject();
                // cagen is always emitted, and it stays an empty object when disabled. The same
                // applies to ragen below.
                if(sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_cagen_enable_key, R.string.pref_trtc_cagen_enable_default)) {
                    String cagenPath = sharedPrefGetString(sharedPref, R.string.pref_trtc_cagen_path_key, R.string.pref_trtc_cagen_path_default);
                    boolean cagenMix = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_cagen_mix_key, R.string.pref_trtc_cagen_mix_default);
                    writer.name("path").value(cagenPath);
                    writer.name("mix").value(cagenMix);
                }
                writer.endObject();
                writer.name("ragen");
                writer.beginObject();
                if(sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_ragen_enable_key, R.string.pref_trtc_ragen_enable_default)) {
                    String ragenPath = sharedPrefGetString(sharedPref, R.string.pref_trtc_ragen_path_key, R.string.pref_trtc_ragen_path_default);
                    boolean ragenMix = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_ragen_mix_key, R.string.pref_trtc_ragen_mix_default);
                    writer.name("path").value(ragenPath);
                    writer.name("mix").value(ragenMix);
                }
                writer.endObject();
                writer.name("asr");
                writer.beginObject();
                boolean asrRx = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_asr_rx_enable_key, R.string.pref_trtc_asr_rx_enable_default);
                boolean asrTx = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_asr_tx_enable_key, R.string.pref_trtc_asr_tx_enable_default);
                writer.name("rx").value(asrRx);
                writer.name("tx").value(asrTx);
                // A path is added only when ASR is on in at least one direction. It always ends in
                // a separator, e.g. "<external storage>/trtc_logs/".
                if(asrRx || asrTx) {
                    JsonWriter pathWriter = writer.name("path");
                    String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String separator = File.separator;
                    pathWriter.value(absolutePath + separator + "trtc_logs" + separator);
                }
                writer.endObject();
                // times_mic_float is the last key of speech_proc in both branches.
                writer.name("times_mic_float").value(staticVariables.getMicTimes());
                writer.endObject();
            } else {
                // Without preferences, speech_proc has no hpf, cagen, ragen or asr entries.
                writer.name("speech_proc");
                writer.beginObject();
                new AecConfig().writeToJson(writer);
                new AgcConfig().writeToJson(writer);
                new NsConfig(mediaSettings).writeToJson(writer);
                new Agc2Config().writeToJson(writer);
                new DrcConfig().writeToJson(writer);
                writer.name("times_mic_float").value(staticVariables.getMicTimes());
                writer.endObject();
            }

            // The jitter buffer section exists only when preferences are supplied. Otherwise the
            // key is absent, not defaulted.
            if(sharedPref != null) {
                writer.name("jb");
                writer.beginObject();
                writer.name("audio");
                writer.beginObject();
                int maxPktsInBuffer = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_jb_audio_max_pkts_in_buffer_key, R.string.pref_trtc_jb_audio_max_pkts_in_buffer_default);
                int maxDelayMs = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_jb_audio_max_delay_ms_key, R.string.pref_trtc_jb_audio_max_delay_ms_default);
                int minDelayMs = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_jb_audio_min_delay_ms_key, R.string.pref_trtc_jb_audio_min_delay_ms_default);
                float iatFactor = sharedPrefGetFloat(sharedPref, R.string.pref_trtc_jb_audio_iat_factor_key, R.string.pref_trtc_jb_audio_iat_factor_default);
                float limitProbability = sharedPrefGetFloat(sharedPref, R.string.pref_trtc_jb_audio_limit_probability_key, R.string.pref_trtc_jb_audio_limit_probability_default);
                int maxNumPeaks = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_jb_audio_max_num_peaks_key, R.string.pref_trtc_jb_audio_max_num_peaks_default);
                boolean enableFastAcc = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_jb_audio_enable_fast_acc_key, R.string.pref_trtc_jb_audio_enable_fast_acc_default);
                writer.name("max_pkts_in_buffer").value(maxPktsInBuffer);
                writer.name("max_delay_ms").value(maxDelayMs);
                writer.name("min_delay_ms").value(minDelayMs);
                writer.name("iat_factor").value(iatFactor);
                writer.name("limit_prob").value(limitProbability);
                writer.name("max_num_peaks").value(maxNumPeaks);
                writer.name("enable_fast_acc").value(enableFastAcc);
                writer.endObject();
                writer.endObject();
            }

            // Everything up to the matching endObject before the video section is nested inside
            // codec.
            writer.name("codec");
            writer.beginObject();
            writer.name("support");
            writer.beginObject();
            // Only whether voiceQuality is null matters here. Null advertises no audio codec at
            // all, and any non-null level gives the same flags.
            if(voiceQuality == null) {
                writer.name("opus_fb").value(false);
                writer.name("opus_swb").value(false);
                writer.name("opus_wb").value(false);
                writer.name("AMR-WB").value(false);
                writer.name("AMR-NB").value(false);
            } else {
                boolean opusEnable;
                boolean amrWbEnable;
                boolean amrNbEnable;
                if(sharedPref != null) {
                    opusEnable = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_opus_codec_enable_key, R.string.pref_trtc_opus_codec_enable_default);
                    amrWbEnable = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_amr_wb_codec_enable_key,
                            isRoaming ? R.string.pref_trtc_amr_wb_codec_enable_roaming_default : R.string.pref_trtc_amr_wb_codec_enable_default);
                    amrNbEnable = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_amr_nb_codec_enable_key,
                            isRoaming ? R.string.pref_trtc_amr_nb_codec_enable_roaming_default : R.string.pref_trtc_amr_nb_codec_enable_default);
                } else {
                    // Boolean.valueOf yields true only for "true" (case ignored). Any other
                    // resource text disables the codec.
                    opusEnable = Boolean.valueOf(context.getString(R.string.pref_trtc_opus_codec_enable_default));
                    amrWbEnable = Boolean.valueOf(context.getString(isRoaming
                            ? R.string.pref_trtc_amr_wb_codec_enable_roaming_default : R.string.pref_trtc_amr_wb_codec_enable_default));
                    amrNbEnable = Boolean.valueOf(context.getString(isRoaming
                            ? R.string.pref_trtc_amr_nb_codec_enable_roaming_default : R.string.pref_trtc_amr_nb_codec_enable_default));
                }
                writer.name("opus_fb").value(opusEnable);
                // opus_swb is always false. opus_fb and opus_wb both follow the single Opus enable
                // preference.
                writer.name("opus_swb").value(false);
                writer.name("opus_wb").value(opusEnable);
                writer.name("AMR-WB").value(amrWbEnable);
                writer.name("AMR-NB").value(amrNbEnable);
            }
            // Video codec flags are written even for audio-only calls, because they do not depend
            // on hasVideo.
            writer.name("vp9").value(staticVariables.isVideoCodecAllowed("vp9"));
            writer.name("h264").value(staticVariables.isVideoCodecAllowed("h264"));
            writer.name("h264hp").value(staticVariables.isVideoCodecAllowed("h264hp"));
            writer.name("h265").value(staticVariables.isVideoCodecAllowed("h265"));
            // Closes "support". The per-codec objects that follow are still inside codec.
            writer.endObject();

            if(sharedPref != null) {
                writer.name("opus");
                writer.beginObject();
                int bitrateNb = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_opus_codec_bitrate_nb_key, R.string.pref_trtc_opus_codec_bitrate_nb_default);
                int bitrateWb = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_opus_codec_bitrate_wb_key, R.string.pref_trtc_opus_codec_bitrate_wb_default);
                int bitrateSwb = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_opus_codec_bitrate_swb_key, R.string.pref_trtc_opus_codec_bitrate_swb_default);
                int bitrateFb = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_opus_codec_bitrate_fb_key, R.string.pref_trtc_opus_codec_bitrate_fb_default);
                boolean opusFec = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_opus_codec_enable_fec_key, R.string.pref_trtc_opus_codec_enable_fec_default);
                boolean opusDtx = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_opus_codec_enable_dtx_key, R.string.pref_trtc_opus_codec_enable_dtx_default);
                // The preference is read, but use_max_ptime is always written as true
                sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_opus_codec_use_max_ptime_instead_of_ptime_key,
                        R.string.pref_trtc_opus_codec_use_max_ptime_instead_of_ptime_default);
                writer.name("bitrate_nb").value(bitrateNb);
                writer.name("bitrate_wb").value(bitrateWb);
                writer.name("bitrate_swb").value(bitrateSwb);
                writer.name("bitrate_fb").value(bitrateFb);
                writer.name("fec").value(opusFec);
                writer.name("dtx").value(opusDtx);
                writer.name("use_max_ptime").value(true);
                writer.name("transportcc").value(false);
                writer.endObject();

                writer.name("AMR-WB");
                writer.beginObject();
                boolean amrWbOctetAlign = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_amr_wb_codec_enable_octet_align_key,
                        R.string.pref_trtc_amr_wb_codec_enable_octet_align_default);
                boolean amrWbDtx = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_amr_wb_codec_enable_dtx_key, R.string.pref_trtc_amr_wb_codec_enable_dtx_default);
                boolean amrWbUseMaxPtime = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_amr_wb_codec_use_max_ptime_instead_of_ptime_key,
                        R.string.pref_trtc_amr_wb_codec_use_max_ptime_instead_of_ptime_default);
                int amrWbRemoteMode = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_amr_wb_codec_remote_mode_key, R.string.pref_trtc_amr_wb_codec_remote_mode_default);
                int amrWbLocalMode = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_amr_wb_codec_local_mode_key, R.string.pref_trtc_amr_wb_codec_local_mode_default);
                int amrWbLocalPacketDuration = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_amr_wb_codec_local_packet_duration_key,
                        R.string.pref_trtc_amr_wb_codec_local_packet_duration_default);
                writer.name("octet_align").value(amrWbOctetAlign);
                writer.name("dtx").value(amrWbDtx);
                writer.name("use_max_ptime").value(amrWbUseMaxPtime);
                writer.name("remote_mode").value(amrWbRemoteMode);
                writer.name("local_mode").value(amrWbLocalMode);
                writer.name("local_packet_duration").value(amrWbLocalPacketDuration);
                writer.endObject();

                writer.name("AMR-NB");
                writer.beginObject();
                boolean amrNbOctetAlign = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_amr_nb_codec_enable_octet_align_key,
                        R.string.pref_trtc_amr_nb_codec_enable_octet_align_default);
                boolean amrNbDtx = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_amr_nb_codec_enable_dtx_key, R.string.pref_trtc_amr_nb_codec_enable_dtx_default);
                boolean amrNbUseMaxPtime = sharedPrefGetBoolean(sharedPref, R.string.pref_trtc_amr_nb_codec_use_max_ptime_instead_of_ptime_key,
                        R.string.pref_trtc_amr_nb_codec_use_max_ptime_instead_of_ptime_default);
                int amrNbRemoteMode = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_amr_nb_codec_remote_mode_key, R.string.pref_trtc_amr_nb_codec_remote_mode_default);
                int amrNbLocalMode = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_amr_nb_codec_local_mode_key, R.string.pref_trtc_amr_nb_codec_local_mode_default);
                int amrNbLocalPacketDuration = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_amr_nb_codec_local_packet_duration_key,
                        R.string.pref_trtc_amr_nb_codec_local_packet_duration_default);
                writer.name("octet_align").value(amrNbOctetAlign);
                writer.name("dtx").value(amrNbDtx);
                writer.name("use_max_ptime").value(amrNbUseMaxPtime);
                writer.name("remote_mode").value(amrNbRemoteMode);
                writer.name("local_mode").value(amrNbLocalMode);
                writer.name("local_packet_duration").value(amrNbLocalPacketDuration);
                writer.endObject();
            } else {
                // Without preferences Opus gets no bitrates or fec. dtx is forced on and
                // use_max_ptime is true in both branches.
                writer.name("opus");
                writer.beginObject();
                writer.name("dtx").value(true);
                writer.name("use_max_ptime").value(true);
                writer.name("transportcc").value(false);
                writer.endObject();

                // Without preferences the AMR objects carry only the three boolean defaults. Modes
                // and packet duration are omitted.
                writer.name("AMR-WB");
                writer.beginObject();
                writer.name("octet_align")
                        .value(Boolean.valueOf(context.getString(R.string.pref_trtc_amr_wb_codec_enable_octet_align_default)).booleanValue());
                writer.name("dtx")
                        .value(Boolean.valueOf(context.getString(R.string.pref_trtc_amr_wb_codec_enable_dtx_default)).booleanValue());
                writer.name("use_max_ptime")
                        .value(Boolean.valueOf(context.getString(R.string.pref_trtc_amr_wb_codec_use_max_ptime_instead_of_ptime_default)).booleanValue());
                writer.endObject();

                writer.name("AMR-NB");
                writer.beginObject();
                writer.name("octet_align")
                        .value(Boolean.valueOf(context.getString(R.string.pref_trtc_amr_nb_codec_enable_octet_align_default)).booleanValue());
                writer.name("dtx")
                        .value(Boolean.valueOf(context.getString(R.string.pref_trtc_amr_nb_codec_enable_dtx_default)).booleanValue());
                writer.name("use_max_ptime")
                        .value(Boolean.valueOf(context.getString(R.string.pref_trtc_amr_nb_codec_use_max_ptime_instead_of_ptime_default)).booleanValue());
                writer.endObject();
            }

            // Per-codec video bitrates are written only for video calls. They sit inside codec,
            // unlike the video object below.
            if(hasVideo) {
                // Shadows the field of the same name and is fetched again in the video block.
                VideoQualityVariables videoQualityVariables = getVideoQualityVariables();
                writer.name("vp9");
                writer.beginObject();
                writer.name("minbitrate").value(videoQualityVariables.minKbpsForVP9);
                writer.name("maxbitrate").value(videoQualityVariables.maxKbpsForVP9);
                writer.name("startbitrate").value(videoQualityVariables.startKbpsForVP9);
                writer.endObject();
                writer.name("h265");
                writer.beginObject();
                writer.name("minbitrate").value(videoQualityVariables.minKbpsForH265);
                writer.name("maxbitrate").value(videoQualityVariables.maxKbpsForH265);
                writer.name("startbitrate").value(videoQualityVariables.startKbpsForH265);
                writer.endObject();
            }

            // common_attribute is written only with preferences.
            if(sharedPref != null) {
                int packetDuration = sharedPrefGetInteger(sharedPref, R.string.pref_trtc_codec_common_attributes_packet_duration_key,
                        R.string.pref_trtc_codec_common_attributes_packet_duration_default);
                // The preference is read, but dup_send_type is always written as 0
                sharedPrefGetInteger(sharedPref, R.string.pref_trtc_codec_common_attribute_codec_dup_send_type_key,
                        R.string.pref_trtc_codec_common_attribute_codec_dup_send_type_default);
                writer.name("common_attribute");
                writer.beginObject();
                writer.name("packet_duration").value(packetDuration);
                writer.name("dup_send_type").value(0L);
                writer.endObject();
            }
            // Closes codec.
            writer.endObject();

            if(hasVideo) {
                VideoQualityVariables videoQualityVariables = getVideoQualityVariables();
                writer.name("video");
                writer.beginObject();
                // The MTU is fixed at 1300 and does not come from any preference.
                writer.name("mtu").value(1300L);
                writer.name("width").value(videoQualityVariables.width);
                writer.name("height").value(videoQualityVariables.height);
                writer.name("maxfps").value(videoQualityVariables.maxFps);
                writer.name("minbitrate").value(videoQualityVariables.minKbps);
                writer.name("maxbitrate").value(videoQualityVariables.maxKbps);
                writer.name("startbitrate").value(videoQualityVariables.startKbps);
                // videoQuality is non-null here because this block runs only when hasVideo. NORMAL
                // and EXPERIMENT both map to "normal".
                switch(videoQuality) {
                    case LOWEST:
                        writer.name("quality").value("lowest");
                        break;
                    case LOW:
                        writer.name("quality").value("low");
                        break;
                    case HIGH:
                        writer.name("quality").value("high");
                        break;
                    case HIGHEST:
                        writer.name("quality").value("highest");
                        break;
                    default:
                        writer.name("quality").value("normal");
                        break;
                }
                // The key is written only to disable the scaler. When it is allowed,
                // spatial_scaler is absent.
                if(staticVariables.isSpatialScalerNotAllowed()) {
                    writer.name("spatial_scaler").value(false);
                }
                // sss_version appears only when positive, so 0 and negative values omit the key.
                if(videoQualityVariables.getSSSVersion() > 0) {
                    writer.name("sss_version").value(videoQualityVariables.getSSSVersion());
                }
                String pppMode = videoQualityVariables.pppMode;
                writer.name("roi_video_coding").value(staticVariables.getRoiVideoCodingVersion());
                writer.name("bwe");
                writer.beginObject();
                writer.name("remb").value(true);
                writer.name("transportcc").value(true);
                writer.endObject();
                writer.name("errcor");
                writer.beginObject();
                writer.name("nack").value(true);
                writer.name("nack_history_ms").value(1000L);
                writer.name("ulpfec").value(false);
                writer.name("red").value(false);
                writer.endObject();
                writer.endObject();
            }
            writer.endObject();
            // JsonWriter.close throws IOException when the document is incomplete, so a missing
            // endObject anywhere above makes this method return null rather than truncated JSON.
            writer.close();
            result = stringWriter.toString();
        } catch (IOException e) {
        }
        return result;
    }
}
