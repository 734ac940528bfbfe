/*
 * Names the six kinds of request an ASM can be asked to run.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

/**
 * ASM request types.
 */
public enum Request {
    GetInfo, Register, Authenticate, Deregister, GetRegistrations, OpenSettings
}
