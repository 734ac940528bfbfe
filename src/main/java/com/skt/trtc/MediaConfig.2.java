package com.skt.trtc;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class MediaConfig {
  /**
   * Rule lists keyed by setting type; each entry is one JSON rule string, and order matters
   * because the first matching rule wins. The map is static, so every MediaConfig instance reads
   * the same rules.
   */
  private static final ConcurrentHashMap<String, String[]> CONSTRAINTS = new ConcurrentHashMap<>();

  protected MediaConfig(Context context) {
    this.context = context;
    this.apiLevel = android.os.Build.VERSION.SDK_INT;

    this.model = android.os.Build.MODEL;
    this.board = android.os.Build.BOARD;
    // Board and platform are each split into a lowercase letter part and a numeric part, so rules
    // can compare levels within one chip family.
    this.boardType = getPlatformType(this.board);
    this.boardLevel = getPlatformLevel(this.board);

    // May be null if the reflective lookup fails; getPlatformType then gives "None" and
    // getPlatformLevel gives Integer.MAX_VALUE.
    this.platform = SystemProperties_get("ro.board.platform");
    this.platformType = getPlatformType(this.platform);
    this.platformLevel = getPlatformLevel(this.platform);

    if (apiLevel >= 21) {
      // Arrays.toString never returns an empty string (an empty array gives "[]"), so the result
      // rests on contains("64"), e.g. "[arm64-v8a]".
      String abis = Arrays.toString(android.os.Build.SUPPORTED_64_BIT_ABIS);
      this.is64Bits = !abis.isEmpty() && abis.contains("64");
    } else {
      this.is64Bits = System.getProperty("os.arch").contains("64");
    }

    // Substring match, so any model string containing one of these codes loses
    // hardware-accelerated video buffers.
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

    // Created last; checkAvailOpenSLESForLgDevice reads isOpenSLESEnabled from it.
    this.staticVariables = new MediaConfig.StaticVariables();
  }

  /**
   * Reads a system property through reflection on a class the public SDK does not expose. Returns
   * null when the class or method cannot be reached or the call fails.
   */
  public static String SystemProperties_get(String key) {
    String value = null;
    try{
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class, String.class);
      // get is static, so the receiver passed to invoke is ignored.
      value = (String) (get.invoke(c, key, null ));
    } catch (NoClassDefFoundError e){
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  /**
   * Starts from the stored OpenSLES flag and may only turn it off, never on. For the listed LG
   * models the flag is always pushed to WebRtcAudioManager. For other models it is pushed only
   * when the default sample rate is 48000.
   */
  private void checkAvailOpenSLESForLgDevice() {
    boolean enableOpenSLES = this.staticVariables.isOpenSLESEnabled;
    if (this.model.contains("LG-F700")
        || this.model.contains("LGM-G600")
        || this.model.contains("LG-F800")
        || this.model.contains("LGM-V300")) {
      // Exact match on the release string, so "8.0" or "8.0.1" does not take this path.
      if (TextUtils.equals("8.0.0", android.os.Build.VERSION.RELEASE)) {
        AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        String parameter = audioManager.getParameters("MABL_CurLevel");
        if (TextUtils.equals("on", parameter)) {
          TrtcLog.d("MediaConfig", "MABL_CurLevel: " + parameter);
          TrtcLog.getInstance().log("MediaConfig", "Due to MABL_CurLevel(on), change opensles to java-audiotrack!");

          enableOpenSLES = false;
        }
      }

      WebRtcAudioManager.enableOpenSLES(enableOpenSLES);
    } else {
      if (WebRtcAudioUtils.getDefaultSampleRateHz() == 48000) {
        String trace = String.format("Due to %s and os-version(%s) and samplingrate(%s), change opensles to java-audiotrack!",
          this.model,
          android.os.Build.VERSION.RELEASE,
          WebRtcAudioUtils.getDefaultSampleRateHz());
        if (this.model.contains("LG-F700")) {
          if (TextUtils.equals("6.0.1", android.os.Build.VERSION.RELEASE)) {
            TrtcLog.d("MediaConfig", trace);
            TrtcLog.getInstance().log("MediaConfig", trace);

            enableOpenSLES = false;
          }
        }

        WebRtcAudioManager.enableOpenSLES(enableOpenSLES);
      }
    }
  }

  /**
   * Returns the value from the first rule for this type whose condition matches, or defaultValue
   * if none does. A VideoQualityMetrics default is filled in place, so the caller's object
   * changes.
   */
  private Object checkConstraints(String type, String key, Object defaultValue) {
    Object value = null;

    // An unknown type has no rules and gets the default unchanged.
    String[] constraints = CONSTRAINTS.get(type);
    if (constraints == null) {
      return defaultValue;
    }

    for (String constraint: constraints) {
      try {
        JSONObject jsonObject = new JSONObject(constraint);
        if (jsonObject.has(key)) {
          Object ifValue = null;
          try {
            // JSONObject.get throws when "if-<key>" is absent, leaving ifValue null so the rule
            // applies whatever the current default is.
            ifValue = jsonObject.get(String.format("if-%s", key));
          } catch (JSONException ignored) {
          }

          // When "if-<key>" is present, the rule applies only if it equals defaultValue, e.g.
          // {"if-x":true} applies only while the default is true.
          if (ifValue == null || compareObject(ifValue, defaultValue)) {
            String comparekey = (String)jsonObject.get("comparekey");
            if ("ro.product.model".equalsIgnoreCase(comparekey)) {
              // Comma-separated model list, e.g. "SM-G930,SM-G935". Later entries in the same list
              // may reassign value, but they produce the same result.
              String[] values = ((String)jsonObject.get(comparekey)).split(",");
              for (String v: values) {
                // Pixel models need an exact, case-insensitive name match. Every other model
                // matches by case-sensitive substring or by "*".
                if (this.model.toLowerCase().contains("pixel")) {
                  if (this.model.equalsIgnoreCase(v)) {
                    value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                  }
                } else {
                  if (this.model.contains(v)) {
                    value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                  } else if ("*".equals(v)) {
                    value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                  }
                }
              }
            } else if ("apiLevel<=>".equalsIgnoreCase(comparekey)) {
              String compareValue = (String)jsonObject.get(comparekey);
              // "<=" and "=>" must be tested before "<", ">" and "=", because contains() would
              // also match the shorter operator. Greater-or-equal is spelled "=>", e.g. "=>26"
              // matches API 26 and above.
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
                int compareApiLevel = Integer.valueOf(compareValue);
                if (this.apiLevel == compareApiLevel) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              }
            } else if ("ro.board.platform<=>".equalsIgnoreCase(comparekey)) {
              String compareValue = (String)jsonObject.get(comparekey);
              if (compareValue.contains("<=")) {
                String platform = compareValue.replace("<=", "");
                String platformType = getPlatformType(platform);
                int platformLevel = getPlatformLevel(platform);
                // Levels are compared only within the same family, e.g. a rule "<=msm8996" gives
                // type "msm" and level 8996, and matches "msm8974" but never an "exynos" platform.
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
                if (this.platform.equalsIgnoreCase(compareValue)) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                } else if ("*".equals(compareValue)) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              }
            } else if ("ro.product.board<=>".equalsIgnoreCase(comparekey)) {
              String compareValue = (String)jsonObject.get(comparekey);
              if (compareValue.contains("<=")) {
                String board = compareValue.replace("<=", "");
                String boardType = getPlatformType(board);
                int boardLevel = getPlatformLevel(board);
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
                if (this.platform.equalsIgnoreCase(compareValue)) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                } else if ("*".equals(compareValue)) {
                  value = jsonObjectToInstance(type, defaultValue, jsonObject, key);
                }
              }
            } else if ("is64Bits".equalsIgnoreCase(comparekey)) {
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
              // A resolution missing from the map counts as not allowed.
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
        TrtcLog.d("MediaConfig", ex.getMessage());
      } finally {
        // stop at the first constraint that produced a value
        if (value != null) {
          break;
        }
      }
    }

    // The returned value differs from defaultValue only when a rule matched.
    return (value != null) ? value : defaultValue;
  }

  /**
   * Only Boolean/Boolean and Integer/Integer pairs can be equal. Any other type, including Float,
   * never matches, so an "if-<key>" condition on such a setting never applies.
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

  private final Context context;
  private final String model;
  private final String board;
  private final String boardType;
  private final int boardLevel;
  private final String platform;
  private final String platformType;
  private final int platformLevel;
  private final int apiLevel;
  private final boolean is64Bits;
  private final boolean isVideoBufferHwAccelerated;
  private HashMap<String, Boolean> allowedVideoResolutions;
  private StaticVariables staticVariables;
  /**
   * Keeps only the digits of the name, e.g. "msm8996" gives 8996. A null name, or one with no
   * digits, gives Integer.MAX_VALUE.
   */
  public static int getPlatformLevel(String platform) {
    int platformLevel = Integer.MAX_VALUE;
    if (platform != null) {
      String pattern = "\\D";
      String levelString = platform.replaceAll(pattern, "");
      if (!TextUtils.isEmpty(levelString)) {
        platformLevel = Integer.valueOf(levelString);
      }
    }

    return platformLevel;
  }

  /**
   * Removes digits and lowercases the rest, e.g. "MSM8996" gives "msm". Null gives "None".
   */
  public static String getPlatformType(String platform) {
    String platformType = "None";
    if (platform != null) {
      platformType = platform.replaceAll("\\d", "").toLowerCase();
    }

    return platformType;
  }

  /**
   * Reads the rule's value for key in the runtime type of value. For VideoQualityMetrics the tiers
   * are written into the passed object. Boolean, Integer and Float values are replaced, and any
   * other type is returned unchanged. On a JSON error, whatever was assigned before the error
   * stays.
   */
  private Object jsonObjectToInstance(String type, Object value, JSONObject jsonObject, String key) {
    try {

      if (value instanceof VideoQualityMetrics) {
        // All five tiers, LOWEST to HIGHEST, must be present with every field. A failure partway
        // through leaves the earlier tiers already overwritten.
        JSONObject qualityListJSONObject = (JSONObject)jsonObject.get(key);

        // getString also accepts a nested object (it yields the object's JSON text), so a tier may
        // be written either as an object or as a quoted JSON string.
        JSONObject lowestJSONObject = new JSONObject(qualityListJSONObject.getString("LOWEST"));
        ((VideoQualityMetrics)value).LOWEST.width = lowestJSONObject.getInt("width");
        ((VideoQualityMetrics)value).LOWEST.height = lowestJSONObject.getInt("height");
        ((VideoQualityMetrics)value).LOWEST.pppMode = lowestJSONObject.getString("pppMode");
        // The literal text "null" means no pppMode.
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
          // BigDecimal.valueOf goes through the double's shortest decimal string, e.g. 0.1 becomes
          // 0.1f.
          value = BigDecimal.valueOf(jsonObject.getDouble(key)).floatValue();
        }
      }

      // A rule without "comment" throws here, after value has been set. The parsed value is still
      // returned and the error is only logged.
      TrtcLog.d("MediaConfig", String.format("%s:%s", type, jsonObject.getString("comment")));
    } catch (JSONException ex) {
      ex.printStackTrace();
      TrtcLog.d("MediaConfig", ex.getMessage());
    }

    return value;
  }
}
