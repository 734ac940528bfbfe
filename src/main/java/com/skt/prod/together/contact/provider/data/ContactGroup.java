/*
 * Represents a group item built from a key, a name, a member list and extra numbers. The
 * constructor copies member ids and names into parallel lists, skipping the member whose id equals
 * the ZalviTiaClientManager auth key, and count and displayName derive from how many ids remain.
 */
package com.skt.prod.together.contact.provider.data;

import app.model.group.Member;
import com.skt.prod.together.service.ZalviTiaClientManager;

import java.util.ArrayList;
import java.util.List;

public class ContactGroup extends BaseContactItem {
    public String key;
    public String name;
    public int rank;
    public ArrayList<String> memberIds;
    public ArrayList<String> memberNames;
    public ArrayList<String> extraNumbers;

    public ContactGroup() {
        // view type
        super(19);
        name = null;
    }

    /**
     * members and extraNumbers must be non-null; memberNames stays index-aligned with memberIds
     * because both are filled in the same loop pass.
     */
    public ContactGroup(String key, String name, List<Member> members, List<String> extraNumbers) {
        super(19);
        this.key = key;
        this.name = name;

        memberIds = new ArrayList<>();
        memberNames = new ArrayList<>();
        this.extraNumbers = new ArrayList<>();

        // the current user is left out of the member lists
        String myMemberId = ZalviTiaClientManager.getInstance().getAuthKey();
        for (Member member : members) {
            if (myMemberId.equals(member.getMemberId())) {
                continue;
            }

            memberIds.add(member.getMemberId());
            memberNames.add(member.getName());
        }
        this.extraNumbers.addAll(extraNumbers);
    }

    @Override
    public int count() {
        return memberCount();
    }

    @Override
    public String name() {
        if (name != null) {
            return name;
        }
        return null;
    }

    @Override
    public String displayName() {
        // The count is shown only above one: "Family" with two remaining members gives "Family
        // (2)", with one it gives "Family".
        if (memberCount() > 1) return name() + " (" + memberCount() + ")";
        return name();
    }

    public int memberCount() {
        // Groups made with the no-argument constructor have no memberIds list and report 0.
        if (memberIds == null) {
            return 0;
        }
        return memberIds.size();
    }

    public List<String> getMemberIds() {
        return memberIds;
    }

    public List<String> getExtraNumbers() {
        return extraNumbers;
    }

    /**
     * Copies the name and the list contents into this group's own lists, which must already exist,
     * so later changes to the source lists do not reach this group.
     */
    public void copyFrom(ContactGroup object) {
        name = object.name;
        memberIds.clear();
        memberIds.addAll(object.memberIds);
        memberNames.clear();
        memberNames.addAll(object.memberNames);
        extraNumbers.clear();
        extraNumbers.addAll(object.extraNumbers);
    }
}
