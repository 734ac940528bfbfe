/*
 * Main-thread task that screens an incoming call push before any session is made. Pushes for
 * another callee, with a ticket or key already seen, or for the room already active are dropped
 * without a history entry. The rest get a history entry with ticket and room; a reserved call is
 * reported busy and missed at once, and the others go on to the token step in
 * PresentCallAuthCallback with the push's server domain or the signal server.
 */
package com.skt.prod.together.group;

import com.skt.prod.together.activity.TermsAgree.TermAgreeActivityForRestart;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.service.AuthManager;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.GroupSessionFactory;

import java.util.ArrayList;

class PresentCallTask implements Runnable {

	final GroupSessionHandler handler;
	final String calleeId;
	final String callTicket;
	final String alternateKey;
	final String roomId;
	final boolean reserved;
	final String callerUserId;
	final String callerMdn;
	final String callerCid;
	final String serverDomain;
	final ArrayList participants;
	final boolean withVideo;
	final int memberCount;
	final String callType;
	final String extra;

	PresentCallTask(GroupSessionHandler handler, final String calleeId, final String callTicket
			, final String alternateKey
			, final String roomId
			, final boolean reserved
			, final String callerUserId
			, final String callerCid
			, final String serverDomain
			, final ArrayList participants
			, final boolean withVideo
			, final int memberCount
			, final String callType
			, final String extra
			, final String callerMdn) {
		this.handler = handler;
		this.calleeId = calleeId;
		this.callTicket = callTicket;
		this.alternateKey = alternateKey;
		this.roomId = roomId;
		this.reserved = reserved;
		this.callerUserId = callerUserId;
		this.callerCid = callerCid;
		this.serverDomain = serverDomain;
		this.participants = participants;
		this.withVideo = withVideo;
		this.memberCount = memberCount;
		this.callType = callType;
		this.extra = extra;
		this.callerMdn = callerMdn;
	}

	@Override
	public void run() {
		if (!AuthManager.getInstance().getUserId().equals(calleeId)) {
			TrtcLog.error("GroupSessionHandler", "NOT my call. callee: " + calleeId + ", my id: " + AuthManager.getInstance().getUserId());
			return;
		}

		// isDuplicateKey also stores the key, so the same push arriving again is dropped here.
		if (handler.isDuplicateKey(callTicket, alternateKey)) {
			return;
		}


		if (isAlreadyConnected(roomId)) {
			return;
		}

		String sessionId = handler.generateUuid();
		HistoryDataMaker.createHistory(sessionId);
		HistoryDataMaker.updateCallTicket(sessionId, callTicket);
		HistoryDataMaker.updateRoomId(sessionId, roomId);

		// Reserved calls never reach the token step or create a session.
		if(reserved)
		{
			if (handler.busyCallListener != null) {
				handler.busyCallListener.onBusyCall(ContactNameResolver.getInstance().getNameByUserId(callerUserId, callerCid), callerUserId);
			}
			handleCallRejected(sessionId, callerUserId);
			return;
		}

		GroupSessionFactory factory = EngineFactory.getInstance().getGroupSessionFactory();

		String resolvedServerDomain;
		if (serverDomain != null && !serverDomain.trim().isEmpty()) {
			resolvedServerDomain = serverDomain;
		} else {
			resolvedServerDomain = TRTCGroupApplication.getSignalServer();
		}
		TrtcLog.debug("GroupSessionHandler", "presentCall serverDomain : " + resolvedServerDomain);
		handler.requestAuthPayload(new PresentCallAuthCallback(this, factory, sessionId, resolvedServerDomain));

	}

	/**
	 * Shows a non-busy missed call and records result 3, sub-result 1, reason -1 against the given
	 * caller id.
	 */
	final void handleCallRejected(String sessionId, String callerId) {
		TRTCGroupSessionService.getInstance().showMissedCallNotification(handler.buildDisplayName(callerUserId, callerCid, memberCount), false);
		handler.reportCallResult(sessionId, 3, participants, 1, -1, callerId);
		TermAgreeActivityForRestart.refreshTermsState();
	}

	/**
	 * False when there is no active session or it has no room id yet.
	 */
	private boolean isAlreadyConnected(String roomId) {
		GroupSession activeSession = handler.activeSession;
		if (activeSession != null && activeSession.getRoomId() != null) {
			boolean connected = activeSession.getRoomId().equals(roomId);
			if (connected) {
				TrtcLog.debug("GroupSessionHandler", "Session is already connected: " + roomId);
			}
			return connected;
		}
		return false;
	}
}
