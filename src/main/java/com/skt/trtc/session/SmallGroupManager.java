/*
 * Declares the breakout-room side of a group session. Callers read the group and current sub-group
 * members, the sub-group list, the current speaker and the full-screen user. They change rooms
 * through split, merge, move and rename calls, and register SmallGroupListener objects that are
 * told when any of these change. SplitGroup describes a room to create, SubGroup describes one
 * that exists, and split results come back as an int through SplitCallback.
 */
package com.skt.trtc.session;

import java.util.ArrayList;

/**
 * Breakout rooms of a group session (served by SmallGroupManagerImpl): split, merge, move, names
 * and options.
 */
public interface SmallGroupManager {
    /**
     * Input to split and splitWithOption, one per room to create.
     */
    @SuppressWarnings("unused")
    public static class SplitGroup {
        public String roomId;
        public ArrayList<String> members;
        public String name;
        public ArrayList<String> userIds;
    }

    /**
     * A sub-group as read back from getSubGroups, with its members as Participant objects rather
     * than ids.
     */
    @SuppressWarnings("unused")
    public static class SubGroup {
        public String roomName;
        public String owner;
        public String createdAt;
        public String id;
        public String name;
        public String info;
        public ArrayList<Participant> members;
    }

    public static interface SplitCallback {
        public void onResult(int ret);
    }

    public static interface SmallGroupListener {
        public void onSubGroupsChanged();
        public void onGroupChanged();
        public void onCurrentSpeakerChanged(String speakerId);
        public void onFullScreenUserChanged(String userId);
    }

    ArrayList<Participant> getCurrentSubGroupMembers();
    ArrayList<Participant> getGroupMembers();
    ArrayList<SubGroup> getSubGroups();
    String getCurrentGroupId();
    String getCurrentSpeakerId();
    String getCurrentSubGroupName();
    String getFullScreenUserId();
    String getLastSmallGroupList();
    boolean isInSubGroup(String userId);
    int getSubGroupOption();
    void addListener(SmallGroupListener listener);
    void mergeSubGroups(String groupId);
    void moveMembers(int groupId, ArrayList<String> userNameList, String cmd);
    void removeListener(SmallGroupListener listener);
    void setSubGroupName(String groupId, String groupName);
    void setSubGroupOption(int value);
    /**
     * Runs asynchronously, and the outcome arrives later in SplitCallback.onResult;
     * splitWithOption takes an extra int option beside the same room list.
     */
    void split(ArrayList<SplitGroup> smallGroups, SplitCallback callback);
    void splitWithOption(ArrayList<SplitGroup> smallGroups, int option, SplitCallback callback);
}
