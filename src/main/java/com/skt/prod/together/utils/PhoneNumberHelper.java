/*
 * Formats, normalizes and validates phone numbers for one country code shared by a single lazily
 * created instance. Every formatter takes its region from getCountryCode, which tries memory,
 * saved preferences, the SIM and then a fixed fallback; updateCountryCode learns a code from a
 * number and persists it.
 */
package com.skt.prod.together.utils;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

public class PhoneNumberHelper {
    private int countryCode;

    /**
     * Yields null or empty when the platform formatter fails. The retry with a leading '+' lets a
     * digit string that already starts with its country calling code be read as international;
     * input already starting with '+' gets no retry.
     */
    public String formatToE164(String mdn) {
        if (mdn == null) {
            return null;
        }

        String format = PhoneNumberUtils.formatNumberToE164(mdn, getCountryIso());
        if ((format == null || format.isEmpty()) && !mdn.startsWith("+")) {
            format = PhoneNumberUtils.formatNumberToE164("+" + mdn, getCountryIso());
        }

        return format;
    }

    private Context getContext() {

        return TRTCGroupApplication.getInstance2();
    }

    /**
     * When the code maps to no region it asserts, then passes an empty string on to the platform
     * formatters.
     */
    private String getCountryIso() {
        String iso = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(getCountryCode());

        CommonUtils.assertCondition(iso != null);

        return iso == null ? "" : iso.toUpperCase();
    }

    public static PhoneNumberHelper getInstance() {
        return InstanceHolder.instance;
    }

    public String formatNumber(String mdn) {
        return mdn == null || mdn.isEmpty() ? "" : PhoneNumberUtils.formatNumber(mdn, getCountryIso());
    }

    /**
     * Only dashes are stripped; spaces or brackets the formatter inserts remain.
     */
    public String formatNumberNoDashes(String mdn) {
        if (mdn == null || mdn.isEmpty()) {
            return "";
        }

        String formatNumber = PhoneNumberUtils.formatNumber(mdn, getCountryIso());
        return formatNumber == null ? "" : formatNumber.replace("-", "");
    }

    public String normalizeNumber(String mdn) {
        String format = formatToE164(mdn);
        return format == null || format.isEmpty() ? mdn : format;
    }

    /**
     * Zero means unresolved, so each source is tried only while the value is still zero. A
     * SIM-derived code is cached in memory but not saved; only setCountryCode persists one.
     */
    public int getCountryCode() {
        if (countryCode == 0) {
            countryCode = getContext().getSharedPreferences("TPhoneNumberUtils", Context.MODE_PRIVATE)
                    .getInt("KEY_COUNTRY_CODE", 0);
        }
        if (countryCode == 0) {
            TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(tm.getSimCountryIso().toUpperCase());
            }
        }
        if (countryCode == 0) {
            countryCode = 82;
        }

        return countryCode;
    }

    public boolean isValidNumber(String mdn) {
        String format = formatToE164(mdn);
        TrtcLog.debug("TPhoneNumberUtils", "mdn: " + mdn + ", countryCode: " + getCountryIso() + ", formattedMdn: " + format);

        return format != null && !format.isEmpty();
    }

    public void setCountryCode(int code) {
        TrtcLog.debug("TPhoneNumberUtils", "code: " + code);
        getContext().getSharedPreferences("TPhoneNumberUtils", Context.MODE_PRIVATE)
                .edit().putInt("KEY_COUNTRY_CODE", code).apply();

        countryCode = code;
    }

    /**
     * On a NumberParseException the error is logged and the current country code is left as it was.
     */
    public void updateCountryCode(String mdn) {
        TrtcLog.debug("TPhoneNumberUtils", "mdn: " + mdn);

        final String KOR = "KR";
        try {
            mdn = normalizeNumber(mdn);
            // The KOR region only matters when normalization left the number without a leading
            // '+'; an E.164 number carries its own country code.
            int code = PhoneNumberUtil.getInstance().parse(mdn, KOR).getCountryCode();
            setCountryCode(code);

        } catch (NumberParseException e) {
            e.printStackTrace();
            TrtcLog.error("TPhoneNumberUtils", e.toString());
        }
    }

    private static class InstanceHolder {
        private static final PhoneNumberHelper instance = new PhoneNumberHelper();
    }
}
