/*
 * Callback with one no-argument method, next(), run by whoever holds it.
 */
package com.skt.prod.together.application;

public interface NextStep {
    void next();
}
