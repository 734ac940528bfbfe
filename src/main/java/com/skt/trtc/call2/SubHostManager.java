/*
 * Declares mute control over other users: a mute limit, single and batch mute and unmute calls
 * with a status callback, queries on who is muted, and listeners for mute-all and per-user
 * changes.
 */
package com.skt.trtc.call2;

import java.util.ArrayList;
import java.util.List;

public interface SubHostManager {

    @SuppressWarnings("unused")
    public static interface SubHostCallback {
        /**
         * Results arrive as an int status, with no meaning fixed here.
         */
        public void onResult(int status);
    }

    @SuppressWarnings("unused")
    public static interface SubHostListener {
        public void onMuteAllChanged(boolean mute);
        public void onMuteChanged(List<String> mutedForUser);
    }

    /**
     * getMuteCount and isMuteAllowed read the limit set here.
     */
    public void setMuteLimit(int maxMute);
    public void addMuteListener(SubHostListener listener);
    public void removeMuteListener(SubHostListener listener);
    public void muteUsers(List<String> userIds, SubHostCallback callback);
    public void muteUser(String userId, SubHostCallback callback);
    public void unmuteUser(String userId, SubHostCallback callback);
    public ArrayList<String> getMutedUsers();
    public boolean isMuted(String userId);
    public boolean isMuteAllowed();
    public int getMuteCount();
}
