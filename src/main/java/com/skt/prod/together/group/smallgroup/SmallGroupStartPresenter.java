/*
 * Holds the screen-side state for sorting participants into subgroups before a split: a selection
 * list, a search-filtered list, and listeners told about selection, filter or group changes. The
 * group data lives in the shared SmallGroupDataManager instance, and this presenter edits its
 * lists in place. The constructor registers a participant listener with GroupSessionHandler, and
 * dispose removes it, so the two must be paired. createSmallGroups turns the subgroups into lists
 * of user ids and passes them to the active session's split call.
 */
package com.skt.prod.together.group.smallgroup;

import android.text.TextUtils;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import app.contact.chosung.model.ChosungMatch;

import java.util.ArrayList;
import java.util.List;

public class SmallGroupStartPresenter {
	interface PresenterListener {
		void onSelectionChanged();
		void onFilterChanged();
		void onGroupChanged();
	}

	private SmallGroupDataManager groupManager;
	private final ArrayList<SmallGroupStartPresenter.PresenterListener> listeners;
	private final ArrayList<ContactEntry> selectedContacts;
	private final ArrayList<ContactEntry> filteredContacts;
	/**
	 * On CONNECTED it adds the participant through addMember and notifies group listeners only
	 * when that call reports a change. DISCONNECTED is received but changes nothing.
	 */
	private final GroupSessionHandler.ParticipantStateListener sessionListener = new GroupSessionHandler.ParticipantStateListener() {
		private void handleConnected(Participant p) {
			ThreadUtils2.checkMainThread();
			boolean changed = groupManager.addMember(p);
			if (changed) {
				notifyGroupChanged();
			}
		}

		private void handleDisconnected(Participant p) {
		}

		@Override
		public void onParticipantStateChanged(Participant p, Participant.ParticipantState state) {
			if (state == Participant.ParticipantState.CONNECTED) {
				handleConnected(p);
			} else if (state == Participant.ParticipantState.DISCONNECTED) {
				handleDisconnected(p);
			}
		}
	};

	public SmallGroupStartPresenter() {
		this.listeners = new ArrayList();
		this.selectedContacts = new ArrayList();
		this.filteredContacts = new ArrayList();
		groupManager = SmallGroupDataManager.getInstance();
		GroupSessionHandler.getInstance().addParticipantStateListener(sessionListener);
	}

	private void notifyFilterChanged() {
		for (SmallGroupStartPresenter.PresenterListener l : listeners) {
			l.onFilterChanged();
		}
	}

	private void notifySelectionChanged() {
		for (SmallGroupStartPresenter.PresenterListener l : listeners) {
			l.onSelectionChanged();
		}
	}

	private void notifyGroupChanged() {
		for (SmallGroupStartPresenter.PresenterListener l : listeners) {
			l.onGroupChanged();
		}
	}

	public void removeAllSelected(ArrayList<ContactEntry> entries) {
		this.selectedContacts.removeAll(entries);
		this.notifySelectionChanged();
	}

	public void removeListener(SmallGroupStartPresenter.PresenterListener l) {
		this.listeners.remove(l);
	}

	/**
	 * The search word is stored statically in ChosungMatch, and every contact's matcher reads it
	 * from there. An empty or null query leaves the filtered list empty but still notifies
	 * listeners.
	 */
	public void filterContacts(String query) {
		ChosungMatch.setSearchWord(query);
		this.filteredContacts.clear();
		if (!TextUtils.isEmpty(query)) {
			for (ContactEntry contact : this.getContacts()) {
				// The matcher is created once per contact and kept as its owner, so later searches
				// reuse it.
				if (contact.getOwner() == null) {
					contact.setOwner(new ChosungMatch(contact));
				}
				// Contacts whose matcher reports no match are marked unselected and always added.
				// Matched contacts are marked selected and added only when their first number,
				// without dashes, contains the search word.
				if (!contact.getOwner().matches()) {
					contact.setSelected(false);
					this.filteredContacts.add(contact);
				} else {
					contact.setSelected(true);
					if (!contact.numbers.isEmpty()) {
						String number = contact.numbers.get(0);
						String formatted = PhoneNumberHelper.getInstance().formatNumberNoDashes(number);
						if (formatted != null && !formatted.trim().isEmpty() && formatted.contains(ChosungMatch.getSearchWord())) {
							this.filteredContacts.add(contact);
						}
					}
				}
			}
		}

		this.notifyFilterChanged();
	}

	public void addSelected(ContactEntry entry) {
		this.selectedContacts.add(entry);
		this.notifySelectionChanged();
	}

	/**
	 * The current user's own entry and contacts already selected are skipped. For example, with 3
	 * selected and a list holding the user plus one already-selected contact, the size stays 3 and
	 * no notification is sent.
	 */
	public void addAllSelected(ArrayList<ContactEntry> entries) {
		int prevSize = selectedContacts.size();
		for (ContactEntry contact : entries) {
			if (!contact.uniqueKey.equals(AuthManager.getInstance().getUserId())) {
				if (!selectedContacts.contains(contact)) {
					selectedContacts.add(contact);
				}
			}
		}
		if (prevSize != selectedContacts.size()) {
			this.notifySelectionChanged();
		}
	}

	void addListener(SmallGroupStartPresenter.PresenterListener l) {
		this.listeners.add(l);
		CommonUtils.checkListLeak(this.listeners);
	}

	/**
	 * Selected contacts are first removed from the unassigned list and every subgroup, so each one
	 * ends up in a single place. If idx matches no group, they stay removed everywhere and remain
	 * selected. No listener is notified here.
	 */
	public void saveSelectedToGroup(int idx) {
		//remove from other groups
		groupManager.getUnassignedMembers().removeAll(selectedContacts);
		for (SmallGroupDataManager.SubGroup g : groupManager.getSubGroups()) {
			g.members.removeAll(selectedContacts);
		}
		SmallGroupDataManager.SubGroup g = this.findGroup(idx);
		if (g != null) {
			g.members.addAll(this.selectedContacts);
			this.selectedContacts.clear();
		}
	}

	public void clearSelected() {
		this.selectedContacts.clear();
		this.notifySelectionChanged();
	}

	public void deleteGroup(int idx) {
		SmallGroupDataManager.getInstance().removeSubGroup(idx);
		this.notifyGroupChanged();
	}

	/**
	 * With no active session the callback receives -1 immediately and nothing else happens.
	 */
	public void createSmallGroups(final SmallGroupManager.SplitCallback callback) {
		TrtcLog.debug("SmallGroupStartPresenter", "");
		GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
		if (session == null) {
			callback.onResult(-1);
		} else {
			String mainId = session.getMainRoomId();
			// The main room is left only when its id is non-empty, and the id is then cleared
			// either way.
			if (mainId != null && mainId.length() > 0) {
				session.leaveRoom(mainId, false);
			}
			session.setMainRoomId("");
			ArrayList<SmallGroupManager.SplitGroup> splitGroups = new ArrayList<>();
			// Split groups follow the subgroup list order and carry each member's uniqueKey.
			for (SmallGroupDataManager.SubGroup g : groupManager.getSubGroups()) {
				SmallGroupManager.SplitGroup splitGroup = new SmallGroupManager.SplitGroup();
				splitGroup.name = g.name;
				splitGroup.userIds = new ArrayList<>();
				for (ContactEntry contact : g.members) {
					splitGroup.userIds.add(contact.uniqueKey);
				}
				splitGroups.add(splitGroup);
			}

			session.getSmallGroupManagerInterface().splitWithOption(splitGroups, groupManager.getSubGroupOption(), callback);
		}
	}

	public int getParticipantCount() {
		return groupManager.getParticipantsSize();
	}

	ArrayList<SmallGroupDataManager.SubGroup> getGroups() {
		return groupManager.getSubGroups();
	}

	public int getNotAssignedCount() {
		return groupManager.getUnassignedMembers().size();
	}

	ArrayList<ContactEntry> getContacts() {
		return groupManager.getAllMembers();
	}

	public ArrayList<ContactEntry> getFilteredContacts() {
		return this.filteredContacts;
	}

	public ArrayList<ContactEntry> getSelectedContacts() {
		return this.selectedContacts;
	}

	/**
	 * Groups are matched on SubGroup.index, not on list position. Null is returned when no group
	 * matches.
	 */
	List<ContactEntry> getGroupMembers(int groupId) {
		for (SmallGroupDataManager.SubGroup g : groupManager.getSubGroups()) {
			if (g.index == groupId) {
				return g.members;
			}
		}
		return null;
	}

	SmallGroupDataManager.SubGroup findGroup(int groupId) {
		for (SmallGroupDataManager.SubGroup g : groupManager.getSubGroups()) {
			if (g.index == groupId) {
				return g;
			}
		}
		return null;
	}

	ArrayList<ContactEntry> getNotAssigned() {
		return groupManager.getUnassignedMembers();
	}


	void addGroup() {
		// At the limit, a toast shows the maximum, and no group is added or notified.
		if (groupManager.getSubGroups().size() >= SmallGroupDataManager.maxGroupSize) {
			String msg = TRTCGroupApplication.getInstance2().getResources().getString(
					R.string.grouping_limit_cnt_create, SmallGroupDataManager.maxGroupSize);
			AndroidUtils.showShortToast(TRTCGroupApplication.getInstance2(), msg);
			return;
		}

		groupManager.addSubGroup();
		this.notifyGroupChanged();
	}

	void refreshGroups() {
		this.notifyGroupChanged();
	}


	/**
	 * An index of -1 stands for the unassigned list. Returning early on equal indexes matters:
	 * otherwise the contacts would be added and then removed from the same list. For example,
	 * moving from 2 to -1 appends the selection to the unassigned list and then removes it from
	 * group 2. The selection itself is kept.
	 */
	public void moveSelected(int oldGroupIdx, int newGroupIdx) {
		if (oldGroupIdx == newGroupIdx) {
			return;
		}
		if (newGroupIdx == -1) {
			this.getNotAssigned().addAll(this.selectedContacts);
		} else {
			this.getGroupMembers(newGroupIdx).addAll(this.selectedContacts);
		}

		if (oldGroupIdx == -1) {
			this.getNotAssigned().removeAll(this.selectedContacts);
		} else {
			this.getGroupMembers(oldGroupIdx).removeAll(this.selectedContacts);
		}

		this.notifyGroupChanged();
	}

	/**
	 * Call this when the presenter is discarded, so the session handler stops calling into it.
	 */
	public void dispose() {
		GroupSessionHandler.getInstance().removeParticipantStateListener(sessionListener);
	}

	/**
	 * Removes one occurrence of the entry and always notifies, even if the entry was not selected.
	 */
	public void removeSelected(ContactEntry entry) {
		this.selectedContacts.remove(entry);
		this.notifySelectionChanged();
	}
}
