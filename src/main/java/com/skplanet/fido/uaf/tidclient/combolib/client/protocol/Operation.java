package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/**
 * UAF operation named in an operation header.
 */
public enum Operation {
    Reg, Auth, Dereg
}
