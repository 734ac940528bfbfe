/*
 * Contract for persisting one global registration counter and per-key sign counters. Each update
 * reports whether the new value was stored.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

public interface CounterStore {
    long getRegCounter();

    long getSignCounter(String keyId);

    public boolean updateSignCounter(String keyId, long newSignCounter);

    public boolean updateRegCounter(long newRegCounter);

    public void clearSignCounter(String keyId);
}
