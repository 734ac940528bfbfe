package com.skt.trtc;

import android.content.Context;
import android.content.SharedPreferences;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class MediaConfig {
    private VideoQualityVariables videoQualityVariables;
    private final Context context;
    private StaticVariables staticVariables;

    public enum VideoQuality {
        LOWEST(0),
        LOW(1),
        NORMAL(2),
        HIGH(3),
        HIGHEST(4),
        EXPERIMENT(5);

        private final int id;

        VideoQuality(int id) { this.id = id; }

        /**
         * Matches on id, not ordinal. Returns null for an unknown id, so callers must handle null.
         */
        public static VideoQuality getValue(int id) {
            for (VideoQuality videoQuality : VideoQuality.values()) {
                if (videoQuality.getId() == id) return videoQuality;
            }
            return null;
        }

        public int getId() { return id; }
    }

    public enum VoiceQuality {
        NORMAL(0),
        HIGH(1),
        HIGHEST(2),
        EXPERIMENT(3);

        private final int id;

        VoiceQuality(int id) { this.id = id; }

        /**
         * Matches on id, not ordinal. Returns null for an unknown id, so callers must handle null.
         */
        public static VoiceQuality getValue(int id) {
            for (VoiceQuality voiceQuality : VoiceQuality.values()) {
                if (voiceQuality.getId() == id) return voiceQuality;
            }
            return null;
        }

        public int getId() { return id; }
    }

    /**
     * Applies the stored preferences over the current settings. It returns the JSON produced by
     * toJsonString for the given qualities and call mode.
     */
    private String overrideMediaConfigWithSharedPref(SharedPreferences pref,
                                             VoiceQuality voiceQuality,
                                             VideoQuality videoQuality,
                                             CallMode callMode) {
        final String TAG = "MediaConfig";

        TrtcLog.info(TAG, "####################### Override MediaConfig with SharedPref #######################");

        // VIDEO QUALITY
        getVideoQualityVariables().update(videoQuality, false, pref);

        staticVariables.isSpatialScalerNotAllowed = sharedPrefGetBoolean(pref,
                TrtcPrefKeys.pref_trtc_video_quality_do_not_allow_spatial_scaler_key,
                TrtcPrefKeys.pref_trtc_video_quality_do_not_allow_spatial_scaler_default);

        String sssVersionString = sharedPrefGetString(pref, TrtcPrefKeys.pref_trtc_video_quality_sss_version_key, TrtcPrefKeys.pref_trtc_video_quality_sss_version_default);
        // Only the exact string "Unused" maps to 0. Any other value must parse as an integer,
        // because parseInt here is not wrapped in a try block.
        videoQualityVariables.sssVersion = sssVersionString.equals("Unused") ? 0 : Integer.parseInt(sssVersionString);

        // VIDEO CODEC
        staticVariables.allowedVideoCodecs.clear();
        // The clear() above means the map holds exactly these four codec keys after this block.
        staticVariables.allowedVideoCodecs.put("vp9", sharedPrefGetBoolean(pref, TrtcPrefKeys.pref_trtc_vp9_codec_enable_key, TrtcPrefKeys.pref_trtc_vp9_codec_enable_default));
        staticVariables.allowedVideoCodecs.put("h264", sharedPrefGetBoolean(pref, TrtcPrefKeys.pref_trtc_h264_codec_enable_key, TrtcPrefKeys.pref_trtc_h264_codec_enable_default));
        staticVariables.allowedVideoCodecs.put("h264hp", sharedPrefGetBoolean(pref, TrtcPrefKeys.pref_trtc_h264_codec_enable_hp_key, TrtcPrefKeys.pref_trtc_h264_codec_enable_hp_default));
        staticVariables.allowedVideoCodecs.put("h265", sharedPrefGetBoolean(pref, TrtcPrefKeys.pref_trtc_h265_codec_enable_key, TrtcPrefKeys.pref_trtc_h265_codec_enable_default));

        // Enable AR
        String enableAR = sharedPrefGetString(pref, TrtcPrefKeys.pref_trtc_enablear_settings_key,TrtcPrefKeys.pref_trtc_enablear_settings_default);
        // "Default", or any string other than "enable"/"disable", leaves enableAR at its current
        // value.
        if (!enableAR.equals("Default")) {
            if ("enable".equals(enableAR)) {
                staticVariables.enableAR = true;
            } else if ("disable".equals(enableAR)) {
                staticVariables.enableAR = false;
            }
        }

        // Camera2 API
        String cameraVersion = sharedPrefGetString(pref, TrtcPrefKeys.pref_trtc_cameraapi_settings_key,TrtcPrefKeys.pref_trtc_cameraapi_settings_default);
        // "Default", or any string other than "2"/"1", leaves enableCamera2API at its current
        // value.
        if (!cameraVersion.equals("Default")) {
            if ("2".equals(cameraVersion)) {
                staticVariables.enableCamera2API = true;
            } else if ("1".equals(cameraVersion)) {
                staticVariables.enableCamera2API = false;
            }
        }

        // OPENSLES
        staticVariables.isOpenSLESEnabled = (sharedPrefGetInteger(pref, TrtcPrefKeys.pref_trtc_adev_dev_type_key, TrtcPrefKeys.pref_trtc_adev_dev_type_default) == 0) ? true : false;
        // A single preference value is copied to all four routes, so every route gets the same
        // stream type.
        int openslesRecordStreamType = sharedPrefGetInteger(pref, TrtcPrefKeys.pref_trtc_adev_opensles_recorder_stream_type_key, TrtcPrefKeys.pref_trtc_adev_opensles_recorder_stream_type_default);
        staticVariables.openslesRecordStreamTypeMap.put(WebRtcAudioManager.AudioRoute.EARPIECE, openslesRecordStreamType);
        staticVariables.openslesRecordStreamTypeMap.put(WebRtcAudioManager.AudioRoute.SPEAKER, openslesRecordStreamType);
        staticVariables.openslesRecordStreamTypeMap.put(WebRtcAudioManager.AudioRoute.BLUETOOTH, openslesRecordStreamType);
        staticVariables.openslesRecordStreamTypeMap.put(WebRtcAudioManager.AudioRoute.WIRED_HEADSET, openslesRecordStreamType);

        // JNI's AudioRecord Settings
        int jniAudioRecordSourceType = sharedPrefGetInteger(pref, TrtcPrefKeys.pref_trtc_adev_audio_source_type_key, TrtcPrefKeys.pref_trtc_adev_audio_source_type_default);
        staticVariables.jniAudioRecordSourceTypeMap.put(WebRtcAudioManager.AudioRoute.EARPIECE, jniAudioRecordSourceType);
        staticVariables.jniAudioRecordSourceTypeMap.put(WebRtcAudioManager.AudioRoute.SPEAKER, jniAudioRecordSourceType);
        staticVariables.jniAudioRecordSourceTypeMap.put(WebRtcAudioManager.AudioRoute.BLUETOOTH, jniAudioRecordSourceType);
        staticVariables.jniAudioRecordSourceTypeMap.put(WebRtcAudioManager.AudioRoute.WIRED_HEADSET, jniAudioRecordSourceType);

        int audioMode = sharedPrefGetInteger(pref, TrtcPrefKeys.pref_trtc_adev_audio_mode_key, TrtcPrefKeys.pref_trtc_adev_audio_mode_default);
        staticVariables.audioModeMap.put(WebRtcAudioManager.AudioRoute.EARPIECE, audioMode);
        staticVariables.audioModeMap.put(WebRtcAudioManager.AudioRoute.SPEAKER, audioMode);
        staticVariables.audioModeMap.put(WebRtcAudioManager.AudioRoute.BLUETOOTH, audioMode);
        staticVariables.audioModeMap.put(WebRtcAudioManager.AudioRoute.WIRED_HEADSET, audioMode);

        // One rate is used both as the global default and as the recorder rate for every route.
        staticVariables.audioDefaultSampleRateHz = sharedPrefGetInteger(pref, TrtcPrefKeys.pref_trtc_adev_out_sample_rate_key, TrtcPrefKeys.pref_trtc_adev_out_sample_rate_default);
        staticVariables.openslesRecordSamplingRateMap.put(WebRtcAudioManager.AudioRoute.EARPIECE, staticVariables.audioDefaultSampleRateHz);
        staticVariables.openslesRecordSamplingRateMap.put(WebRtcAudioManager.AudioRoute.SPEAKER,  staticVariables.audioDefaultSampleRateHz);
        staticVariables.openslesRecordSamplingRateMap.put(WebRtcAudioManager.AudioRoute.BLUETOOTH,staticVariables.audioDefaultSampleRateHz);
        staticVariables.openslesRecordSamplingRateMap.put(WebRtcAudioManager.AudioRoute.WIRED_HEADSET,staticVariables.audioDefaultSampleRateHz);

        // The maps must be filled before this point, because the loops below push their per-route
        // entries into the WebRTC audio classes.
        WebRtcAudioManager.enableOpenSLES(staticVariables.isOpenSLESEnabled);
        for (WebRtcAudioManager.AudioRoute key : staticVariables.openslesRecordStreamTypeMap.keySet()) {
            WebRtcAudioManager.setOpenSLESRecorderStreamType(key, staticVariables.openslesRecordStreamTypeMap.get(key));
        }
        for (WebRtcAudioManager.AudioRoute key : staticVariables.audioModeMap.keySet()) {
            WebRtcAudioManager.setAudioMode(key, staticVariables.audioModeMap.get(key));
        }
        for (WebRtcAudioManager.AudioRoute key : staticVariables.jniAudioRecordSourceTypeMap.keySet()) {
            WebRtcAudioRecord.setAudioSource(key, staticVariables.jniAudioRecordSourceTypeMap.get(key));
        }
        for (WebRtcAudioManager.AudioRoute key : staticVariables.openslesRecordSamplingRateMap.keySet()) {
            WebRtcAudioManager.setOpenSLESRecorderSamplingRate(key, staticVariables.openslesRecordSamplingRateMap.get(key));
        }
        // This applies the same rate that was just set for each route.
        WebRtcAudioUtils.setDefaultSampleRateHz(staticVariables.audioDefaultSampleRateHz);

        // The JSON is built after all the settings above have been applied.
        return toJsonString(voiceQuality, videoQuality, callMode, pref);
    }

    private boolean sharedPrefGetBoolean(SharedPreferences pref, int keyId, int defValueId) {
        // The default resource string goes through Boolean.valueOf, so anything but "true" (in any
        // case) gives false.
        return pref.getBoolean(context.getString(keyId), Boolean.valueOf(context.getString(defValueId)));
    }

    private float sharedPrefGetFloat(SharedPreferences pref, int keyId, int defValueId) {
        String defValueString = context.getString(defValueId);
        // The default is parsed outside the try block. A non-numeric default resource throws
        // instead of falling back.
        float defValue = Float.parseFloat(defValueString);
        String key = context.getString(keyId);
        // Numbers are kept as strings, matching sharedPrefPutFloat, so they are read back with
        // getString.
        String valueString = pref.getString(key, defValueString);
        try {
            float value = Float.parseFloat(valueString);
            return value;
        } catch (NumberFormatException e) {
            // A malformed stored value such as "abc" is logged, and the resource default is
            // returned.
            TrtcLog.info("MediaConfig", "Wrong setting for: " + key + ":" + valueString);
        }
        return defValue;
    }

    private int sharedPrefGetInteger(SharedPreferences pref, int keyId, int defValueId) {
        String defValueString = context.getString(defValueId);
        // The default is parsed outside the try block. A non-numeric default resource throws
        // instead of falling back.
        int defValue = Integer.parseInt(defValueString);
        String key = context.getString(keyId);
        String valueString = pref.getString(key, defValueString);
        try {
            int value = Integer.parseInt(valueString);
            return value;
        } catch (NumberFormatException e) {
            // A malformed stored value is logged, and the resource default is returned.
            TrtcLog.info("MediaConfig", "Wrong setting for: " + key + ":" + valueString);
        }
        return defValue;
    }

    private String sharedPrefGetString(SharedPreferences pref, int keyId, int defValueId) {
        return pref.getString(context.getString(keyId), context.getString(defValueId));
    }

    /**
     * Stored as a string so that sharedPrefGetFloat can parse it back.
     */
    private void sharedPrefPutFloat(SharedPreferences.Editor editor, int keyId, float value) {
        editor.putString(context.getString(keyId), Float.toString(value));
    }

    /**
     * The resource string is stored as-is, with no check that it is numeric.
     */
    private void sharedPrefPutFloatWithId(SharedPreferences.Editor editor, int keyId, int valueId) {
        editor.putString(context.getString(keyId), context.getString(valueId));
    }

    private void sharedPrefPutInteger(SharedPreferences.Editor editor, int keyId, int value) {
        editor.putString(context.getString(keyId), Integer.toString(value));
    }

    /**
     * The resource string is stored as-is, with no check that it is an integer.
     */
    private void sharedPrefPutIntegerWithId(SharedPreferences.Editor editor, int keyId, int valueId) {
        editor.putString(context.getString(keyId), context.getString(valueId));
    }
}
