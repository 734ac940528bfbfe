/*
 * Works out per-device audio, video and codec settings and renders them as one JSON configuration
 * string. The constructor records model, board, platform property, API level and ABI facts, then
 * builds StaticVariables, which runs the static JSON rule tables through checkConstraints (the
 * first matching entry of a table wins) and pushes the audio choices into static org.webrtc
 * setters. Video size, frame rate and bitrates live in a lazily created VideoQualityVariables
 * whose per-level values also come from those tables. update fills the JSON that
 * getTRTCConfigInJson returns, using preference values instead of device defaults once
 * setSharedPref has supplied preferences.
 */
package com.skt.trtc;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraDevice;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.JsonWriter;
import com.skt.trtc.ar.ArProcessor;
import com.skt.trtc.utils.Analytics;
import com.skt.trtc.utils.DeviceInfoUtils;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import lombok.SneakyThrows;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * This class manages Media configurations per each device model.
 */
public class MediaConfig {
    /**
     * These codec keys are the same strings used as keys of StaticVariables.allowedVideoCodecs and
     * as the names under codec.support in toJsonString, so passing one of these constants to
     * isVideoCodecAllowed reads the same flag the JSON reports.
     */
    public static final String VIDEO_CODEC_KEY_H264 = "h264";
    public static final String VIDEO_CODEC_KEY_H264HP = "h264hp";
    public static final String VIDEO_CODEC_KEY_VP9 = "vp9";
    public static final String VIDEO_CODEC_KEY_H265 = "h265";
    /**
     * Written in the same "WxH" form, without spaces, as the keys of allowedVideoResolutions and
     * the values of the "allowedVideoResolutions" rules in the VideoQuality table.
     */
    private static final String VIDEO_RESOLUTION_STRING_HD = "1280x720";
    private static final String VIDEO_RESOLUTION_STRING_FHD = "1920x1080";
    private static final String VIDEO_RESOLUTION_STRING_QHD = "2560x1440";

    private static final boolean GROUP_CALL_MODE = true;

    /**
     * Holds the last JSON built by update; it stays null until update has run once, and it is also
     * null after a run whose JsonWriter failed with an IOException.
     */
    private String trtcConfigInJson = null;

    private static final String LOG_TAG = MediaConfig.class.getSimpleName();
    /**
     * Maps a table name to its JSON entry strings. Each entry names the device fact to test in
     * "comparekey", stores the value to compare under that same key, carries its result under a
     * table-specific key, and has a "comment" that jsonObjectToInstance logs on a match. The map
     * is filled only by the static initializer; after that it is only read.
     */
    private static final ConcurrentHashMap<String, String[]> CONSTRAINTS = new ConcurrentHashMap<>();
    
    /**
     * Holds SDP text fragments. The getter returns this shared static list itself rather than a
     * copy, so anything a caller adds or removes is seen by every MediaConfig instance.
     */
    private static final ArrayList<String> UNIQUE_SDP_KEYWORDS_TO_DETECT_IF_AMR_MULTI_FRAME_DECODING_IS_POSSIBLE =
        new ArrayList<String>();

    /**
     * The SDK level that "apiLevel<=>" rules test. StaticVariables also uses it for the
     * texture-capture and frame-rate choices.
     */
    private final int apiLevel;
    /**
     * Build.MODEL. Most model rules match it by substring, so an entry value "AB-100" also matches
     * a model string "AB-100N". Only models containing "pixel" need an exact case-insensitive
     * match.
     */
    private final String model;
    /**
     * Build.BOARD, split into a lowercase letter part and a numeric part on the next two lines so
     * that "ro.product.board<=>" rules can compare the family name and the number separately.
     */
    private final String board;
    /**
     * Letters of the board string with digits removed and lowercased. For example, "ABC8974" gives
     * "abc". A null board gives "None".
     */
    private final String boardType;
    /**
     * All digits of the board string joined into one int. For example, "abc8974" gives 8974. A
     * board with no digits gives Integer.MAX_VALUE.
     */
    private final int boardLevel;
    /**
     * Value of the ro.board.platform system property, read through reflection. It is null when the
     * lookup fails. In that case platformType becomes "None" and platformLevel Integer.MAX_VALUE,
     * so no operator rule on the platform can match.
     */
    private final String platform;
    private final String platformType;
    private final int platformLevel;

    /**
     * True when the device reports a 64-bit ABI. NsConfig uses it to force software noise
     * suppression, and it is one of the arguments passed to the XML queries.
     */
    private final boolean is64Bits;
    /**
     * False only for the model strings listed in the constructor. When false, it disables camera1
     * texture capture, Camera2, ROI coding and PPP modes further down.
     */
    private final boolean isVideoBufferHwAccelerated;

    /**
     * Resolution keys the front camera is allowed to use. The VideoQualityVariables constructor
     * rebuilds this map each time, and checkConstraints reads it for "allowedVideoResolutions"
     * rules. It must therefore be filled before the VideoQuality table is evaluated. A missing key
     * counts as not allowed.
     */
    private HashMap<String,Boolean> allowedVideoResolutions;
    /**
     * Created on first use by getVideoQualityVariables. Every caller then shares and changes this
     * one instance.
     */
    private VideoQualityVariables videoQualityVariables;

/**
 * Used for resource strings, the AudioManager lookup, camera enumeration and the XML config
 * resource.
 */
private final Context context;
    /**
     * When non-null, update reads settings from these preferences and the preview path applies
     * their video overrides. When null, only device-table values are used.
     */
    private SharedPreferences sharedPref = null;

    /**
     * Becomes true after the first writeSetting call, so the analytics report is sent at most once
     * per MediaConfig.
     */
    private boolean isSettingWritten = false;

/**
 * Settings derived from the device tables. setSharedPref replaces this object with a fresh one
 * when preferences are cleared, which also resends the audio settings to the static WebRTC
 * setters.
 */
private StaticVariables staticVariables;

    static {
        // Device-specific constraint tables; each entry is matched against the device by its "comparekey".
        String[] codeLists;

        // Entries are matched by model substring. Listed models get enableCamera2API false, and
        // every other model keeps the default true that StaticVariables passes in.
        CONSTRAINTS.put("Camera2 API Black List",new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-A600N\", \"enableCamera2API\": false, \"comment\": \"Camera2 API 사용시 밝기 및 white balance가 심하게 적용되는 문제가 발생함.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-J727,SM-J737\", \"enableCamera2API\": false, \"comment\": \"Camera2 API 사용시 영상이 좌우로 늘어져 보이는 문제가 있음.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N920\", \"enableCamera2API\": false, \"comment\": \"Camera2 API 사용시 카메라 전환 직후 화면을 끄면 오동작하는 문제가 있음. (TPDEV-24189)\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"IM-100\", \"enableCamera2API\": false, \"comment\": \"Camera2 API 사용시 간헐적으로 internal error가 발생하는 문제가 있음. (TPDEV-24339)\"}"
        });

        // Entries whose comparekey is the platform give a bare platform string with no operator,
        // so they match only that exact platform, ignoring case. Entries keyed on the model also
        // carry a platform field, but checkConstraints tests only the field named by comparekey,
        // so that extra field takes no part in matching.
        codeLists = new String[]{
                "{\"comparekey\": \"ro.board.platform<=>\", \"ro.board.platform<=>\": \"msm8916\", \"enableH264HP\": false, \"comment\": \"HP 지원 안함\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"LG-F500\", \"ro.board.platform<=>\": \"msm8992\", \"enableH264HP\": false, \"comment\": \"HP 지원하나 B slice가 사용됨\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"T-1000\", \"ro.board.platform<=>\": \"msm8952\", \"enableH264HP\": false, \"comment\": \"HP 지원하나 B slice가 사용됨\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"TG-L800S,TG-L900S\", \"ro.board.platform<=>\": \"msm8974\", \"enableH264HP\": false, \"comment\": \"HP 지원하나 B slice가 사용됨\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"Pixel\", \"ro.board.platform<=>\": \"msm8996\", \"enableH264HP\": false, \"comment\": \"HP 지원하나 B slice가 사용됨\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"Nexus 6P\", \"ro.board.platform<=>\": \"msm8994\", \"enableH264HP\": false, \"comment\": \"HP 지원하나 B slice가 사용됨\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"ZTE A2017U\", \"enableH264HP\": false, \"comment\": \"HP 지원하나 B slice가 사용됨\"}",
                "{\"comparekey\": \"ro.board.platform<=>\", \"ro.board.platform<=>\": \"msm8953\", \"enableH264HP\": false, \"comment\": \"HP 지원하나 B slice가 사용됨(ex. Redmi Note 4, Redmi 5 Plus)\"}",
                "{\"comparekey\": \"ro.board.platform<=>\", \"ro.board.platform<=>\": \"sdm660\", \"enableH264HP\": false, \"comment\": \"HP 지원하나 B slice가 사용됨(ex. Redmi Note 5, Redmi Note 6 Pro)\"}"
        };
        // A matching entry sets enableH264HP to false. StaticVariables stores the result as the
        // "h264hp" codec flag, and any other device keeps the default true.
        CONSTRAINTS.put("H.264 High Profile Black List", codeLists);

        // Entries are tried in order and the first match wins. Model and API-level exceptions
        // therefore come first, then chipset ranges, then the QHD and FHD resolution rules, and
        // finally the "*" entry. Each entry's VideoQualityMetrics holds five levels, and each
        // level gives width, height, pppMode ("null" meaning none), maxFps and three max-kbps
        // caps. For example, an API 17 device matches the first entry through "<18" and gets
        // 1280x720 at 24 fps and 1200 kbps for HIGHEST.
        CONSTRAINTS.put("VideoQuality", new String[]{
                "{\"comparekey\": \"apiLevel<=>\", \"apiLevel<=>\": \"<18\", \"comment\": \"Build.VERSION_CODES.JELLY_BEAN_MR2 미만에서 MediaCodec.createInputSurface 메소드가 지원되지 않기 때문에 MediaCodec Video Encoder에서 Surface Input을 사용하지 못해 PPP모드 전송이 불가함\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  750, \"maxKbpsForVP9\":  750, \"maxKbpsForH265\":  750 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\": 1000, \"maxKbpsForVP9\": 1000, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1800 }}}",

                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SHW-M440,GT-I9300,SHV-E210,SHV-E250,GT-N7100,SHV-E500\", \"ro.board.platform<=>\": \"*\", \"comment\": \"SHW-M440, SHV-E250등의 모델에서 SurfaceTexture.updateTexImage 오동작으로 MediaCodec Video Encoder에서 Surface Input을 사용하지 못해 PPP모드 전송이 불가함\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  750, \"maxKbpsForVP9\":  750, \"maxKbpsForH265\":  750 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\": 1000, \"maxKbpsForVP9\": 1000, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1800 }}}",

                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SHW-M440,LG-F160,IM-A840\", \"ro.board.platform<=>\": \"*\", \"comment\": \"MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar 포멧의 경우 MediaCodec Video Encoder에서 Surface Input을 사용하지 못해 PPP모드 전송이 불가함\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  750, \"maxKbpsForVP9\":  750, \"maxKbpsForH265\":  750 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\": 1000, \"maxKbpsForVP9\": 1000, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1800 }}}",

                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"ASUS_Z00AD\", \"ro.board.platform<=>\": \"*\", \"comment\": \"ASUS_Z00AD에서 PPP 해상도로 encoding하면 영상이 깨지는 문제가 있어 PPP모드 전송이 불가함\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  800, \"maxKbpsForVP9\":  700, \"maxKbpsForH265\":  700 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }}}",

                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SHV-E300\", \"ro.board.platform<=>\": \"*\", \"comment\": \"Quality Scaler에 의해 MediaCodecVideoEncoder를 reconfigure할 때, release 시 eglMakeCurrent에서 알 수 없는 crash가 빈번하게 발생하여 egl 관련 요소 제거함. 이로 인하여 PPP모드 전송이 불가함\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  800, \"maxKbpsForVP9\":  700, \"maxKbpsForH265\":  700 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }}}",

                "{\"comparekey\": \"apiLevel<=>\", \"apiLevel<=>\": \"<19\", \"comment\": \"Build.VERSION_CODES.KITKAT 미만에서 MediaCodec.setParameters 메소드가 지원되지 않기 때문에 BWE가 불가하여 quality 하향 조정\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  750, \"maxKbpsForVP9\":  750, \"maxKbpsForH265\":  750 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":  \"sr3_4\", \"maxFps\": 15, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }}}",

                // LG-F500, LG-F600, LG-F700, LG-F800 (msm8992)
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"LG-F500,LG-F600,LG-F700,LG-F800\", \"ro.board.platform<=>\": \"msm8992\", \"comment\": \"msm8992(ex. LG-F500,LG-F600 ...)\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  800, \"maxKbpsForVP9\":  700, \"maxKbpsForH265\":  700 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":  \"sr3_4\", \"maxFps\": 15, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }}}",

                // SM-J510(Galaxy J5), SM-G600(Galaxy Wide)
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-J510,SM-G600\", \"ro.board.platform<=>\": \"*\", \"comment\": \"Galaxy J5, Galaxy Wide\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  800, \"maxKbpsForVP9\":  700, \"maxKbpsForH265\":  700 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":  \"sr3_4\", \"maxFps\": 15, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }}}",

                // IM-A870L
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"IM-A870\", \"ro.board.platform<=>\": \"*\", \"comment\": \"IM-A870L에서 960x540 해상도로 encoding하면 영상이 깨지는 문제가 있어 일단 최대 해상도를 640x480으로 설정함.\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  800, \"maxKbpsForVP9\":  700, \"maxKbpsForH265\":  700 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":  \"sr3_4\", \"maxFps\": 15, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }}}",

                // SM-T385(msm8917)
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-T385\", \"ro.board.platform<=>\": \"msm8917\", \"comment\": \"SM-T385 720p를 했을 때 모자이크 많이 발생\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  800, \"maxKbpsForVP9\":  700, \"maxKbpsForH265\":  700 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":  \"sr3_4\", \"maxFps\": 15, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }}}",

                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"TG-L900,SM-G611\", \"ro.board.platform<=>\": \"*\", \"comment\": \"TG-L900,SM-G611에서 해상도가 1024*576보다 크면 GLES 성능이 매우 떨어짐\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  800, \"maxKbpsForVP9\":  700, \"maxKbpsForH265\":  700 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":  \"sr3_4\", \"maxFps\": 15, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }}}",

                // Exynos up to exynos4
                "{\"comparekey\": \"ro.board.platform<=>\", \"ro.board.platform<=>\": \"<=exynos4\", \"comment\": \"exynos4 이하 360p/15fps 정책 적용\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  800, \"maxKbpsForVP9\":  700, \"maxKbpsForH265\":  700 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":  \"sr3_4\", \"maxFps\": 15, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }}}",

                // Qualcomm up to msm8937
                "{\"comparekey\": \"ro.board.platform<=>\", \"ro.board.platform<=>\": \"<=msm8937\", \"comment\": \"msm8937 이하 360p/15fps 정책 적용\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  800, \"maxKbpsForVP9\":  700, \"maxKbpsForH265\":  700 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":  \"sr3_4\", \"maxFps\": 15, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }}}",

                // MTK below mt6735
                "{\"comparekey\": \"ro.board.platform<=>\", \"ro.board.platform<=>\": \"<mt6735\", \"comment\": \"mt6735 미만 360p/15fps 정책 적용\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\":  640, \"height\": 480, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  800, \"maxKbpsForVP9\":  700, \"maxKbpsForH265\":  700 }," +
                        "\"HIGH\":    { \"width\":  640, \"height\": 480, \"pppMode\":  \"sr3_4\", \"maxFps\": 15, \"maxKbps\": 1200, \"maxKbpsForVP9\": 1200, \"maxKbpsForH265\": 1200 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }}}",

                // QHD and FHD capable devices, matched by allowedVideoResolutions
                "{\"comparekey\": \"allowedVideoResolutions\", \"allowedVideoResolutions\": \"2560x1440\", \"comment\": \"QHD급 성능\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240,  \"pppMode\":  \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\": 1280, \"height\": 720,  \"pppMode\":   \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\": 1280, \"height\": 720,  \"pppMode\":   \"sr2\", \"maxFps\": 24, \"maxKbps\": 1000, \"maxKbpsForVP9\":  950, \"maxKbpsForH265\":  950 }," +
                        "\"HIGH\":    { \"width\": 2560, \"height\": 1440, \"pppMode\": \"sr3_4\", \"maxFps\": 24, \"maxKbps\": 3000, \"maxKbpsForVP9\": 3000, \"maxKbpsForH265\": 3000 }," +
                        "\"HIGHEST\": { \"width\": 2560, \"height\": 1440, \"pppMode\":  \"null\", \"maxFps\": 24, \"maxKbps\": 8000, \"maxKbpsForVP9\": 8000, \"maxKbpsForH265\": 8000 }}}",
                "{\"comparekey\": \"allowedVideoResolutions\", \"allowedVideoResolutions\": \"1920x1080\", \"comment\": \"FHD급 성능\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240,  \"pppMode\":  \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\": 1280, \"height\": 720,  \"pppMode\":   \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\": 1280, \"height\": 720,  \"pppMode\":   \"sr2\", \"maxFps\": 24, \"maxKbps\": 1000, \"maxKbpsForVP9\":  950, \"maxKbpsForH265\":  950 }," +
                        "\"HIGH\":    { \"width\": 1920, \"height\": 1080, \"pppMode\": \"sr3_4\", \"maxFps\": 24, \"maxKbps\": 2500, \"maxKbpsForVP9\": 2500, \"maxKbpsForH265\": 2500 }," +
                        "\"HIGHEST\": { \"width\": 1920, \"height\": 1080, \"pppMode\":  \"null\", \"maxFps\": 24, \"maxKbps\": 5000, \"maxKbpsForVP9\": 5000, \"maxKbpsForH265\": 5000 }}}",

                // * all HD otherwise
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"*\", \"ro.board.platform<=>\": \"*\", \"comment\": \"HD급 성능\"," +
                        "\"VideoQualityMetrics\": {" +
                        "\"LOWEST\":  { \"width\":  320, \"height\": 240, \"pppMode\":   \"null\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"LOW\":     { \"width\": 1280, \"height\": 720, \"pppMode\":    \"sr2\", \"maxFps\": 15, \"maxKbps\":  650, \"maxKbpsForVP9\":  650, \"maxKbpsForH265\":  500 }," +
                        "\"NORMAL\":  { \"width\": 1280, \"height\": 720, \"pppMode\":    \"sr2\", \"maxFps\": 24, \"maxKbps\": 1000, \"maxKbpsForVP9\":  950, \"maxKbpsForH265\":  950 }," +
                        "\"HIGH\":    { \"width\": 1280, \"height\": 720, \"pppMode\":    \"sr2\", \"maxFps\": 24, \"maxKbps\": 1800, \"maxKbpsForVP9\": 1800, \"maxKbpsForH265\": 1800 }," +
                        "\"HIGHEST\": { \"width\": 1280, \"height\": 720, \"pppMode\":   \"null\", \"maxFps\": 24, \"maxKbps\": 5000, \"maxKbpsForVP9\": 5000, \"maxKbpsForH265\": 5000 }}}",
        });

        // Chipset rules use "<=" against Build.BOARD or the platform property. A board whose
        // family matches and whose number is at or below the listed one sets
        // allowHDOnlyForHighVideoQuality. That flag makes the VideoQualityVariables constructor
        // drop FHD and QHD, unless the model is on its exception list.
        CONSTRAINTS.put("HD Performance for HIGH Video Quality", new String[]{
                "{\"comparekey\": \"ro.board.platform<=>\", \"ro.board.platform<=>\": \"<=msm8996\", \"allowHDOnlyForHighVideoQuality\": true, \"comment\": \"HD Performance\"}",
                "{\"comparekey\": \"ro.product.board<=>\", \"ro.product.board<=>\": \"APQ8084\", \"allowHDOnlyForHighVideoQuality\": true, \"comment\": \"HD Performance\"}",
                "{\"comparekey\": \"ro.product.board<=>\", \"ro.product.board<=>\": \"FIG-L01\", \"allowHDOnlyForHighVideoQuality\": true, \"comment\": \"HD Performance\"}",
                "{\"comparekey\": \"ro.product.board<=>\", \"ro.product.board<=>\": \"GKSK\", \"allowHDOnlyForHighVideoQuality\": true, \"comment\": \"HD Performance\"}",
                "{\"comparekey\": \"ro.product.board<=>\", \"ro.product.board<=>\": \"<=msm8953\", \"allowHDOnlyForHighVideoQuality\": true, \"comment\": \"HD Performance: msm8952, msm8953\"}",
                "{\"comparekey\": \"ro.product.board<=>\", \"ro.product.board<=>\": \"MSM8974\", \"allowHDOnlyForHighVideoQuality\": true, \"comment\": \"HD Performance\"}",
                "{\"comparekey\": \"ro.product.board<=>\", \"ro.product.board<=>\": \"<=mt6765\", \"allowHDOnlyForHighVideoQuality\": true, \"comment\": \"HD Performance: mt6735, mt6755, mt6765\"}",
                "{\"comparekey\": \"ro.product.board<=>\", \"ro.product.board<=>\": \"<=universal7885\", \"allowHDOnlyForHighVideoQuality\": true, \"comment\": \"HD Performance: universal5430, universal5433, universal7420, universal7580, universal7870, universal7880, universal7885\"}",
        });

        // isSSSAllowed defaults to true. A matching board rule makes it false. The rule with no
        // operator requires the whole board string to be equal, ignoring case.
        CONSTRAINTS.put("SSS Mode Black List", new String[]{
                "{\"comparekey\": \"ro.product.board<=>\", \"ro.product.board<=>\": \"<=mt6735\", \"isSSSAllowed\": false, \"comment\": \"Decoder에서 지원 불가\"}",
                "{\"comparekey\": \"ro.product.board<=>\", \"ro.product.board<=>\": \"msm8992\", \"isSSSAllowed\": false, \"comment\": \"Decoder에서 지원 불가 (LG-F500, LG-F600)\"}",
        });

        // Listed models get isOpenSLESEnabled false, which StaticVariables passes to
        // WebRtcAudioManager.enableOpenSLES. All other models keep OpenSLES on.
        CONSTRAINTS.put("OpenSLES Black List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SHW-M440\", \"isOpenSLESEnabled\": false, \"comment\": \"Galaxy S3 3G 모델\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"GT-I9300\", \"isOpenSLESEnabled\": false, \"comment\": \"Galaxy S3 해외향 모델\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SHV-E210\", \"isOpenSLESEnabled\": false, \"comment\": \"Galaxy S3 LTE 모델\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SHV-E250\", \"isOpenSLESEnabled\": false, \"comment\": \"Galaxy Note 2\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"GT-N7100\", \"isOpenSLESEnabled\": false, \"comment\": \"Galaxy Note 2 해외향 모델\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"LG-F700\", \"isOpenSLESEnabled\": false, \"comment\": \"TPDEV-23000\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"G8342\", \"isOpenSLESEnabled\": false, \"comment\": \"TPDEV-24251 엑스페리아 XZ1\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"Pixel 2\", \"isOpenSLESEnabled\": false, \"comment\": \"QITP-5491 Pixel 2 단말에서 OpenSLES 사용시 HW AEC가 동작하지 않는 문제가 있음\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"LG-F720\", \"isOpenSLESEnabled\": false, \"comment\": \"TPDEV-23000, 엘지 스타일러스2 단말에서 B/T연결시 Mic Input 안들어오는 현상 발생 수정\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"NU300\", \"isOpenSLESEnabled\": false, \"comment\": \"NU300에서 Post 프로세싱이 되지 않아 예시전자 요청으로 등록함\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"NU310\", \"isOpenSLESEnabled\": false, \"comment\": \"NU310에서 Post 프로세싱이 되지 않아 예시전자 요청으로 등록함\"}"
        });

        // Listed models get support true. StaticVariables stores it as
        // isDynamicAudioRecordParameterSupport and passes it to WebRtcAudioManager. NsConfig also
        // treats it as one of its software-suppression triggers.
        CONSTRAINTS.put("Audio Record Parameters Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"support\": true, \"comment\": \"MODE_NORMAL, GENERIC, VOICE_RECOGNITION 등으로 동적으로 OpenSLES Recorder를 재설정하는 로직 필요.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"support\": true, \"comment\": \"MODE_NORMAL, GENERIC, VOICE_RECOGNITION 등으로 동적으로 OpenSLES Recorder를 재설정하는 로직 필요.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"support\": true, \"comment\": \"MODE_NORMAL, GENERIC, VOICE_RECOGNITION 등으로 동적으로 OpenSLES Recorder를 재설정하는 로직 필요.\"}",
        });

        // Gives the OpenSLES recorder stream type for each audio route. Unlisted models use 4 on
        // every route, and the listed ones switch only the speaker route to 1.
        CONSTRAINTS.put("OpenSLES Stream Type Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"openslesRecordStreamTypeWhenEarpiece\": 4, \"openslesRecordStreamTypeWhenSpeaker\": 1, \"openslesRecordStreamTypeWhenBluetooth\": 4, \"openslesRecordStreamTypeWhenWiredHeadset\": 4, \"comment\": \"MODE_NORMAL, Speaker/GENERIC, Non-speaker/VOICE_RECOGNITION을 AEC3로 컨트롤\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"openslesRecordStreamTypeWhenEarpiece\": 4, \"openslesRecordStreamTypeWhenSpeaker\": 1, \"openslesRecordStreamTypeWhenBluetooth\": 4, \"openslesRecordStreamTypeWhenWiredHeadset\": 4, \"comment\": \"GENERIC\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"openslesRecordStreamTypeWhenEarpiece\": 4, \"openslesRecordStreamTypeWhenSpeaker\": 1, \"openslesRecordStreamTypeWhenBluetooth\": 4, \"openslesRecordStreamTypeWhenWiredHeadset\": 4, \"comment\": \"GENERIC\"}",
        });

        // The values are MediaRecorder.AudioSource constants for each route: 7 is
        // VOICE_COMMUNICATION, which is also the default for unlisted models, and 6 is
        // VOICE_RECOGNITION.
        CONSTRAINTS.put("JNI AudioRecord Source Type Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"jniAudioRecordSourceTypeWhenEarpice\": 7, \"jniAudioRecordSourceTypeWhenSpeaker\": 6, \"jniAudioRecordSourceTypeWhenBluetooth\": 7, \"jniAudioRecordSourceTypeWhenWiredHeadset\": 7, \"comment\": \"MODE_NORMAL, VOICE_RECOGNITION를 AEC3로 컨트롤\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"jniAudioRecordSourceTypeWhenEarpice\": 7, \"jniAudioRecordSourceTypeWhenSpeaker\": 6, \"jniAudioRecordSourceTypeWhenBluetooth\": 7, \"jniAudioRecordSourceTypeWhenWiredHeadset\": 7, \"comment\": \"VOICE_RECOGNITION\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"jniAudioRecordSourceTypeWhenEarpice\": 7, \"jniAudioRecordSourceTypeWhenSpeaker\": 6, \"jniAudioRecordSourceTypeWhenBluetooth\": 7, \"jniAudioRecordSourceTypeWhenWiredHeadset\": 7, \"comment\": \"VOICE_RECOGNITION\"}",
        });

        // The values are AudioManager mode constants for each route: 3 is MODE_IN_COMMUNICATION,
        // which is also the default, and 0 is MODE_NORMAL. Listed models therefore switch to
        // normal mode only on the speaker route.
        CONSTRAINTS.put("Audio Mode Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"audioModeWhenEarpiece\": 3, \"audioModeWhenSpeaker\": 0, \"audioModeWhenBluetooth\": 3, \"audioModeWhenWiredHeadset\": 3, \"comment\": \"MODE_NORMAL, VOICE_RECOGNITION를 AEC3로 컨트롤\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"audioModeWhenEarpiece\": 3, \"audioModeWhenSpeaker\": 0, \"audioModeWhenBluetooth\": 3, \"audioModeWhenWiredHeadset\": 3, \"comment\": \"MODE_NORMAL\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"audioModeWhenEarpiece\": 3, \"audioModeWhenSpeaker\": 0, \"audioModeWhenBluetooth\": 3, \"audioModeWhenWiredHeadset\": 3, \"comment\": \"MODE_NORMAL\"}",
        });

        // Gives the OpenSLES recording sample rate for each route. Unlisted models, and any route
        // a matching entry does not name, use the resolved default sample rate.
        CONSTRAINTS.put("OpenSLES Sampling Rate Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"openslesRecordSamplingRateWhenEarpiece\": 48000, \"openslesRecordSamplingRateWhenSpeaker\": 44100, \"openslesRecordSamplingRateWhenBluetooth\": 48000, \"openslesRecordSamplingRateWhenWiredHeadset\": 48000, \"comment\": \"USB-C 이어폰 사용시 마이크 입력값이 안올라오는 문제가 있음. 44100 으로 설정함\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"openslesRecordSamplingRateWhenEarpiece\": 48000, \"openslesRecordSamplingRateWhenSpeaker\": 44100, \"openslesRecordSamplingRateWhenBluetooth\": 48000, \"openslesRecordSamplingRateWhenWiredHeadset\": 48000, \"comment\": \"48000 사용시 Mic Volume이 매우 작게 올라오는 문제가 있어 44100으로 설정함 \"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"openslesRecordSamplingRateWhenEarpiece\": 48000, \"openslesRecordSamplingRateWhenSpeaker\": 44100, \"openslesRecordSamplingRateWhenBluetooth\": 48000, \"openslesRecordSamplingRateWhenWiredHeadset\": 48000, \"comment\": \"48000 사용시 Mic Volume이 매우 작게 올라오는 문제가 있어 44100으로 설정함 \"}",
        });

        // A match sets aecConfigType to 3. With no preferences, AecConfig then turns off the
        // classic software and hardware echo cancellers and turns on aec3.
        CONSTRAINTS.put("AEC Configuration Type", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"aecConfigType\": 3, \"comment\": \"SW AEC3 사용.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"aecConfigType\": 3, \"comment\": \"SW AEC3 사용.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"aecConfigType\": 3, \"comment\": \"SW AEC3 사용.\"}",
        });

        // agcConfigType selects one of five fixed transmit gain pairs in AgcConfig, for example 7
        // and 1 for type 4. Type 1 also turns on receive-side AGC.
        CONSTRAINTS.put("AGC Configuration Type", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"agcConfigType\": 1, \"comment\": \"SW AGC 레벨 조정\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"agcConfigType\": 2, \"comment\": \"SW AGC 레벨 조정\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"agcConfigType\": 3, \"comment\": \"SW AGC 레벨 조정\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G991,SM-G996,SM-G998\", \"agcConfigType\": 4, \"comment\": \"SW AGC 레벨 조정\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-A716\", \"agcConfigType\": 5, \"comment\": \"SW AGC 레벨 조정\"}",
        });

        // Sets aecSwStreamDelayMs in milliseconds. AecConfig writes it as stream_delay_ms for AEC
        // types 1 and 3 and for its fixed-hardware models. Unlisted models get -1.
        CONSTRAINTS.put("SW AEC Stream Delay", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G950,SM-G955,SM-N950\", \"aecSwStreamDelayMs\": 210, \"comment\": \"stream_delay_ms=210\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G960,SM-G965,SM-N960\", \"aecSwStreamDelayMs\": 170, \"comment\": \"stream_delay_ms=170\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G970\", \"aecSwStreamDelayMs\": 220, \"comment\": \"stream_delay_ms=220\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G973,SM-G975\", \"aecSwStreamDelayMs\": 200, \"comment\": \"stream_delay_ms=200\"}",
        });

        // Overrides the 48000 Hz default sample rate. The value 0 comes from the listed rows and
        // is passed to WebRtcAudioUtils.setDefaultSampleRateHz as is. It also becomes the default
        // OpenSLES rate on every route for those models.
        CONSTRAINTS.put("WebRtcAudioUtils.setDefaultSampleRateHz Black-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"LG-F160\", \"WebRtcAudioUtils.setDefaultSampleRateHz\": 0, \"comment\": \"48000 not supported. ex. LG-F160LV\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"IM-A840\", \"WebRtcAudioUtils.setDefaultSampleRateHz\": 0, \"comment\": \"48000 not supported\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"Nexus 6P\", \"WebRtcAudioUtils.setDefaultSampleRateHz\": 44100, \"comment\": \"48000로 설정하면 특정 블루투스에서 마이크 입력이 안되는 문제가 있음. 44100로 설정하면 문제 없음.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SHW-M440,GT-I9300,SHV-E210,SHV-E250,GT-N7100\", \"WebRtcAudioUtils.setDefaultSampleRateHz\": 0, \"comment\": \"48000 not supported\"}",
        });

        // Listed models make StaticVariables call
        // WebRtcAudioManager.setDynamicAudioDeviceIOControl(true). All other models leave that
        // call out.
        CONSTRAINTS.put("WebRtcAudioUtils.setDynamicAudioDeviceIOControl", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"WebRtcAudioUtils.setDynamicAudioDeviceIOControl\": true, \"comment\": \"Speaker Only\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"WebRtcAudioUtils.setDynamicAudioDeviceIOControl\": true, \"comment\": \"Speaker Only\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"WebRtcAudioUtils.setDynamicAudioDeviceIOControl\": true, \"comment\": \"Speaker Only\"}",
        });

        // Only a true result triggers the setter. The rows that say false therefore behave exactly
        // like an unlisted model.
        CONSTRAINTS.put("WebRtcAudioUtils.setReverseDynamicAudioDeviceIOControl", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"WebRtcAudioUtils.setReverseDynamicAudioDeviceIOControl\": true, \"comment\": \"Speaker Rotation On\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"WebRtcAudioUtils.setReverseDynamicAudioDeviceIOControl\": false, \"comment\": \"Speaker Rotation Off\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"WebRtcAudioUtils.setReverseDynamicAudioDeviceIOControl\": false, \"comment\": \"Speaker Rotation Off\"}",
        });

        // The values are WebRtcAudioManager.DeviceRoute ordinals for the speaker side of each
        // route. The default is BOTH.ordinal(). StaticVariables turns each int back into an enum
        // value with DeviceRoute.values()[n], so every value must be a valid ordinal.
        CONSTRAINTS.put("Device Speaker Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 2, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker 일 때는 Right만, 그렇지 않을 때는 Both, SM-F907은 MODE_IN_COMMUNICATION 이기에 LR rotation control 안됨!\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 1, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker/Right (아래), Non-Speaker/Both\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 1, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker/Right (아래), Non-Speaker/Both\"}",
        });

        // Same layout as the speaker list but for the microphone side. The result keys reuse the
        // audioModeWhen* names, and the values are again DeviceRoute ordinals.
        CONSTRAINTS.put("Device Mic Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 1, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker 일 때는 Left만(Left가 위쪽), 그렇지 않을 때는 Both\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N971,SM-N976\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 2, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker 일 때는 Left만(Left가 아래쪽), 그렇지 않을 때는 Both\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 1, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker/Left (위), Non-Speaker/Both\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 1, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker/Left (위), Non-Speaker/Both\"}",
        });

    }

    static {
        // The SDP fragment is stored with its CRLF separator, so a match needs the two lines to
        // sit next to each other in that order.
        UNIQUE_SDP_KEYWORDS_TO_DETECT_IF_AMR_MULTI_FRAME_DECODING_IS_POSSIBLE.add("b=RR:2500\r\na=ptime:20");
    }

  /**
   * Device facts are set in a fixed order, and StaticVariables is created last. Its constructor
   * reads model, platform, board level, apiLevel, is64Bits and isVideoBufferHwAccelerated through
   * checkConstraints and the XML queries, so it cannot run before they are assigned.
   */
  protected MediaConfig(Context context) {
    this.context = context;
    this.apiLevel = android.os.Build.VERSION.SDK_INT;

    this.model = android.os.Build.MODEL;
    this.board = android.os.Build.BOARD;
    // For example, a board "abc8974" yields type "abc" and level 8974. Board rules such as
    // "<=abc9000" then match.
    this.boardType = getPlatformType(this.board);
    this.boardLevel = getPlatformLevel(this.board);

    // Can be null. The two derived fields then fall back to "None" and Integer.MAX_VALUE, as
    // getPlatformType and getPlatformLevel define.
    this.platform = SystemProperties_get("ro.board.platform");
    this.platformType = getPlatformType(this.platform);
    this.platformLevel = getPlatformLevel(this.platform);

    // From API 21 the 64-bit ABI list decides. Arrays.toString of an empty array prints "[]",
    // which is not empty but contains no "64", so such a device counts as 32-bit.
    if (apiLevel >= 21) {
      String abis = Arrays.toString(android.os.Build.SUPPORTED_64_BIT_ABIS);
      this.is64Bits = !abis.isEmpty() && abis.contains("64");
    } else {
      // Before API 21 the os.arch property decides. For example, "aarch64" contains "64" and
      // counts as 64-bit, while "armv7l" does not.
      this.is64Bits = System.getProperty("os.arch").contains("64");
    }

    // Matching uses substrings, so a longer model string that starts with one of these codes is
    // also treated as lacking hardware-accelerated video buffers.
    if (this.model.contains("SHW-M440")
      || this.model.contains("GT-I9300")
      || this.model.contains("SHV-E210")
      || this.model.contains("SHV-E250")
      || this.model.contains("GT-N7100")
      || this.model.contains("SHV-E300")
      || this.model.contains("SHV-E500")) {
      this.isVideoBufferHwAccelerated = false;
    } else {
      this.isVideoBufferHwAccelerated = true;
    }

    // Built here rather than in a field initializer, because the StaticVariables constructor needs
    // the final fields above to be assigned already.
    this.staticVariables = new MediaConfig.StaticVariables();
  }

  /**
   * Reads a system property through reflection on android.os.SystemProperties, calling its static
   * get(key, default) with a null default; the receiver passed to invoke is ignored for a static
   * method. Any failure to find the class, find the method or call it is printed and yields null
   * instead of an exception.
   */
  public static String SystemProperties_get(String key) {
    String value = null;
    try{
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class, String.class);
      value = (String) (get.invoke(c, key, null ));
    } catch (NoClassDefFoundError e){
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  /**
   * Called only from update's no-preference branch, after the JSON is built. It starts from the
   * OpenSLES flag that StaticVariables derived from the black list, so clearing that flag here
   * affects only the WebRTC audio setting, not the flag itself.
   */
  private void checkAvailOpenSLESForLgDevice() {
    boolean enableOpenSLES = this.staticVariables.isOpenSLESEnabled;
    // The OS and audio-parameter check applies only to these four model substrings. Each of them
    // gets an enableOpenSLES call whether or not the flag changes.
    if (this.model.contains("LG-F700")
        || this.model.contains("LGM-G600")
        || this.model.contains("LG-F800")
        || this.model.contains("LGM-V300")) {
      // Compares the exact release string. A release such as "8.0" or "8.1.0" skips the
      // audio-parameter query, and the black-list value stays in force.
      if (TextUtils.equals("8.0.0", android.os.Build.VERSION.RELEASE)) {
        AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        // Only an exact "on" reply turns OpenSLES off. Any other reply, including an empty one,
        // keeps the flag from StaticVariables.
        String parameter = audioManager.getParameters("MABL_CurLevel");
        if (TextUtils.equals("on", parameter)) {
          TrtcLog.debug("MediaConfig", "MABL_CurLevel: " + parameter);
          TrtcLog.getInstance().log("MediaConfig", "Due to MABL_CurLevel(on), change opensles to java-audiotrack!");

          enableOpenSLES = false;
        }
      }

      // Sends the flag to WebRtcAudioManager even when it is unchanged, which reasserts the
      // device-table choice on every update.
      WebRtcAudioManager.enableOpenSLES(enableOpenSLES);
    } else {
      // For all other models the flag is sent again only when the current default sample rate is
      // 48000 Hz. At any other rate this method makes no WebRTC call.
      if (WebRtcAudioUtils.getDefaultSampleRateHz() == 48000) {
        String trace = String.format("Due to %s and os-version(%s) and samplingrate(%s), change opensles to java-audiotrack!",
          this.model,
          android.os.Build.VERSION.RELEASE,
          WebRtcAudioUtils.getDefaultSampleRateHz());
        if (this.model.contains("LG-F700")) {
          if (TextUtils.equals("6.0.1", android.os.Build.VERSION.RELEASE)) {
            TrtcLog.debug("MediaConfig", trace);
            TrtcLog.getInstance().log("MediaConfig", trace);

            enableOpenSLES = false;
          }
        }

        WebRtcAudioManager.enableOpenSLES(enableOpenSLES);
      }
    }
  }

  /**
   * Scans the table named by type and returns the result of the first entry that has key and
   * matches this device. If the table is missing, no entry matches, or the entries fail to parse,
   * defaultValue is returned. The runtime type of defaultValue also sets the result type (Boolean,
   * Integer, Float or a VideoQualityMetrics to fill). Entries run in array order, so narrower
   * rules must come before catch-alls.
   */
  private Object checkConstraints(String type, String key, Object defaultValue) {
    Object value = null;

    // A type with no registered table returns defaultValue untouched. For example, a Float default
    // of 1.0F comes back as 1.0F.
    String[] constraints = CONSTRAINTS.get(type);
    if (constraints == null) {
      return defaultValue;
    }

    for (String constraint: constraints) {
      try {
        JSONObject jsonObject = new JSONObject(constraint);
        // An entry without the requested result key is skipped even if it would match the device.
        // This lets a table hold entries for different result keys.
        if (jsonObject.has(key)) {
          Object ifValue = null;
          try {
            // The optional "if-<key>" field adds a precondition. JSONObject.get throws when it is
            // missing, which is caught and leaves ifValue null, meaning no condition.
            ifValue = jsonObject.get(String.format("if-%s", key));
          } catch (JSONException ignored) {
          }

          // With an "if-" condition, the entry applies only when that value equals the caller's
          // default. For example, "if-support": true with a default of true applies, and with a
          // default of false it is skipped.
          if (ifValue == null || compareObject(ifValue, defaultValue)) {
            // Only the field named by comparekey is tested. Other match-looking fields in the same
            // entry do not narrow it. A missing comparekey makes get throw, and that entry is
            // logged and skipped.
            String comparekey = (String)jsonObject.get("comparekey");
            if ("ro.product.model".equalsIgnoreCase(comparekey)) {
              // Splits the comma list without trimming, so list items must not carry a space after
              // the comma, or substring matching will fail.
              String[] values = ((String)jsonObject.get(comparekey)).split(",");
              for (String v: values) {
                // Any model containing "pixel" in any case needs an item equal to the whole model
                // string, ignoring case. The wildcard is not checked here. For example, item "AB"
                // does not match model "AB 2" in this branch.
                if (this.model.toLowerCase().contains("pixel")) {
                  if (this.model.equalsIgnoreCase(v)) {
                    value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                  }
                } else {
                  // In this branch an item matches when the model string contains it, or when the
                  // item is the wildcard "*". Every item that matches overwrites value with the
                  // same entry's result.
                  if (this.model.contains(v)) {
                    value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                  } else if ("*".equals(v)) {
                    value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                  }
                }
              }
            } else if ("apiLevel<=>".equalsIgnoreCase(comparekey)) {
              // The operator is part of the value string. For example, "<18" on API 17: "<=" and
              // "=>" are absent, "<" is present, removing it leaves 18, and 17 < 18 matches.
              String compareValue = (String)jsonObject.get(comparekey);
              // Two-character operators are tested before single ones because "<=" also contains
              // "<" and "=". Testing "<" first would leave "=18" to parse.
              if (compareValue.contains("<=")) {
                int compareApiLevel = Integer.valueOf(compareValue.replace("<=", ""));
                if (this.apiLevel <= compareApiLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains("=>")) {
                int compareApiLevel = Integer.valueOf(compareValue.replace("=>", ""));
                if (this.apiLevel >= compareApiLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains("<")) {
                int compareApiLevel = Integer.valueOf(compareValue.replace("<", ""));
                if (this.apiLevel < compareApiLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains(">")) {
                int compareApiLevel = Integer.valueOf(compareValue.replace(">", ""));
                if (this.apiLevel > compareApiLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains("=")) {
                int compareApiLevel = Integer.valueOf(compareValue.replace("=", ""));
                if (this.apiLevel == compareApiLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else {
                // A bare number means equality. For example, "21" matches only API 21.
                int compareApiLevel = Integer.valueOf(compareValue);
                if (this.apiLevel == compareApiLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              }
            } else if ("ro.board.platform<=>".equalsIgnoreCase(comparekey)) {
              // Platform rules compare family and number separately. For example, "<=abc8937" on a
              // device platform "abc8916" gives the same family "abc" and 8916 <= 8937, so it
              // matches. On "xyz6000" the family differs and it never matches.
              String compareValue = (String)jsonObject.get(comparekey);
              if (compareValue.contains("<=")) {
                String platform = compareValue.replace("<=", "");
                String platformType = getPlatformType(platform);
                int platformLevel = getPlatformLevel(platform);
                if (this.platformType.equals(platformType) && this.platformLevel <= platformLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains("=>")) {
                String platform = compareValue.replace("=>", "");
                String platformType = getPlatformType(platform);
                int platformLevel = getPlatformLevel(platform);
                if (this.platformType.equals(platformType) && this.platformLevel >= platformLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains("<")) {
                String platform = compareValue.replace("<", "");
                String platformType = getPlatformType(platform);
                int platformLevel = getPlatformLevel(platform);
                if (this.platformType.equals(platformType) && this.platformLevel < platformLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains(">")) {
                String platform = compareValue.replace(">", "");
                String platformType = getPlatformType(platform);
                int platformLevel = getPlatformLevel(platform);
                if (this.platformType.equals(platformType) && this.platformLevel > platformLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains("=")) {
                String platform = compareValue.replace("=", "");
                String platformType = getPlatformType(platform);
                int platformLevel = getPlatformLevel(platform);
                if (this.platformType.equals(platformType) && this.platformLevel == platformLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else {
                // With no operator, the whole platform string must equal the rule, ignoring case,
                // or the rule must be "*". A null platform makes equalsIgnoreCase throw here.
                if (this.platform.equalsIgnoreCase(compareValue)) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                } else if ("*".equals(compareValue)) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              }
            } else if ("ro.product.board<=>".equalsIgnoreCase(comparekey)) {
              // Same operator handling as the platform branch, but against Build.BOARD and the
              // boardType/boardLevel derived from it in the constructor.
              String compareValue = (String)jsonObject.get(comparekey);
              if (compareValue.contains("<=")) {
                String board = compareValue.replace("<=", "");
                String boardType = getPlatformType(board);
                int boardLevel = getPlatformLevel(board);
                // For example, "<=abc8953" with board "ABC8952" gives type "abc" on both sides and
                // 8952 <= 8953, so it matches.
                if (this.boardType.equals(boardType) && this.boardLevel <= boardLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains("=>")) {
                String board = compareValue.replace("=>", "");
                String boardType = getPlatformType(board);
                int boardLevel = getPlatformLevel(board);
                if (this.boardType.equals(boardType) && this.boardLevel >= boardLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains("<")) {
                String board = compareValue.replace("<", "");
                String boardType = getPlatformType(board);
                int boardLevel = getPlatformLevel(board);
                if (this.boardType.equals(boardType) && this.boardLevel < boardLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains(">")) {
                String board = compareValue.replace(">", "");
                String boardType = getPlatformType(board);
                int boardLevel = getPlatformLevel(board);
                if (this.boardType.equals(boardType) && this.boardLevel > boardLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else if (compareValue.contains("=")) {
                String board = compareValue.replace("=", "");
                String boardType = getPlatformType(board);
                int boardLevel = getPlatformLevel(board);
                if (this.boardType.equals(boardType) && this.boardLevel == boardLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              } else {
                // With no operator, the whole board string must equal the rule, ignoring case, or
                // the rule must be "*".
                if (this.board.equalsIgnoreCase(compareValue)) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                } else if ("*".equals(compareValue)) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              }
            } else if ("is64Bits".equalsIgnoreCase(comparekey)) {
              // The entry's value must be a JSON boolean. getBoolean throws on anything else, and
              // the entry is then logged and skipped.
              boolean compareValue = jsonObject.getBoolean(comparekey);
              if (this.is64Bits == compareValue) {
                value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
              }
            } else if ("isVideoBufferHwAccelerated".equalsIgnoreCase(comparekey)) {
              boolean compareValue = jsonObject.getBoolean(comparekey);
              if (this.isVideoBufferHwAccelerated == compareValue) {
                value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
              }
            } else if ("allowedVideoResolutions".equals(comparekey) && type.equals("VideoQuality")) {
              String compareValue = jsonObject.getString(comparekey);
              // Reads the map that the VideoQualityVariables constructor filled. A key that was
              // removed or never added means not allowed.
              Boolean allowed = this.allowedVideoResolutions.get(compareValue);
              if (allowed == null) {
                allowed = false;
              }
              if (allowed) {
                value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
              }
            }
          }
        }
      } catch (JSONException ex) {
        ex.printStackTrace();
        TrtcLog.debug("MediaConfig", ex.getMessage());
      } finally {
        // stop at the first constraint that produced a value
        if (value != null) {
          // jsonObjectToInstance returns a non-null object whenever the default is non-null. Any
          // matched entry therefore ends the scan, even if reading its result fields failed.
          break;
        }
      }
    }

    // A null default with no match returns null. With a non-null default the caller always gets an
    // object back, so the cast at the call site is safe for missing tables.
    return (value != null) ? value : defaultValue;
  }

  /**
   * Equality test for the "if-" condition. It is true only when both values are Boolean with the
   * same value or both are Integer with the same value. Nulls, Floats and mixed types give false;
   * for example, Integer 4 against Boolean true is false.
   */
  private boolean compareObject(Object objectA, Object objectB) {
    boolean is = false;
    if (objectA != null && objectB != null) {
      if (objectA instanceof Boolean) {
        if (objectB instanceof Boolean) {
          is = ((Boolean) objectA).booleanValue() == ((Boolean) objectB).booleanValue();
        }
      } else if (objectA instanceof Integer) {
        if (objectB instanceof Integer) {
          is = ((Integer) objectA).intValue() == ((Integer) objectB).intValue();
        }
      }
    }

    return is;
  }
  /**
   * Joins every digit in the string into one number. For example, "abc8937" gives 8937 and "a1b2"
   * gives 12. Null, or a string with no digits, gives Integer.MAX_VALUE, which fails every "<" and
   * "<=" rule.
   */
  public static int getPlatformLevel(String platform) {
    int platformLevel = Integer.MAX_VALUE;
    if (platform != null) {
      String pattern = "\\D";
      String levelString = platform.replaceAll(pattern, "");
      if (!TextUtils.isEmpty(levelString)) {
        // A digit run beyond the int range, such as eleven digits, makes Integer.valueOf throw
        // NumberFormatException to the caller.
        platformLevel = Integer.valueOf(levelString);
      }
    }

    return platformLevel;
  }

  /**
   * Removes every digit and lowercases what is left. For example, "ABC8974" and "abc8" both give
   * "abc", while "abc-8974" gives "abc-". Null gives "None", which no lowercase rule family
   * equals.
   */
  public static String getPlatformType(String platform) {
    String platformType = "None";
    if (platform != null) {
      platformType = platform.replaceAll("\\d", "").toLowerCase();
    }

    return platformType;
  }

  /**
   * Turns a matched entry's result into the type of value. A VideoQualityMetrics is filled in
   * place, so the caller's default instance is what comes back. Boolean, Integer and Float are
   * read from key, and any other type is returned unchanged. A JSONException is logged, and
   * whatever was assigned before it is returned.
   */
  private Object jsonObjectToInstance(String type, Object value, JSONObject jsonObject, String key) {
    try {

      if (value instanceof VideoQualityMetrics) {
        // Each level is fetched as text and parsed into its own JSONObject. A missing level or
        // field throws JSONException and leaves the earlier levels already written.
        JSONObject qualityListJSONObject = (JSONObject)jsonObject.get(key);

        JSONObject lowestJSONObject = new JSONObject(qualityListJSONObject.getString("LOWEST"));
        ((VideoQualityMetrics)value).LOWEST.width = lowestJSONObject.getInt("width");
        ((VideoQualityMetrics)value).LOWEST.height = lowestJSONObject.getInt("height");
        ((VideoQualityMetrics)value).LOWEST.pppMode = lowestJSONObject.getString("pppMode");
        // The literal string "null" in the table stands for no PPP mode and becomes a Java null.
        // The preference path does the same with "Unused".
        if ("null".equals(((VideoQualityMetrics)value).LOWEST.pppMode))
        {
          ((VideoQualityMetrics)value).LOWEST.pppMode = null;
        }
        ((VideoQualityMetrics)value).LOWEST.maxFps = lowestJSONObject.getInt("maxFps");
        ((VideoQualityMetrics)value).LOWEST.maxKbps = lowestJSONObject.getInt("maxKbps");
        ((VideoQualityMetrics)value).LOWEST.maxKbpsForVP9 = lowestJSONObject.getInt("maxKbpsForVP9");
        ((VideoQualityMetrics)value).LOWEST.maxKbpsForH265 = lowestJSONObject.getInt("maxKbpsForH265");

        JSONObject lowJSONObject = new JSONObject(qualityListJSONObject.getString("LOW"));
        ((VideoQualityMetrics)value).LOW.width = lowJSONObject.getInt("width");
        ((VideoQualityMetrics)value).LOW.height = lowJSONObject.getInt("height");
        ((VideoQualityMetrics)value).LOW.pppMode = lowJSONObject.getString("pppMode");
        if ("null".equals(((VideoQualityMetrics)value).LOW.pppMode))
        {
          ((VideoQualityMetrics)value).LOW.pppMode = null;
        }
        ((VideoQualityMetrics)value).LOW.maxFps = lowJSONObject.getInt("maxFps");
        ((VideoQualityMetrics)value).LOW.maxKbps = lowJSONObject.getInt("maxKbps");
        ((VideoQualityMetrics)value).LOW.maxKbpsForVP9 = lowJSONObject.getInt("maxKbpsForVP9");
        ((VideoQualityMetrics)value).LOW.maxKbpsForH265 = lowJSONObject.getInt("maxKbpsForH265");

        JSONObject normalJSONObject = new JSONObject(qualityListJSONObject.getString("NORMAL"));
        ((VideoQualityMetrics)value).NORMAL.width = normalJSONObject.getInt("width");
        ((VideoQualityMetrics)value).NORMAL.height = normalJSONObject.getInt("height");
        ((VideoQualityMetrics)value).NORMAL.pppMode = normalJSONObject.getString("pppMode");
        if ("null".equals(((VideoQualityMetrics)value).NORMAL.pppMode))
        {
          ((VideoQualityMetrics)value).NORMAL.pppMode = null;
        }
        ((VideoQualityMetrics)value).NORMAL.maxFps = normalJSONObject.getInt("maxFps");
        ((VideoQualityMetrics)value).NORMAL.maxKbps = normalJSONObject.getInt("maxKbps");
        ((VideoQualityMetrics)value).NORMAL.maxKbpsForVP9 = normalJSONObject.getInt("maxKbpsForVP9");
        ((VideoQualityMetrics)value).NORMAL.maxKbpsForH265 = normalJSONObject.getInt("maxKbpsForH265");

        JSONObject highJSONObject = new JSONObject(qualityListJSONObject.getString("HIGH"));
        ((VideoQualityMetrics)value).HIGH.width = highJSONObject.getInt("width");
        ((VideoQualityMetrics)value).HIGH.height = highJSONObject.getInt("height");
        ((VideoQualityMetrics)value).HIGH.pppMode = highJSONObject.getString("pppMode");
        if ("null".equals(((VideoQualityMetrics)value).HIGH.pppMode))
        {
          ((VideoQualityMetrics)value).HIGH.pppMode = null;
        }
        ((VideoQualityMetrics)value).HIGH.maxFps = highJSONObject.getInt("maxFps");
        ((VideoQualityMetrics)value).HIGH.maxKbps = highJSONObject.getInt("maxKbps");
        ((VideoQualityMetrics)value).HIGH.maxKbpsForVP9 = highJSONObject.getInt("maxKbpsForVP9");
        ((VideoQualityMetrics)value).HIGH.maxKbpsForH265 = highJSONObject.getInt("maxKbpsForH265");

        JSONObject highestJSONObject = new JSONObject(qualityListJSONObject.getString("HIGHEST"));
        ((VideoQualityMetrics)value).HIGHEST.width = highestJSONObject.getInt("width");
        ((VideoQualityMetrics)value).HIGHEST.height = highestJSONObject.getInt("height");
        ((VideoQualityMetrics)value).HIGHEST.pppMode = highestJSONObject.getString("pppMode");
        if ("null".equals(((VideoQualityMetrics)value).HIGHEST.pppMode))
        {
          ((VideoQualityMetrics)value).HIGHEST.pppMode = null;
        }
        ((VideoQualityMetrics)value).HIGHEST.maxFps = highestJSONObject.getInt("maxFps");
        ((VideoQualityMetrics)value).HIGHEST.maxKbps = highestJSONObject.getInt("maxKbps");
        ((VideoQualityMetrics)value).HIGHEST.maxKbpsForVP9 = highestJSONObject.getInt("maxKbpsForVP9");
        ((VideoQualityMetrics)value).HIGHEST.maxKbpsForH265 = highestJSONObject.getInt("maxKbpsForH265");
      } else {
        if (value instanceof Boolean) {
          value = jsonObject.getBoolean(key);
        } else if (value instanceof Integer) {
          value = jsonObject.getInt(key);
        } else if (value instanceof Float) {
          // Goes through BigDecimal from the double that JSON holds. For example, 1.5 becomes
          // 1.5f.
          value = BigDecimal.valueOf(jsonObject.getDouble(key)).floatValue();
        }
      }

      // Logs the entry's comment. An entry without a "comment" throws here after the value was
      // already converted, so the converted value is still returned.
      TrtcLog.debug("MediaConfig", String.format("%s:%s", type, jsonObject.getString("comment")));
    } catch (JSONException ex) {
      ex.printStackTrace();
      TrtcLog.debug("MediaConfig", ex.getMessage());
    }

    return value;
  }

    /**
     * Video levels with stable ids. LOWEST to HIGHEST index the rule-table metrics, and EXPERIMENT
     * skips the table: VideoQualityVariables.update gives it fixed QHD or FHD sizes.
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
         * Linear search by id. An id with no constant, such as 9, returns null, and callers must
         * handle that.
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
     * Voice levels with stable ids. toJsonString checks only whether a value is null, not which
     * level it is.
     */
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
         * Returns null for any id outside 0–3.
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
     * Applies preference overrides in a set order: video variables first (which also creates them
     * if needed, before the sssVersion write below), then codecs, AR, camera API and the audio
     * maps. It then sends the audio choices to the static WebRTC setters and builds the JSON with
     * preferences. The override values are written into staticVariables, so they persist until
     * setSharedPref(null) rebuilds it.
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
                R.string.pref_trtc_video_quality_do_not_allow_spatial_scaler_key,
                R.string.pref_trtc_video_quality_do_not_allow_spatial_scaler_default);

        String sssVersionString = sharedPrefGetString(pref, R.string.pref_trtc_video_quality_sss_version_key, R.string.pref_trtc_video_quality_sss_version_default);
        // "Unused" means 0. Any other text must parse as an int; for example "1" gives 1.
        // Non-numeric text throws NumberFormatException out of this method.
        videoQualityVariables.sssVersion = sssVersionString.equals("Unused") ? 0 : Integer.parseInt(sssVersionString);

        // VIDEO CODEC
        staticVariables.allowedVideoCodecs.clear();
        // Once the map has been cleared, all four codec flags come from preferences only. The
        // device black-list result for "h264hp" no longer applies here.
        staticVariables.allowedVideoCodecs.put("vp9", sharedPrefGetBoolean(pref, R.string.pref_trtc_vp9_codec_enable_key, R.string.pref_trtc_vp9_codec_enable_default));
        staticVariables.allowedVideoCodecs.put("h264", sharedPrefGetBoolean(pref, R.string.pref_trtc_h264_codec_enable_key, R.string.pref_trtc_h264_codec_enable_default));
        staticVariables.allowedVideoCodecs.put("h264hp", sharedPrefGetBoolean(pref, R.string.pref_trtc_h264_codec_enable_hp_key, R.string.pref_trtc_h264_codec_enable_hp_default));
        staticVariables.allowedVideoCodecs.put("h265", sharedPrefGetBoolean(pref, R.string.pref_trtc_h265_codec_enable_key, R.string.pref_trtc_h265_codec_enable_default));

        // Enable AR
        String enableAR = sharedPrefGetString(pref, R.string.pref_trtc_enablear_settings_key,R.string.pref_trtc_enablear_settings_default);
        // "Default" keeps the device value. Only "enable" and "disable" change it, and any other
        // text also leaves it as it is.
        if (!enableAR.equals("Default")) {
            if ("enable".equals(enableAR)) {
                staticVariables.enableAR = true;
            } else if ("disable".equals(enableAR)) {
                staticVariables.enableAR = false;
            }
        }

        // Camera2 API
        String cameraVersion = sharedPrefGetString(pref, R.string.pref_trtc_cameraapi_settings_key,R.string.pref_trtc_cameraapi_settings_default);
        // "2" selects Camera2 and "1" selects camera1. As with AR, "Default" or an unknown value
        // keeps the black-list result.
        if (!cameraVersion.equals("Default")) {
            if ("2".equals(cameraVersion)) {
                staticVariables.enableCamera2API = true;
            } else if ("1".equals(cameraVersion)) {
                staticVariables.enableCamera2API = false;
            }
        }

        // OPENSLES
        staticVariables.isOpenSLESEnabled = (sharedPrefGetInteger(pref, R.string.pref_trtc_adev_dev_type_key, R.string.pref_trtc_adev_dev_type_default) == 0) ? true : false;
        // One preference value is applied to all four routes, so per-route differences from the
        // device tables are flattened. updateSharedPrefWithMediaConfig seeds this key from the
        // earpiece entry.
        int openslesRecordStreamType = sharedPrefGetInteger(pref, R.string.pref_trtc_adev_opensles_recorder_stream_type_key, R.string.pref_trtc_adev_opensles_recorder_stream_type_default);
        staticVariables.openslesRecordStreamTypeMap.put(WebRtcAudioManager.AudioRoute.EARPIECE, openslesRecordStreamType);
        staticVariables.openslesRecordStreamTypeMap.put(WebRtcAudioManager.AudioRoute.SPEAKER, openslesRecordStreamType);
        staticVariables.openslesRecordStreamTypeMap.put(WebRtcAudioManager.AudioRoute.BLUETOOTH, openslesRecordStreamType);
        staticVariables.openslesRecordStreamTypeMap.put(WebRtcAudioManager.AudioRoute.WIRED_HEADSET, openslesRecordStreamType);

        // JNI's AudioRecord Settings
        int jniAudioRecordSourceType = sharedPrefGetInteger(pref, R.string.pref_trtc_adev_audio_source_type_key, R.string.pref_trtc_adev_audio_source_type_default);
        staticVariables.jniAudioRecordSourceTypeMap.put(WebRtcAudioManager.AudioRoute.EARPIECE, jniAudioRecordSourceType);
        staticVariables.jniAudioRecordSourceTypeMap.put(WebRtcAudioManager.AudioRoute.SPEAKER, jniAudioRecordSourceType);
        staticVariables.jniAudioRecordSourceTypeMap.put(WebRtcAudioManager.AudioRoute.BLUETOOTH, jniAudioRecordSourceType);
        staticVariables.jniAudioRecordSourceTypeMap.put(WebRtcAudioManager.AudioRoute.WIRED_HEADSET, jniAudioRecordSourceType);

        // The audio mode is likewise a single value for every route. The setter loop below then
        // applies it to each route.
        int audioMode = sharedPrefGetInteger(pref, R.string.pref_trtc_adev_audio_mode_key, R.string.pref_trtc_adev_audio_mode_default);
        staticVariables.audioModeMap.put(WebRtcAudioManager.AudioRoute.EARPIECE, audioMode);
        staticVariables.audioModeMap.put(WebRtcAudioManager.AudioRoute.SPEAKER, audioMode);
        staticVariables.audioModeMap.put(WebRtcAudioManager.AudioRoute.BLUETOOTH, audioMode);
        staticVariables.audioModeMap.put(WebRtcAudioManager.AudioRoute.WIRED_HEADSET, audioMode);

        // The output sample rate also becomes the OpenSLES recording rate on all four routes. For
        // example, 44100 puts 44100 in every entry.
        staticVariables.audioDefaultSampleRateHz = sharedPrefGetInteger(pref, R.string.pref_trtc_adev_out_sample_rate_key, R.string.pref_trtc_adev_out_sample_rate_default);
        staticVariables.openslesRecordSamplingRateMap.put(WebRtcAudioManager.AudioRoute.EARPIECE, staticVariables.audioDefaultSampleRateHz);
        staticVariables.openslesRecordSamplingRateMap.put(WebRtcAudioManager.AudioRoute.SPEAKER,  staticVariables.audioDefaultSampleRateHz);
        staticVariables.openslesRecordSamplingRateMap.put(WebRtcAudioManager.AudioRoute.BLUETOOTH,staticVariables.audioDefaultSampleRateHz);
        staticVariables.openslesRecordSamplingRateMap.put(WebRtcAudioManager.AudioRoute.WIRED_HEADSET,staticVariables.audioDefaultSampleRateHz);

        // These setters are static and apply to the whole process. They overwrite whatever
        // StaticVariables sent when it was built.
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
        WebRtcAudioUtils.setDefaultSampleRateHz(staticVariables.audioDefaultSampleRateHz);

        // Builds the JSON with the same preferences, so speech processing, jitter buffer and codec
        // details come from them as well.
        return toJsonString(voiceQuality, videoQuality, callMode, pref);
    }

    /**
     * The stored value is a real boolean. The resource default goes through Boolean.valueOf, so
     * only "true" in any case gives true and any other text gives false.
     */
    private boolean sharedPrefGetBoolean(SharedPreferences pref, int keyId, int defValueId) {
        return pref.getBoolean(context.getString(keyId), Boolean.valueOf(context.getString(defValueId)));
    }

    /**
     * Floats are stored as strings. The resource default is parsed before preferences are read, so
     * a malformed default throws. A malformed stored value such as "1.2x" is logged and the
     * default is returned.
     */
    private float sharedPrefGetFloat(SharedPreferences pref, int keyId, int defValueId) {
        String defValueString = context.getString(defValueId);
        float defValue = Float.parseFloat(defValueString);
        String key = context.getString(keyId);
        String valueString = pref.getString(key, defValueString);
        try {
            return Float.parseFloat(valueString);
        } catch (NumberFormatException e) {
            TrtcLog.info("MediaConfig", "Wrong setting for: " + key + ":" + valueString);
        }
        return defValue;
    }

    /**
     * Integers are stored as strings so they can be edited as text. For example, a stored "12x" is
     * logged and the parsed resource default is returned. A malformed resource default throws
     * NumberFormatException before the preference is read.
     */
    private int sharedPrefGetInteger(SharedPreferences pref, int keyId, int defValueId) {
        String defValueString = context.getString(defValueId);
        int defValue = Integer.parseInt(defValueString);
        String key = context.getString(keyId);
        String valueString = pref.getString(key, defValueString);
        try {
            return Integer.parseInt(valueString);
        } catch (NumberFormatException e) {
            TrtcLog.info("MediaConfig", "Wrong setting for: " + key + ":" + valueString);
        }
        return defValue;
    }

    /**
     * Both key and default are resource strings, so the default is whatever text the resources
     * hold, including an empty string.
     */
    private String sharedPrefGetString(SharedPreferences pref, int keyId, int defValueId) {
        return pref.getString(context.getString(keyId), context.getString(defValueId));
    }

    /**
     * Stores the float as text to match the string format that sharedPrefGetFloat reads back.
     */
    private void sharedPrefPutFloat(SharedPreferences.Editor editor, int keyId, float value) {
        editor.putString(context.getString(keyId), Float.toString(value));
    }

    /**
     * Copies the resource text as it is, without parsing, so the stored string is exactly the
     * default that sharedPrefGetFloat will parse.
     */
    private void sharedPrefPutFloatWithId(SharedPreferences.Editor editor, int keyId, int valueId) {
        editor.putString(context.getString(keyId), context.getString(valueId));
    }

    /**
     * Stores the int as text, for example 48000 as "48000", which is the format
     * sharedPrefGetInteger parses.
     */
    private void sharedPrefPutInteger(SharedPreferences.Editor editor, int keyId, int value) {
        editor.putString(context.getString(keyId), Integer.toString(value));
    }

    /**
     * Copies the resource default text unparsed. A non-numeric resource is only found out later,
     * when sharedPrefGetInteger reads it.
     */
    private void sharedPrefPutIntegerWithId(SharedPreferences.Editor editor, int keyId, int valueId) {
        editor.putString(context.getString(keyId), context.getString(valueId));
    }

    /**
     * Holds the agc2 switch: read from preferences when they are given, otherwise false.
     * updateSharedPrefWithMediaConfig writes the no-preference form back as the seed value.
     */
    class Agc2Config {
        final boolean agc2_enable;

        Agc2Config() {
            this(null);
        }

        Agc2Config(SharedPreferences preferences) {
            if (preferences != null) {
                agc2_enable = MediaConfig.this.sharedPrefGetBoolean(preferences, R.string.pref_trtc_agc2_enable_key,
                        R.string.pref_trtc_agc2_enable_default);
            } else {
                agc2_enable = false;
            }
        }

        /**
         * Must be called while toJsonString's speech_proc object is open. It adds one "agc2"
         * member holding {"enable": value}.
         */
        void writeToJson(JsonWriter writer) {
            try {
                writer.name("agc2");
                writer.beginObject();
                writer.name("enable").value(agc2_enable);
                writer.endObject();
            } catch (Throwable e) {
                // JsonWriter throws IOException. Rethrowing it unchecked lets this method declare
                // nothing, while toJsonString's IOException catch still receives it and returns
                // null.
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it.
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Streams the configuration JSON: product, media_transport, speech_proc, jb (with preferences
     * only), codec, and video (only when videoQuality is non-null). Each nested writer call must
     * be balanced, because a missing endObject makes JsonWriter throw, and the IOException catch
     * then returns null. Preferences enable extra fields, while the null-preference path writes
     * fixed or resource defaults.
     */
    private String toJsonString(VoiceQuality voiceQuality, VideoQuality videoQuality, CallMode mediaSettings, SharedPreferences sharedPref) {
        // A null videoQuality means an audio-only configuration. The codec bitrate blocks and the
        // video object are left out.
        boolean hasVideo = videoQuality != null;
        // Roaming picks the roaming resource defaults for the AMR-WB and AMR-NB enable flags, both
        // with and without preferences.
        boolean isRoaming = mediaSettings == CallMode.ROAMING;
        if(sharedPref != null) {
            TrtcLog.getInstance().log("MediaConfig", "Shared preferences applied to media config.");
        }
        String result = null;
        try {
            StringWriter stringWriter = new StringWriter();
            JsonWriter writer = new JsonWriter(stringWriter);
            writer.beginObject();
            // The product name comes from the CallMode value. A null mode therefore fails before
            // any member is written.
            writer.name("product").value(mediaSettings.getProductName());
            writer.name("media_transport");
            writer.beginObject();
            writer.name("dtls");
            writer.beginObject();
            // DTLS is enabled for every CallMode value except CALLAR.
            writer.name("enable").value(mediaSettings != CallMode.CALLAR);
            writer.endObject();
            writer.endObject();

            // With preferences, speech_proc gets preference-driven AEC, AGC, NS, AGC2 and DRC
            // objects plus hpf, cagen, ragen and asr members. The null-preference branch writes
            // only the five config objects and the mic multiplier.
            if(sharedPref != null) {
                writer.name("speech_proc");
                writer.beginObject();
                // The call order fixes the key order inside speech_proc. AecConfig adds three
                // members: "aec", "aec3" and "aec3_configs".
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
                // cagen is always written as an object. When disabled it is empty ({}), and path
                // and mix appear only when enabled. ragen below follows the same rule.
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
                // The dump path is written only when either direction is on. JsonWriter.name
                // returns the same writer, so pathWriter and writer are one object. The path ends
                // with a separator, for example "<storage>/trtc_logs/".
                if(asrRx || asrTx) {
                    JsonWriter pathWriter = writer.name("path");
                    String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String separator = File.separator;
                    pathWriter.value(absolutePath + separator + "trtc_logs" + separator);
                }
                writer.endObject();
                // The mic multiplier comes from StaticVariables and is 1.0 unless a table set it.
                writer.name("times_mic_float").value(staticVariables.getMicTimes());
                writer.endObject();
            } else {
                // Without preferences every config class uses its no-argument or CallMode-only
                // constructor, which falls back to device tables and resource defaults.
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

            // The jitter-buffer object exists only with preferences. Without them the JSON has no
            // "jb" member at all.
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

            writer.name("codec");
            writer.beginObject();
            writer.name("support");
            writer.beginObject();
            // With no voice quality every audio codec is reported unsupported. The video codec
            // flags that follow are written in both cases.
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
                    opusEnable = Boolean.valueOf(context.getString(R.string.pref_trtc_opus_codec_enable_default));
                    amrWbEnable = Boolean.valueOf(context.getString(isRoaming
                            ? R.string.pref_trtc_amr_wb_codec_enable_roaming_default : R.string.pref_trtc_amr_wb_codec_enable_default));
                    amrNbEnable = Boolean.valueOf(context.getString(isRoaming
                            ? R.string.pref_trtc_amr_nb_codec_enable_roaming_default : R.string.pref_trtc_amr_nb_codec_enable_default));
                }
                // Full-band and wide-band Opus share one flag, and super-wide-band is always
                // reported false.
                writer.name("opus_fb").value(opusEnable);
                writer.name("opus_swb").value(false);
                writer.name("opus_wb").value(opusEnable);
                writer.name("AMR-WB").value(amrWbEnable);
                writer.name("AMR-NB").value(amrNbEnable);
            }
            // These four flags are written even for audio-only JSON. They mirror
            // allowedVideoCodecs, so a missing key reports false.
            writer.name("vp9").value(staticVariables.isVideoCodecAllowed("vp9"));
            writer.name("h264").value(staticVariables.isVideoCodecAllowed("h264"));
            writer.name("h264hp").value(staticVariables.isVideoCodecAllowed("h264hp"));
            writer.name("h265").value(staticVariables.isVideoCodecAllowed("h265"));
            writer.endObject();

            // With preferences the opus and AMR objects carry bitrates, modes and packet
            // durations. Without them only dtx, max-ptime and transport flags are written.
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
                // The fixed fallback turns Opus DTX on and max-ptime on, and leaves out bitrates
                // so the receiver's own defaults apply.
                writer.name("opus");
                writer.beginObject();
                writer.name("dtx").value(true);
                writer.name("use_max_ptime").value(true);
                writer.name("transportcc").value(false);
                writer.endObject();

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

            // Bitrates come from the shared VideoQualityVariables. For example, after update with
            // HIGH on a device that matched the "*" entry, vp9 gets minbitrate 0, maxbitrate 1800
            // and startbitrate 1800.
            if(hasVideo) {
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

            // The packet duration comes from preferences, while dup_send_type is written as the
            // fixed 0 noted above.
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
            // Closes the codec object. The video object below is a sibling of codec, not a child.
            writer.endObject();

            // For example, after update with HIGH on a device that matched the "*" entry, this
            // writes width 1280, height 720, maxfps 24, minbitrate 0, maxbitrate 1800,
            // startbitrate 1800 and quality "high".
            if(hasVideo) {
                VideoQualityVariables videoQualityVariables = getVideoQualityVariables();
                writer.name("video");
                writer.beginObject();
                writer.name("mtu").value(1300L);
                writer.name("width").value(videoQualityVariables.width);
                writer.name("height").value(videoQualityVariables.height);
                writer.name("maxfps").value(videoQualityVariables.maxFps);
                writer.name("minbitrate").value(videoQualityVariables.minKbps);
                writer.name("maxbitrate").value(videoQualityVariables.maxKbps);
                writer.name("startbitrate").value(videoQualityVariables.startKbps);
                // NORMAL and EXPERIMENT both fall to the default and report "normal".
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
                // spatial_scaler is written only to switch it off. When the scaler is allowed, the
                // key is left out.
                if(staticVariables.isSpatialScalerNotAllowed()) {
                    writer.name("spatial_scaler").value(false);
                }
                // sss_version appears only when positive, so 0 and the "Unused" preference both
                // leave it out.
                if(videoQualityVariables.getSSSVersion() > 0) {
                    writer.name("sss_version").value(videoQualityVariables.getSSSVersion());
                }
                String pppMode = videoQualityVariables.pppMode;
                // roi_video_coding is 1 only when StaticVariables found hardware-accelerated
                // buffers with texture capture, otherwise 0.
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
            // Closing the writer finishes the document before the StringWriter text is taken.
            writer.close();
            result = stringWriter.toString();
        } catch (IOException e) {
        }
        // Null when the writer threw an IOException, including ones rethrown from the config
        // classes' writeToJson methods.
        return result;
    }

    /**
     * A combined quality level with stable ids 0–3. StaticVariables.getVideoQuality and
     * getVoiceQuality turn it into the separate video and voice levels.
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
         * Any id outside 0–3 returns null.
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
     * Null until update has run, or when the last toJsonString call failed.
     */
    String getTRTCConfigInJson() {
        return this.trtcConfigInJson;
    }

    List<String> getUniqueSdpKeywordsToDetectIfAmrMultiFrameDecodingIsPossible() {
        return UNIQUE_SDP_KEYWORDS_TO_DETECT_IF_AMR_MULTI_FRAME_DECODING_IS_POSSIBLE;
    }

    /**
     * The first call enumerates cameras and evaluates the resolution and video-quality tables. It
     * then sets preview and call values for HIGH without preferences, so a later update that runs
     * before any call-specific setting still has non-zero sizes.
     */
    VideoQualityVariables getVideoQualityVariables() {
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
     * Applies the preview values for quality, with any preference overrides on the call fields,
     * and then forces 1280x720 at 20 fps for preview. It also sets maxFps to 20 and width and
     * height to 0 on the same shared instance, so the call fields stay that way until the next
     * update.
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
     * Switching from preferences back to none rebuilds StaticVariables, which reruns every device
     * table and resends the audio setters, and then creates a fresh VideoQualityVariables. The
     * fresh object has zero call values until the next update. StaticVariables is built first
     * because the VideoQualityVariables constructor reads it.
     */
    void setSharedPref(SharedPreferences sharedPref) {
        if (this.sharedPref != null && sharedPref == null) {
            this.staticVariables = new StaticVariables();
            if (this.videoQualityVariables != null) {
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
     * Unlike the private overload, the default here is a literal string, not a resource id.
     */
    public String sharedPrefGetString(SharedPreferences sharedPref, int pref_id, String defaultValue) {
        return sharedPref.getString(this.context.getString(pref_id), defaultValue);
    }

    public void sharedPrefPutBoolean(SharedPreferences.Editor sharedPrefEditor, int pref_id, boolean value) {
        sharedPrefEditor.putBoolean(this.context.getString(pref_id), value);
    }

    /**
     * The resource text goes through Boolean.valueOf, so anything other than "true" in any case is
     * stored as false.
     */
    public void sharedPrefPutBooleanWithId(SharedPreferences.Editor sharedPrefEditor, int pref_id, int value_id) {
        sharedPrefEditor.putBoolean(this.context.getString(pref_id), Boolean.valueOf(this.context.getString(value_id)).booleanValue());
    }

    public void sharedPrefPutString(SharedPreferences.Editor sharedPrefEditor, int pref_id, String value) {
        sharedPrefEditor.putString(this.context.getString(pref_id), value);
    }

    public void sharedPrefPutStringWithId(SharedPreferences.Editor sharedPrefEditor, int pref_id, int value_id) {
        sharedPrefEditor.putString(this.context.getString(pref_id), this.context.getString(value_id));
    }

    /**
     * Without preferences, call values come from the device tables for resQuality, the JSON is
     * built, and the OpenSLES check for certain LG models runs last. With preferences, the
     * override path does everything and that LG check is skipped.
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
     * Builds a one-line summary of the current setup for display or file names. For example, if
     * VP9, H.264 baseline and H.265 are allowed, the codec part is "vp9-h264[bl]h265". The
     * resolution, PPP mode, frame rate and max bitrate come from sharedPrefTest, not from the
     * values in use.
     */
    public String getSettingStatus(SharedPreferences sharedPrefTest, boolean includeTimestamp) {
        String status = Build.MODEL + "_" + this.platform + "_API" + Build.VERSION.SDK_INT;
        if (this.staticVariables.enableCamera2API) {
            status = String.format("%s_%s", status, "camAPI2");
        } else {
            status = String.format("%s_%s", status, "camAPI1");
        }
        // Spaces are removed, so the stored "1280 x 720" appears as "1280x720".
        String videoResolution = sharedPrefTest.getString(this.context.getString(R.string.pref_trtc_video_quality_resol_key), this.context.getString(R.string.pref_trtc_video_quality_resol_default)).replaceAll(" ", "");
        String pppMode = sharedPrefTest.getString(this.context.getString(R.string.pref_trtc_video_quality_ppp_mode_key), this.context.getString(R.string.pref_trtc_video_quality_ppp_mode_default));
        String fps = sharedPrefTest.getString(this.context.getString(R.string.pref_trtc_video_quality_fps_key), this.context.getString(R.string.pref_trtc_video_quality_fps_default));
        String videoCodec = "";
        if (this.staticVariables.isVideoCodecAllowed("vp9")) {
            videoCodec = videoCodec + "vp9";
        }
        if (this.staticVariables.isVideoCodecAllowed("h264")) {
            if (!videoCodec.isEmpty()) {
                videoCodec = videoCodec + "-";
            }
            videoCodec = videoCodec + "h264";
            if (this.staticVariables.isVideoCodecAllowed("h264hp")) {
                videoCodec = videoCodec + "[hp]";
            } else {
                videoCodec = videoCodec + "[bl]";
            }
        }
        // H.265 is appended with no separator after the H.264 part. With H.264 off and VP9 on, the
        // result is "vp9h265".
        if (this.staticVariables.isVideoCodecAllowed("h265")) {
            videoCodec = videoCodec + "h265";
        }
        String maxBitrate = sharedPrefTest.getString(this.context.getString(R.string.pref_trtc_video_quality_max_bitrate_key), this.context.getString(R.string.pref_trtc_video_quality_max_bitrate_default));
        // The first line carries the engine version and build type. For example:
        // "v{x}_{RELEASE}\nMODEL_platform_API29_camAPI2_1280x720_sr2_me(24_vp9-h264[hp]h265_1800)".
        String statusLine = String.format("%s\n%s_%s_%s_me(%s_%s_%s)",
                String.format("v{%s}_{%s}", EngineFactory.getInstance().getCallManager().getVersion(), EngineFactory.debugMode ? "DEBUG" : "RELEASE"),
                status, videoResolution, pppMode, fps, videoCodec, maxBitrate);
        if (includeTimestamp) {
            // The timestamp is appended with 14 digits, year to second, for example
            // "..._20240101120000".
            return String.format("%s_%s", statusLine, new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date()));
        }
        return statusLine;
    }

    /**
     * Writes device-derived defaults into every preference key that the override path reads, so a
     * later update with these preferences reproduces the no-preference configuration. The video
     * values are taken after recomputing them for the stored media quality. Audio configs use
     * their no-preference constructors. All edits are committed by one apply at the end.
     */
    public void updateSharedPrefWithMediaConfig(SharedPreferences sharedPref, CallMode callMode) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        MediaQuality mediaQuality = MediaQuality.getValue(sharedPrefGetInteger(sharedPref, R.string.pref_trtc_generic_media_quality_key, R.string.pref_trtc_generic_media_quality_default));
        VideoQualityVariables videoQualityVariables = getVideoQualityVariables();
        // This also changes the shared VideoQualityVariables. Its call fields now reflect this
        // media quality for any later toJsonString call.
        videoQualityVariables.update(this.staticVariables.getVideoQuality(mediaQuality), false, null);
        // The "%d x %d" format is what update splits with "[ x]+". For example, 1280 and 720 are
        // stored as "1280 x 720" and read back as width 1280 and height 720.
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_resol_key, String.format("%d x %d", Integer.valueOf(videoQualityVariables.getWidth()), Integer.valueOf(videoQualityVariables.getHeight())));
        // A null PPP mode is stored as "Unused", which the override path turns back into null.
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_ppp_mode_key, videoQualityVariables.getPPPMode() == null ? "Unused" : videoQualityVariables.getPPPMode());
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_fps_key, Integer.toString(videoQualityVariables.getMaxFps()));
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_min_bitrate_key, Integer.toString(videoQualityVariables.getMinKbps()));
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_max_bitrate_key, Integer.toString(videoQualityVariables.getMaxKbps()));
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_start_bitrate_key, Integer.toString(videoQualityVariables.getStartKbps()));
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_video_quality_do_not_allow_spatial_scaler_key, this.staticVariables.isSpatialScalerNotAllowed());
        // An SSS version of 0 is stored as "Unused", the same sentinel that
        // overrideMediaConfigWithSharedPref maps back to 0.
        sharedPrefPutString(sharedPrefEditor, R.string.pref_trtc_video_quality_sss_version_key, videoQualityVariables.getSSSVersion() == 0 ? "Unused" : Integer.toString(videoQualityVariables.getSSSVersion()));
        // AR and camera-API keys are reset to their resource defaults. When that default is
        // "Default", the override path keeps the device-table choices.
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
        // Opus DTX is seeded true only for roaming and group calls, and false for every other
        // mode.
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_opus_codec_enable_dtx_key, callMode == CallMode.ROAMING || callMode == CallMode.GROUP_CALL);
        // Only roaming keeps the resource default for Opus max-ptime. Every other mode stores
        // false, although the JSON writer later writes use_max_ptime true regardless.
        if (callMode == CallMode.ROAMING) {
            sharedPrefPutBooleanWithId(sharedPrefEditor, R.string.pref_trtc_opus_codec_use_max_ptime_instead_of_ptime_key, R.string.pref_trtc_opus_codec_use_max_ptime_instead_of_ptime_default);
        } else {
            sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_opus_codec_use_max_ptime_instead_of_ptime_key, false);
        }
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
        // With no preferences, AecConfig reflects the AEC configuration type and stream delay
        // tables, so the seeded values match what the no-preference JSON would contain.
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
        // NsConfig needs the call mode because its software level can depend on roaming.
        NsConfig nsConfig = new NsConfig(callMode);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_ns_enable_sw_key, nsConfig.ns_enable_sw);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_ns_enable_hw_key, nsConfig.ns_enable_hw);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_ns_prefer_hw_key, nsConfig.ns_prefer_hw);
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_ns_sw_level_key, nsConfig.ns_sw_level);
        Agc2Config agc2Config = new Agc2Config();
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_agc2_enable_key, agc2Config.agc2_enable);
        DrcConfig drcConfig = new DrcConfig();
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_drc_tx_enable_key, drcConfig.drc_tx_enable);
        sharedPrefPutFloat(sharedPrefEditor, R.string.pref_trtc_drc_tx_tar_gain_mb_key, drcConfig.drc_tx_tar_gain_mb);
        sharedPrefPutBoolean(sharedPrefEditor, R.string.pref_trtc_drc_rx_enable_key, drcConfig.drc_rx_enable);
        sharedPrefPutFloat(sharedPrefEditor, R.string.pref_trtc_drc_rx_tar_gain_mb_key, drcConfig.drc_rx_tar_gain_mb);
        // 0 means OpenSLES and 1 means the other audio path. This matches the "== 0" test in
        // overrideMediaConfigWithSharedPref.
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_adev_dev_type_key, this.staticVariables.isOpenSLESEnabled ? 0 : 1);
        // Only the earpiece entry is saved. When read back, that one value is applied to all four
        // routes.
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_adev_opensles_recorder_stream_type_key, this.staticVariables.openslesRecordStreamTypeMap.get(WebRtcAudioManager.AudioRoute.EARPIECE));
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_adev_audio_source_type_key, this.staticVariables.jniAudioRecordSourceTypeMap.get(WebRtcAudioManager.AudioRoute.EARPIECE));
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_adev_audio_mode_key, this.staticVariables.audioModeMap.get(WebRtcAudioManager.AudioRoute.EARPIECE));
        sharedPrefPutInteger(sharedPrefEditor, R.string.pref_trtc_adev_out_sample_rate_key, this.staticVariables.audioDefaultSampleRateHz);
        // apply writes the edits asynchronously. Code that reads these preferences right after
        // this still sees the new values through the same SharedPreferences object.
        sharedPrefEditor.apply();
    }

    /**
     * Reports this object, the static variables and the video variables to Analytics the first
     * time only. Creating the video variables here may enumerate cameras if no earlier call did.
     */
    public void writeSetting() {
        if (!isSettingWritten) {
            Analytics.getInstance().reportConfig(context,
                    "MediaConfig.java",
                    new Object[]{this, staticVariables, getVideoQualityVariables()});
            Analytics.getInstance().reportStaticVariables(context, staticVariables);
            Analytics.getInstance().recordStaticVariables(context, staticVariables);
            isSettingWritten = true;
        }
    }

    /**
     * Holds the transmit and receive dynamic-range-compression switches and target gains, read
     * from preferences or parsed from resource defaults.
     */
    class DrcConfig {

        final boolean drc_tx_enable;
        final float drc_tx_tar_gain_mb;
        final boolean drc_rx_enable;
        final float drc_rx_tar_gain_mb;

        DrcConfig() {
            this(null);
        }

        /**
         * With preferences, bad float text falls back to the resource default. Without them, a
         * malformed resource float throws NumberFormatException from the constructor.
         */
        DrcConfig(SharedPreferences preferences) {
            if (preferences != null) {
                drc_tx_enable = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_drc_tx_enable_key,
                        R.string.pref_trtc_drc_tx_enable_default);
                drc_tx_tar_gain_mb = sharedPrefGetFloat(preferences,
                        R.string.pref_trtc_drc_tx_tar_gain_mb_key,
                        R.string.pref_trtc_drc_tx_tar_gain_mb_default);
                drc_rx_enable = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_drc_rx_enable_key,
                        R.string.pref_trtc_drc_rx_enable_default);
                drc_rx_tar_gain_mb = sharedPrefGetFloat(preferences,
                        R.string.pref_trtc_drc_rx_tar_gain_mb_key,
                        R.string.pref_trtc_drc_rx_tar_gain_mb_default);
            } else {
                drc_tx_enable = Boolean.valueOf(context.getString(R.string.pref_trtc_drc_tx_enable_default));
                drc_tx_tar_gain_mb =
                        Float.parseFloat(context.getString(R.string.pref_trtc_drc_tx_tar_gain_mb_default));
                drc_rx_enable = Boolean.valueOf(context.getString(R.string.pref_trtc_drc_rx_enable_default));
                drc_rx_tar_gain_mb =
                        Float.parseFloat(context.getString(R.string.pref_trtc_drc_rx_tar_gain_mb_default));
            }
        }

        /**
         * Writes "drc": {"tx": {...}, "rx": {...}}, each holding enable and tar_gain_mb. It must
         * be called inside the open speech_proc object.
         */
        void writeToJson(JsonWriter writer) {
            try {
                writer.name("drc");
                writer.beginObject();

                writer.name("tx");
                writer.beginObject();
                writer.name("enable").value(drc_tx_enable);
                writer.name("tar_gain_mb").value(drc_tx_tar_gain_mb);
                writer.endObject();

                writer.name("rx");
                writer.beginObject();
                writer.name("enable").value(drc_rx_enable);
                writer.name("tar_gain_mb").value(drc_rx_tar_gain_mb);
                writer.endObject();

                writer.endObject();
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Holds the noise-suppression settings. Two fixed-model cases and the 64-bit case ignore
     * preferences. Only 32-bit devices outside those models read them.
     */
    class NsConfig {

        final boolean ns_enable_sw;
        final boolean ns_enable_hw;
        final boolean ns_prefer_hw;
        final int ns_sw_level;

        NsConfig(CallMode callMode) {
            this(null, callMode);
        }

        NsConfig(SharedPreferences preferences, CallMode callMode) {
            // These two model substrings always use hardware suppression with software off,
            // whatever the preferences say.
            if (model.contains("NU300") || model.contains("NU310")) {
                ns_enable_sw = false;
                ns_enable_hw = true;
                ns_prefer_hw = false;
                ns_sw_level = 4;
            } else if (is64Bits()) {
                ns_enable_sw = true;
                ns_enable_hw = false;
                ns_prefer_hw = false;
                ns_sw_level = 6;
            } else {
                // Preference values are used as stored, with no range clamp on the level.
                if (preferences != null) {
                    ns_enable_sw = sharedPrefGetBoolean(preferences,
                            R.string.pref_trtc_ns_enable_sw_key,
                            R.string.pref_trtc_ns_enable_sw_default);
                    ns_enable_hw = sharedPrefGetBoolean(preferences,
                            R.string.pref_trtc_ns_enable_hw_key,
                            R.string.pref_trtc_ns_enable_hw_default);
                    ns_prefer_hw = sharedPrefGetBoolean(preferences,
                            R.string.pref_trtc_ns_prefer_hw_key,
                            R.string.pref_trtc_ns_prefer_hw_default);
                    ns_sw_level = sharedPrefGetInteger(preferences,
                            R.string.pref_trtc_ns_sw_level_key,
                            R.string.pref_trtc_ns_sw_level_default);
                } else {
                    // Devices with dynamic audio-record support, or one of these model substrings,
                    // get software suppression only. Their level comes from getNsSwLevel.
                    if (staticVariables.isDynamicAudioRecordParameterSupport ||
                            model.contains("SM-J510") ||
                            model.contains("SM-J737") ||
                            model.contains("SM-A520") ||
                            model.contains("SM-A600") ||
                            model.contains("SM-A720") ||
                            model.contains("SM-A800") ||
                            model.contains("SM-G600") ||
                            model.contains("SM-G920") ||
                            model.contains("SM-G925") ||
                            model.contains("SM-G928") ||
                            model.contains("SM-G977") ||
                            model.contains("SM-N971") ||
                            model.contains("SM-N976") ||
                            model.contains("SM-G930") ||
                            model.contains("SM-G935") ||
                            model.contains("LG-F720") ||
                            model.contains("LG-F800") ||
                            model.contains("SM-A908") ||
                            model.contains("SM-F907") ||
                            model.contains("LGM-V300") ||
                            model.contains("Mi A1")) {
                        ns_enable_sw = true;
                        ns_enable_hw = false;
                        ns_prefer_hw = false;
                        ns_sw_level = getNsSwLevel(callMode);
                    } else {
                        ns_enable_sw =
                                Boolean.valueOf(context.getString(R.string.pref_trtc_ns_enable_sw_default));
                        ns_enable_hw =
                                Boolean.valueOf(context.getString(R.string.pref_trtc_ns_enable_hw_default));
                        ns_prefer_hw =
                                Boolean.valueOf(context.getString(R.string.pref_trtc_ns_prefer_hw_default));
                        ns_sw_level = getNsSwLevel(callMode);
                    }
                }
            }
        }

        /**
         * Returns 4 for a 64-bit device in roaming mode, and otherwise the parsed resource default
         * level.
         */
        private int getNsSwLevel(CallMode callMode) {
            int result;
            if (is64Bits && callMode == CallMode.ROAMING) {
                result = 4;
            } else {
                result = Integer.parseInt(context.getString(R.string.pref_trtc_ns_sw_level_default));
            }
            return result;
        }

        /**
         * Writes "ns": {"sw": {"enable", "level"}, "hw": {"enable", "prefer"}} into the open
         * speech_proc object.
         */
        void writeToJson(JsonWriter writer) {
            try {
                writer.name("ns");
                writer.beginObject();

                writer.name("sw");
                writer.beginObject();
                writer.name("enable").value(ns_enable_sw);
                writer.name("level").value(ns_sw_level);
                writer.endObject();

                writer.name("hw");
                writer.beginObject();
                writer.name("enable").value(ns_enable_hw);
                writer.name("prefer").value(ns_prefer_hw);
                writer.endObject();

                writer.endObject();
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Holds transmit and receive automatic-gain-control settings. Target levels are kept within
     * 0–31 and digital gains within 0–90 wherever preference or default text is parsed.
     */
    class AgcConfig {

        final boolean agc_tx_enable_sw;
        final boolean agc_tx_enable_hw;
        final boolean agc_tx_prefer_hw;
        final int agc_tx_sw_type;
        final int agc_tx_sw_tar_level;
        final int agc_tx_sw_dig_comp_gain;
        final boolean agc_tx_sw_use_limit;

        final boolean agc_rx_enable_sw;
        final int agc_rx_sw_type;
        final int agc_rx_sw_tar_level;
        final int agc_rx_sw_dig_comp_gain;
        final boolean agc_rx_sw_use_limit;

        AgcConfig() {
            this(null);
        }

        AgcConfig(SharedPreferences preferences) {
            // These two model substrings get AGC fully off in both directions, with fixed type 2,
            // target 3 and gain 9 values written for completeness.
            if (model.contains("NU300") || model.contains("NU310")) {
                agc_tx_enable_sw = false;
                agc_tx_enable_hw = false;
                agc_tx_prefer_hw = false;
                agc_tx_sw_type = 2;
                agc_tx_sw_tar_level = 3;
                agc_tx_sw_dig_comp_gain = 9;
                agc_tx_sw_use_limit = false;

                agc_rx_enable_sw = false;
                agc_rx_sw_type = 2;
                agc_rx_sw_tar_level = 3;
                agc_rx_sw_dig_comp_gain = 9;
                agc_rx_sw_use_limit = false;
            } else if (preferences != null) {
                agc_tx_enable_sw = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_agc_tx_enable_sw_key,
                        R.string.pref_trtc_agc_tx_enable_sw_default);
                agc_tx_enable_hw = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_agc_tx_enable_hw_key,
                        R.string.pref_trtc_agc_tx_enable_hw_default);
                agc_tx_prefer_hw = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_agc_tx_prefer_hw_key,
                        R.string.pref_trtc_agc_tx_prefer_hw_default);
                agc_tx_sw_type = sharedPrefGetInteger(preferences,
                        R.string.pref_trtc_agc_tx_sw_type_key,
                        R.string.pref_trtc_agc_tx_sw_type_default);
                int tx_tar_level = sharedPrefGetInteger(preferences,
                        R.string.pref_trtc_agc_tx_sw_tar_level_key,
                        R.string.pref_trtc_agc_tx_sw_tar_level_default);
                // Clamps the preference value. For example, 40 becomes 31 and -5 becomes 0.
                agc_tx_sw_tar_level = (tx_tar_level < 0) ? 0
                        : (tx_tar_level > 31) ? 31
                        : tx_tar_level;
                int tx_dig_comp_gain = sharedPrefGetInteger(preferences,
                        R.string.pref_trtc_agc_tx_sw_dig_comp_gain_key,
                        R.string.pref_trtc_agc_tx_sw_dig_comp_gain_default);
                // The digital gain is clamped to 0–90. For example, 120 becomes 90.
                agc_tx_sw_dig_comp_gain = (tx_dig_comp_gain < 0) ? 0
                        : (tx_dig_comp_gain > 90) ? 90
                        : tx_dig_comp_gain;
                agc_tx_sw_use_limit = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_agc_tx_sw_use_limit_key,
                        R.string.pref_trtc_agc_tx_sw_use_limit_default);

                agc_rx_enable_sw = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_agc_rx_enable_sw_key,
                        R.string.pref_trtc_agc_rx_enable_sw_default);
                agc_rx_sw_type = sharedPrefGetInteger(preferences,
                        R.string.pref_trtc_agc_rx_sw_type_key,
                        R.string.pref_trtc_agc_rx_sw_type_default);
                int rx_tar_level = sharedPrefGetInteger(preferences,
                        R.string.pref_trtc_agc_rx_sw_tar_level_key,
                        R.string.pref_trtc_agc_rx_sw_tar_level_default);
                agc_rx_sw_tar_level = (rx_tar_level < 0) ? 0
                        : (rx_tar_level > 31) ? 31
                        : rx_tar_level;
                int rx_dig_comp_gain = sharedPrefGetInteger(preferences,
                        R.string.pref_trtc_agc_rx_sw_dig_comp_gain_key,
                        R.string.pref_trtc_agc_rx_sw_dig_comp_gain_default);
                agc_rx_sw_dig_comp_gain = (rx_dig_comp_gain < 0) ? 0
                        : (rx_dig_comp_gain > 90) ? 90
                        : rx_dig_comp_gain;
                agc_rx_sw_use_limit = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_agc_rx_sw_use_limit_key,
                        R.string.pref_trtc_agc_rx_sw_use_limit_default);
            } else {
                agc_tx_enable_sw =
                        Boolean.valueOf(context.getString(R.string.pref_trtc_agc_tx_enable_sw_default));
                agc_tx_enable_hw =
                        Boolean.valueOf(context.getString(R.string.pref_trtc_agc_tx_enable_hw_default));
                agc_tx_prefer_hw =
                        Boolean.valueOf(context.getString(R.string.pref_trtc_agc_tx_prefer_hw_default));
                agc_tx_sw_type = Integer.parseInt(context.getString(
                        R.string.pref_trtc_agc_tx_sw_type_default));

                // Type 1 from the AGC table turns on receive-side software AGC with target 1 and
                // gain 10. Every other type takes the receive settings from resource defaults.
                if (staticVariables.agcConfigType == 1) {
                    agc_rx_enable_sw = true;
                    agc_rx_sw_type = Integer.parseInt(context.getString(
                            R.string.pref_trtc_agc_rx_sw_type_default));
                    agc_rx_sw_tar_level = 1;
                    agc_rx_sw_dig_comp_gain = 10;
                    agc_rx_sw_use_limit = Boolean.parseBoolean(context.getString(
                            R.string.pref_trtc_agc_rx_sw_use_limit_default));
                } else {
                    agc_rx_enable_sw = Boolean.parseBoolean(context.getString(
                            R.string.pref_trtc_agc_rx_enable_sw_default));
                    agc_rx_sw_type = Integer.parseInt(context.getString(
                            R.string.pref_trtc_agc_rx_sw_type_default));
                    agc_rx_sw_tar_level = Integer.parseInt(context.getString(
                            R.string.pref_trtc_agc_rx_sw_tar_level_default));
                    agc_rx_sw_dig_comp_gain = Integer.parseInt(context.getString(
                            R.string.pref_trtc_agc_rx_sw_dig_comp_gain_default));
                    agc_rx_sw_use_limit = Boolean.parseBoolean(context.getString(
                            R.string.pref_trtc_agc_rx_sw_use_limit_default));
                }

                // Transmit target and gain by table type: types 1, 2 and 3 give 3 and 3, type 4
                // gives 7 and 1, type 5 gives 9 and 1. With no type, the model checks below apply.
                if (staticVariables.agcConfigType == 1) {
                    agc_tx_sw_tar_level = 3;
                    agc_tx_sw_dig_comp_gain = 3;
                } else if (staticVariables.agcConfigType == 2) {
                    agc_tx_sw_tar_level = 3;
                    agc_tx_sw_dig_comp_gain = 3;
                } else if (staticVariables.agcConfigType == 3) {
                    agc_tx_sw_tar_level = 3;
                    agc_tx_sw_dig_comp_gain = 3;
                } else if (staticVariables.agcConfigType == 4) {
                    agc_tx_sw_tar_level = 7;
                    agc_tx_sw_dig_comp_gain = 1;
                } else if (staticVariables.agcConfigType == 5) {
                    agc_tx_sw_tar_level = 9;
                    agc_tx_sw_dig_comp_gain = 1;
                } else if (model.contains("LG-F800") ||
                        model.contains("LGM-G600") ||
                        model.equals("Nexus 5")) {
                    int agc_tx_tar_level = 0;
                    int agc_tx_dig_comp_gain = 11;

                    agc_tx_sw_tar_level = agc_tx_tar_level;
                    agc_tx_sw_dig_comp_gain = agc_tx_dig_comp_gain;
                } else {
                    int tx_tar_level = Integer.parseInt(context.getString(
                            R.string.pref_trtc_agc_tx_sw_tar_level_default));
                    agc_tx_sw_tar_level = (tx_tar_level < 0) ? 0
                            : (tx_tar_level > 31) ? 31
                            : tx_tar_level;
                    int tx_dig_comp_gain = Integer.parseInt(context.getString(
                            R.string.pref_trtc_agc_tx_sw_dig_comp_gain_default));
                    agc_tx_sw_dig_comp_gain = (tx_dig_comp_gain < 0) ? 0
                            : (tx_dig_comp_gain > 90) ? 90
                            : tx_dig_comp_gain;
                }
                agc_tx_sw_use_limit = Boolean.valueOf(context.getString(
                        R.string.pref_trtc_agc_tx_sw_use_limit_default));
            }
        }

        /**
         * Writes "agc": {"tx": {"sw": {...}, "hw": {...}}, "rx": {...}} into the open speech_proc
         * object.
         */
        void writeToJson(JsonWriter writer) {
            try {
                writer.name("agc");
                writer.beginObject();

                writer.name("tx");
                writer.beginObject();

                writer.name("sw");
                writer.beginObject();
                writer.name("enable").value(agc_tx_enable_sw);
                writer.name("type").value(agc_tx_sw_type);
                writer.name("tar_level").value(agc_tx_sw_tar_level);
                writer.name("dig_comp_gain").value(agc_tx_sw_dig_comp_gain);
                writer.name("use_limit").value(agc_tx_sw_use_limit);
                writer.endObject();

                writer.name("hw");
                writer.beginObject();
                writer.name("enable").value(agc_tx_enable_hw);
                writer.name("prefer").value(agc_tx_prefer_hw);
                writer.endObject();

                writer.endObject();

                writer.name("rx");
                writer.beginObject();
                writer.name("enable").value(agc_rx_enable_sw);
                writer.name("type").value(agc_rx_sw_type);
                writer.name("tar_level").value(agc_rx_sw_tar_level);
                writer.name("dig_comp_gain").value(agc_rx_sw_dig_comp_gain);
                writer.name("use_limit").value(agc_rx_sw_use_limit);
                writer.endObject();

                writer.endObject();
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Holds the echo-cancellation settings. The source depends on model, then preferences, then
     * the AEC configuration type from the device table. aec3_configs is an empty string whenever
     * aec3 is off.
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

        AecConfig() {
            this(null);
        }

        AecConfig(SharedPreferences preferences) {
            // these models always use the hardware AEC
            if (model.contains("NU300") || model.contains("NU310")) {
                // The fixed models still take the stream delay from the table, which is -1 for any
                // model not listed there.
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

            // Every field comes from preferences. aec3_configs is read only when aec3 is on, so a
            // stored config string is ignored while aec3 is off.
            if (preferences != null) {
                aec_enable_sw = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_aec_enable_sw_key,
                        R.string.pref_trtc_aec_enable_sw_default);

                aec_enable_hw = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_aec_enable_hw_key,
                        R.string.pref_trtc_aec_enable_hw_default);

                aec_prefer_hw = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_aec_prefer_hw_key,
                        R.string.pref_trtc_aec_prefer_hw_default);

                aec_sw_type = sharedPrefGetInteger(preferences,
                        R.string.pref_trtc_aec_sw_type_key,
                        R.string.pref_trtc_aec_sw_type_default);

                aec_sw_aecm_mode = sharedPrefGetInteger(preferences,
                        R.string.pref_trtc_aec_sw_aecm_mode_key,
                        R.string.pref_trtc_aec_sw_aecm_mode_default);

                aec_sw_stream_delay_ms = sharedPrefGetInteger(preferences,
                        R.string.pref_trtc_aec_sw_stream_delay_ms_key,
                        R.string.pref_trtc_aec_sw_stream_delay_ms_default);

                aec3_enable = sharedPrefGetBoolean(preferences,
                        R.string.pref_trtc_aec3_enable_key,
                        R.string.pref_trtc_aec3_enable_default);

                if (aec3_enable) {
                    aec3_configs = sharedPrefGetString(preferences,
                            R.string.pref_trtc_aec3_configs_key,
                            R.string.pref_trtc_aec3_configs_default);
                } else {
                    aec3_configs = "";
                }
            } else {
                // Without preferences, the table type selects a preset. For example, type 3 turns
                // off the classic software and hardware cancellers, turns on aec3 and uses the
                // resource aec3 config text.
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
                    // Type 2 selects software type 2 in mode 1 and writes -1 as the stream delay
                    // instead of the table value.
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
                    // Type 0, or any type not listed, uses the resource defaults for every field,
                    // including the stream delay.
                    default:
                        aec_enable_sw = Boolean.valueOf(context.getString(
                                R.string.pref_trtc_aec_enable_sw_default));

                        aec_enable_hw = Boolean.valueOf(context.getString(
                                R.string.pref_trtc_aec_enable_hw_default));

                        aec_prefer_hw = Boolean.valueOf(context.getString(
                                R.string.pref_trtc_aec_prefer_hw_default));

                        aec_sw_type = Integer.parseInt(context.getString(
                                R.string.pref_trtc_aec_sw_type_default));

                        aec_sw_aecm_mode = Integer.parseInt(context.getString(
                                R.string.pref_trtc_aec_sw_aecm_mode_default));

                        aec_sw_stream_delay_ms = Integer.parseInt(context.getString(
                                R.string.pref_trtc_aec_sw_stream_delay_ms_default));

                        aec3_enable = Boolean.valueOf(context.getString(
                                R.string.pref_trtc_aec3_enable_default));
                        break;
                }

                if (aec3_enable) {
                    aec3_configs = context.getString(
                            R.string.pref_trtc_aec3_configs_default);
                } else {
                    aec3_configs = "";
                }
            }
        }

        /**
         * Writes three sibling members into speech_proc: "aec" with sw and hw objects, "aec3" with
         * its enable flag, and "aec3_configs" wrapping the config text under "json".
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
                throw sneakyThrow(e);
            }
        }

        // rethrows the given throwable unchanged, without declaring checked exceptions
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Holds the current preview and call video values and the rule-table metrics they come from.
     * The constructor decides which resolutions the device may use and loads the matching table
     * entry. update then copies one level into the fields and applies preference overrides.
     */
    class VideoQualityVariables {
        /**
         * Start bitrate as a percentage of the max. At 100 the start equals the max; at 80 a max
         * of 1800 would start at 1440.
         */
        private static final int START_BITRATE_RATIO = 100;

        /**
         * Preview fields are set only by updateForPreview and getVideoQualityVariablesForPreview.
         * Call updates leave them alone.
         */
        private int previewWidth = 0;

        private int previewHeight = 0;

        private int previewMaxFps = 0;

        private int width = 0;

        private int height = 0;

        /**
         * Null means no PPP mode. getMetrics also forces null on devices without
         * hardware-accelerated buffers.
         */
        private String pppMode = null;

        private int maxFps = 0;

        private int minKbps = 0;

        private int maxKbps = 0;

        /**
         * Derived from maxKbps in updateForCall, unless preferences set it directly.
         */
        private int startKbps = 0;

        private int minKbpsForVP9 = 0;

        private int maxKbpsForVP9 = 0;

        private int startKbpsForVP9 = 0;

        private int minKbpsForH265 = 0;

        private int maxKbpsForH265 = 0;

        private int startKbpsForH265 = 0;

        /**
         * The five levels from the first matching VideoQuality table entry. They stay zeros and
         * nulls when no entry matched.
         */
        private VideoQualityMetrics videoQualityMetrics;

        private int sssVersion;

        /**
         * Runs the resolution checks, then loads the quality table. The order matters: the table's
         * resolution rules read allowedVideoResolutions, which must be final by then. All call and
         * preview fields start at 0 until update runs.
         */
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

            // A new map replaces the outer field, so every new VideoQualityVariables recomputes
            // the allowed resolutions from scratch.
            allowedVideoResolutions = new HashMap<>();

            // only the first camera that qualifies is examined
            for (DeviceInfoUtils.CameraInfo camera : DeviceInfoUtils.enumerateCameras(context,
                    staticVariables.isCamera2APISupported(),
                    staticVariables.isCamera1CaptureToTexture,
                    staticVariables.camera2DeviceTemplate,
                    staticVariables.preferExactlySameFps)) {
                // Only front-facing cameras are considered. If there is none, only 1280x720 ends
                // up allowed.
                if (!camera.isFrontFacing()) {
                    continue;
                }

                List<CameraEnumerationAndroid.CaptureFormat> formats = camera.getSupportedFormats();
                // Formats narrower than this ratio are skipped. For example, 640x480 (1.333)
                // passes and 1280x1024 (1.25) is skipped.
                final float minAspectRation = 1.2903227f;
                final int qhdDiffThreshold = 147456;
                final int fhdDiffThreshold = 82944;
                final int qhdResolution = 2560 * 1440;
                TrtcLog.info("MediaConfig", "## Find Allowable Video Resolution: minAspectRation= " + minAspectRation + " / qhdDiffThreshold= " + qhdDiffThreshold + " / fhdDiffThreshold= " + fhdDiffThreshold);
                for (CameraEnumerationAndroid.CaptureFormat format : formats) {
                    // Float division keeps the fraction. Integer division would turn 1280/1024
                    // into 1 and reject every 4:3 format.
                    final float cameraAspectRatio = (float) format.width / (float) format.height;
                    String logString = "Capture Format: " + format.toString() + " / aspectRatio= " + cameraAspectRatio;

                    if (!(cameraAspectRatio >= minAspectRation)) {
                        TrtcLog.info("MediaConfig", logString);
                        continue;
                    }

                    // The comparison uses pixel count. For example, 1920x1080 is 2073600 pixels
                    // and QHD is 3686400.
                    final int resolution = format.width * format.height;
                    final int qhdDiff = Math.abs(resolution - qhdResolution);
                    final int fhdDiff = Math.abs(resolution - 1920 * 1080);

                    // QHD needs a pixel count close below QHD. For example, 2560x1440 gives diff 0
                    // and qualifies. A format qualifying as QHD is not also tested for FHD.
                    if (qhdDiff < qhdDiffThreshold && resolution <= qhdResolution) {
                        allowedVideoResolutions.put("2560x1440", true);
                        TrtcLog.info("MediaConfig", logString + " / qhdDiff= " + qhdDiff + " / fhdDiff= " + fhdDiff + " ==> Allow QHD");
                    } else {
                        // For example, 1920x1080 gives fhdDiff 0 and 1920x1088 gives 15360, both
                        // below 82944 and so marking FHD. 1280x720 gives 1152000 and marks
                        // nothing.
                        if (fhdDiff < fhdDiffThreshold) {
                            allowedVideoResolutions.put("1920x1080", true);
                            TrtcLog.info("MediaConfig", logString + " / qhdDiff= " + qhdDiff + " / fhdDiff= " + fhdDiff + " ==> Allow FHD");
                        } else {
                            TrtcLog.info("MediaConfig", logString + " / qhdDiff= " + qhdDiff + " / fhdDiff= " + fhdDiff);
                        }
                    }
                }
                break;
            }
            // HD is always allowed, whatever the camera reports.
            allowedVideoResolutions.put("1280x720", true);


            // QHD(2560x1440) is allowed only on 5G devices
            if (!DeviceInfoUtils.is5gNetwork()) {
                // Removal applies even when the camera supports QHD, because the network check is
                // made here at construction time.
                allowedVideoResolutions.remove("2560x1440");
                TrtcLog.info("MediaConfig", "2560x1440(QHD) video resolution should not be allowed " +
                        "because it is supported only for 5G device.");
            }

            // FHD and QHD both need hardware H.265 encoding with textures and hardware H.265
            // decoding. If either check fails, only HD remains.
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
            // When the HD-performance table matches, the listed model substrings keep FHD but lose
            // QHD, and every other device loses both.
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

            // The default instance is filled in place by the first matching entry. For example, a
            // device allowing FHD but no QHD, with no earlier model, API or chipset match, gets
            // the FHD entry: HIGH is 1920x1080 at 24 fps and 2500 kbps.
            videoQualityMetrics = (VideoQualityMetrics) checkConstraints("VideoQuality", "VideoQualityMetrics", new VideoQualityMetrics());

            // A missing key, or a key removed above, reads as false.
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

            // Copies the zero defaults into the fields, so call values stay 0 until update or
            // updateForCall sets them.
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
            this.maxKbpsForH265 = maxKbpsForH265;
            this.startKbpsForH265 = startKbpsForH265;
            this.sssVersion = sssVersion;
        }

        /**
         * Fills preview or call fields for a level. A null level zeroes them. EXPERIMENT uses
         * fixed sizes chosen by Camera2 support. Any other level uses the table metrics, and
         * preferences can then override the call fields, even when isPreview is true.
         */
        private void update(VideoQuality videoQuality, boolean isPreview, SharedPreferences sharedProperties) {
            if (videoQuality == null) {
                if (isPreview) {
                    updateForPreview(0, 0, 0);
                } else {
                    updateForCall(0, 0, null, 0, 0, 0, 0);
                }
            } else {
                // With Camera2, EXPERIMENT gets 2560x1440 at 24 fps with 10000, 7000 and 5000 kbps
                // caps for the three codec groups. Otherwise it gets 1920x1080 at 24 fps with 3000
                // kbps for all of them.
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
                    // getMetrics can clear pppMode on the stored metrics object, so that change
                    // stays in the table copy for every later call.
                    VideoQualityMetrics.Metrics metrics = videoQualityMetrics.getMetrics(videoQuality);
                    if (isPreview) {
                        updateForPreview(metrics.width, metrics.height, metrics.maxFps);
                    } else {
                        updateForCall(metrics.width, metrics.height, metrics.pppMode, metrics.maxFps,
                                metrics.maxKbps, metrics.maxKbpsForVP9, metrics.maxKbpsForH265);
                    }

                    // set preferences which should be used first
                    if (sharedProperties != null) {
                        // Preference values overwrite the table values field by field. A field
                        // whose text fails to parse keeps its table value.
                        String resolution = sharedPrefGetString(sharedProperties, R.string.pref_trtc_video_quality_resol_key,
                                R.string.pref_trtc_video_quality_resol_default);
                        // Spaces and "x" both act as separators. For example, "1280 x 720" and
                        // "1280x720" both give two parts, while "1280" gives one part and is
                        // ignored. If only the height fails to parse, the width has already been
                        // replaced.
                        String[] dimensions = resolution.split("[ x]+");
                        if (dimensions.length == 2) {
                            try {
                                this.width = Integer.parseInt(dimensions[0]);
                                this.height = Integer.parseInt(dimensions[1]);
                            } catch (NumberFormatException ignore) {
                                // If exception occurs, do nothing
                            }
                        }

                        String pppMode = sharedPrefGetString(sharedProperties, R.string.pref_trtc_video_quality_ppp_mode_key,
                                R.string.pref_trtc_video_quality_ppp_mode_default);
                        // "Unused" means no PPP mode. Any other text is stored as the mode name.
                        this.pppMode = pppMode.equals("Unused") ? null : pppMode;

                        String maxFps = sharedPrefGetString(sharedProperties, R.string.pref_trtc_video_quality_fps_key,
                                R.string.pref_trtc_video_quality_fps_default);
                        try {
                            this.maxFps = Integer.parseInt(maxFps);
                        } catch (NumberFormatException ignore) {
                            // If exception occurs, do nothing
                        }

                        {
                            String minBitrateStr = sharedPrefGetString(sharedProperties, R.string.pref_trtc_video_quality_min_bitrate_key,
                                    R.string.pref_trtc_video_quality_min_bitrate_default);
                            try {
                                // One value sets all three codec groups. For example, "1500" sets
                                // min, VP9 min and H.265 min to 1500, and an empty string sets
                                // them to 0. Bad text is logged and the earlier values stay.
                                this.minKbps = this.minKbpsForVP9 = this.minKbpsForH265 = ((minBitrateStr.length() == 0) ? 0 : Integer.parseInt(minBitrateStr));
                            } catch (NumberFormatException ne) {
                                TrtcLog.error("MediaConfig", String.format("%s:%s", minBitrateStr, "NumberFormatException"));
                            }
                        }

                        {
                            String maxBitrateStr = sharedPrefGetString(sharedProperties, R.string.pref_trtc_video_quality_max_bitrate_key,
                                    R.string.pref_trtc_video_quality_max_bitrate_default);
                            try {
                                // The same one-value rule applies to the maximum. A preference max
                                // does not re-derive the start bitrate, so start may end up above
                                // max unless it is set too.
                                this.maxKbps = this.maxKbpsForVP9 = this.maxKbpsForH265 = ((maxBitrateStr.length() == 0) ? 0 : Integer.parseInt(maxBitrateStr));
                            } catch (NumberFormatException ne) {
                                TrtcLog.error("MediaConfig", String.format("%s:%s", maxBitrateStr, "NumberFormatException"));
                            }
                        }

                        {
                            String startBitrateStr = sharedPrefGetString(sharedProperties, R.string.pref_trtc_video_quality_start_bitrate_key,
                                    R.string.pref_trtc_video_quality_start_bitrate_default);
                            try {
                                // The start bitrate here replaces the one updateForCall derived
                                // from the table maximum.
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
         * Replaces every call field. Minimums go to 0, and each start is derived from its max. For
         * example, with max 1800 the start is 1800 * 100 / 100 = 1800.
         */
        private void updateForCall(int width, int height, String pppMode, int maxFps, int maxKbps, int maxKbpsForVP9, int maxKbpsForH265) {
            this.width = width;
            this.height = height;
            this.pppMode = pppMode;
            this.maxFps = maxFps;
            this.maxKbps = maxKbps;
            this.minKbps = 0;
            // Integer arithmetic rounds down. With a ratio below 100, odd results lose their
            // fraction.
            this.startKbps = maxKbps * START_BITRATE_RATIO / 100;
            this.maxKbpsForVP9 = maxKbpsForVP9;
            this.minKbpsForVP9 = 0;
            this.startKbpsForVP9 = maxKbpsForVP9 * START_BITRATE_RATIO / 100;
            this.maxKbpsForH265 = maxKbpsForH265;
            this.minKbpsForH265 = 0;
            this.startKbpsForH265 = maxKbpsForH265 * START_BITRATE_RATIO / 100;
        }

        /**
         * Touches only the three preview fields. Call fields keep whatever the last updateForCall
         * or preference override set.
         */
        private void updateForPreview(int previewWidth, int previewHeight, int previewMaxFps) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.previewMaxFps = previewMaxFps;
        }

        /**
         * Logs the allowed resolutions and every field. It only reads state.
         */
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
         * Always reads the HIGH level of the table, not the currently applied level. Preference
         * overrides are not reflected.
         */
        public int getHeightInHigh() {
            return videoQualityMetrics.getMetrics(VideoQuality.HIGH).height;
        }

        public int getMaxFps() {
            return maxFps;
        }

        /**
         * The HIGH level's frame rate from the table, for example 24 for the FHD entry.
         */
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

        /**
         * Like getHeightInHigh, this reads the table's HIGH width, for example 1920 for the FHD
         * entry.
         */
        public int getWidthInHigh() {
            return videoQualityMetrics.getMetrics(VideoQuality.HIGH).width;
        }
    }

    /**
     * Holds device settings worked out once from the rule tables, the XML config resource and
     * model checks. Building one also pushes the audio and codec choices into static WebRTC
     * setters. The override path can later change several fields, and setSharedPref(null) replaces
     * the whole object.
     */
    public class StaticVariables {

        /**
         * Codec key to allowed flag, using the keys "vp9", "h264", "h264hp" and "h265". A key that
         * is missing counts as not allowed.
         */
        private final HashMap<String, Boolean> allowedVideoCodecs = new HashMap<>();
        /**
         * Per-route audio maps with four entries each, for earpiece, speaker, Bluetooth and wired
         * headset. Output and input hold DeviceRoute ordinals. The others hold stream types,
         * sources, modes and sample rates.
         */
        private final HashMap<WebRtcAudioManager.AudioRoute, Integer>
                openslesRecordStreamTypeMap = new HashMap<>(),
                jniAudioRecordSourceTypeMap = new HashMap<>(),
                audioModeMap = new HashMap<>(),
                audioOutputMap = new HashMap<>(),
                audioInputMap = new HashMap<>(),
                openslesRecordSamplingRateMap = new HashMap<>();

        /**
         * 48000 unless the sample-rate black list gives another value. The override path may
         * replace it from preferences.
         */
        private int audioDefaultSampleRateHz;
        /**
         * 0 except for one model string that gets 100 ms.
         */
        private int ringbackToneDelayMs = 0;
        /**
         * True only when buffers are hardware accelerated and the API level is at least 18.
         */
        private boolean isCamera1CaptureToTexture;
        /**
         * A CameraDevice template constant used when Camera2 capture sessions are built.
         */
        private int camera2DeviceTemplate;
        private boolean preferExactlySameFps;
        /**
         * Always HIGH when constructed.
         */
        private VideoQuality cameraStartVideoQuality;
        private ArProcessor.Complexity visionComplexity;
        /**
         * -1 means no override. Only other values are passed to the codec classes.
         */
        private int hardCodedColorFormatForVideoEncoder;
        private int hardCodedColorFormatForVideoDecoder;
        /**
         * The AEC preset from the table. AecConfig's switch maps 1, 2 and 3 to presets, and 0 to
         * resource defaults.
         */
        private int aecConfigType;
        /**
         * -1 when the model is not in the stream-delay table.
         */
        private int aecSwStreamDelayMs;
        /**
         * Selects the transmit gain pair in AgcConfig. 0 means model checks or resource defaults
         * decide.
         */
        private int agcConfigType;
        /**
         * Collects the XML queries' comment texts, each preceded by "|". dump prints it.
         */
        private String comment = "";
        /**
         * Error texts from the XML queries, each prefixed with the setting it concerns, for
         * example "enableAR:<error>".
         */
        private final ArrayList<String> errors = new ArrayList<>();
        /**
         * Written into speech_proc as times_mic_float. It stays 1.0 unless a table supplies
         * another value.
         */
        private float micTimes = 1.0F;
        /**
         * From the audio-record parameter table. It is also passed to WebRtcAudioManager and
         * checked by NsConfig.
         */
        private boolean isDynamicAudioRecordParameterSupport;
        private boolean isOesTo2DTexConvertingUsedAlwaysInArProcessor;
        private int eglVideoCallRendererFps;
        /**
         * When true, the video JSON gets spatial_scaler false. Preferences can set it through
         * overrideMediaConfigWithSharedPref.
         */
        private boolean isSpatialScalerNotAllowed;
        /**
         * 1 for hardware-accelerated texture capture except on one platform string, otherwise 0.
         * It is written as roi_video_coding.
         */
        private int roiVideoCodingVersion;
        /**
         * Passed to WebRtcAudioManager.enableOpenSLES when constructed and again by the override
         * path. Seeded into preferences as device type 0 or 1.
         */
        private boolean isOpenSLESEnabled;
        private boolean enableCamera2API;
        private boolean enableAR;

        /**
         * Evaluates the device tables and XML queries once and sends the results to static WebRTC
         * setters, which changes state for the whole process. It relies on the enclosing
         * MediaConfig's final device fields being set already.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private StaticVariables() {
            // API level 18 is JELLY_BEAN_MR2. Below it, or without hardware-accelerated buffers,
            // texture capture is off.
            isCamera1CaptureToTexture = isVideoBufferHwAccelerated && (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2);

            // camera2 api
            enableCamera2API = (boolean) checkConstraints("Camera2 API Black List", "enableCamera2API", Boolean.TRUE);

            // These four model substrings use the preview template for Camera2 requests, and every
            // other model uses the record template.
            if (model.contains("LG-F500") || model.contains("LG-F600") || model.contains("LG-F700") || model.contains("LG-F800")) {
                camera2DeviceTemplate = CameraDevice.TEMPLATE_PREVIEW;
            } else {
                camera2DeviceTemplate = CameraDevice.TEMPLATE_RECORD;
            }

            // Below KitKat an exact frame rate is always preferred. From KitKat on, only two model
            // substrings turn the preference off, and the other branches all choose true.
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

            // The XML resource is parsed again before each query. The manufacturer, platform,
            // model, 64-bit flag, API level and buffer flag are passed as strings, with the
            // default value as the last argument.
            parser = XmlConfigParser.parse(context.getResources().getXml(R.xml.media_config));
            ret = parser.query("ar_config", XmlConfigParser.toArgs(
                    Build.MANUFACTURER, platform, model, String.valueOf(is64Bits), String.valueOf(apiLevel),
                    String.valueOf(isVideoBufferHwAccelerated)),
                    true);
            // The query result is unboxed as a boolean. If the query gives back a null "result",
            // unboxing throws NullPointerException.
            enableAR = (boolean) ret.get("result");
            // Each query's comment is appended after a "|", so the text builds up as
            // "|first|second".
            comment = comment + "|" + ret.get("comment");
            if (ret.get("error") != null) {
                errors.add(String.format("%s:%s", "enableAR", ret.get("error")));
            }

            parser = XmlConfigParser.parse(context.getResources().getXml(R.xml.media_config));
            ret = parser.query("vision.complexity_config", XmlConfigParser.toArgs(
                    Build.MANUFACTURER, platform, model, String.valueOf(is64Bits), String.valueOf(apiLevel),
                    String.valueOf(isVideoBufferHwAccelerated)),
                    ArProcessor.Complexity.NORMAL.ordinal());
            // The result is used as an ordinal into ArProcessor.Complexity. The default given to
            // the query is NORMAL's ordinal.
            visionComplexity = ArProcessor.Complexity.values()[(int) ret.get("result")];
            comment = comment + "|" + ret.get("comment");
            if (ret.get("error") != null) {
                errors.add(String.format("%s:%s", "visionComplexity", ret.get("error")));
            }

            // set webrtc wrapper

            if (platform.contains("mt6785")) {
                // For one platform string, H.265 width and height are aligned to 16 in the encoder
                // wrapper.
                MediaCodecVideoEncoder.enableCodecWidthHeightAlignmentForH265(16);
            }

            // Three model substrings get a fixed encoder color format. Every device keeps the
            // decoder at -1, meaning no override.
            if (model.contains("SHW-M440") || model.contains("LG-F160") || model.contains("IM-A840")) {
                hardCodedColorFormatForVideoEncoder = 21;
                hardCodedColorFormatForVideoDecoder = -1;
            } else {
                hardCodedColorFormatForVideoEncoder = -1;
                hardCodedColorFormatForVideoDecoder = -1;
            }

            // Only values other than -1 reach the codec classes, so unlisted devices never call
            // these setters.
            if (hardCodedColorFormatForVideoEncoder != -1) {
                MediaCodecVideoEncoder.setHardCodedColorFormat(hardCodedColorFormatForVideoEncoder);
            }
            if (hardCodedColorFormatForVideoDecoder != -1) {
                MediaCodecVideoDecoder.setHardCodedColorFormat(hardCodedColorFormatForVideoDecoder);
            }

            // video codec
            allowedVideoCodecs.put("vp9", true);
            allowedVideoCodecs.put("h264", true);
            // VP9, H.264 baseline and H.265 are always allowed here. High profile depends on the
            // black list, which defaults to true.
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
            // Each route is looked up separately with default 4, so a table entry can change one
            // route and leave the others alone.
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
            // Each route's source defaults to VOICE_COMMUNICATION when the model is not listed.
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
            // Each route's mode defaults to MODE_IN_COMMUNICATION.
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
            // Stored as DeviceRoute ordinals, with BOTH's ordinal as the default, and turned back
            // into enum values when applied below.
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
            // The microphone-side table uses the same audioModeWhen* result keys as the
            // speaker-side table, but is kept in a separate map.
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
            // Each route defaults to the already resolved default rate. A model set to 44100 in
            // the default-rate list therefore also gets 44100 on any route that the sampling table
            // does not name.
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
            // -1 is the value when the model is missing from the delay table. AecConfig passes it
            // on unchanged.
            aecSwStreamDelayMs = (int) checkConstraints("SW AEC Stream Delay", "aecSwStreamDelayMs", -1);
            // 0 when unlisted. AgcConfig then falls back to its model checks or resource defaults.
            agcConfigType = (int) checkConstraints("AGC Configuration Type", "agcConfigType", 0);

            // Device Mic Amplifier Times
            micTimes = (float) checkConstraints("Device Mic Amplifier Times", "micTimes", 1.0F);

            // call static setter
            WebRtcAudioManager.setDynamicAudioRecordParameterSupport(isDynamicAudioRecordParameterSupport);

            // Black-listed models turn OpenSLES off here. This is the value that
            // checkAvailOpenSLESForLgDevice later starts from.
            isOpenSLESEnabled = (boolean) checkConstraints("OpenSLES Black List", "isOpenSLESEnabled", true);
            WebRtcAudioManager.enableOpenSLES(isOpenSLESEnabled);

            // Each call sets one route, so the HashMap's iteration order does not change the
            // outcome.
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
                // The stored int is turned back into a DeviceRoute by ordinal, so every table
                // value must be a valid ordinal of that enum.
                WebRtcAudioManager.setAudioOutput(key, WebRtcAudioManager.DeviceRoute.values()[audioOutputMap.get(key)]);
            }

            for (WebRtcAudioManager.AudioRoute key : audioInputMap.keySet()) {
                WebRtcAudioManager.setAudioInput(key, WebRtcAudioManager.DeviceRoute.values()[audioInputMap.get(key)]);
            }

            // Route recording rates are sent after the other route settings. The process-wide
            // default rate follows right after.
            for (WebRtcAudioManager.AudioRoute key : openslesRecordSamplingRateMap.keySet()) {
                WebRtcAudioManager.setOpenSLESRecorderSamplingRate(key, openslesRecordSamplingRateMap.get(key));
            }

            // Default Sample Rate / Dynamic Audio Device IO Control
            WebRtcAudioUtils.setDefaultSampleRateHz(audioDefaultSampleRateHz);
            // The setter is called only when the table says true. These calls never switch the
            // static flag back off, even when a later rebuild finds no match.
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

            // True only for one model substring with AR enabled, so turning AR off also turns this
            // off.
            isOesTo2DTexConvertingUsedAlwaysInArProcessor =
                    (model.contains("IM-A870") && enableAR);

            // specific device setting for video call renderer fps : LG-F500 ~ LG-F800
            if (model.contains("LG-F500") || model.contains("LG-F600") || model.contains("LG-F700") || model.contains("LG-F800")) {
                // These four model substrings render video at 15 fps, and every other model at 24.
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

            // ROI coding needs hardware-accelerated buffers and camera1 texture capture, and one
            // platform string is excluded even then.
            if (isVideoBufferHwAccelerated && isCamera1CaptureToTexture) {
                if (platform.contains("mt6785")) {
                    roiVideoCodingVersion = 0;
                } else {
                    roiVideoCodingVersion = 1;
                }
            } else {
                roiVideoCodingVersion = 0;
            }

            // Only this model substring delays the ringback tone. All others keep the field's
            // initial 0.
            if (model.contains("SM-G720")) {
                ringbackToneDelayMs = 100;
            }
        }
        private CameraPostProcessor.CropRegion cameraPostProcessorParams;
        /**
         * The network QoS report threshold in bits per second. A fresh instance has 250000, and no
         * shown code changes it.
         */
        private int networkQOSReportThresHoldBps = 250000;

        /**
         * Logs the ABI lists, device facts and every stored setting. Errors from the XML queries
         * are logged at error level, each with its index.
         */
        void dump() {

            TrtcLog.info("MediaConfig", "============= MediaConfig Static Variables =============");
            TrtcLog.info("MediaConfig", "CPU_ABI: " + Build.CPU_ABI);
            TrtcLog.info("MediaConfig", "CPU_ABI2: " + Build.CPU_ABI2);
            TrtcLog.info("MediaConfig", "OS.ARCH: " + System.getProperty("os.arch"));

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

            // Numbers the collected errors from 0 in the order the queries ran.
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
         * Checked again on every call. It needs hardware-accelerated buffers, no Camera2
         * black-list hit, and Camera2Enumerator support for this context.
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
         * A missing key gives false, so misspelled codec names report not allowed instead of
         * throwing.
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
         * Never returns LOWEST or EXPERIMENT. NORMAL, and any other value that reaches the
         * default, maps to NORMAL.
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
         * LOW and NORMAL give NORMAL voice, and HIGH and HIGHEST both give HIGHEST.
         * VoiceQuality.HIGH is never produced here.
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

    /**
     * The five quality levels read from the VideoQuality table. A fresh instance has zero sizes,
     * rates and bitrates and null PPP modes until jsonObjectToInstance fills it.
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
         * Returns the stored Metrics object itself, not a copy. LOWEST is also the result for
         * EXPERIMENT, which update handles before calling this.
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

                default:
                    metrics = LOWEST;
                    break;
            }

            // Without hardware-accelerated buffers the PPP mode is cleared on the stored object.
            // The change is permanent for this instance, and getHeightInHigh and similar readers
            // see it too.
            if (!isVideoBufferHwAccelerated) {
                metrics.pppMode = null;
            }

            return metrics;
        }
    }
}
