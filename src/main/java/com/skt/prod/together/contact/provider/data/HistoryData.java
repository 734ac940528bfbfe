/*
 * Represents a call history item tied to one or more contact entries and the numbers involved.
 * name() joins contact names once and caches the result in boundName, while getJoinedNames
 * recomputes from the visible contacts on each call; the search and active-contact checks walk
 * contacts the same way FavoriteData does.
 */
package com.skt.prod.together.contact.provider.data;

import android.text.TextUtils;

import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryData extends BaseContactItem {
    public long recordId = -1;
    public String direction = "UNKNOWN";
    public int callCount = 0;

    public ArrayList<String> numbers;

    public long startTime = 0;
    public long lastTime = 0;
    public String memo = "Memo";

    public int mode = 0;
    public int sortIndex = -1;
    public String displayLabel;

    public String location;
    public String number;
    private String boundName = null;

    public HistoryData() {
        // view type
        super(1);
    }

    /**
     * An empty list gives "", one entry gives its name(), and more entries give the names joined
     * by ", ", for example "Kim, Lee".
     */
    private String onJoiningNameInternal(List<ContactEntry> list) {
        if (list.size() == 0) {
            return "";
        }
        if (list.size() == 1) {
            return list.get(0).name();
        }
        StringBuilder sb = new StringBuilder();
        for (ContactEntry c : list) {
            sb.append(c.name()).append(", ");
        }
        // drop the trailing ", "
        sb.delete(sb.length() - 2, sb.length());
        return sb.toString();
    }

    @Override
    public int count() {
        return contacts.size();
    }

    @Override
    public String name() {
        // Only a non-empty cached value short-circuits, so an empty contacts list is joined again
        // on each call; once a name is cached, later changes to contacts do not change it.
        if (!TextUtils.isEmpty(boundName)) {
            return boundName;
        }
        boundName = onJoiningNameInternal(contacts);
        return boundName;
    }

    @Override
    public String displayName() {
        if (contacts.size() > 1) return name() + " (" + contacts.size() + ")";
        return name();
    }

    public String getJoinedNames() {
        return onJoiningNameInternal(getVisibleContacts());
    }

    /**
     * numbers must be non-null; entries for which CommonUtils.isAnonymousId is true are dropped
     * and the rest kept in order in a new list.
     */
    public ArrayList<String> getValidNumbers() {
        ArrayList<String> validNumbers = new ArrayList<>();
        for (String t : numbers) {
            if (CommonUtils.isAnonymousId(t)) {
                continue;
            } else {
                validNumbers.add(t);
            }
        }
        return validNumbers;
    }

    /**
     * Same test as hasActiveContact in BaseContactItem, returned as a Boolean.
     */
    public Boolean hasJoinedContact() {
        if (contacts.size() != 0) {

            for (ContactEntry item : contacts) {
                if (item.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches when a contact's dash-stripped first number contains query, which must be non-null;
     * contacts without numbers are skipped.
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
                        TrtcLog.debug("HistoryData", item.name() + " 번호 검색 제외 " + query);
                    }
                }
            }
        }
        return false;
    }

    /**
     * numbers is assigned by reference, so both items share one list; contacts, recordId,
     * startTime and the cached name keep their prior values.
     */
    public void copyFrom(HistoryData object) {
        numbers = object.numbers;
        lastTime = object.lastTime;
        mode = object.mode;
        displayLabel = object.displayLabel;
        number = object.number;
    }
}
