/*
 * Stores and reads a passcode and other strings in the app's default SharedPreferences. Each
 * getInstance call wraps the same shared preference file in a new object.
 */
package com.skplanet.fido.uaf.tidclient.combolib.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PasscodeStore {

	private SharedPreferences prefs;

	private PasscodeStore(Context cxt) {
		prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
	}

	public static PasscodeStore getInstance(Context cxt) {
		return new PasscodeStore(cxt);
	}

	/**
	 * Returns null when no passcode has been saved.
	 */
	public String getPasscode() {
		return this.getString("KEY_PASSCODE_PREF_KEY");
	}

	public String getString(String key) {
		return prefs.getString(key, null);

	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();

		// Null or empty values are ignored, so this cannot clear an entry already stored.
		if (TextUtils.isEmpty(value)) {
			return;
		}

		editor.putString(key, value);
		// commit writes synchronously, so the value is on disk when this returns.
		editor.commit();
	}

	public void savePasscode(String passcode) {
		this.putString("KEY_PASSCODE_PREF_KEY", passcode);
	}
}
