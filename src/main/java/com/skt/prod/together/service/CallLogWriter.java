package com.skt.prod.together.service;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;

import java.util.List;

/**
 * The connected call's line in the app's own log (TrtcLog, which the log sending zips). The
 * phone's call log is written once, when the call ends (HistoryDataMaker.finishHistory).
 */
public class CallLogWriter {

    /**
     * Logs the session's call: outgoing when the call is ours, else incoming. A null userIds names
     * the session's members.
     */
    public void write(GroupSession session, List<String> userIds) {
        List<String> members = userIds != null ? userIds : session.getMemberIds();
        int resultCode = session.isOutgoing() || session.isMasterUser() ? 2 : 1;
        TrtcLog.debug("CallLogWriter", "sessionId: " + session.getSessionId() + ", members: " + members + ", result: " + resultCode);
    }
}
