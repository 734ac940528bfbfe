/*
 * Declares management of a room and its split groups. It holds room credentials and a user limit,
 * answers membership and user-list queries, kicks and invites users, and fetches room and page
 * data. Listeners hear about user joins and leaves and about the room connecting or closing.
 */
package com.skt.trtc.call2;

import com.skt.trtc.session.SmallGroupManager.SplitGroup;
import com.skt.trtc.session.SmallGroupManager.SubGroup;

import java.util.ArrayList;

public interface SmallGroupManager {

    @SuppressWarnings("unused")
    public static interface SplitCallback {
        public void onCountChanged(int count);
    }

    @SuppressWarnings("unused")
    public static interface SmallGroupListener {
        public void onUserJoined(String userId);
        public void onUserLeft(String userId);
        public void onRoomClosed();
        public void onRoomConnected();
    }

    /**
     * The room URL and access token are set together; getRoomUrl returns the URL.
     */
    public void setRoomCredentials(String roomUrl, String accessToken);
    public void setMaxUsers(int maxUsers);
    public int getMaxUsers();
    public String getRoomId();
    public String getRoomName();
    public boolean isMember(String userId);
    public ArrayList<Participant> getUsers();
    public ArrayList<Participant> getOnlineUsers();
    public void kickUser(String userId);
    /**
     * Takes a total count, a list of split room names and one user id.
     */
    public void inviteUsers(int totalCount, ArrayList<String> splitRooms, String userId);
    public void fetchRoomInfo(ArrayList<SplitGroup> splitRoom, SplitCallback callback);
    /**
     * Like fetchRoomInfo, but adds a page number and reports through the same SplitCallback.
     */
    public void fetchPage(ArrayList<SplitGroup> splitRoom, int pageNo, SplitCallback callback);
    public ArrayList<SubGroup> getRoomDetails();
    public void addEventListener(SmallGroupListener listener);
    public void removeEventListener(SmallGroupListener listener);
    public String getRoomUrl();
    public String getRoomKey();
    public String getRoomPassword();

}
