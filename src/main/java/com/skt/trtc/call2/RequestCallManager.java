/*
 * Declares a store of pending call invitations kept as CallStatus entries. Callers can list, add,
 * remove by String id, clear, and respond to them, and listeners hear about additions, updates and
 * removals.
 */
package com.skt.trtc.call2;

import com.skt.trtc.session.RequestCallManager.CallStatus;

import java.util.List;

public interface RequestCallManager {
    @SuppressWarnings("unused")
    public static interface RequestCallListener {
        public void onInvitationAdded();
        public void onInvitationUpdated();
        public void onInvitationRemoved();
    }

    public void addListener(RequestCallListener listener);
    public void removeListener(RequestCallListener listener);
    public List<CallStatus> getInvitations();
    public void addInvitation(CallStatus invitation);
    public void removeInvitation(String id);
    public void clearInvitations();
    public void respondInvitation(CallStatus invitation);
}
