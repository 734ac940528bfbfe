/*
 * Exercises the PhoneNumberHelper singleton: the country code stored in shared preferences, a
 * country code taken from a "+"-prefixed number, and validation and normalization under the
 * current code. Because the singleton keeps its state between tests, each test sets the code
 * before checking anything.
 */
package com.skt.prod.together.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The country code rules behind the login number. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberHelperTest {
    private final PhoneNumberHelper helper = PhoneNumberHelper.getInstance();

    @Test
    public void chosenCountryCodeIsStoredForTheNextStart() {
        helper.setCountryCode(44);
        // The preference file and key are read directly. The default of 0 means a missing write
        // fails the assertion rather than matching 44.
        int stored = RuntimeEnvironment.getApplication().getSharedPreferences("TPhoneNumberUtils", Context.MODE_PRIVATE)
                .getInt("KEY_COUNTRY_CODE", 0);
        assertEquals(44, stored);
    }

    @Test
    public void numberWithItsOwnPrefixSetsTheCountryAndGarbageKeepsIt() {
        helper.setCountryCode(82);
        // The current code is 82 before this call, so reading 44 afterward shows the code came
        // from the number's "+44" prefix.
        helper.updateCountryCode("+447911123456");
        assertEquals(44, helper.getCountryCode());
        helper.updateCountryCode("no number");
        assertEquals(44, helper.getCountryCode());
    }

    @Test
    public void numberIsValidOnlyInFullUnderTheCountryCode() {
        helper.setCountryCode(82);
        assertTrue(helper.isValidNumber("821012345678"));
        assertEquals("+821012345678", helper.normalizeNumber("821012345678"));
        // "82" alone is only the country code: it is not valid, and normalizeNumber returns it
        // unchanged without adding "+".
        assertFalse(helper.isValidNumber("82"));
        assertEquals("82", helper.normalizeNumber("82"));
    }
}
