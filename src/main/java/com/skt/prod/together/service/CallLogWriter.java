package com.skt.prod.together.service;

import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;

import java.util.List;

import app.calllog.CallLogUtil;

/**
 * The phone's call log (CallLogUtil) as the call screen writes a group session into it.
 */
public class CallLogWriter extends CallLogUtil {

    /**
     * Writes the session's call, stamped now: outgoing when the call is ours, else incoming, timed
     * from the connection. A null userIds names the session's members.
     */
    public void write(GroupSession session, List<String> userIds) {
        List<String> members = userIds != null ? userIds : session.getMemberIds();
        long now = System.currentTimeMillis();
        long durationMs = session.getConnectedTime() > 0 ? now - session.getConnectedTime() : 0;
        int resultCode = session.isOutgoing() || session.isMasterUser() ? 2 : 1;
        TrtcLog.debug("CallLogWriter", "sessionId: " + session.getSessionId() + ", members: " + members + ", result: " + resultCode);
        addCallLog(TRTCGroupApplication.getInstance2(), session.getSessionId(), members, durationMs, resultCode, now);
    }
}
