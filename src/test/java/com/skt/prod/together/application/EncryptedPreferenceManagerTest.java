/*
 * Checks that EncryptedPreferenceManager gives back what was put, stores neither key nor value as
 * plain text in the SharedPreferences file it names, removes an entry when given null, and returns
 * the default for a missing key.
 */
package com.skt.prod.together.application;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The encrypted preferences that keep the login: names and values are stored encrypted. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferenceManagerTest {
    @Test
    public void valuesComeBackAndNeitherNameNorValueIsStoredPlain() {
        // The constructor argument names the SharedPreferences file, which is later opened raw
        // under the same name.
        EncryptedPreferenceManager prefs = new EncryptedPreferenceManager("EncryptedPreferenceManagerTest");
        prefs.putString2("MY_MDN", "01012345678");
        prefs.putLong("EXPIRE", 42L);

        assertEquals("01012345678", prefs.getString2("MY_MDN", ""));
        assertEquals(42L, prefs.getLong("EXPIRE", 0L));
        SharedPreferences raw = RuntimeEnvironment.getApplication()
                .getSharedPreferences("EncryptedPreferenceManagerTest", Context.MODE_PRIVATE);
        // Neither the plain key nor the plain value may appear anywhere in the stored map.
        assertFalse(raw.contains("MY_MDN"));
        assertFalse(raw.getAll().toString().contains("01012345678"));
    }

    @Test
    public void nullRemovesAndMissingGivesTheDefault() {
        // A different file name keeps this test apart from the entries written by the other test.
        EncryptedPreferenceManager prefs = new EncryptedPreferenceManager("EncryptedPreferenceManagerTest2");
        prefs.putString2("TOKEN", "abc");
        // Putting null must remove the entry, so the default "none" comes back.
        prefs.putString2("TOKEN", null);

        assertEquals("none", prefs.getString2("TOKEN", "none"));
        assertEquals(7L, prefs.getLong("MISSING", 7L));
    }
}
