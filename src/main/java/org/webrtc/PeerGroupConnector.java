/*
 * Java front end to a native library, loaded when the class is initialized, exposed as one lazily
 * created singleton. Registration, room, call and sub-group requests go straight to native
 * methods. Room events come back through an Observer that setObserver wraps in a native handle
 * kept in _nativeObserver. setObserver frees any earlier handle before making a new one, and
 * dispose frees the current handle and clears the field.
 */
package org.webrtc;

public class  PeerGroupConnector { 
	
	static {
		// Because the library loads in the static initializer, it is present before any native
		// method of this class can run; if loading throws, class initialization fails and the
		// class cannot be used.
		System.loadLibrary("jingle_peerconnection_so");
	}
	
	/**
	 * With the constructor private, instance() is the only way to get an object.
	 */
	private PeerGroupConnector() {};

	/**
	 * Holder idiom: INSTANCE is built on the first call to instance(), and JVM class
	 * initialization makes that single creation thread-safe without locking.
	 */
	private static class SingletonHolder {
		private static final PeerGroupConnector INSTANCE = new PeerGroupConnector();
	}

	public static PeerGroupConnector instance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Native handle from nativeCreatePeerGroupConnectorObserver; 0 means no handle is held, which
	 * setObserver and dispose check before freeing.
	 */
	private long _nativeObserver;
	/**
	 * Passed directly to doRegister, so registration results do not depend on setObserver.
	 */
	public interface RegisterManagerObserver {
		void onRegisterFailed(String userId, int errorCode);
		void onRegistered(String userId);
		void onRecvUnregister(String userId, String token);
		void onRecvUnregisterAck(String userId);
		void onRecvPush(String userId, String push);
	}	
	/**
	 * Room event callbacks; an implementation reaches the native side only after being wrapped by
	 * setObserver.
	 */
	public static interface Observer {
		public void onRecvAdd(String rid, String rsubid, String paramUserId, String paramServerUri, int paramInt);
		public void onRecvAnswerAck(String roomId);
		public void onRecvDelete(String rid, String rsubid, int reason);
		public void onRecvEnterAck(String roomId, String subId, int result, String userData, String serverInfo);
		public void onRecvGetRoomConfigAck(String roomId, int result, String userData);
		public void onRecvInformation(String rid, String rsubid, String message, String type);
		public void onRecvInviteAck(String rid, int result, String rsubid);
		public void onRecvJoin(String rid, String rsubid, String paramUserId, String paramServerUri, String userData, String type, int paramInt);
		public void onRecvLeave(String rid, String rsubid, int reason);
		public void onRecvMergeAck(String fromRsubId, int result);
		public void onRecvMoveAck(String rid, int result);
		public void onRecvNotifyMediaInfo(String rid, int mediaMode, String mediaData);
		public void onRecvNotifyRoomInfo(String rid, String key, String value, String safeguard);
		public void onRecvNotifySubGroupEvent(String rid, int type, String data);
		public void onRecvPresentAck(String rid, String rsubid, int result, String mediaData, int mediaMode, String messageId);
		public void onRecvRequestCallList(String roomId, String calleeList);
		public void onRecvSetSubGroupInfoAck(String rid, String subGroupId);
		public void onRecvSetSubGroupNameAck(String rid, int result, String newName);
		public void onRecvSetSubGroupOptionAck(String rid);
		public void onRecvSetSubHostAck(String rid, int result);
		public void onRecvSetupAck(String roomId, String subId, int result, String userData, String safeguard, int paramInt);
		public void onRecvSpeakerNotify(String rid, String safeguard);
		public void onRecvSplitAck(String fromRid, String fromRsubId, int result);
		public void onRecvSubGroupEvent(String rid, int type, String data);
		public void onRelease(String roomId, int reason, String userData, int result, String serverInfo);
		public void onRecvAcceptCallEvent(String fromRid);
		public void onBeforeReleaseAck(String roomId);
	}
	
	public native String doRegister( String strUid, String keepaliveSetting,String serverList,String deviceType,String localName,
			boolean enableSafe, boolean multiDevice, RegisterManagerObserver observer);
	
	public native void doUnregister( String uid);
	 
	public native String getVersion();
	public native boolean setConfig(String settingData);
	public native void setUserInfo(String rid, String userId, String data);
	public native void setRoomConfig(String rid, String data);
	public native void getRoomConfig(String rid);
	public native void setAudioMode(String rid, boolean audioOnly);
	public native void setViewMode(String rid, int count, int index, int totalCount, String[] reason, int speakerCount, int width, int height, String[] data);
	public native void setSideView(String rid, int index, int width, int height);
	public native void setup(String rid, String subId, String[] host, String safeguard, String userData, String name, String type, String rtmpUrl, boolean cloudMix, String profile, String userData2, int mode);
	public native void enter(String rid, String subId, String host, String inviter, String name, String server, String entryUrl, String password, String type, String safeguard, int cloudMode, int number);
	public native void answer(String rid, String subId);
	public native void release(String rid, int start, int final_, boolean force);
	public native void present(String rid, String subId, String[] userData, String srcId, String data, String server, String dst, String safeguard, long mode, String messageId, String reason, int reserved);
	public native void information(String rid, String[] subIds, String value);
	/**
	 * Convenience overload that passes null as the subIds array to the native three-argument form.
	 */
	public void information(String rid, String value) {
	  information(rid, null, value);
	}
	public native void requestCall(String rid, String start, String type, String data, String end, String reason, int callee);
	public native void acceptCall(String rid, String reason);
	public native void rejectCall(String rid, String inviter);
	public native void requestCallCancel(String rid);
	public native void invite(String rid, String inviter, String safeguard);
	public native void kickOutRequest(String rid, String inviter);
	public native void setSubGroupOption(String rid, int option);
	public native void setSubGroupName(String rid, String subGroupId, String name);
	public native void setSubHost(String rid, String newHost);
	public native void setSubGroupInfo(String rid, String subGroupId, String subjectGroupInfo);
	public native void setIsSmallGrouped(String rid, boolean isSmallGrouped);
	public native void setSubHostDetail( String strRoomId, int opt);
	public native void setReleaseStats(String rid, String safeguard);
	public native void merge(String toRid, String fromRsubId);
	public native void split(String rid, String inviter, int type);
	public native void move(String rid, int targetMode, String inviter, String rsubid);
	public native boolean setIgnoreNetworkCost(boolean ignorable);
	public native void speakerPublish(String rid, float speakerCount);

	/**
	 * Releases a handle made by nativeCreatePeerGroupConnectorObserver; it is called only with a
	 * non-zero value.
	 */
	private static native void freePeerGroupConnectorObserver(long _nativeObserver);
	private static native long nativeCreatePeerGroupConnectorObserver(Observer paramObserver);
	private static native long nativeGetPeerGroupConnectorInterfaceInstance();
	private native void nativeSetObserver(long _nativeObserver);
	/**
	 * The old handle is freed first so replacing the observer does not leave it allocated. If
	 * creation returns 0, the field is already 0 when the exception is thrown, so a later dispose
	 * frees nothing twice.
	 */
	public void setObserver(Observer observer) {
		if (_nativeObserver != 0)	freePeerGroupConnectorObserver(_nativeObserver);
		_nativeObserver = nativeCreatePeerGroupConnectorObserver(observer);
		if (_nativeObserver == 0)
			throw new RuntimeException("nativeCreateObserver error!");
		// Only a non-zero handle reaches the native connector.
		nativeSetObserver(_nativeObserver);
	}
	/**
	 * The field is zeroed after freeing so repeated dispose calls, or a later setObserver, do not
	 * free the same handle again.
	 */
	public void dispose() {
		if (_nativeObserver != 0)	freePeerGroupConnectorObserver(_nativeObserver);
		_nativeObserver = 0;
	}
	
}
