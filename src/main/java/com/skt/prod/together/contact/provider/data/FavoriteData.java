/*
 * Represents a favorite item that groups contact entries under an optional name, with a substring
 * search over each contact's first phone number.
 */
package com.skt.prod.together.contact.provider.data;

import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;

import java.util.ArrayList;

public class FavoriteData extends BaseContactItem {
    public long favoriteId;

    public ArrayList<String> numbers;

    public long timestamp = -1;
    public String name = null;

    public String status = "NEW";

    public FavoriteData() {
        // view type
        super(7);
    }

    /**
     * Gives the new instance its own fresh contacts list.
     */
    static public FavoriteData create() {
        FavoriteData data = new FavoriteData();
        data.contacts = new ArrayList<>();
        return data;
    }

    @Override
    public int count() {
        return contacts.size();
    }

    @Override
    public String name() {
        if (contacts == null) {
            TrtcLog.debug("FavoriteData", "FavoriteData mContacts is null");
        }
        if (name != null) {
            return name;
        }
        return null;
    }

    @Override
    public String displayName() {
        // With name "Team" and three contacts this returns "Team (3)"; with one or no contacts it
        // is just the name, which may be null.
        if (contacts.size() > 1) return name() + " (" + contacts.size() + ")";
        return name();
    }

    /**
     * query must be non-null. Each contact's first number goes through formatNumberNoDashes and is
     * tested with contains, so query "1234" matches "01012345678"; contacts with no numbers are
     * skipped without logging.
     */
    public Boolean matchesQuery(String query) {
        if (contacts.size() != 0) {
            for (ContactEntry item : contacts) {
                if (!item.numbers.isEmpty()) {
                    String contactItemNumber = item.numbers.get(0);
                    contactItemNumber = PhoneNumberHelper.getInstance().formatNumberNoDashes(contactItemNumber);
                    if (contactItemNumber != null && !contactItemNumber.trim().isEmpty() &&
                        contactItemNumber.contains(query)) {
                        return true;
                    } else {
                        TrtcLog.debug("FavoriteData", item.name() + " 번호 검색 제외 " + query);
                    }
                }
            }
        }
        return false;
    }

    public void setName(String merge) {
        name = merge;
    }

    /**
     * numbers is assigned by reference, so both favorites share one list afterwards; contacts and
     * favoriteId are not copied.
     */
    public void copyFrom(FavoriteData object) {
        numbers = object.numbers;
        name = object.name;
    }
}
