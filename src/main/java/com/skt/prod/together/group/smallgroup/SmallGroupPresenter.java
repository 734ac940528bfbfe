/*
 * Drives the live small-group session by wrapping a SmallGroupManager and building the group list
 * shown to users, with a synthetic main group in front. User actions become manager calls, plus
 * group messages sent through the active GroupSession. It also keeps two working lists, pending
 * members picked for a move and unassigned members filtered by a search word, and reports changes
 * to SmallGroupListeners through onUpdated and onRefreshing. Ending the groups goes through
 * publishProgress, which broadcasts the layout and a release time stamp and arms a shared timer
 * that merges everything back about ten seconds later.
 */
package com.skt.prod.together.group.smallgroup;

import android.text.TextUtils;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager;
import com.skt.trtc.utils.CommonUtils;
import app.contact.chosung.model.ChosungMatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmallGroupPresenter {
  /**
   * Static, so one pending return timer is shared by every presenter instance. scheduleSend does
   * nothing while it is non-null, and the task resets it to null when it fires, which also lets
   * publishProgress start a new release.
   */
  private static Timer timer;

  private final SmallGroupManager session;
  /**
   * Members chosen for the next move; assignPendingMembers moves them and then empties this list.
   */
  private final ArrayList<Participant> pendingMembers = new ArrayList<>();
  /**
   * Filled only by refreshUnassigned and left empty whenever the search word is empty.
   */
  private final ArrayList<Participant> unassignedMembers = new ArrayList<>();

  interface SmallGroupListener {
    void onRefreshing();

    void onUpdated();
  }

  private final ArrayList<SmallGroupListener> listeners = new ArrayList<>();

  public SmallGroupPresenter(SmallGroupManager session) {
    this.session = session;
  }

  /**
   * Builds the text sent by publishProgress, for example
   * {"SUB_GROUP_LIST":[{"SUB_GROUP_MEMBER_LIST":[{"USER_ID":"u2"}],"SUB_GROUP_NAME":"A"}],"SUB_GROUP_OPTION":...}.
   * The local user is left out of every member list, and a subgroup whose members are null gets no
   * SUB_GROUP_MEMBER_LIST key. Subgroups come from the given session's manager while the option
   * comes from this presenter's manager, and a JSONException is logged and yields null.
   */
  private String buildSubGroupJson(GroupSession s) {
    ArrayList<SmallGroupManager.SubGroup> subGroups;
    subGroups = s.getSmallGroupManagerInterface().getSubGroups();

    try {
      JSONObject jObj = new JSONObject();
      JSONArray subGroupList = new JSONArray();
      ArrayList<Participant> members;
      JSONObject subGroupObj;
      JSONObject memberObj;
      JSONArray memberList;

      String myID = AuthManager.getInstance().getUserId();

      for (SmallGroupManager.SubGroup sub : subGroups) {
        subGroupObj = new JSONObject();
        memberList = new JSONArray();
        members = (ArrayList<Participant>) sub.members;
        if (members != null) {
          for (Participant p : members) {
            if (myID.equals(p.getUserId())) continue;
            memberObj = new JSONObject();
            memberObj.put("USER_ID", p.getUserId());
            memberList.put(memberObj);
          }
          subGroupObj.put("SUB_GROUP_MEMBER_LIST", memberList);
        }

        subGroupObj.put("SUB_GROUP_NAME", sub.name);
        subGroupList.put(subGroupObj);
      }

      jObj.put("SUB_GROUP_LIST", subGroupList);
      jObj.put("SUB_GROUP_OPTION", session.getSubGroupOption());

      return jObj.toString();
    } catch (JSONException e) {
      TrtcLog.error("SmallGroupProgressPresenter", e.toString());
    }
    return null;
  }

  /**
   * Rebuilds unassignedMembers from the search word key and then fires onRefreshing. The word is
   * also stored in ChosungMatch, and the number check below reads it back from there.
   */
  public void refreshUnassigned(String key) {
    ChosungMatch.setSearchWord(key);

    unassignedMembers.clear();

    // A null or empty key leaves the list empty. Otherwise every member of every group from
    // getSubGroups is checked, the prepended main group included.
    if (!TextUtils.isEmpty(key)) {
      ArrayList<Participant> members = new ArrayList<Participant>();
      for (SmallGroupManager.SubGroup group : getSubGroups()) {
        for (Participant p : group.members)
          members.add(p);
      }
      ContactEntry entry;
      for (Participant p : members) {
        entry = ContactDbManager.getInstance().resolveContactByUid(p.getUserId());
        // A participant with no stored contact gets a throwaway entry holding their display name
        // and user id, so a matcher can still be built for them.
        if (entry == null) {
            entry = new ContactEntry();
            entry.name = p.getDisplayName();
            entry.uniqueKey = p.getUserId();
        }
        if (entry.getOwner() == null)
            entry.setOwner(new ChosungMatch(entry));

        // When the matcher reports a match, the participant is added only if the contact's first
        // number, with dashes removed, contains the search word, so a match with no numbers is not
        // added. When there is no match, the participant is added unconditionally.
        if (entry.getOwner().matches()) {
            entry.setSelected(true);

            if (!entry.numbers.isEmpty()) {

                String num=entry.numbers.get(0);
                num = PhoneNumberHelper.getInstance().formatNumberNoDashes(num);

                if (num != null && !num.trim().isEmpty() && num.contains(ChosungMatch.getSearchWord())) {
                    unassignedMembers.add(p);
                }
            }
        } else {
            entry.setSelected(false);
            unassignedMembers.add(p);
        }
      }
    }

    notifyRefreshing();
  }

  /**
   * Unlike addPendingMembers, this adds without skipping the local user or duplicates, and it
   * fires onUpdated every time.
   */
  public void addPendingMember(Participant p) {
    pendingMembers.add(p);
    notifyUpdated();
  }

  /**
   * Skips the local user and anyone already pending, and fires onUpdated only when the list grew.
   * For example, adding [self, B] to [B] changes nothing and sends no event.
   */
  public void addPendingMembers(ArrayList<Participant> pList) {
    int count=pendingMembers.size();
    for (Participant p : pList) {
      if (p.getUserId().equals(AuthManager.getInstance().getUserId())) continue;
      if (!pendingMembers.contains(p))
        pendingMembers.add(p);
    }
    if (count!=pendingMembers.size()) notifyUpdated();
  }

  void addListener(SmallGroupListener l) {
    listeners.add(l);
    CommonUtils.checkListLeak(listeners);
  }

  public void relayMessage(String from,String content) {
    session.setSubGroupName(from, content);
  }

  public void clearPendingMembers() {
    pendingMembers.clear();
    notifyUpdated();
  }

  /**
   * Merges the given subgroup back into the main session, then sends a category 1 message naming
   * the main session to each of its members other than the local user. With no other members it
   * stops after the merge, and with no active session the message is skipped.
   */
  public void inviteToMainSession(SmallGroupManager.SubGroup grp) {
    session.mergeSubGroups(grp.id);
    ArrayList<String> moveList;
    moveList = new ArrayList<>();

    String myID = AuthManager.getInstance().getUserId();
    String userId;
    for (int i = 0; i < grp.members.size(); i++) {
      userId = grp.members.get(i).getUserId();
      if (myID.equals(userId)) continue;
      moveList.add(userId);
    }

    if (moveList.size() == 0) return;

    String[] targets = new String[moveList.size()];
    for (int i = 0; i < moveList.size(); i++) targets[i] = moveList.get(i);

    GroupSession s;
    s = GroupSessionHandler.getInstance().getActiveSession();
    if (s != null) {
      try {
        JSONObject jobj = new JSONObject();
        jobj.put("CATEGORY", 1);
        jobj.put("TARGET_GROUP_NAME",
                TRTCGroupApplication.getInstance2().getString(R.string.grouping_mainsession));
        s.sendGroupMessage(targets, jobj);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Ends the subgroups when subId is empty and no return timer is pending: it sends the layout
   * from buildSubGroupJson and the current time in milliseconds as the release stamp, then arms
   * the timer. Any other call goes straight to mergeSubGroups(subId) on the active session's
   * manager, including an empty subId while the timer is still pending.
   */
  public void publishProgress(String subId) {
    TrtcLog.debug("SmallGroupProgressPresenter", "");
    GroupSession s;

    s = GroupSessionHandler.getInstance().getActiveSession();
    if (s == null) return;

    if (subId.equals("") && timer == null) {
      s.sendSmallGroupInfoText(buildSubGroupJson(s));
      s.sendReleaseSmallGroupTimeStamp("" + new Date().getTime());
      final long delay = 10 * 1000; /* Main group will come back after 10s */
      scheduleSend(delay);
    } else {
      s.getSmallGroupManagerInterface().mergeSubGroups(subId);
    }
  }

  public void pushMemberList(ArrayList<SmallGroupManager.SplitGroup> groups) {
    TrtcLog.debug("SmallGroupProgressPresenter", "");
    GroupSession s;
    s = GroupSessionHandler.getInstance().getActiveSession();
    if (s == null) return;
    s.getSmallGroupManagerInterface().split(groups, null);
  }

  /**
   * Returns the manager's subgroups with a main group inserted at index 0. The main group starts
   * as a copy of the connected members, then drops anyone also listed in a subgroup under the same
   * user id when the connected entry is DISCONNECTED or the subgroup entry's extra data is "Join".
   * For example, connected A, B and C with B listed in a subgroup as Join gives a main group of A
   * and C.
   */
  public ArrayList<SmallGroupManager.SubGroup> getSubGroups() {
    ArrayList<SmallGroupManager.SubGroup> allGroups = session.getSubGroups();

    ArrayList<Participant> connected = (ArrayList<Participant>) getConnectedMembers();
    ArrayList<Participant> mainSubGroup = new ArrayList<>(getConnectedMembers());

    for (Participant c : connected) {
      for (SmallGroupManager.SubGroup svc : allGroups) {
        for (Participant p : svc.members) {
          if (!c.getUserId().equals(p.getUserId())) continue;

          if (c.getState().equals(Participant.ParticipantState.DISCONNECTED)) {
            mainSubGroup.remove(c);
          } else if (p.getExtraData().equals("Join")) {
            mainSubGroup.remove(c);
          }
        }
      }
    }

    /* Main group is always added. We add it in the beginning */
    SmallGroupManager.SubGroup mainGroup = new SmallGroupManager.SubGroup();
    // findSubGroup and findMembers match this empty id to return the main group, and
    // publishProgress and the timer task pass it to mean the main session.
    mainGroup.id = "";
    mainGroup.name = TRTCGroupApplication.getInstance2()
            .getString(R.string.grouping_mainsession);
    mainGroup.members = mainSubGroup;
    allGroups.add(0, mainGroup);

    return allGroups;
  }

  public String getSessionKey() {
    String k = session.getCurrentGroupId();
    return (k == null ? "" : k);
  }

  /**
   * Each lookup rebuilds the list through getSubGroups, so the result reflects the manager at call
   * time; null means no group has that id.
   */
  List<Participant> findMembers(String subId) {
    for (SmallGroupManager.SubGroup s : getSubGroups()) {
      if (s.id.equals(subId)) {
        return s.members;
      }
    }
    return null;
  }

  /**
   * Returns the field list itself rather than a copy, so callers share its later changes.
   */
  public ArrayList<Participant> getUnassignedMembers() {
    return unassignedMembers;
  }

  public ArrayList<Participant> getPendingMembers() {
    return pendingMembers;
  }

  SmallGroupManager.SubGroup findSubGroup(String subId) {
    for (SmallGroupManager.SubGroup s : getSubGroups()) {
      if (s.id.equals(subId)) {
        return s;
      }
    }
    return null;
  }

  public int getSubGroupOption() {
    return session.getSubGroupOption();
  }

  ArrayList<Participant> getConnectedMembers() {
    return session.getGroupMembers();
  }

  /**
   * Moves only the local user into subGroupId, with 1 as the first argument. It returns early when
   * no GroupSession is active, even though the move goes through this presenter's manager.
   */
  public void joinGroup(String subGroupId) {
    GroupSession s;
    s = GroupSessionHandler.getInstance().getActiveSession();
    if (s == null) return;

    ArrayList<String> moveList = new ArrayList<>();
    String myID = AuthManager.getInstance().getUserId();

    moveList.add(myID);
    session.moveMembers(1, moveList, subGroupId);
  }

  /**
   * Moves every pending member into grp with 0 as the first argument and sends them a category 1
   * message naming grp. It then clears the pending list without firing onUpdated.
   */
  public void assignPendingMembers(String key, SmallGroupManager.SubGroup grp) {
    ArrayList<String> moveList = new ArrayList<>();
    String[] targets = new String[pendingMembers.size()];

    int i = 0;
    for (Participant p : pendingMembers) {
      moveList.add(p.getUserId());
      targets[i++] = p.getUserId();
    }

    session.moveMembers(0, moveList, grp.id);

    GroupSession s;
    s = GroupSessionHandler.getInstance().getActiveSession();
    if (s != null) {
      try {
        JSONObject jobj = new JSONObject();
        jobj.put("CATEGORY", 1);
        jobj.put("TARGET_GROUP_NAME", grp.name);
        s.sendGroupMessage(targets, jobj);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    pendingMembers.clear();
  }

  private void notifyUpdated() {
    for (SmallGroupListener l : listeners) {
      l.onUpdated();
    }
  }

  private void notifyRefreshing() {
    for (SmallGroupListener l : listeners) {
      l.onRefreshing();
    }
  }

  /**
   * Arms the shared timer once and ignores calls while one is pending. Delays under 300 ms are
   * raised to 300, so a remaining time of -2000 still fires after 300 ms.
   */
  public void scheduleSend(long delay) {
    if (timer != null) {
      return;
    }

    if (delay < 300) delay = 300; /* ensure at least 300ms delay */
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Cleared first so a later publishProgress can arm a new timer even when no session is
        // active.
        timer = null;
        GroupSession s;
        s = GroupSessionHandler.getInstance().getActiveSession();
        if (s == null) return;

        /* Clear both timer and cmd values */
        s.sendReleaseSmallGroupTimeStamp("");
        s.getSmallGroupManagerInterface().mergeSubGroups("");
      }
    }, delay);
  }

  public void removePendingMember(Participant participant) {
    // Fires onUpdated even when the participant was not pending.
    pendingMembers.remove(participant);
    notifyUpdated();
  }

  public void removePendingMembers(ArrayList<Participant> participants) {
    // Fires onUpdated even when nothing was removed.
    pendingMembers.removeAll(participants);
    notifyUpdated();
  }

  public void removeListener(SmallGroupListener l) {
    listeners.remove(l);
  }
}
