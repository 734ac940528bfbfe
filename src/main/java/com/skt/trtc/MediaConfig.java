package com.skt.trtc;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-device media settings. The tables in CONSTRAINTS are static, shared by every instance, and
 * filled once when the class is initialized.
 */
public class MediaConfig {
    /**
     * Codec keys are lower case, and "h264hp" is a key of its own, distinct from "h264".
     */
    public static final String VIDEO_CODEC_KEY_H264 = "h264";
    public static final String VIDEO_CODEC_KEY_H264HP = "h264hp";
    public static final String VIDEO_CODEC_KEY_VP9 = "vp9";
    public static final String VIDEO_CODEC_KEY_H265 = "h265";
    /**
     * These strings are width, a lower-case "x", then height. The same text appears as
     * allowedVideoResolutions values in the VideoQuality table, so both must keep the same form.
     * 1280x720 is 921,600 pixels; 1920x1080 is 2,073,600, or 2.25 times that; 2560x1440 is
     * 3,686,400, or 4 times.
     */
    private static final String VIDEO_RESOLUTION_STRING_HD = "1280x720";
    private static final String VIDEO_RESOLUTION_STRING_FHD = "1920x1080";
    private static final String VIDEO_RESOLUTION_STRING_QHD = "2560x1440";

    private static final boolean GROUP_CALL_MODE = true;

    private String trtcConfigInJson = null;

    private static final String LOG_TAG = MediaConfig.class.getSimpleName();
    /**
     * Keyed by table name; each value is an array of JSON object strings. put replaces any value
     * already under that key, so reusing a table name drops the earlier table without notice.
     * ConcurrentHashMap throws NullPointerException for a null key or value. It guards the map
     * itself, not the slots of the arrays stored in it.
     */
    private static final ConcurrentHashMap<String, String[]> CONSTRAINTS = new ConcurrentHashMap<>();
    
    /**
     * Holds exact substrings to look for in SDP text. It is filled only by the second static
     * block, and the ArrayList has no locking of its own.
     */
    private static final ArrayList<String> UNIQUE_SDP_KEYWORDS_TO_DETECT_IF_AMR_MULTI_FRAME_DECODING_IS_POSSIBLE =
        new ArrayList<String>();

    /**
     * These fields are final, so every constructor must assign each of them exactly once.
     */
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

    private HashMap<String,Boolean> allowedVideoResolutions;
    private VideoQualityVariables videoQualityVariables;

    private final Context context;
    private SharedPreferences sharedPref = null;

    private boolean isSettingWritten = false;

    private StaticVariables staticVariables;

    static {
        // Device-specific constraint tables; each entry is matched against the device by its "comparekey".
        String[] codeLists;

        // Each string is one JSON object. "comparekey" names which of the object's own keys to
        // compare, that key holds the device value, and one or more setting keys follow. "comment"
        // carries no setting. Several model values list models separated by commas with no spaces.
        // Compare keys ending in "<=>" take a bare value, "*", or a value starting with "<" or
        // "<=", such as "<18", "<=exynos4" or "<mt6735". A class is initialized once, so these
        // puts run once.
        CONSTRAINTS.put("Camera2 API Black List",new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-A600N\", \"enableCamera2API\": false, \"comment\": \"Camera2 API 사용시 밝기 및 white balance가 심하게 적용되는 문제가 발생함.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-J727,SM-J737\", \"enableCamera2API\": false, \"comment\": \"Camera2 API 사용시 영상이 좌우로 늘어져 보이는 문제가 있음.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N920\", \"enableCamera2API\": false, \"comment\": \"Camera2 API 사용시 카메라 전환 직후 화면을 끄면 오동작하는 문제가 있음. (TPDEV-24189)\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"IM-100\", \"enableCamera2API\": false, \"comment\": \"Camera2 API 사용시 간헐적으로 internal error가 발생하는 문제가 있음. (TPDEV-24339)\"}"
        });

        // codeLists is a local used only to build this one table. Some entries carry
        // "ro.board.platform<=>" beside a "ro.product.model" compare key; others compare on the
        // platform alone. Every entry sets enableH264HP to false.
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
        CONSTRAINTS.put("H.264 High Profile Black List", codeLists);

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

        // Entries mix "ro.board.platform<=>" and "ro.product.board<=>" as compare keys. Board
        // values appear in upper case in some entries and lower case in others, as written. The
        // comma after the last string is legal in Java and adds no empty element.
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

        // Both entries set isSSSAllowed to false.
        CONSTRAINTS.put("SSS Mode Black List", new String[]{
                "{\"comparekey\": \"ro.product.board<=>\", \"ro.product.board<=>\": \"<=mt6735\", \"isSSSAllowed\": false, \"comment\": \"Decoder에서 지원 불가\"}",
                "{\"comparekey\": \"ro.product.board<=>\", \"ro.product.board<=>\": \"msm8992\", \"isSSSAllowed\": false, \"comment\": \"Decoder에서 지원 불가 (LG-F500, LG-F600)\"}",
        });

        // One model per entry; every entry sets isOpenSLESEnabled to false.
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

        // The same three model groups, grouped the same way, appear in this table and in the
        // stream type, source type, audio mode, sampling rate, AEC type and both dynamic IO
        // control tables. Each table is a separate entry in CONSTRAINTS, so a group added here is
        // not added to the others.
        CONSTRAINTS.put("Audio Record Parameters Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"support\": true, \"comment\": \"MODE_NORMAL, GENERIC, VOICE_RECOGNITION 등으로 동적으로 OpenSLES Recorder를 재설정하는 로직 필요.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"support\": true, \"comment\": \"MODE_NORMAL, GENERIC, VOICE_RECOGNITION 등으로 동적으로 OpenSLES Recorder를 재설정하는 로직 필요.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"support\": true, \"comment\": \"MODE_NORMAL, GENERIC, VOICE_RECOGNITION 등으로 동적으로 OpenSLES Recorder를 재설정하는 로직 필요.\"}",
        });

        // All three groups use 4 for earpiece, Bluetooth and wired headset and 1 for speaker; only
        // the speaker route differs.
        CONSTRAINTS.put("OpenSLES Stream Type Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"openslesRecordStreamTypeWhenEarpiece\": 4, \"openslesRecordStreamTypeWhenSpeaker\": 1, \"openslesRecordStreamTypeWhenBluetooth\": 4, \"openslesRecordStreamTypeWhenWiredHeadset\": 4, \"comment\": \"MODE_NORMAL, Speaker/GENERIC, Non-speaker/VOICE_RECOGNITION을 AEC3로 컨트롤\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"openslesRecordStreamTypeWhenEarpiece\": 4, \"openslesRecordStreamTypeWhenSpeaker\": 1, \"openslesRecordStreamTypeWhenBluetooth\": 4, \"openslesRecordStreamTypeWhenWiredHeadset\": 4, \"comment\": \"GENERIC\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"openslesRecordStreamTypeWhenEarpiece\": 4, \"openslesRecordStreamTypeWhenSpeaker\": 1, \"openslesRecordStreamTypeWhenBluetooth\": 4, \"openslesRecordStreamTypeWhenWiredHeadset\": 4, \"comment\": \"GENERIC\"}",
        });

        // Earpiece, Bluetooth and wired headset get 7 for all three groups, and speaker gets 6.
        // The earpiece key in this table is spelled "jniAudioRecordSourceTypeWhenEarpice", unlike
        // the "...WhenEarpiece" keys elsewhere. A lookup by name has to use this exact spelling.
        CONSTRAINTS.put("JNI AudioRecord Source Type Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"jniAudioRecordSourceTypeWhenEarpice\": 7, \"jniAudioRecordSourceTypeWhenSpeaker\": 6, \"jniAudioRecordSourceTypeWhenBluetooth\": 7, \"jniAudioRecordSourceTypeWhenWiredHeadset\": 7, \"comment\": \"MODE_NORMAL, VOICE_RECOGNITION를 AEC3로 컨트롤\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"jniAudioRecordSourceTypeWhenEarpice\": 7, \"jniAudioRecordSourceTypeWhenSpeaker\": 6, \"jniAudioRecordSourceTypeWhenBluetooth\": 7, \"jniAudioRecordSourceTypeWhenWiredHeadset\": 7, \"comment\": \"VOICE_RECOGNITION\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"jniAudioRecordSourceTypeWhenEarpice\": 7, \"jniAudioRecordSourceTypeWhenSpeaker\": 6, \"jniAudioRecordSourceTypeWhenBluetooth\": 7, \"jniAudioRecordSourceTypeWhenWiredHeadset\": 7, \"comment\": \"VOICE_RECOGNITION\"}",
        });

        // Every route gets 3 except speaker, which gets 0. The same four audioModeWhen* key names
        // are reused with other values in the Device Speaker and Device Mic tables. So the table
        // name, not the key, gives each value its meaning.
        CONSTRAINTS.put("Audio Mode Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"audioModeWhenEarpiece\": 3, \"audioModeWhenSpeaker\": 0, \"audioModeWhenBluetooth\": 3, \"audioModeWhenWiredHeadset\": 3, \"comment\": \"MODE_NORMAL, VOICE_RECOGNITION를 AEC3로 컨트롤\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"audioModeWhenEarpiece\": 3, \"audioModeWhenSpeaker\": 0, \"audioModeWhenBluetooth\": 3, \"audioModeWhenWiredHeadset\": 3, \"comment\": \"MODE_NORMAL\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"audioModeWhenEarpiece\": 3, \"audioModeWhenSpeaker\": 0, \"audioModeWhenBluetooth\": 3, \"audioModeWhenWiredHeadset\": 3, \"comment\": \"MODE_NORMAL\"}",
        });

        // Rates are in Hz: 48000 for earpiece, Bluetooth and wired headset, and 44100 for speaker.
        // The comments tie the 44100 choice to missing or very low mic input at 48000.
        CONSTRAINTS.put("OpenSLES Sampling Rate Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"openslesRecordSamplingRateWhenEarpiece\": 48000, \"openslesRecordSamplingRateWhenSpeaker\": 44100, \"openslesRecordSamplingRateWhenBluetooth\": 48000, \"openslesRecordSamplingRateWhenWiredHeadset\": 48000, \"comment\": \"USB-C 이어폰 사용시 마이크 입력값이 안올라오는 문제가 있음. 44100 으로 설정함\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"openslesRecordSamplingRateWhenEarpiece\": 48000, \"openslesRecordSamplingRateWhenSpeaker\": 44100, \"openslesRecordSamplingRateWhenBluetooth\": 48000, \"openslesRecordSamplingRateWhenWiredHeadset\": 48000, \"comment\": \"48000 사용시 Mic Volume이 매우 작게 올라오는 문제가 있어 44100으로 설정함 \"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"openslesRecordSamplingRateWhenEarpiece\": 48000, \"openslesRecordSamplingRateWhenSpeaker\": 44100, \"openslesRecordSamplingRateWhenBluetooth\": 48000, \"openslesRecordSamplingRateWhenWiredHeadset\": 48000, \"comment\": \"48000 사용시 Mic Volume이 매우 작게 올라오는 문제가 있어 44100으로 설정함 \"}",
        });

        // All three groups use aecConfigType 3.
        CONSTRAINTS.put("AEC Configuration Type", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"aecConfigType\": 3, \"comment\": \"SW AEC3 사용.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"aecConfigType\": 3, \"comment\": \"SW AEC3 사용.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"aecConfigType\": 3, \"comment\": \"SW AEC3 사용.\"}",
        });

        // Five model groups each get their own agcConfigType, from 1 to 5. The group listed first
        // in the other audio tables is third here, and two groups in this table appear in no other
        // table.
        CONSTRAINTS.put("AGC Configuration Type", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"agcConfigType\": 1, \"comment\": \"SW AGC 레벨 조정\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"agcConfigType\": 2, \"comment\": \"SW AGC 레벨 조정\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"agcConfigType\": 3, \"comment\": \"SW AGC 레벨 조정\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G991,SM-G996,SM-G998\", \"agcConfigType\": 4, \"comment\": \"SW AGC 레벨 조정\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-A716\", \"agcConfigType\": 5, \"comment\": \"SW AGC 레벨 조정\"}",
        });

        // Delays are in milliseconds, ranging from 170 to 220. Each comment repeats its value as
        // stream_delay_ms, so change both together. These model groups appear in no other table.
        CONSTRAINTS.put("SW AEC Stream Delay", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G950,SM-G955,SM-N950\", \"aecSwStreamDelayMs\": 210, \"comment\": \"stream_delay_ms=210\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G960,SM-G965,SM-N960\", \"aecSwStreamDelayMs\": 170, \"comment\": \"stream_delay_ms=170\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G970\", \"aecSwStreamDelayMs\": 220, \"comment\": \"stream_delay_ms=220\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G973,SM-G975\", \"aecSwStreamDelayMs\": 200, \"comment\": \"stream_delay_ms=200\"}",
        });

        // The value is a rate in Hz, or 0. The entries set to 0 are the ones whose comment says
        // 48000 is not supported; one entry uses 44100 instead.
        CONSTRAINTS.put("WebRtcAudioUtils.setDefaultSampleRateHz Black-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"LG-F160\", \"WebRtcAudioUtils.setDefaultSampleRateHz\": 0, \"comment\": \"48000 not supported. ex. LG-F160LV\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"IM-A840\", \"WebRtcAudioUtils.setDefaultSampleRateHz\": 0, \"comment\": \"48000 not supported\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"Nexus 6P\", \"WebRtcAudioUtils.setDefaultSampleRateHz\": 44100, \"comment\": \"48000로 설정하면 특정 블루투스에서 마이크 입력이 안되는 문제가 있음. 44100로 설정하면 문제 없음.\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SHW-M440,GT-I9300,SHV-E210,SHV-E250,GT-N7100\", \"WebRtcAudioUtils.setDefaultSampleRateHz\": 0, \"comment\": \"48000 not supported\"}",
        });

        // All three groups are set to true; the comments say this applies to the speaker only.
        CONSTRAINTS.put("WebRtcAudioUtils.setDynamicAudioDeviceIOControl", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"WebRtcAudioUtils.setDynamicAudioDeviceIOControl\": true, \"comment\": \"Speaker Only\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"WebRtcAudioUtils.setDynamicAudioDeviceIOControl\": true, \"comment\": \"Speaker Only\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"WebRtcAudioUtils.setDynamicAudioDeviceIOControl\": true, \"comment\": \"Speaker Only\"}",
        });

        // Only the first group is true. The other two are listed with false, so they have an
        // explicit entry rather than none.
        CONSTRAINTS.put("WebRtcAudioUtils.setReverseDynamicAudioDeviceIOControl", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"WebRtcAudioUtils.setReverseDynamicAudioDeviceIOControl\": true, \"comment\": \"Speaker Rotation On\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"WebRtcAudioUtils.setReverseDynamicAudioDeviceIOControl\": false, \"comment\": \"Speaker Rotation Off\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"WebRtcAudioUtils.setReverseDynamicAudioDeviceIOControl\": false, \"comment\": \"Speaker Rotation Off\"}",
        });

        // The speaker value is 2 for the first group and 1 for the other two; every other route is
        // 0.
        CONSTRAINTS.put("Device Speaker Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977,SM-N971,SM-N976\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 2, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker 일 때는 Right만, 그렇지 않을 때는 Both, SM-F907은 MODE_IN_COMMUNICATION 이기에 LR rotation control 안됨!\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 1, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker/Right (아래), Non-Speaker/Both\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 1, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker/Right (아래), Non-Speaker/Both\"}",
        });

        // The first model group of the other audio tables is split into two entries here because
        // their speaker values differ, 1 and 2. The remaining groups match the grouping used
        // elsewhere.
        CONSTRAINTS.put("Device Mic Control-List", new String[]{
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G977\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 1, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker 일 때는 Left만(Left가 위쪽), 그렇지 않을 때는 Both\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N971,SM-N976\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 2, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker 일 때는 Left만(Left가 아래쪽), 그렇지 않을 때는 Both\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-G981,SM-G986,SM-G988\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 1, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker/Left (위), Non-Speaker/Both\"}",
                "{\"comparekey\": \"ro.product.model\", \"ro.product.model\": \"SM-N981,SM-N986\", \"audioModeWhenEarpiece\": 0, \"audioModeWhenSpeaker\": 1, \"audioModeWhenBluetooth\": 0, \"audioModeWhenWiredHeadset\": 0, \"comment\": \"Speaker/Left (위), Non-Speaker/Both\"}",
        });

    }

    static {
        // This keyword spans two SDP lines joined by CRLF, the line ending SDP uses. It is found
        // only where "b=RR:2500" is followed on the very next line by "a=ptime:20". An SDP using
        // bare LF, or with those two lines in another order, does not contain it. This block runs
        // after the constraint block, in source order, during class initialization.
        UNIQUE_SDP_KEYWORDS_TO_DETECT_IF_AMR_MULTI_FRAME_DECODING_IS_POSSIBLE.add("b=RR:2500\r\na=ptime:20");
    }

}
