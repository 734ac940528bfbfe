package com.skt.trtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonWriter;
import com.skt.trtc.utils.Analytics;

public class MediaConfig {

    private final Context context;
    private boolean isSettingWritten = false;
    private final String model;
    private final boolean is64Bits;

    /**
     * The constructors that run without preferences read this field, so it must be assigned before
     * a config is built with null preferences. Otherwise they throw a NullPointerException.
     */
    private StaticVariables staticVariables;

    /**
     * Reports the configuration once per instance. The flag is set only after all three analytics
     * calls return, so if one of them throws, the next call repeats every report, including any
     * that already succeeded.
     */
    public void writeSetting() {
        if (!isSettingWritten) {
            Analytics.getInstance().reportConfig(context,
                    "MediaConfig.java",
                    new Object[]{this, staticVariables, getVideoQualityVariables()});
            Analytics.getInstance().reportStaticVariables(context, staticVariables);
            Analytics.getInstance().recordStaticVariables(context, staticVariables);
            // Set last so that a failed report leaves the guard open.
            isSettingWritten = true;
        }
    }

    /**
     * This is a non-static inner class because the constructor without preferences reads the
     * enclosing context. Instances must be created through a MediaConfig.
     */
    class DrcConfig {

        final boolean drc_tx_enable;
        final float drc_tx_tar_gain_mb;
        final boolean drc_rx_enable;
        final float drc_rx_tar_gain_mb;

        DrcConfig() {
            this(null);
        }

        DrcConfig(SharedPreferences preferences) {
            if (preferences != null) {
                drc_tx_enable = sharedPrefGetBoolean(preferences,
                        PrefStrings.pref_trtc_drc_tx_enable_key,
                        PrefStrings.pref_trtc_drc_tx_enable_default);
                drc_tx_tar_gain_mb = sharedPrefGetFloat(preferences,
                        PrefStrings.pref_trtc_drc_tx_tar_gain_mb_key,
                        PrefStrings.pref_trtc_drc_tx_tar_gain_mb_default);
                drc_rx_enable = sharedPrefGetBoolean(preferences,
                        PrefStrings.pref_trtc_drc_rx_enable_key,
                        PrefStrings.pref_trtc_drc_rx_enable_default);
                drc_rx_tar_gain_mb = sharedPrefGetFloat(preferences,
                        PrefStrings.pref_trtc_drc_rx_tar_gain_mb_key,
                        PrefStrings.pref_trtc_drc_rx_tar_gain_mb_default);
            } else {
                // Boolean.valueOf yields true only for "true" in any letter case, and any other
                // resource text gives false. Float.parseFloat throws NumberFormatException on text
                // that is not a number.
                drc_tx_enable = Boolean.valueOf(context.getString(PrefStrings.pref_trtc_drc_tx_enable_default));
                drc_tx_tar_gain_mb =
                        Float.parseFloat(context.getString(PrefStrings.pref_trtc_drc_tx_tar_gain_mb_default));
                drc_rx_enable = Boolean.valueOf(context.getString(PrefStrings.pref_trtc_drc_rx_enable_default));
                drc_rx_tar_gain_mb =
                        Float.parseFloat(context.getString(PrefStrings.pref_trtc_drc_rx_tar_gain_mb_default));
            }
        }

        /**
         * This writes a name first, so the writer must already be inside an open object. The
         * output is "drc": {"tx": {...}, "rx": {...}}.
         */
        void writeToJson(JsonWriter writer) {
            try {
                writer.name("drc");
                writer.beginObject();

                writer.name("tx");
                writer.beginObject();
                writer.name("enable").value(drc_tx_enable);
                // The float is widened to double. JsonWriter rejects NaN and infinities with
                // IllegalArgumentException unless it is lenient.
                writer.name("tar_gain_mb").value(drc_tx_tar_gain_mb);
                writer.endObject();

                writer.name("rx");
                writer.beginObject();
                writer.name("enable").value(drc_rx_enable);
                writer.name("tar_gain_mb").value(drc_rx_tar_gain_mb);
                writer.endObject();

                writer.endObject();
            } catch (Throwable thrown) {
                // rethrow never returns. Writing "throw" here only tells the compiler that the
                // block ends.
                throw rethrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // At the call site T is inferred as RuntimeException, and the cast is erased. The
            // original IOException therefore propagates unchanged and is not wrapped.
            throw (T) thrown;
        }
    }

    class Agc2Config {

        final boolean agc2_enable;

        Agc2Config() {
            this(null);
        }

        Agc2Config(SharedPreferences preferences) {
            if (preferences != null) {
                agc2_enable = sharedPrefGetBoolean(preferences,
                        PrefStrings.pref_trtc_agc2_enable_key,
                        PrefStrings.pref_trtc_agc2_enable_default);
            } else {
                // Without preferences, AGC2 is always off and the resource default is not
                // consulted.
                agc2_enable = false;
            }
        }

        void writeToJson(JsonWriter writer) {
            try {
                writer.name("agc2");
                writer.beginObject();

                writer.name("enable").value(agc2_enable);

                writer.endObject();
            } catch (Throwable thrown) {
                // As in DrcConfig, a checked IOException from the writer leaves undeclared.
                throw rethrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Besides the enclosing context, this reads the enclosing model and staticVariables, so it
     * cannot be built without a MediaConfig.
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
            // Order matters. The model check comes first and overrides stored preferences, and the
            // is64Bits() branch also ignores them. Stored preferences are read only when both
            // checks are false.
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
                if (preferences != null) {
                    ns_enable_sw = sharedPrefGetBoolean(preferences,
                            PrefStrings.pref_trtc_ns_enable_sw_key,
                            PrefStrings.pref_trtc_ns_enable_sw_default);
                    ns_enable_hw = sharedPrefGetBoolean(preferences,
                            PrefStrings.pref_trtc_ns_enable_hw_key,
                            PrefStrings.pref_trtc_ns_enable_hw_default);
                    ns_prefer_hw = sharedPrefGetBoolean(preferences,
                            PrefStrings.pref_trtc_ns_prefer_hw_key,
                            PrefStrings.pref_trtc_ns_prefer_hw_default);
                    ns_sw_level = sharedPrefGetInteger(preferences,
                            PrefStrings.pref_trtc_ns_sw_level_key,
                            PrefStrings.pref_trtc_ns_sw_level_default);
                } else {
                    // contains() matches by prefix as well, so "SM-G920" also matches "SM-G920F"
                    // and similar names. Any model on this list, or any device whose static
                    // variables report dynamic record parameter support, forces software noise
                    // suppression with hardware suppression off.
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
                                Boolean.valueOf(context.getString(PrefStrings.pref_trtc_ns_enable_sw_default));
                        ns_enable_hw =
                                Boolean.valueOf(context.getString(PrefStrings.pref_trtc_ns_enable_hw_default));
                        ns_prefer_hw =
                                Boolean.valueOf(context.getString(PrefStrings.pref_trtc_ns_prefer_hw_default));
                        ns_sw_level = getNsSwLevel(callMode);
                    }
                }
            }
        }

        private int getNsSwLevel(CallMode callMode) {
            int result;
            // This reads the field, not the is64Bits() method. It returns 4 only for a roaming
            // call when that field is true. Otherwise it parses the resource default, which throws
            // NumberFormatException if the resource is not an integer.
            if (is64Bits && callMode == CallMode.ROAMING) {
                result = 4;
            } else {
                result = Integer.parseInt(context.getString(PrefStrings.pref_trtc_ns_sw_level_default));
            }
            return result;
        }

        /**
         * The output is "ns": {"sw": {enable, level}, "hw": {enable, prefer}}, written into an
         * already open object.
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
     * "tx" has separate "sw" and "hw" stages. "rx" has a single software stage with no hardware
     * flags.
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
            // This model check overrides stored preferences. Every AGC stage is switched off,
            // while the type, level and gain values are still written out.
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
                        PrefStrings.pref_trtc_agc_tx_enable_sw_key,
                        PrefStrings.pref_trtc_agc_tx_enable_sw_default);
                agc_tx_enable_hw = sharedPrefGetBoolean(preferences,
                        PrefStrings.pref_trtc_agc_tx_enable_hw_key,
                        PrefStrings.pref_trtc_agc_tx_enable_hw_default);
                agc_tx_prefer_hw = sharedPrefGetBoolean(preferences,
                        PrefStrings.pref_trtc_agc_tx_prefer_hw_key,
                        PrefStrings.pref_trtc_agc_tx_prefer_hw_default);
                agc_tx_sw_type = sharedPrefGetInteger(preferences,
                        PrefStrings.pref_trtc_agc_tx_sw_type_key,
                        PrefStrings.pref_trtc_agc_tx_sw_type_default);
                int tx_tar_level = sharedPrefGetInteger(preferences,
                        PrefStrings.pref_trtc_agc_tx_sw_tar_level_key,
                        PrefStrings.pref_trtc_agc_tx_sw_tar_level_default);
                // Stored values are clamped to 0..31. For example, 40 becomes 31 and -5 becomes 0.
                agc_tx_sw_tar_level = (tx_tar_level < 0) ? 0
                        : (tx_tar_level > 31) ? 31
                        : tx_tar_level;
                int tx_dig_comp_gain = sharedPrefGetInteger(preferences,
                        PrefStrings.pref_trtc_agc_tx_sw_dig_comp_gain_key,
                        PrefStrings.pref_trtc_agc_tx_sw_dig_comp_gain_default);
                // The gain is clamped to 0..90. For example, 120 becomes 90.
                agc_tx_sw_dig_comp_gain = (tx_dig_comp_gain < 0) ? 0
                        : (tx_dig_comp_gain > 90) ? 90
                        : tx_dig_comp_gain;
                agc_tx_sw_use_limit = sharedPrefGetBoolean(preferences,
                        PrefStrings.pref_trtc_agc_tx_sw_use_limit_key,
                        PrefStrings.pref_trtc_agc_tx_sw_use_limit_default);

                agc_rx_enable_sw = sharedPrefGetBoolean(preferences,
                        PrefStrings.pref_trtc_agc_rx_enable_sw_key,
                        PrefStrings.pref_trtc_agc_rx_enable_sw_default);
                agc_rx_sw_type = sharedPrefGetInteger(preferences,
                        PrefStrings.pref_trtc_agc_rx_sw_type_key,
                        PrefStrings.pref_trtc_agc_rx_sw_type_default);
                int rx_tar_level = sharedPrefGetInteger(preferences,
                        PrefStrings.pref_trtc_agc_rx_sw_tar_level_key,
                        PrefStrings.pref_trtc_agc_rx_sw_tar_level_default);
                agc_rx_sw_tar_level = (rx_tar_level < 0) ? 0
                        : (rx_tar_level > 31) ? 31
                        : rx_tar_level;
                int rx_dig_comp_gain = sharedPrefGetInteger(preferences,
                        PrefStrings.pref_trtc_agc_rx_sw_dig_comp_gain_key,
                        PrefStrings.pref_trtc_agc_rx_sw_dig_comp_gain_default);
                agc_rx_sw_dig_comp_gain = (rx_dig_comp_gain < 0) ? 0
                        : (rx_dig_comp_gain > 90) ? 90
                        : rx_dig_comp_gain;
                agc_rx_sw_use_limit = sharedPrefGetBoolean(preferences,
                        PrefStrings.pref_trtc_agc_rx_sw_use_limit_key,
                        PrefStrings.pref_trtc_agc_rx_sw_use_limit_default);
            } else {
                agc_tx_enable_sw =
                        Boolean.valueOf(context.getString(PrefStrings.pref_trtc_agc_tx_enable_sw_default));
                agc_tx_enable_hw =
                        Boolean.valueOf(context.getString(PrefStrings.pref_trtc_agc_tx_enable_hw_default));
                agc_tx_prefer_hw =
                        Boolean.valueOf(context.getString(PrefStrings.pref_trtc_agc_tx_prefer_hw_default));
                agc_tx_sw_type = Integer.parseInt(context.getString(
                        PrefStrings.pref_trtc_agc_tx_sw_type_default));

                // Type 1 switches receive-side AGC on with a fixed target level of 1 and gain of
                // 10. Every other type takes the resource defaults.
                if (staticVariables.agcConfigType == 1) {
                    agc_rx_enable_sw = true;
                    agc_rx_sw_type = Integer.parseInt(context.getString(
                            PrefStrings.pref_trtc_agc_rx_sw_type_default));
                    agc_rx_sw_tar_level = 1;
                    agc_rx_sw_dig_comp_gain = 10;
                    agc_rx_sw_use_limit = Boolean.parseBoolean(context.getString(
                            PrefStrings.pref_trtc_agc_rx_sw_use_limit_default));
                } else {
                    agc_rx_enable_sw = Boolean.parseBoolean(context.getString(
                            PrefStrings.pref_trtc_agc_rx_enable_sw_default));
                    agc_rx_sw_type = Integer.parseInt(context.getString(
                            PrefStrings.pref_trtc_agc_rx_sw_type_default));
                    agc_rx_sw_tar_level = Integer.parseInt(context.getString(
                            PrefStrings.pref_trtc_agc_rx_sw_tar_level_default));
                    agc_rx_sw_dig_comp_gain = Integer.parseInt(context.getString(
                            PrefStrings.pref_trtc_agc_rx_sw_dig_comp_gain_default));
                    agc_rx_sw_use_limit = Boolean.parseBoolean(context.getString(
                            PrefStrings.pref_trtc_agc_rx_sw_use_limit_default));
                }

                // agcConfigType takes precedence over the model list below. Types 1, 2 and 3 give
                // identical transmit values.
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
                    // Only this resource-default branch is clamped. The hard-coded values above
                    // already fall inside 0..31 and 0..90.
                    int tx_tar_level = Integer.parseInt(context.getString(
                            PrefStrings.pref_trtc_agc_tx_sw_tar_level_default));
                    agc_tx_sw_tar_level = (tx_tar_level < 0) ? 0
                            : (tx_tar_level > 31) ? 31
                            : tx_tar_level;
                    int tx_dig_comp_gain = Integer.parseInt(context.getString(
                            PrefStrings.pref_trtc_agc_tx_sw_dig_comp_gain_default));
                    agc_tx_sw_dig_comp_gain = (tx_dig_comp_gain < 0) ? 0
                            : (tx_dig_comp_gain > 90) ? 90
                            : tx_dig_comp_gain;
                }
                // This applies to every branch of the chain above, whatever agcConfigType is.
                agc_tx_sw_use_limit = Boolean.valueOf(context.getString(
                        PrefStrings.pref_trtc_agc_tx_sw_use_limit_default));
            }
        }

        /**
         * Transmit settings are nested one level deeper than receive settings, under "sw" and "hw"
         * inside "tx".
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

                // This closes "tx" before "rx" opens. Moving it would nest "rx" inside "tx".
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

}
