/*
 * Immutable pair of a registration counter and a signature counter, both fixed in the constructor.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

public class SignCounters {
	
	private long regCounter;
	private long signCounter;
	
	public SignCounters(long aRegC, long aSignC) {
		regCounter = aRegC;
		signCounter = aSignC;
	}
	
	public long getRegCounter() {
		return regCounter;
	}
	
	public long getSignCounter() {
		return signCounter;
	}
}
