/*
 * Callback receiving each prepared transmit audio frame as raw bytes.
 */
package org.webrtc;

public interface TxAudioFrameListener {
	void onTxAudioFramePrepared( int nSamples, int nBytesPerSample, boolean stereo, byte[] buffer);
}
