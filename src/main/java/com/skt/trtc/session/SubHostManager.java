/*
 * Declares co-host handling of a group session. The list of co-host user ids can be read,
 * replaced, delegated or released, and each change reports an int result through SubHostCallback.
 * SubHostListener objects hear when the list changes or when the current user's own co-host status
 * changes.
 */
package com.skt.trtc.session;

import java.util.ArrayList;
import java.util.List;

/**
 * Co-hosts of a group session (served by SubHostManagerImpl).
 */
public interface SubHostManager {
    /**
     * The kinds of co-host change; the interface's methods take ids and callbacks, not this enum.
     */
    @SuppressWarnings("unused")
    public static enum SubHostOption {
        Set,
        Release,
        Delegate,
        Withdraw,
        ChangeSettings,
    }

    public static interface SubHostCallback {
        public void onResult(int result);
    }

    public static interface SubHostListener {
        public void onSubHostListChanged(ArrayList<String> subHostIds);
        public void onSubHostChanged(boolean amISubHost);
    }

    ArrayList<String> getSubHostList();
    boolean isCurrentUserSubHost();
    boolean isUserSubHost(String userId);
    int getSubHostDetail();
    void addListener(SubHostListener listener);
    void delegateSubHost(String userId, SubHostCallback callback);
    void releaseOrWithdrawSubHost(String userId, SubHostCallback callback);
    void removeListener(SubHostListener listener);
    void setSubHostDetail(int detailOption);
    void setSubHostList(List<String> newList, SubHostCallback callback);
}
