/*
 * Declares the contract for a group session's join requests: each request is a CallStatus record
 * that starts as NEW, and registered RequestCallListeners are told when the pending requests
 * change, update or refresh.
 */
package com.skt.trtc.session;

import java.util.List;

/**
 * Join requests to a group session (served by RequestCallManagerImpl): accept, reject, kick out.
 */
public interface RequestCallManager {
    public static interface RequestCallListener {
        public void onChanged();
        public void onListUpdated();
        public void onRefreshed();
    }

    @SuppressWarnings("unused")
    public static class CallStatus {
        public static enum Status {
            NEW,
            POPUP_SHOWN,
            ACCEPTED,
            REJECTED,
        }
        public String id;
        public String caller;
        public String userId;
        public String cid;
        public long timestamp;
        public Status status = Status.NEW;
        public boolean isHandled() {
            // Only ACCEPTED and REJECTED count as handled, so a NEW or POPUP_SHOWN request is
            // still open even after its popup appeared.
            return status == Status.ACCEPTED || status == Status.REJECTED;
        }
    }

    List<CallStatus> getPendingRequests();
    void acceptAllRequests();
    void acceptRequest(CallStatus request);
    void addListener(RequestCallListener listener);
    /**
     * Takes a user id rather than a CallStatus, unlike accept and reject.
     */
    void kickOutRequest(String userId);
    void rejectRequest(CallStatus request);
    void removeListener(RequestCallListener listener);
}
