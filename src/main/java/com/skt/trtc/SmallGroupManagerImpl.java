/*
 * Keeps the local view of a room's small groups (the sorted sub-group list, the unassigned
 * root-group members, the members of the group this user is in, and the full-screen and speaker
 * ids) and forwards split, move, merge, rename, option and info requests to PeerGroupConnector for
 * this room. Incoming events arrive through onGroupListReceived, onGroupStateReceived,
 * onSplitResult and the package-private update methods, each guarded by checkHandlerThread. They
 * rebuild the shared lists under the static lock and then notify listeners through
 * runOnMainThread. Getters hand out copies taken under the same lock. A split callback is held
 * until the next onSplitResult and is then dropped.
 */
package com.skt.trtc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerGroupConnector;

import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager;
import com.skt.trtc.utils.ThreadUtils2;

public class SmallGroupManagerImpl implements SmallGroupManager {

    private static final String TAG = "SmallGroupManagerImpl";
    private final String roomId;
    private final GroupSessionImpl session;
    private final ArrayList<SmallGroupListener> listeners = new ArrayList<>();
    /**
     * Rebuilt whole by updateSubGroups from each parsed group list and kept sorted; getters and
     * lookups copy it rather than hold the lock while iterating.
     */
    private final List<SubGroup> subGroups = Collections.synchronizedList(new ArrayList());
    /**
     * Participants named in the unassigned list of the last group state, meaning those in the root
     * group; seeded with every session participant at construction.
     */
    private final List<Participant> groupMembers = Collections.synchronizedList(new ArrayList());
    /**
     * Members of the group this user is in, as of the last group state that named a known group or
     * the root group.
     */
    private final List<Participant> currentMembers = Collections.synchronizedList(new ArrayList());
    /**
     * Static, so every instance in the process shares this one lock.
     */
    private static final Object lock = new Object();
    private HashMap<String, SubGroup> mergeSmallGroupList = new HashMap<>();
    private String releaseSubgroupTimestamp = "";
    private String helpSubgroupInfo = "";
    /**
     * Null while not small-grouped (setSmallGrouped(false) resets it), "" for the root group,
     * otherwise the sub group's name.
     */
    private String currentSubGroupName = null;
    /**
     * Same null/"" convention as currentSubGroupName; getCurrentGroupId maps null to "".
     */
    private String currentGroupId = null;
    /**
     * Changed only through setSmallGrouped, which also tells the connector and the session.
     */
    private boolean isSmallGrouped;
    /**
     * At most one pending split callback; a later split replaces it before the earlier result
     * arrives.
     */
    private SplitCallback splitCallback;
    /**
     * Taken from the value of each group list that parses, and reset to 0 locally when merging
     * with an empty group id.
     */
    private int subGroupOption = 0;
    private String lastSmallGroupList = "";
    private String fullScreenUserId = "";
    private String currentSpeakerId = "";

    private final Handler handler;

    public SmallGroupManagerImpl(final GroupSessionImpl session) {
        // Handler on the looper ThreadUtils2 returns for the name GroupSessionThread; the
        // connector requests below run through it and the incoming callbacks check for it.
        handler = new Handler(ThreadUtils2.getOrCreateLooper("GroupSessionThread"));
        this.session = session;
        roomId = session.getSessionId();

        // Both lists start with every session participant, so before any group state arrives
        // everyone is treated as being in the root group.
        currentMembers.addAll(session.getParticipants());
        groupMembers.addAll(session.getParticipants());
    }

    /**
     * Replaces the sub-group list with the map's values, sorts them, queues onSubGroupsChanged,
     * and then switches the manager into the small-grouped state, placing this user in the root
     * group if no group was current.
     */
    private void updateSubGroups(HashMap<String, SubGroup> groups) {
        synchronized (lock) {
            subGroups.clear();

            Iterator<String> iterator = groups.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                SubGroup subGroup =groups.get(key);
                subGroups.add(subGroup);
            }

            // Sub groups are kept in descending order of their names
            Collections.sort(subGroups, new Comparator<SubGroup>() {
                @Override
                public int compare(SubGroup group1, SubGroup group2) {
                    // Plain String.compareTo, so the order is lexical and case-sensitive: "Group
                    // 2" comes before "Group 10" because '2' is greater than '1', and "b" comes
                    // before "B".
                    return group2.name.compareTo(group1.name);
                }
            });
        }
        notifySubGroupsChanged();

        // Null means the manager was not small-grouped, so this user starts in the root group ("")
        // until a group state names a sub group.
        if(currentSubGroupName == null) {
			currentSubGroupName = "";
            currentGroupId = "";
        }

        if (currentSubGroupName != null) {
            setSmallGrouped(true);
        }
    }

    /**
     * Rebuilds the root-group members from the unassigned ids, then either falls back to the root
     * group when there are no sub groups or picks the current members from the unassigned list
     * (null groupId) or from the named sub group, and finally reports to listeners and the
     * session.
     */
    private void updateGroupState(final String groupId, HashMap<String, SubGroup> subGroups, HashSet<String> unassignList) {
        ArrayList<Participant> newGroupMembers = new ArrayList<>();
        Iterator<String> iterator = unassignList.iterator();
        while (iterator.hasNext()) {
            String userId = iterator.next();
            ParticipantImpl participant = session.findParticipant(userId);
            if(participant == null) {
                // Falling back to disconnected participants keeps users who left in the root-group
                // list; ids found in neither place are dropped.
                participant = session.findDisconnectedParticipant(userId);
            }
            if (participant != null) {
                newGroupMembers.add(participant);
            }
        }

        synchronized (lock) {
            groupMembers.clear();
            groupMembers.addAll(newGroupMembers);
        }

        // No sub groups: listeners hear of it only if the manager was grouped, but the session is
        // told either way.
        if (subGroups.isEmpty()) {
            if (isSmallGrouped) {
				currentGroupId = "";
				currentSubGroupName = "";
                notifyGroupChanged();
            }

            session.handleSmallGroupChanged(isSmallGrouped);
            return;
        }

		// A null groupId means this user is in the root group, stored as "".
		currentGroupId = groupId == null ? "" : groupId;

        ArrayList<Participant> newCurrentMembers = new ArrayList<>();
        if (groupId == null) {
			currentSubGroupName = "";
            Iterator iter_users = unassignList.iterator();
            while (iter_users.hasNext()) {
                String userId = (String) iter_users.next();
                // Only connected participants are looked up here, so disconnected unassigned users
                // appear in groupMembers but not in currentMembers.
                ParticipantImpl participant = session.findParticipant(userId);
                if (participant != null) {
                    newCurrentMembers.add(participant);
                }
            }
        } else {
            SubGroup subGroup = subGroups.get(groupId);
            if (subGroup == null) {
                // An id missing from the map returns after groupMembers and currentGroupId were
                // already updated, leaving currentMembers and the name as they were and notifying
                // no one.
                return;
            }

			currentSubGroupName = subGroup.name;
            newCurrentMembers.addAll(subGroup.members);
        }

        synchronized (lock) {
            currentMembers.clear();
            currentMembers.addAll(newCurrentMembers);
        }
        notifyGroupChanged();
        // The session is told after the listener notification has been queued.
        session.handleSmallGroupChanged(isSmallGrouped);
    }

    @Override
    public ArrayList<Participant> getGroupMembers() {
        synchronized (lock) {
            // A copy, so callers may iterate or change it without holding the lock.
            return new ArrayList(groupMembers);
        }
    }

    @Override
    public ArrayList<SubGroup> getSubGroups() {
        synchronized (lock) {
            return new ArrayList(subGroups);
        }
    }

    @Override
    public String getCurrentSpeakerId() {
        return currentSpeakerId;
    }

    @Override
    public String getFullScreenUserId() {
        return fullScreenUserId;
    }

    @Override
    public String getLastSmallGroupList() {
        return lastSmallGroupList;
    }

    /**
     * Wraps the id as {"full_screen_userid": userId} and sends it as the group's info;
     * applyFullScreenUser reads the same key back when that info returns in a group list.
     */
    public void setSubGroupFullScreenUser(final String userId, final String groupId) {
        TrtcLog.debug(TAG,"");
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() { public void run() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("full_screen_userid", userId);
                setSubGroupInfo(groupId, obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }});
    }

    /**
     * The JSON string goes to the connector unchanged for this room and group.
     */
    public void setSubGroupInfo(final String groupId, final String settingJson) {
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() { public void run() {
            PeerGroupConnector.instance().setSubGroupInfo(roomId, groupId, settingJson);
        }});
    }

    @Override
    public void addListener(SmallGroupListener listener) {
        ThreadUtils2.checkMainThread();
        // A listener already registered is not added twice; the list itself is unsynchronized and
        // is touched from the main thread.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(SmallGroupListener listener) {
        ThreadUtils2.checkMainThread();
        listeners.remove(listener);
    }

    @Override
    public ArrayList<Participant> getCurrentSubGroupMembers() {
        // Returns null when the current id names no sub group in the last received list.
        synchronized (lock) {
            // "" means the root group.
            String groupId = getCurrentGroupId();
            if(groupId.equals("")) {
                return new ArrayList<Participant>(groupMembers);
            } else {
                Iterator iter = subGroups.iterator();
                while (iter.hasNext()) {
                    SubGroup subGroup = (SubGroup) iter.next();
                    if (subGroup.id.equals(groupId)) {
                        return new ArrayList<Participant>(subGroup.members);
                    }
                }
            }
            return null;
        }
    }

    @Override
    public boolean isInSubGroup(String userId) {
        synchronized (lock) {
            // Only the sub group this user is in is searched; a user in another sub group or in
            // the root group yields false.
            final SubGroup subGroup = findSubGroup(getCurrentGroupId());
            if (subGroup != null) {
                Iterator iter = new ArrayList<Participant>(subGroup.members).iterator();
                while (iter.hasNext()) {
                    Participant participant = (Participant) iter.next();
                    if(participant.getUserId().equals(userId)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public String getCurrentGroupId() {
        // Read once into a local so the null check and the return see the same value.
        String groupId = currentGroupId;
        return groupId == null ? "" : groupId;
    }

    @Override
    public String getCurrentSubGroupName() {
        return currentSubGroupName;
    }

    @Override
    public void setSubGroupName(final String groupId, final String groupName) {
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() { public void run() {
            PeerGroupConnector.instance().setSubGroupName(roomId, groupId, groupName);
        }});
    }

    public ArrayList<Participant> getVisibleMembers() {
        // The current id is read before taking the lock; an empty id returns the root-group
        // members, any other the current group's members.
        boolean isRootGroup = getCurrentGroupId().equals("");
        synchronized (lock) {
            return isRootGroup ? new ArrayList<Participant>(groupMembers) : new ArrayList<Participant>(currentMembers);
        }
    }

    public SubGroup findSubGroup(String id) {
        // Iterates a copy of the synchronized list, so no lock is needed here.
        Iterator iter_groups = new ArrayList<SubGroup>(subGroups).iterator();
        SubGroup subGroup;
        while (iter_groups.hasNext()) {
            subGroup = (SubGroup) iter_groups.next();
            if (subGroup.id.equals(id)) {
                return subGroup;
            }
        }
        return null;
    }

    /**
     * Returns null when the whole string is not a JSON array. An entry missing SUB_GROUP_ID,
     * SUB_GROUP_INFO or SUB_GROUP_NAME is skipped, while an error inside the member list keeps the
     * group with the members read so far. For
     * [{"SUB_GROUP_ID":"1","SUB_GROUP_INFO":"","SUB_GROUP_NAME":"A","SUB_GROUP_MEMBER_LIST":[{"USER_ID":"u1"}]}]
     * the map holds "1" mapped to group A with u1; a repeated id keeps the later entry.
     */
    private HashMap<String, SubGroup> parseSubGroups(String groupListJsonArray) {
        HashMap<String, SubGroup> subGroupList = new HashMap();

        JSONArray jsonArray = null;
        try{
            jsonArray = new JSONArray(groupListJsonArray);
        } catch (org.json.JSONException e) {
            TrtcLog.error(TAG,e.toString());
            e.printStackTrace();
            return null;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                String groupId = jsonObject.getString("SUB_GROUP_ID");
                String groupInfo = jsonObject.getString("SUB_GROUP_INFO");
                String groupName = jsonObject.getString("SUB_GROUP_NAME");
                SubGroup group = new SubGroup();
                group.id = groupId;
				group.info = groupInfo;
				group.name = groupName;
                group.members = new ArrayList<Participant>();

                try {
                    if(jsonObject.has("SUB_GROUP_MEMBER_LIST")) {
                        final JSONArray groupMemberArray = jsonObject.getJSONArray("SUB_GROUP_MEMBER_LIST");
                        for (int j = 0; j < groupMemberArray.length(); j++) {
                            final JSONObject obj = groupMemberArray.getJSONObject(j);
                            String userId = obj.getString("USER_ID");
                            ParticipantImpl p = session.findJoinedParticipant(userId);
                            if (p != null) {
                                group.members.add(p);
                            } else {
                                // Ids without a joined participant get a disconnected one, so
                                // every listed id becomes a member.
                                p = session.findParticipantOrCreateDisconnected(userId);
                                group.members.add(p);
                            }
                            if (obj.has("STATUS")) {
                                String status = obj.getString("STATUS");
                                // STATUS replaces the participant's extra data each time a list
                                // mentions it.
                                p.setExtraData(status);
                            }
                        }
                    }

                    // The full-screen setting is applied only for the group this user was already
                    // in, judged by the previous group state.
                    if(currentGroupId != null && currentGroupId.equals(groupId)) {
                        applyFullScreenUser(group.info);
                    }
                } catch (org.json.JSONException e) {
                    TrtcLog.error(TAG,e.toString());
                    e.printStackTrace();
                }

                subGroupList.put(group.id, group);
            } catch (org.json.JSONException e) {
                TrtcLog.error(TAG,e.toString());
                e.printStackTrace();
            }
        }
        return subGroupList;
    }

    void setLastSmallGroupList(final String lastSmallGroupList) {
        ThreadUtils2.checkHandlerThread(handler);
        TrtcLog.info(TAG, "lastSmallGroupList: ");
        if(listeners == null) {
            return;
        }

        this.lastSmallGroupList = lastSmallGroupList;
        TrtcLog.info(TAG, "lastSmallGroupList: lastSmallGroupList " + lastSmallGroupList);
    }

    /**
     * An empty info string does nothing, and info without full_screen_userid throws and is only
     * logged. Nothing is applied in the root group or when the session reports small groups
     * inactive. {"full_screen_userid":"u1"} makes u1 full screen, and {"full_screen_userid":""}
     * clears full screen.
     */
    private void applyFullScreenUser(String settingData) {
        if(settingData.isEmpty()) {
            return;
        }

        try {
            final JSONObject json = new JSONObject(settingData);
            String fullScreenUserId = json.getString("full_screen_userid");
            if(session.isSmallGroupActive() == false || getCurrentGroupId().equals("") == true) {
                return;
            }
            if (fullScreenUserId.isEmpty() == false) {
                session.handleFullScreen(fullScreenUserId, true, true);
            } else {
                session.handleFullScreen("", false, true);
            }
        } catch (JSONException e) {
            TrtcLog.error(TAG,e.toString());
            e.printStackTrace();
        }

    }


    void updateFullScreenUserId(final String fullScreenUserId) {
        ThreadUtils2.checkHandlerThread(handler);
        // A repeated id is ignored; a blank id such as "  " is stored but listeners are not told.
        if(this.fullScreenUserId.equals(fullScreenUserId) == true) {
            return;
        }
        this.fullScreenUserId = fullScreenUserId;
        if (this.fullScreenUserId.trim().equals("") == false) {
            notifyFullScreenChanged(fullScreenUserId);
        }
    }

    void updateCurrentSpeakerId(final String speakerId) {
        ThreadUtils2.checkHandlerThread(handler);
        // Same rule as updateFullScreenUserId: repeats are ignored, and a blank speaker id is
        // stored silently.
        if(this.currentSpeakerId.equals(speakerId) == true) {
            return;
        }
        this.currentSpeakerId = speakerId;
        if (this.currentSpeakerId.trim().equals("") == false) {
            notifyCurrentSpeakerChanged(speakerId);
        }
    }

    private void notifyCurrentSpeakerChanged(final String speakerId) {
        // Delivery happens on the main thread, the same thread where listeners are added and
        // removed.
        ThreadUtils2.runOnMainThread(new Runnable() { public void run() {

            for (Iterator<SmallGroupListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                SmallGroupListener listener = iterator.next();
                listener.onCurrentSpeakerChanged(speakerId);
            }
        }});
    }

    private void notifyFullScreenChanged(final String fullScreenUserId) {
		// The copy is taken on the main thread, so listeners added or removed during delivery
		// do not affect this delivery.
        ThreadUtils2.runOnMainThread(new Runnable() { public void run() {
            ArrayList<SmallGroupListener> snapshot = new ArrayList<>(listeners);

            for (Iterator<SmallGroupListener> iterator = snapshot.iterator(); iterator.hasNext(); ) {
                SmallGroupListener listener = iterator.next();
                listener.onFullScreenUserChanged(fullScreenUserId);
            }
        }});
    }

    private void notifyGroupChanged() {
        ThreadUtils2.runOnMainThread(new Runnable() { public void run() {

            for (Iterator<SmallGroupListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                SmallGroupListener listener = iterator.next();
                listener.onGroupChanged();
            }
        }});
    }

    private void notifySubGroupsChanged() {
        ThreadUtils2.runOnMainThread(new Runnable() { public void run() {

            for (Iterator<SmallGroupListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                SmallGroupListener listener = iterator.next();
                listener.onSubGroupsChanged();
            }
        }});
    }

    /** The room's last small-group release time, as the room info carries it ("" when none). */
    void setReleaseSubgroupTimestamp(String timestamp) {
        releaseSubgroupTimestamp = timestamp;
    }

    public String getReleaseSubgroupTimestamp() {
        return releaseSubgroupTimestamp;
    }

    /** The room's help request info for the small groups ("" when none). */
    void setHelpSubgroupInfo(String info) {
        helpSubgroupInfo = info;
    }

    public String getHelpSubgroupInfo() {
        return helpSubgroupInfo;
    }

    void onRetCode(int ret) {
        ThreadUtils2.checkHandlerThread(handler);
        TrtcLog.info(TAG, "retCode: " + ret);
    }

    /**
     * The value becomes subGroupOption only when the list parses. An unparsable list while grouped
     * ends grouping, which also resets the current group id and name to null.
     */
    public void onGroupListReceived(int value, String param) {
        ThreadUtils2.checkHandlerThread(handler);
        HashMap<String, SubGroup> subGroups = parseSubGroups(param);
        if (subGroups != null) {
            subGroupOption = value;
            updateSubGroups(subGroups);
        } else if (isSmallGrouped) {
            setSmallGrouped(false);
            notifyGroupChanged();
            session.handleSmallGroupChanged(false);
        }
    }

    public void onGroupStateReceived(final String groupId, final HashMap<String, SubGroup> subGroups, final HashSet<String> unassignList) {
        ThreadUtils2.checkHandlerThread(handler);
        TrtcLog.info(TAG, "myGroupId: " + groupId + ", subGroupList: " + subGroups + ", subGroupUnassignedList: " + unassignList);
        updateGroupState(groupId, subGroups, unassignList);
    }

    public void onSplitResult(final String groupListJson, final int ret) {
        ThreadUtils2.checkHandlerThread(handler);
        TrtcLog.info(TAG, "retCode: " + ret + ", groupListJsonArray: " + groupListJson);
        // The callback gets the code once and is cleared; a result that arrives with no callback
        // stored is only logged.
        if (splitCallback != null) {
            splitCallback.onResult(ret);
            splitCallback = null;
        }
    }

    /**
     * Does nothing when the state is unchanged. Leaving the grouped state clears the current id
     * and name to null first, then the flag, the connector and the session are updated in that
     * order.
     */
    private void setSmallGrouped(boolean isSmallGrouped) {
        TrtcLog.debug(TAG, "isSmallGrouped: " + isSmallGrouped + ", lastState: " + this.isSmallGrouped);
        if (this.isSmallGrouped == isSmallGrouped) {
            return;
        }
        if (!isSmallGrouped) {
			currentSubGroupName = null;
            currentGroupId = null;
        }
        this.isSmallGrouped = isSmallGrouped;
        PeerGroupConnector.instance().setIsSmallGrouped(session.getSessionId(), isSmallGrouped);
        session.notifySmallGroupStateChanged(isSmallGrouped);
    }

    public boolean isSmallGrouped() {
        return this.isSmallGrouped;
    }

    @Override
    public int getSubGroupOption() {
        return subGroupOption;
    }

    @Override
    public void setSubGroupOption(final int value) {
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() { public void run() {
            PeerGroupConnector.instance().setSubGroupOption(roomId, value);
        }});
    }

    @Override
    public void split(ArrayList<SplitGroup> smallGroups, SplitCallback callback) {
        // Uses the option from the last received group list, not a value still pending from
        // setSubGroupOption.
        splitWithOption(smallGroups, subGroupOption, callback);
    }

    @Override
    public void splitWithOption(final ArrayList<SplitGroup> smallGroups, final int option, final SplitCallback callback) {
        // Builds [{"MEMBER_LIST":[{"USER_ID":"u1"}],"GROUP_NAME":"A"}] from the groups. A group
        // with null userIds gets no MEMBER_LIST key, and an empty list of groups still produces
        // "[]", which is sent.
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.info(TAG, "split()");
                // Stored before the request so onSplitResult can answer it; if building the JSON
                // fails, nothing is sent and the callback stays stored.
                splitCallback = callback;
                int optioin = option;
                String smallGroupList = null;
                try {
                    JSONArray groupArray = new JSONArray();
                    JSONObject groupObject = null;
                    JSONArray userArray = null;
                    JSONObject userObject = null;
                    for (SplitGroup smallGroup : smallGroups) {
                        groupObject = new JSONObject();
                        userArray = new JSONArray();

                        ArrayList<String> userList = smallGroup.userIds;
                        if (userList != null) {
                            for (String userId : userList) {
                                userObject = new JSONObject();
                                userObject.put("USER_ID", userId);
                                userArray.put(userObject);
                            }
                            groupObject.put("MEMBER_LIST", userArray);
                        }
                        groupObject.put("GROUP_NAME", smallGroup.name);
                        groupArray.put(groupObject);
                    }
                    smallGroupList = groupArray.toString();
                } catch (JSONException ex) {
                    TrtcLog.error(TAG, ex.toString());
                }
                if(smallGroupList != null && smallGroupList.trim().isEmpty() == false) {
                    PeerGroupConnector.instance().split(roomId, smallGroupList, optioin);
                } else {
                    TrtcLog.debug(TAG, "split() smallGroupList is null or empty!!");
                }
            }
        });
    }

    @Override
    public void moveMembers(final int groupId, final ArrayList<String> userNameList, final String cmd) {
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.info(TAG, "move() " + cmd);
                JSONObject obj = null;
                JSONArray objArray = null;
                try {
                    objArray = new JSONArray();
                    // Each name is sent as a USER_ID entry, and a null cmd is sent as "".
                    for (String userName : userNameList) {
                        obj = new JSONObject();
                        obj.put("USER_ID", userName);
                        objArray.put(obj);
                    }
                    PeerGroupConnector.instance().move(roomId, groupId, objArray.toString(), cmd == null ? "" : cmd);
                } catch (JSONException e) {
                    TrtcLog.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void mergeSubGroups(final String groupId) {
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.info(TAG, "merge()");
                // An empty group id resets the local option to 0 at once, before any new group
                // list arrives.
                if(groupId.equals("")) {
                    subGroupOption = 0;
                }

                PeerGroupConnector.instance().merge(roomId, groupId);
            }
        });
    }
}
