/*
 * Calling throwNull always throws a NullPointerException, as throw null does in Java.
 */
package com.skt.prod.together.service;

public class NullThrower {
    public void throwNull() {
        throw null;
    }
}
