/*
 * Keeps the participants of the active group session as contact entries and splits them into
 * sub-groups, either restored from a JSON list the session supplies or dealt out at random. init
 * binds the single shared instance to the active session, registers a listener, sets the size
 * limit and fills the unassigned pool through refreshMembers and addMember. loadSubGroups and
 * makeRandomSubGroups then move entries from that pool into sub-groups, and removeSubGroup moves
 * them back. The static counter nextGroupIndex numbers every new sub-group and its default name.
 * When the session starts releasing, the listener calls release, which detaches from the session
 * and empties the lists.
 */
package com.skt.prod.together.group.smallgroup;

import com.skt.prod.together.R;
import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmallGroupDataManager {
    /**
     * init rewrites maxGroupSize to 50 or 5 depending on isLoggedOut, and increaseGroupSize stops
     * at it.
     */
    public static int maxGroupSize = 5;
    public static int minGroupSize = 1;

    /**
     * Static, so createDefaultGroupName and every sub-group creation draw from one counter; init,
     * makeRandomSubGroups and release reset it, but loadSubGroups does not, so restored groups
     * continue from the current value.
     */
    private static int nextGroupIndex = 0;
    private EncryptedPreferenceManager preferences = null;
    private GroupSession groupSession = null;
    /**
     * Number of sub-groups makeRandomSubGroups builds; init sets it to 0, and afterwards increase
     * and decrease keep it between minGroupSize and maxGroupSize.
     */
    private int groupSize = 0;
    private int subGroupOption = 0;
    /**
     * The methods of this class move entries between subGroups and unassignedMembers rather than
     * copying them, so an entry sits in one place at a time.
     */
    private final ArrayList<SubGroup> subGroups = new ArrayList<>();
    private final ArrayList<ContactEntry> unassignedMembers = new ArrayList<>();
    /**
     * refreshMembers replaces this with a new list, so later moves between groups do not change
     * it.
     */
    private ArrayList<ContactEntry> allMembers = new ArrayList<>();

    public static class SubGroup {
        public int index;
        public String name;
        public ArrayList<ContactEntry> members;
    }

    public SmallGroupDataManager() {
        this.preferences = new EncryptedPreferenceManager(SmallGroupDataManager.class.getSimpleName());

        TrtcLog.debug(SmallGroupDataManager.class.getSimpleName(), "SmallGroupDataManager" +
                " isFree Member : " + ZalviTiaClientManager.getInstance().isLoggedOut() +
                " MyUserType : " + ZalviTiaClientManager.getInstance().getUserType());
    }

    // InstanceHolder
    private static class InstanceHolder {
        /**
         * Holder idiom: the JVM creates INSTANCE once, when the holder class is first initialized
         * by getInstance.
         */
        private static final SmallGroupDataManager INSTANCE = new SmallGroupDataManager();
    }

    public static SmallGroupDataManager getInstance() {
        return SmallGroupDataManager.InstanceHolder.INSTANCE;
    }

    public static int nextIndex() {
        // Returns the current value and then increments, so the first call after a reset yields 0.
        return nextGroupIndex++;
    }

    public static String createDefaultGroupName() {
        int nextIndex = SmallGroupDataManager.nextIndex();

        // Consumes an index shared with addSubGroup; with the counter at 2 it returns the group
        // string followed by 3 and leaves the counter at 3.
        return TRTCGroupApplication.getInstance2().getResources().getString(R.string.group) + (nextIndex + 1);
    }

    private ContactEntry findMemberById(final String uniqueKey) {
        // Searches only the pool, so a user already placed in a sub-group is not found and null is
        // returned.
        for (ContactEntry member : unassignedMembers) {
            if (member.uniqueKey.equals(uniqueKey)) {
                return member;
            }
        }

        return null;
    }

    private void removeMemberById(final String uniqueKey) {
        ContactEntry entryToBeRemoved = null;

        for (ContactEntry entry : unassignedMembers) {
            if (entry.uniqueKey.equals(uniqueKey)) {
                entryToBeRemoved = entry;
                break;
            }
        }

        if (entryToBeRemoved != null) {
            unassignedMembers.remove(entryToBeRemoved);
        }
    }

    public boolean addMember(final Participant p) {

        // The signed-in user is never put in the pool; true is returned only when a new entry was
        // added.
        if (p.getUserId().equals(AuthManager.getInstance().getUserId())) {
            return false;
        }

        // When the user id does not resolve to a contact, a minimal entry is built from the
        // display name with the user id as uniqueKey.
        ContactEntry entry = ContactDbManager.getInstance().resolveContactByUid(p.getUserId());

        boolean replaced = false;
        boolean contactBackedUp = false;
        if (entry != null) {
            // Duplicates are detected by uniqueKey, so a participant reported twice, for instance
            // in both the connected and disconnected lists, is added once and the second call
            // returns false.
            for (ContactEntry e : unassignedMembers) {
                if (e.uniqueKey.equals(entry.uniqueKey)) {
                    replaced = true;
                    break;
                }
            }

            if (!replaced) {
                unassignedMembers.add(entry);

                contactBackedUp = true;
            }

        } else {
            ContactEntry newContact = new ContactEntry();
            newContact.name = p.getDisplayName();
            newContact.uniqueKey = p.getUserId();

            for (ContactEntry e : unassignedMembers) {
                if (e.uniqueKey.equals(newContact.uniqueKey)) {
                    replaced = true;
                    break;
                }
            }

            if (!replaced) {
                unassignedMembers.add(newContact);

                contactBackedUp = true;
            }
        }

        return contactBackedUp;
    }

    public void addSubGroup() {
        SubGroup subGroup = new SubGroup();
        subGroup.index = nextIndex();
        subGroup.name = TRTCGroupApplication.getInstance2().getResources().getString(R.string.group) + (subGroup.index + 1);
        subGroup.members = new ArrayList<>();

        // Inserted at position 0 so the newest group comes first; with the counter at 4 the group
        // gets index 4 and a name ending in 5.
        subGroups.add(0, subGroup);
    }

    public boolean decreaseGroupSize() {
        // Returns false without changing anything once the size is at minGroupSize, so the caller
        // can tell the step was refused.
        if (this.groupSize > minGroupSize) {
            --this.groupSize;
            return true;
        }

        return false;
    }

    public void removeSubGroup(int groupIndex) {
        // Iterates over a copy because removing from the list a for-each loop is walking would
        // throw ConcurrentModificationException; every group with a matching index is removed and
        // its members go back to the pool.
        ArrayList<SubGroup> subGroups = new ArrayList<>(SmallGroupDataManager.this.subGroups);

        for (SubGroup group : subGroups) {
            if (group.index == groupIndex) {
                // release all member
                unassignedMembers.addAll(group.members);

                // remove sub group
                SmallGroupDataManager.this.subGroups.remove(group);
            }
        }
    }

    public ArrayList<SubGroup> getSubGroups() {
        // Returns the live list, so callers that change it change this manager's state.
        return this.subGroups;
    }

    public int getGroupSize() {
        return this.groupSize;
    }

    public int getParticipantsSize() {
        if (groupSession == null) {
            TrtcLog.debug(SmallGroupDataManager.class.getSimpleName(), "getParticipantsSize || groupSession is null!!");
            // -1 marks that no session is bound, which differs from a session with zero
            // participants.
            return -1;
        }

        int size = groupSession.getParticipants().size() + groupSession.getDisconnectedParticipants().size();
        TrtcLog.debug(SmallGroupDataManager.class.getSimpleName(), "getParticipantsSize :: size " + size);
        return size;
    }


    public ArrayList<ContactEntry> getAllMembers() {
        return allMembers;
    }

    public int getSubGroupOption() {
        return subGroupOption;
    }

    public ArrayList<ContactEntry> getUnassignedMembers() {
        return unassignedMembers;
    }

    public boolean increaseGroupSize() {
        if (groupSize < maxGroupSize) {
            ++groupSize;
            return true;
        }

        return false;
    }

    public void init() {
        nextGroupIndex = 0;
        this.groupSize = 0;
        this.subGroupOption = 0;

        // groupSession must be assigned before refreshMembers, which reads the participants from
        // it.
        this.groupSession = GroupSessionHandler.getInstance().getActiveSession();
        this.groupSession.addSessionListener(groupSessionListener);

        if(!ZalviTiaClientManager.getInstance().isLoggedOut())
            maxGroupSize = 50;
        else
            maxGroupSize = 5;

        refreshMembers();
    }

    public void loadSubGroups() {
        final GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session == null) {
            return;
        }

        // Only subGroups is cleared; members are taken out of the pool, so the pool must already
        // be filled, as refreshMembers does.
        subGroups.clear();

        // The JSON is an object with an optional SUB_GROUP_OPTION integer and an optional
        // SUB_GROUP_LIST array whose items hold SUB_GROUP_NAME and a SUB_GROUP_MEMBER_LIST of
        // objects with USER_ID.
        String lastSmallGroupList = session.getSmallGroupManagerInterface().getLastSmallGroupList();

        try {
            JSONObject jsonObject = new JSONObject(lastSmallGroupList);

            if (jsonObject.has("SUB_GROUP_OPTION")) {
                subGroupOption = jsonObject.getInt("SUB_GROUP_OPTION");
            }

            if (jsonObject.has("SUB_GROUP_LIST")) {
                JSONArray jsonArray = jsonObject.getJSONArray("SUB_GROUP_LIST");
                for (int i = 0; i < jsonArray.length(); i++) {
                    SubGroup subGroup = new SubGroup();
                    subGroup.index = nextIndex();
                    JSONObject group = jsonArray.getJSONObject(i);
                    subGroup.name = group.getString("SUB_GROUP_NAME");
                    subGroup.members = new ArrayList<>();

                    JSONArray groupMemberList = group.getJSONArray("SUB_GROUP_MEMBER_LIST");
                    for (int j = 0; j < groupMemberList.length(); j++) {
                        JSONObject member = groupMemberList.getJSONObject(j);
                        String userId = member.getString("USER_ID");

                        // User ids that are not in the pool are skipped, so a user listed twice
                        // ends up in at most one group.
                        ContactEntry memberEntry = findMemberById(userId);

                        if (memberEntry != null) {
                            // remove from unassigned members list
                            removeMemberById(memberEntry.uniqueKey);

                            subGroup.members.add(memberEntry);
                        }
                    }

                    subGroups.add(subGroup);
                }
            }
        } catch (JSONException e) {
            TrtcLog.error(SmallGroupDataManager.class.getSimpleName(), e.toString());
            e.printStackTrace();
        }
    }

    public boolean makeRandomSubGroups() {
        if (groupSession == null) {
            TrtcLog.debug(SmallGroupDataManager.class.getSimpleName(), "makeSmallGroupForRandom : groupSession is null!!");
            return false;
        }

        if (this.groupSize == 0) {
            TrtcLog.debug(SmallGroupDataManager.class.getSimpleName(), "makeSmallGroupForRandom : mGroupSize is zero!!");
            return false;
        }

        // Resetting the counter gives the new groups indexes 0 to groupSize-1 and names ending in
        // 1 to groupSize.
        nextGroupIndex = 0;

        Random random = new Random();
        int startPosition = 0;
        int prevRow = -1;

        // Members of the old groups are pooled first so that the redistribution covers everyone.
        for (SubGroup group : subGroups) {
            unassignedMembers.addAll(group.members);
        }

        subGroups.clear();

        for (int i = 0; i < groupSize; ++i) {
            SubGroup subGroup = new SubGroup();
            subGroup.index = nextIndex();
            subGroup.name = TRTCGroupApplication.getInstance2().getResources().getString(R.string.group) + (subGroup.index + 1);
            subGroup.members = new ArrayList<>();
            subGroups.add(subGroup);
        }

        // Each row of groupSize members starts at a random group offset
        for (int i = 0; i < unassignedMembers.size(); ++i) {
            int row = i / groupSize;
            if (prevRow != row) {
                startPosition = random.nextInt(groupSize);
                prevRow = row;
            }

            ContactEntry member = unassignedMembers.get(i);
            int index = (startPosition + i) % groupSize;

            subGroups.get(index).members.add(member);
        }

        // Every member now sits in a sub-group, so the pool is emptied to keep each entry in one
        // place.
        unassignedMembers.clear();

        return true;
    }

    public void release() {
        TrtcLog.debug("SmallGroupDataManager", "release : mGroupSession " + groupSession);

        // The null check makes a second call harmless, since the listener can call this for both
        // RELEASING and RELEASED.
        if (groupSession != null) {
            groupSession.removeSessionListener(groupSessionListener);
            groupSession = null;
        }

        nextGroupIndex = 0;
        groupSize = 0;
        subGroups.clear();
        unassignedMembers.clear();
        preferences.putString2("LastSmallGroupInfoKey",null);
    }

    public void refreshMembers() {
        // Rebuilds from scratch: groups are dropped without returning their members, because the
        // pool is refilled from the session, with connected participants before disconnected ones.
        subGroups.clear();
        unassignedMembers.clear();

        final ArrayList<Participant> participants = new ArrayList<>(groupSession.getParticipants());
        for (Participant p : participants) {
            addMember(p);
        }

        final ArrayList<Participant> pendingParticipants = groupSession.getDisconnectedParticipants();
        for (Participant p : pendingParticipants) {
            addMember(p);
        }

        allMembers = new ArrayList<>(unassignedMembers);
    }

    GroupSession.GroupSessionListener groupSessionListener = new GroupSession.GroupSessionListener() {
        @Override
        public void onSessionStateChanged(GroupSession session, GroupSession.CallSessionState state, GroupSession.CallEndReason callEndReason) {
            if (state == GroupSession.CallSessionState.RELEASING || state == GroupSession.CallSessionState.RELEASED) {
                release();
            }
        }
    };
}
