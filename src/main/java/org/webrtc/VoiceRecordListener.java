/*
 * Callback for recording start/stop results, using the Type and Status integer codes.
 */
package org.webrtc;

public interface VoiceRecordListener {
	public interface Type {
		int	   START			=1;
		int    STOP				=2;
	}
	public interface Status {
		int    FAIL				=-1;
		int    SUCCESS			=0;
	}
	void onRecordStateChanged(int type, int result, String reason, long usedTime);
}
