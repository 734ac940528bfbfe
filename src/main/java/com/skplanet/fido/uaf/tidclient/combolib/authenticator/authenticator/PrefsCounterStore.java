/*
 * Keeps the counters in the private "AuthenticatorData" shared preferences, under "RegCounter" and
 * under "SignCounter" followed by the key ID. A counter is only ever moved forward.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsCounterStore implements CounterStore {

    private static SharedPreferences prefs;

    public PrefsCounterStore(Context context) {
        this.prefs = context.getSharedPreferences("AuthenticatorData", Context.MODE_PRIVATE);
    }

    @Override
    public long getRegCounter() {
        return prefs.getLong("RegCounter", 0);
    }

    @Override
    public long getSignCounter(String keyId) {
        return prefs.getLong("SignCounter" + keyId, 0);
    }

    @Override
    public void clearSignCounter(String keyId) {
        prefs.edit().remove("SignCounter" + keyId).apply();
    }

    @Override
    public boolean updateSignCounter(String keyId, long counter) {
        // Absent keys read as 0, and only a strictly larger value is written. With 5 stored, an
        // update to 5 returns false and an update to 6 returns true. With nothing stored, an
        // update to 0 or a negative value returns false.
        long currentCounter = prefs.getLong("SignCounter" + keyId, 0);
        if (currentCounter >= counter) {
            return false;
        } else {
            // apply() writes asynchronously, so true means the in-memory preferences changed, not
            // that the file on disk is already updated.
            prefs.edit().putLong("SignCounter" + keyId, counter).apply();
            return true;
        }
    }

    @Override
    public boolean updateRegCounter(long newRegCounter) {
        long currentCounter = prefs.getLong("RegCounter", 0);
        if (currentCounter >= newRegCounter) {
            return false;
        } else {
            prefs.edit().putLong("RegCounter", newRegCounter).apply();
            return true;
        }
    }
}
