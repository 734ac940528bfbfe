/*
 * Holds what discovery learned about one ASM: the authenticators it reports, app registrations
 * grouped under integer keys, and the intent used to reach it. Request and response classes read
 * and fill these fields directly through the getters.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.info;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AppRegistration;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.util.ToStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsmInfo {
	private List<AuthenticatorInfo> authenticatorInfos = new ArrayList<AuthenticatorInfo>();
	/**
	 * ConcurrentHashMap rejects null keys and values. There is no setter, so callers change this
	 * map through getAppRegistrations.
	 */
	private Map<Integer, List<AppRegistration>> appRegistrations = new ConcurrentHashMap<Integer, List<AppRegistration>>();
	/**
	 * AuthenticateRequest adds its "message" extra to this same intent object, so the stored
	 * intent keeps the last message put on it.
	 */
	private Intent intent;

	public AsmInfo() {
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setAuthenticatorInfos(List<AuthenticatorInfo> authenticatorInfos) {
		this.authenticatorInfos = authenticatorInfos;
	}

	public List<AuthenticatorInfo> getAuthenticatorInfos() {
		return authenticatorInfos;
	}

	public Map<Integer, List<AppRegistration>> getAppRegistrations() {
		return appRegistrations;
	}

	@Override
	public String toString() {
		return ToStringUtil.toString(this);
	}

}
