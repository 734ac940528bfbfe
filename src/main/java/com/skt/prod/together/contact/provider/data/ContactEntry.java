/*
 * Models one contact with its numbers, names, join status and selection flag, the leaf item that
 * the other item types collect in their contacts lists. Names resolve through getPreferredName,
 * which name() then maps to a string resource when nothing usable is set. Two entries are equal
 * when their uniqueKey strings match or, failing that, when isSameContact finds the same kind and
 * the same first number.
 */
package com.skt.prod.together.contact.provider.data;

import android.net.Uri;
import android.text.TextUtils;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;

public class ContactEntry extends BaseContactItem {
    public ArrayList<String> numbers = new ArrayList<>();
    public ArrayList<String> alternateNumbers = new ArrayList<>();

    public long contactId = -3;
    public String uniqueKey = "UNKNOWN";

    public String name = "UNKNOWN";
    public String joinStatus = "NONE";

    public String sortName;
    public String nickname;

    public String preferredName = "UNKNOWN";
    public Uri photoUri;

    public String number;

    public int position = 0;
    public int sourceIndex;

    public int kind = 1;
    public int visibility = 1;


    public String lookupKey;

    public String state = "NEW";
    public String note;
    private boolean selected = false;

    public ContactEntry() {
        // view type
        super(4);
        lookupKey = "";
        selected = false;
    }

    public ContactEntry(long _id) {
        super(4);
        contactId = _id;
        lookupKey = "";
        selected = false;
    }

    /**
     * Null-safe and looks only at the first number: a null entry, a null or empty list, or a first
     * number that is blank after trim all count as no number.
     */
    public static boolean hasNoNumber(ContactEntry dest) {
        if (dest == null || dest.numbers == null || dest.numbers.isEmpty() || dest.numbers.get(0).trim().isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public int count() {
        // A single entry has no count, so false is passed to CommonUtils.assertCondition and 0 is
        // returned if that call returns.
        CommonUtils.assertCondition(false);
        return 0;
    }

    @Override
    public String name() {
        String name = getPreferredName();

        // getPreferredName signals that no name is usable with the literal "UNKNOWN", which is
        // swapped here for the unknown_name string resource.
        if (name.equals("UNKNOWN")) {
            return TRTCGroupApplication.getInstance().getApplicationContext().getString(R.string.unknown_name);
        }

        return name;
    }

    @Override
    public String displayName() {
        return name();
    }

    public void reset() {

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || ContactEntry.class != obj.getClass()) return false;

        ContactEntry dest = (ContactEntry) obj;

        // A matching uniqueKey decides equality even across different kinds, and two entries that
        // both still hold the default "UNKNOWN" key also compare equal.
        if (this.uniqueKey.equals(dest.uniqueKey)) {
            return true;
        }

        return isSameContact(dest);
    }

    private boolean isSameContact(ContactEntry dest) {
        boolean resultValue = false;

        if (this.kind == dest.kind) { // same kind
            // This holds only when both lists are empty or both are non-empty; for two empty lists
            // the inner check is skipped and the result stays false.
            if ((!numbers.isEmpty() || dest.numbers.isEmpty()) && (numbers.isEmpty() || !dest.numbers.isEmpty())) {
                if (!numbers.isEmpty()) {
                    String thisNumber = numbers.get(0);
                    String destNumber = dest.numbers.get(0);
                    // Example: two kind 1 entries whose first numbers are both "0101234" are the
                    // same contact; a null or empty first number on either side makes them differ.
                    if (thisNumber != null && thisNumber.length() > 0 && destNumber != null && destNumber.length() > 0 &&
                        thisNumber.equals(destNumber)) {
                        resultValue = true;
                    }
                }
            }
        }

        return resultValue;
    }

    /**
     * Returns a constant. Entries can be equal through uniqueKey alone or through kind and first
     * number alone, so no single field is shared by every pair of equal entries.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Writes into the given target and returns it; its two number lists are cleared and refilled
     * rather than replaced, so they must be non-null, and fields other than these five keep their
     * prior values.
     */
    public ContactEntry copyTo(ContactEntry object) {

        object.contactId = contactId;
        object.preferredName = preferredName;

        object.numbers.clear();
        object.numbers.addAll(numbers);
        object.alternateNumbers.clear();
        object.alternateNumbers.addAll(alternateNumbers);
        object.photoUri = photoUri;

        return object;
    }

    /**
     * idx must be a valid index into numbers: for numbers ["A", "B"] and idx 1 the new entry has
     * numbers ["B"] and position 1.
     */
    public ContactEntry copyWithNumberAt(int idx) {
        ContactEntry object = new ContactEntry();

        object.contactId = contactId;
        object.position = idx;
        object.preferredName = preferredName;

        object.numbers.clear();
        object.numbers.add(numbers.get(idx));
        object.alternateNumbers.clear();
        object.alternateNumbers.addAll(alternateNumbers);
        object.photoUri = photoUri;

        return object;
    }

    public String getNumber() {
        return number;
    }

    public String getFirstAlternateNumber() {
        if (alternateNumbers == null) return null;
        if (alternateNumbers.isEmpty()) return null;
        if (alternateNumbers.get(0).trim().isEmpty()) return null;
        return alternateNumbers.get(0);
    }

    public String getPreferredName() {
        // 이름이 빈 값이거나 'UNKNOWN' 으로 문자열 처리가 되어 있을 경우 예외 처리로 둔다.
        if (kind != 4 && !preferredName.trim().isEmpty() && !"UNKNOWN".equals(preferredName)) {
            return preferredName;
        }

        if (!name.trim().isEmpty() && !"UNKNOWN".equals(name)) {
            return name;
        }

        return "UNKNOWN";
    }

    public boolean isBlankId() {
        return CommonUtils.isAnonymousId(uniqueKey);
    }

    /**
     * Visibility 0 or a joinStatus of JOIN_OUT or BROKEN makes the entry inactive; NONE, JOIN_IN,
     * UNKNOWN and any other status count as active.
     */
    public boolean isActive() {
        if (visibility == 0) return false;
        if ("JOIN_OUT".equals(joinStatus)) return false;
        if ("BROKEN".equals(joinStatus)) return false;
        return true;
    }

    public void setSingleNumber(String number) {
        if (numbers == null) {
            this.numbers = new ArrayList<>();
        } else {
            // 기존의 번호가 있을 경우 해당 번호만 변경하기 위해 clear() 처리
            numbers.clear();
        }
        numbers.add(number);
    }

    public boolean hasUnknownJoinStatus() {
        return TextUtils.equals(joinStatus, "UNKNOWN");
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Code 1 maps to JOIN_IN; every other code, including 0 and negatives, maps to JOIN_OUT.
     */
    public void setJoinStatusFromCode(int code) {
        if (code == 1) {
            joinStatus = "JOIN_IN";
        } else {
            joinStatus = "JOIN_OUT";
        }
    }
}
