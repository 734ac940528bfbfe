/*
 * Abstract base that gives every subclass a public, mutable boolean flag starting as true.
 */
package com.skt.trtc.tnn.wrapper;

public abstract class WrapperBase {
    public boolean enabled = true;
}
