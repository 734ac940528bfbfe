/*
 * Callback for the current voice level and speech energy values.
 */
package org.webrtc;

public interface SpeechStatusListener {
	void onChangedVoiceLevel( int time);
	void onChangeEnergy(float energy );
}
