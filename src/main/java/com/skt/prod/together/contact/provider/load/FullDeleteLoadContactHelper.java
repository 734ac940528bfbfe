/*
 * Finds contacts kept in sharedContacts that no longer have any row in the provider and reports
 * them as deletions. It copies every shared entry into contacts and then removes each id still
 * found among the provider's rows, which are read with only the CONTACT_ID column. What remains is
 * sent to the listener, expanded per extra number, and dropped from sharedContacts.
 */
package com.skt.prod.together.contact.provider.load;

import android.content.Context;
import android.provider.ContactsContract;
import android.util.LongSparseArray;

import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.trtc.TrtcLog;

import java.util.ArrayList;

public class FullDeleteLoadContactHelper extends ContactHelper {

    private final static String TAG = "FullDeleteLoadContactHelper";
    protected final String[] projection = {ContactsContract.Data.CONTACT_ID};

    public FullDeleteLoadContactHelper(Context context, ContactListener listener) {
        super(context, listener);
        new LongSparseArray();
    }

    @Override
    public void getCursor() {
        cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, null, null, ContactsContract.Data.CONTACT_ID);

        if(cursor == null){
            TrtcLog.debug(TAG, "getCursor cursor is null!!");
            return;
        }

        TrtcLog.debug(TAG, "Cursor size " + cursor.getCount());
    }

    @Override
    public void createContactList() {

        // With no cursor the method returns before copying, so contacts stays empty and nothing is
        // reported as deleted.
        if(cursor == null){
            TrtcLog.debug(TAG, "createContactList cursor is null!!");
            return;
        }

        for(int i = 0; i < sharedContacts.size(); i++){
            ContactEntry contact = sharedContacts.valueAt(i);
            contacts.put(contact.contactId, contact);
        }

        final int contactIdColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);

        cursor.moveToFirst();
        long tempID = 0;
        while (!cursor.isAfterLast()) {
            // 연락처에 아직 있는 contact 는 삭제 대상에서 제외
            long contactId = cursor.getLong(contactIdColumn);

            // Rows are sorted by contact id, so repeats of an id are adjacent and tempID skips
            // them.
            if (tempID != contactId) {
                ContactEntry contact = sharedContacts.get(contactId);
                if(contact != null) {
                    contacts.remove(contact.contactId);
                }
                tempID = contactId;
            }
            cursor.moveToNext();
        }
    }

    @Override
    public void loadContactList() {
    }

    @Override
    public void notifyListener() {
        ArrayList<ContactEntry> contactEntries = new ArrayList<>();

        for (int i = 0; i < contacts.size(); i++) {
            ContactEntry contact = contacts.valueAt(i);
            contactEntries.add(contact);

            if (contact.numbers.size() > 1) {
                for (int j = 1; j < contact.numbers.size(); j++) {
                    contactEntries.add(contact.copyWithNumberAt(j));
                }
            }
            // Removing each reported entry from sharedContacts keeps it out of later loads.
            sharedContacts.remove(contact.contactId);
        }

        if (listener != null) {
            TrtcLog.debug(TAG, "delete Contacts size " + contactEntries.size());
            // The load list is null because this helper only reports deletions.
            listener.onContactsLoaded(null, contactEntries);
        }
    }
}
