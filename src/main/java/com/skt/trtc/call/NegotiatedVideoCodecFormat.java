/*
 * Reads video settings from an fmtp string of key=value entries and keeps them for the call. The
 * constructor starts from defaults of 1280x720, 24 fps, and bitrates of 1000 max, 200 min and 1000
 * start. Each default is replaced by the first matching entry found anywhere in the string, so
 * keys may come in any order and later duplicates are ignored. A key that is absent leaves its
 * default. Each parsed value is logged, then the full result. getQuality turns the quality text
 * into a MediaConfig.VideoQuality.
 */
package com.skt.trtc.call;

import com.skt.trtc.MediaConfig;
import com.skt.trtc.TrtcLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NegotiatedVideoCodecFormat {
    private String quality = "normal";   // highest | high | normal | low | lowest
    private int maxBitrate = 1000;
    private int minBitrate = 200;
    private int startBitrate = 1000;
    private int width = 1280;
    private int height = 720;
    private int maxFps = 24;
    private String pppMode = "";
    private int roiVideoCoding = 0;
    private int landscapeMode = 0;

    /**
     * Stored as given; it is not checked or changed.
     */
    private final String codecName;

    /**
     * Example: "trtc-max-br=2000;t-w=640;t-h=480" gives maxBitrate 2000 and 640x480, while every
     * other field keeps its default.
     */
    public NegotiatedVideoCodecFormat(int peerProtoVer, String codecName, String fmtp)
    {
        this.codecName = codecName;

        // quality
        {
            final Pattern pattern;
            Matcher matcher;

            // \w+ takes letters, digits and underscores and stops at ';', so
            // "trtc-quality=high;x=1" captures "high". The trailing ';' is optional, so the last
            // entry in the string matches too.
            pattern = Pattern.compile("trtc-quality=(\\w+);?");
            matcher = pattern.matcher(fmtp);
            if (matcher.find() && matcher.groupCount() == 1) {
                String qualityStr = matcher.group(1);
                if (qualityStr != null) {
                    // With peerProtoVer 0, only "low" or "normal" is accepted; e.g. "high" from
                    // such a peer is logged and quality stays "normal". Any other version accepts
                    // any word, even one getQuality does not know.
                    if (peerProtoVer != 0 || qualityStr.equals("low") || qualityStr.equals("normal")) {
                        quality = qualityStr;
                    }
                    else
                        TrtcLog.info("call.NegotiatedVideoCodecFormat", "For peerProtoVer= " + peerProtoVer + ", inappropriate quality '" + qualityStr + "' --> 'normal'");
                    TrtcLog.info("call.NegotiatedVideoCodecFormat", "trtc-quality=" + quality);
                }
            }
        }

        // maxBitrate
        {
            final Pattern pattern;
            Matcher matcher;

            // The captures are digits only, but a value beyond int range, such as eleven digits,
            // makes Integer.valueOf throw NumberFormatException out of the constructor. The same
            // holds for every numeric key below.
            pattern = Pattern.compile("trtc-max-br=(\\d+);?");
            matcher = pattern.matcher(fmtp);
            if (matcher.find() && matcher.groupCount() == 1) {
                String maxBitrateStr = matcher.group(1);
                if (maxBitrateStr != null) {
                    maxBitrate = Integer.valueOf(maxBitrateStr);
                    TrtcLog.info("call.NegotiatedVideoCodecFormat", "trtc-max-br=" + maxBitrate);
                }
            }
        }

        // minBitrate
        {
            final Pattern pattern;
            Matcher matcher;

            // Values are taken as sent: nothing checks that min is at most max, or that start lies
            // between them.
            pattern = Pattern.compile("trtc-min-br=(\\d+);?");
            matcher = pattern.matcher(fmtp);
            if (matcher.find() && matcher.groupCount() == 1) {
                String minBitrateStr = matcher.group(1);
                if (minBitrateStr != null) {
                    minBitrate = Integer.valueOf(minBitrateStr);
                    TrtcLog.info("call.NegotiatedVideoCodecFormat", "trtc-min-br=" + minBitrate);
                }
            }
        }

        // startBitrate
        {
            final Pattern pattern;
            Matcher matcher;

            pattern = Pattern.compile("trtc-start-br=(\\d+);?");
            matcher = pattern.matcher(fmtp);
            if (matcher.find() && matcher.groupCount() == 1) {
                String startBitrateStr = matcher.group(1);
                if (startBitrateStr != null) {
                    startBitrate = Integer.valueOf(startBitrateStr);
                    TrtcLog.info("call.NegotiatedVideoCodecFormat", "trtc-start-br=" + startBitrate);
                }
            }
        }

        // width
        {
            final Pattern pattern;
            Matcher matcher;

            // Width and height are parsed independently, so a string giving only t-w=640 yields
            // 640x720.
            pattern = Pattern.compile("t-w=(\\d+);?");
            matcher = pattern.matcher(fmtp);
            if (matcher.find() && matcher.groupCount() == 1) {
                String widthStr = matcher.group(1);
                if (widthStr != null) {
                    width = Integer.valueOf(widthStr);
                    TrtcLog.info("call.NegotiatedVideoCodecFormat", "t-w=" + width);
                }
            }
        }

        // height
        {
            final Pattern pattern;
            Matcher matcher;

            pattern = Pattern.compile("t-h=(\\d+);?");
            matcher = pattern.matcher(fmtp);
            if (matcher.find() && matcher.groupCount() == 1) {
                String heightStr = matcher.group(1);
                if (heightStr != null) {
                    height = Integer.valueOf(heightStr);
                    TrtcLog.info("call.NegotiatedVideoCodecFormat", "t-h=" + height);
                }
            }
        }

        // maxFps
        {
            final Pattern pattern;
            Matcher matcher;

            // For example, trtc-max-fps=30 replaces the default of 24.
            pattern = Pattern.compile("trtc-max-fps=(\\d+);?");
            matcher = pattern.matcher(fmtp);
            if (matcher.find() && matcher.groupCount() == 1) {
                String maxFpsStr = matcher.group(1);
                if (maxFpsStr != null) {
                    maxFps = Integer.valueOf(maxFpsStr);
                    TrtcLog.info("call.NegotiatedVideoCodecFormat", "trtc-max-fps=" + maxFps);
                }
            }
        }

        // pppMode
        {
            final Pattern pattern;
            Matcher matcher;

            // Unlike the numeric keys, the mode can be any word; it stays empty when the key is
            // absent.
            pattern = Pattern.compile("trtc-ppp-mode=(\\w+);?");
            matcher = pattern.matcher(fmtp);
            if (matcher.find() && matcher.groupCount() == 1) {
                String mode = matcher.group(1);
                if (mode != null) {
                    pppMode = mode;
                    TrtcLog.info("call.NegotiatedVideoCodecFormat", "trtc-ppp-mode=" + pppMode);
                }
            }
        }

        // roiVideoCoding (ROI video coding)
        {
            final Pattern pattern;
            Matcher matcher;

            // Stored as the raw integer; no range is enforced.
            pattern = Pattern.compile("trtc-roivc=(\\d+);?");
            matcher = pattern.matcher(fmtp);
            if (matcher.find() && matcher.groupCount() == 1) {
                String roivcStr = matcher.group(1);
                if (roivcStr != null) {
                    roiVideoCoding = Integer.valueOf(roivcStr);
                    TrtcLog.info("call.NegotiatedVideoCodecFormat", "trtc-roivc=" + roiVideoCoding);
                }
            }
        }

        // landscapeMode
        {
            final Pattern pattern;
            Matcher matcher;

            pattern = Pattern.compile("trtc-landscape-mode=(\\d+);?");
            matcher = pattern.matcher(fmtp);
            if (matcher.find() && matcher.groupCount() == 1) {
                String str = matcher.group(1);
                if (str != null) {
                    landscapeMode = Integer.valueOf(str);
                    TrtcLog.info("call.NegotiatedVideoCodecFormat", "trtc-landscape-mode=" + landscapeMode);
                }
            }
        }

        // The summary logs the final values, defaults included, after all keys are parsed.
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "========== Negotiated Video Codec Format ==========");
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "codecName= " + codecName);
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "quality= " + quality);
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "maxBitrate= " + maxBitrate);
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "minBitrate= " + minBitrate);
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "startBitrate= " + startBitrate);
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "width= " + width);
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "height= " + height);
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "maxFps= " + maxFps);
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "pppMode= " + pppMode);
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "roiVideoCoding= " + roiVideoCoding);
        TrtcLog.info("call.NegotiatedVideoCodecFormat", "landscapeMode=" + landscapeMode);
    }

    public String getCodecName() {
        return codecName;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public int getMaxFps() {
        return maxFps;
    }

    /**
     * Empty unless the fmtp carried trtc-ppp-mode.
     */
    public String getPppMode() { return pppMode; }

    public int getRoiVideoCoding() { return roiVideoCoding; }

    /**
     * The match is exact and case-sensitive on the five names, so "High" or "medium" falls through
     * to NORMAL.
     */
    public MediaConfig.VideoQuality getQuality() {
        if (quality != null) {
            if (quality.equals("highest")) {
                return MediaConfig.VideoQuality.HIGHEST;
            } else if (quality.equals("high")) {
                return MediaConfig.VideoQuality.HIGH;
            } else if (quality.equals("normal")) {
                return MediaConfig.VideoQuality.NORMAL;
            } else if (quality.equals("low")) {
                return MediaConfig.VideoQuality.LOW;
            } else if (quality.equals("lowest")) {
                return MediaConfig.VideoQuality.LOWEST;
            }
        }
        return MediaConfig.VideoQuality.NORMAL;
    }

    public int getWidth() {
        return width;
    }
}
