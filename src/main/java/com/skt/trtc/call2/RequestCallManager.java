package com.skt.trtc.call2;

import java.util.List;

public interface RequestCallManager {
    @SuppressWarnings("unused")
    public static interface RequestCallListener {
        public void onInvitationAdded();
        public void onInvitationUpdated();
        public void onInvitationRemoved();
    }

    @SuppressWarnings("unused")
    public static class CallStatus {
        public static enum Status2 {
            NEW,
            POPUP_SHOWN,
            ACCEPTED,
            REJECTED,
        }
        public String id;
        public String caller;
        public long timestamp;
        public Status2 status = Status2.NEW;
        /**
         * Only ACCEPTED and REJECTED count as handled, so a request whose popup was shown is still
         * pending.
         */
        public boolean isHandled() {
            return status == Status2.ACCEPTED || status == Status2.REJECTED;
        }
    }

    public void addListener(RequestCallListener listener);
    public void removeListener(RequestCallListener listener);
    public List<CallStatus> getInvitations();
    public void addInvitation(CallStatus invitation);
    public void removeInvitation(String id);
    public void clearInvitations();
    public void respondInvitation(CallStatus invitation);
}
