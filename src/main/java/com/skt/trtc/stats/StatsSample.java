package com.skt.trtc.stats;

/**
 * One signal-quality sample of a call (QualityHistory keeps the recent ones): the measured value
 * (0 means no measurement) and the signal level at that time.
 */
public class StatsSample {
    private final long value;
    private final float signal;

    public StatsSample(long value, float signal) {
        this.value = value;
        this.signal = signal;
    }

    public long getValue() {
        return value;
    }

    public float getSignal() {
        return signal;
    }
}
