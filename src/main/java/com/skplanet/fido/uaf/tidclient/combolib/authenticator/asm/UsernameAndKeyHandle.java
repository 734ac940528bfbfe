package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

/**
 * A user name and key handle pair of a sign response that lists candidates.
 */
public class UsernameAndKeyHandle {
    private byte[] username;
    private byte[] keyHandle;

    public UsernameAndKeyHandle() {
    }

    public UsernameAndKeyHandle(byte[] username, byte[] keyHandle) {
        this.username = username;
        this.keyHandle = keyHandle;
    }

    public byte[] getUsername() { return username; }
    public byte[] getKeyHandle() { return keyHandle; }

    public void setUsername(byte[] username) { this.username = username; }
    public void setKeyHandle(byte[] keyHandle) { this.keyHandle = keyHandle; }
}
