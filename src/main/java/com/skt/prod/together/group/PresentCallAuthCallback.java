/*
 * Finishes an incoming call after the token step started by PresentCallTask. On success it asks
 * the factory to present the incoming session, marking it active only when the handler is neither
 * busy nor reserved, and stores caller details in the extras that getCallerDisplayName reads. An
 * inactive session only triggers the busy listener; an active one becomes the handler's active
 * session. A failed token turns the call into a missed call through handleCallRejected.
 */
package com.skt.prod.together.group;

import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.GroupSessionFactory;
import com.skt.trtc.utils.ThreadUtils2;

class PresentCallAuthCallback implements AccessTokenManager.TokenListener {

    private final PresentCallTask task;
    private final GroupSessionFactory factory;
    private final String serverDomain;
    private final String sessionId;

    PresentCallAuthCallback(PresentCallTask task, GroupSessionFactory factory, String sessionId, String serverDomain) {
        this.task = task;
        this.factory = factory;
        this.sessionId = sessionId;
        this.serverDomain = serverDomain;
    }

    @Override
    public void onResult(boolean r, String auth, int error_cd, int error_id) {
        ThreadUtils2.checkMainThread();
        if (r) {
            String calleeId = AuthManager.getInstance().getUserId();
            // Busy and reserved are checked here, when the token arrives, not when the push came
            // in.
            boolean active = !task.handler.isBusy() && !task.handler.outgoingCallReserved;

            task.handler.configureSdk();
            GroupSession session = factory.presentIncoming(sessionId, calleeId, task.participants
                    , ProfileManager.getInstance().getCid(), auth, serverDomain,
                    task.roomId,
                    task.callTicket, task.handler.getClientMetadata(), task.withVideo, task.memberCount, active, task.callType, task.extra, ZalviTiaClientManager.getInstance().getUserType());
            session.putExtra("callerUserId", task.callerUserId);
            session.putExtra("callerMdn", task.callerMdn);
            session.putExtra("callerCid", task.callerCid);
            session.putExtra("memberCount", task.memberCount);

            // The inactive session is not stored by the handler; sessionListener releases it as
            // busy once it is presented.
            if (!active) {
                TrtcLog.info("GroupSessionHandler", "handling busy call. isOutgoingCallReserved: " + task.handler.outgoingCallReserved);

                if (task.handler.busyCallListener != null) {
                    task.handler.busyCallListener.onBusyCall(ContactNameResolver.getInstance().getNameByUserId(task.callerUserId, task.callerCid), task.callerUserId);
                }

            } else {
                task.handler.setActiveSession(session);
            }
        } else {
            TrtcLog.error("GroupSessionHandler", "getAuthStringForCall failed");
            task.handleCallRejected(sessionId, task.callerUserId);
        }
    }
}
