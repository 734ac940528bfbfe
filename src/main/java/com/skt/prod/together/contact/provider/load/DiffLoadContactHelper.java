/*
 * Incrementally updates the shared contacts from provider rows whose contact changed after the
 * stored timestamp. Rows come ordered by that timestamp and then contact id, both descending, so
 * each contact's rows are adjacent and are folded into one fresh entry. An id not yet in
 * sharedContacts goes straight into contacts and sharedContacts. A known id is compared with its
 * shared entry by name and number list, and only on a difference does the fresh entry replace it,
 * with the old entry kept in changedContacts. notifyListener reports new and changed entries as
 * loads, and old entries whose first number is gone as deletes.
 */
package com.skt.prod.together.contact.provider.load;

import android.content.Context;
import android.provider.ContactsContract;
import android.util.LongSparseArray;

import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.trtc.TrtcLog;

import java.util.ArrayList;

public class DiffLoadContactHelper extends FullLoadContactHelper {

	private static final String TAG = "DiffLoadContactHelper";

	/**
	 * Previous versions of contacts that differed, keyed by contact id; their numbers decide what
	 * is reported as deleted.
	 */
	protected LongSparseArray<ContactEntry> changedContacts = new LongSparseArray<ContactEntry>();

	public DiffLoadContactHelper(Context context, ContactListener listener) {
		super(context, listener);
	}
	
	@Override
	public void getCursor() {
		final String selection = ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?";
		// lastUpdatedTimestamp was loaded by the FullLoadContactHelper constructor, which this
		// class inherits.
		final String selectionArgs[] = {lastUpdatedTimestamp + ""};
		// All rows of one contact share its last-updated timestamp, so this ordering keeps them
		// contiguous for the id-change check in loadContactList.
		cursor = resolver.query(
				ContactsContract.Data.CONTENT_URI, 
				projection, 
				selection, selectionArgs, ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP + " desc, " + ContactsContract.Data.CONTACT_ID + " desc");

		if(cursor != null){
			TrtcLog.debug(TAG, "Cursor size " + cursor.getCount());
		}
	}

	@Override
	public void createContactList() {
	}
	
	@Override
	public void loadContactList() {
		if(cursor == null){
			TrtcLog.debug(TAG, "loadContactList cursor is null!!");
			return;
		}
		
		final int contactIdColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
		final int inVisibleGroupColumn = cursor.getColumnIndex(ContactsContract.Data.IN_VISIBLE_GROUP);
		final int nameColumn = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
		final int starColumn = cursor.getColumnIndex(ContactsContract.Data.STARRED);
		final int uriColumn = cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI);
		final int thumbnailColumn = cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI);
		final int mimeColumn = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
		final int dataColumn = cursor.getColumnIndex(ContactsContract.Data.DATA1);
		final int timestampColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP);
		
		cursor.moveToFirst();
		// Starting from zero makes the first row with a nonzero id start a new contact.
		long tempID = 0;
		
		ContactEntry tempOldContact = null;
		ContactEntry tempContact = null;
		
		while (!cursor.isAfterLast()) {
			// 같은 contact_id 의 행들은 연속해서 나오므로 id가 바뀔 때 이전 연락처를 비교한다
			long contactId = cursor.getLong(contactIdColumn);
			
			if (tempID != contactId) {
		         
				// Finishes the previous contact before moving on; on the first row both arguments
				// are null and nothing happens.
				recordChangedContact(tempOldContact, tempContact);
		        
				ContactEntry contact = sharedContacts.get(contactId, null);
		        
				if(contact == null){
					TrtcLog.debug(TAG, "Put new ServiceContact ID " + contactId);
					// A contact unknown to sharedContacts is stored at once and has no old version
					// to compare with.
					tempOldContact = null;
					tempContact = new ContactEntry(contactId);
					contacts.put(contactId, tempContact);
					sharedContacts.put(tempContact.contactId, tempContact);
				} else {
					// For a known contact the fresh entry is built apart from the shared one and
					// is stored only if recordChangedContact finds a difference.
					tempOldContact = contact;
					tempContact = new ContactEntry(contactId);
				}
		        
				readDisplayName(cursor, tempContact, nameColumn);
		        readPhoto(cursor, tempContact, thumbnailColumn);
				TrtcLog.debug(TAG, "add common data");
			    addTypeData(tempContact, mimeColumn, dataColumn);
				
				tempID = contactId;
			} else {
				addTypeData(tempContact, mimeColumn, dataColumn);
			}
			
			// Because rows arrive newest first, the first row carries the highest timestamp, e.g.
			// stored 1000 with rows at 1500 then 1200 gives 1500, saved once.
			long contactUpdate = cursor.getLong(timestampColumn);
			if(contactUpdate > lastUpdatedTimestamp){
				lastUpdatedTimestamp = contactUpdate;
				saveLastUpdated();
			}
			
			cursor.moveToNext();
		}
		
		// The last contact has no following id change, so it is checked here.
		recordChangedContact(tempOldContact, tempContact);
	}

	/**
	 * Phone rows add to numbers, email rows to alternateNumbers, and other mimetypes are ignored.
	 */
	private void addTypeData(ContactEntry contact, int typeColumn, int dataColumn){

		if (cursor == null) {
			TrtcLog.debug(TAG, "addContypeData cursor is null!!");
			return;
		}
		final String mimeType = cursor.getString(typeColumn);

		switch (mimeType) {
			case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
				TrtcLog.debug(TAG, "add Phone.CONTENT_ITEM_TYPE data");
				readPhone(cursor, contact, dataColumn);
				break;
			case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
				TrtcLog.debug(TAG, "add Email.CONTENT_ITEM_TYPE data");
				readEmail(cursor, contact, dataColumn);
				break;
		}
	}

	@Override
	public void notifyListener() {

		//변한 연락처 중에 newMdnContact를 모음
		ArrayList<ContactEntry> newMdnContact = new ArrayList<>();
		// Each contact gives its own entry plus copyWithNumberAt(j) for every later number index,
		// so a contact with three numbers adds three entries.
		int contactSize = contacts.size();
		for (int i = 0; i < contactSize; i++) {
			ContactEntry contact = contacts.valueAt(i);
			newMdnContact.add(contact);
	
			if (contact.numbers.size() > 1) {
				for (int j = 1; j < contact.numbers.size(); j++) {
					newMdnContact.add(contact.copyWithNumberAt(j));
				}
			}
		}

		//변한 연락처 중에 changedMDNContact를 모음
		ArrayList<ContactEntry> changedMdnContact = new ArrayList<>();
		contactSize = changedContacts.size();
		for (int i = 0; i < contactSize; i++) {
			ContactEntry contact = changedContacts.valueAt(i);
			changedMdnContact.add(contact);
	
			if (contact.numbers.size() > 1) {
				for (int j = 1; j < contact.numbers.size(); j++) {
					changedMdnContact.add(contact.copyWithNumberAt(j));
				}
			}
		}

		//newMdnContact에 없는 mdn은 삭제 대상
		ArrayList<ContactEntry> deleteSourceContacts = new ArrayList<>();

		// An old entry is reported for deletion when its first number equals the first number of
		// no new entry.
		for (int i = 0; i < changedMdnContact.size(); i++) {

			ContactEntry contact = changedMdnContact.get(i);

			if(!hasMatchingMdn(contact, newMdnContact)){
				deleteSourceContacts.add(contact);
			}
		}

		if (listener != null) {
			TrtcLog.debug(TAG, "diff Contacts size " + newMdnContact.size());
			listener.onContactsLoaded(newMdnContact, deleteSourceContacts);
		}
	}

	private boolean hasMatchingMdn(ContactEntry compareContact,
			ArrayList<ContactEntry> sourceContacts) {

		boolean isExistFlag = false;
		// An old entry without numbers counts as unmatched, so it ends up in the delete list.
		if(compareContact == null || compareContact.numbers == null || compareContact.numbers.size() == 0){
			TrtcLog.error(TAG, "contact mdn is empty " + compareContact);
			return isExistFlag;
		}


		//삭제하면 안되는 mdn만 추출해냄
		for (int i = 0; i < sourceContacts.size(); i++){
			
			ContactEntry sourceContact = sourceContacts.get(i);

			// New entries without numbers are skipped and can never match.
			if(sourceContact.numbers == null || sourceContact.numbers.size() == 0){
				TrtcLog.error(TAG, "sourceContact mdn is empty " + sourceContact);
			} else {
				if(compareContact.numbers.get(0).equals(sourceContact.numbers.get(0))){
					isExistFlag = true;
					break;
				}
			}
		}

		return isExistFlag;
	}

	/**
	 * Only the name and the number list are compared, so a change to only the photo or emails is
	 * not reported.
	 */
	private boolean isSameContact(ContactEntry oldContact, ContactEntry contact) {
		
		if(!isSameString(oldContact.preferredName, contact.preferredName)){
			return false;
		}
		
		if(!isSameMdnList(oldContact.numbers, contact.numbers)){
			return false;
		}
		
		return true;
		
	}

	/**
	 * The comparison is by position, so the same numbers in a different order count as a change.
	 */
	private boolean isSameMdnList(ArrayList<String> oldNumbers, ArrayList<String> contactNumbers) {
		
		if(oldNumbers == null && contactNumbers != null) {
			return false;
		}
		
		if(oldNumbers != null && contactNumbers == null) {
			return false;
		} 
		
		if(oldNumbers.size() != contactNumbers.size()) {
			return false;
		}
		
		for(int i = 0; i < oldNumbers.size(); i++){
			if(!isSameString(oldNumbers.get(i), contactNumbers.get(i))){
				return false;
			}
		}
		
		return true;
		
	}
	
	/**
	 * Null equals only null; otherwise the strings must be exactly equal under compareTo.
	 */
	private boolean isSameString(String oldStr, String contactStr) {
		
		if(oldStr == null && contactStr == null ) return true;
		if(oldStr == null && contactStr != null) return false;
		if(oldStr != null && contactStr == null) return false;
		
		TrtcLog.debug(TAG, oldStr + " " + contactStr);
		
		return oldStr.compareTo(contactStr) == 0 ? true : false;
	}

	/**
	 * New contacts have no old version and are skipped; a differing contact has its fresh entry
	 * placed in contacts and sharedContacts, while the old entry goes into changedContacts.
	 */
	private void recordChangedContact(ContactEntry oldContact, ContactEntry contact) {
		
		if(oldContact == null) return;
		
		if(!isSameContact(oldContact, contact)){
			TrtcLog.debug(TAG, "last Put DiffContact ID " + contact.contactId);
			contacts.put(contact.contactId, contact);
			changedContacts.put(oldContact.contactId, oldContact);
			sharedContacts.put(contact.contactId, contact);
		}
	}
}
