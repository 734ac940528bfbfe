/*
 * Fully rebuilds contact entries from every Data row in the provider. createContactList makes a
 * new ContactEntry for each distinct contact id, replacing any entry in sharedContacts and
 * recording it in contacts. loadContactList then walks the same cursor again to fill each entry's
 * name, thumbnail, phone numbers and emails, and raises the stored last-updated timestamp.
 * notifyListener reports every entry plus one copy per extra number. The static read helpers are
 * also used by DiffLoadContactHelper and findOemContact.
 */
package com.skt.prod.together.contact.provider.load;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.trtc.TrtcLog;

import java.util.ArrayList;

public class FullLoadContactHelper extends ContactHelper {

	private static final String TAG = "FullLoadContactHelper";

	public FullLoadContactHelper(Context context, ContactListener listener) {
		super(context, listener);
		// Loads the stored timestamp so that loadContactList only moves it forward.
		loadLastUpdated();
	}
	
	/**
	 * Shared by DiffLoadContactHelper and findOemContact; their column lookups depend on the
	 * columns listed here.
	 */
	protected static final String[] projection = {
		ContactsContract.Data.CONTACT_ID,
		ContactsContract.Data.DISPLAY_NAME,
		ContactsContract.Data.PHOTO_THUMBNAIL_URI,
	    ContactsContract.Data.DATA1,
	    ContactsContract.Data.MIMETYPE,
		ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP
	};
	
	
	@Override
	public void getCursor() {
		cursor = resolver.query(
				ContactsContract.Data.CONTENT_URI, 
				projection, 
				null, 
				null, 
				ContactsContract.Data.CONTACT_ID);

		if(cursor == null){
			TrtcLog.debug(TAG, "getCursor cursor is null!!");
			return;
		}

		TrtcLog.debug(TAG, "Cursor size " + cursor.getCount());
	}


	@Override
	public void createContactList() {
		
		if(cursor == null){
			TrtcLog.debug(TAG, "createContactList cursor is null!!");
			return;
		}
		
		final int contactIdColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
		
		cursor.moveToFirst();
		long tempID = 0;
		while (!cursor.isAfterLast()) {
			// contact_id 로 정렬되어 있으므로 id가 바뀔 때만 새 연락처를 만든다
			long contactId = cursor.getLong(contactIdColumn);
	          
			if (tempID != contactId) {
				ContactEntry contact = sharedContacts.get(contactId, null);
	            
				// A new entry always replaces the shared one, so numbers from earlier loads are
				// not carried over or duplicated.
				contact = new ContactEntry(contactId);
				sharedContacts.put(contactId, contact);
				contacts.put(contact.contactId, contact);
	            
				tempID = contactId;
			}
			
			cursor.moveToNext();
		}
		
		// Puts a fresh entry for the last id seen, replacing the one made in the loop; both are
		// still empty at this point, and loadContactList fills whichever is stored.
		if (cursor.getCount() > 0) {
			ContactEntry contact = new ContactEntry(tempID);
			sharedContacts.put(tempID, contact);
			contacts.put(contact.contactId, contact);
		}
	}

	@Override
	public void loadContactList() {
		if(cursor == null){
			TrtcLog.debug(TAG, "loadContactList cursor is null!!");
			return;
		}
		
		final int contactIdColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
		final int nameColumn = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
		final int thumbnailColumn = cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI);
		final int mimeColumn = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
		final int dataColumn = cursor.getColumnIndex(ContactsContract.Data.DATA1);
		final int timestampColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP);
		
		cursor.moveToFirst();
		for(; !cursor.isAfterLast(); cursor.moveToNext()) {
			long contactId = cursor.getLong(contactIdColumn);
			// Every id in this cursor was registered by createContactList, so the lookup finds the
			// entry made for this run.
			ContactEntry contact = sharedContacts.get(contactId);
			readDisplayName(cursor, contact, nameColumn);
			readPhoto(cursor, contact, thumbnailColumn);
			final String mimeType = cursor.getString(mimeColumn);
			switch (mimeType) {
			case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
				readPhone(cursor, contact, dataColumn);
				break;
			case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
				readEmail(cursor, contact, dataColumn);
				break;
			}

			// Rows are ordered by contact id, not time, so the maximum is only known after the
			// full pass; it is saved each time it rises.
			long contactUpdate = cursor.getLong(timestampColumn);
			if(contactUpdate > lastUpdatedTimestamp){
				lastUpdatedTimestamp = contactUpdate;
				saveLastUpdated();
			}
		}
	}
	
	@Override
	public void notifyListener() {
		ArrayList<ContactEntry> contactEntries = new ArrayList<ContactEntry>();
		
		for(int i = 0; i < contacts.size(); i++){
			ContactEntry contact = contacts.valueAt(i);
			contactEntries.add(contact);
			
			if (contact.numbers.size() > 1) {
				for (int j = 1; j < contact.numbers.size(); j++) {
					contactEntries.add(contact.copyWithNumberAt(j));
				}
			}
		}
		
		if( listener != null ) listener.onContactsLoaded(contactEntries, null);
	}
	
	
	/**
	 * A null or empty value leaves any earlier name in place.
	 */
	static void readDisplayName(Cursor cursor, ContactEntry contact, int column) {
		final String nameInfo = cursor.getString(column);
		
		if(nameInfo != null && !nameInfo.isEmpty()){
			contact.preferredName = nameInfo;
		}
	}
	
	static void readPhoto(Cursor cursor, ContactEntry contact, int column) {
		final String nameInfo = cursor.getString(column);
		
		if(nameInfo != null && !nameInfo.isEmpty()){
	    	contact.photoUri = Uri.parse(nameInfo);
		}
	}
	
	/**
	 * Numbers are appended in cursor order with no duplicate check, so repeated phone rows give
	 * repeated numbers.
	 */
	static void readPhone(Cursor cursor, ContactEntry contact, int column) {
		final String phone = cursor.getString(column);
	    if(phone != null && !phone.isEmpty()){
	    	// 번호에 붙은 P(pause), W(wait) 등을 제거
            String extraPhone = PhoneNumberUtils.extractNetworkPortion(phone);
            contact.numbers.add(extraPhone);
	    }
	}
	
	/**
	 * Emails go into alternateNumbers, not numbers, so the number-based copy and delete logic
	 * ignores them.
	 */
	static void readEmail(Cursor cursor, ContactEntry contact, int column) {
		final String email = cursor.getString(column);
	    if(email != null && !email.isEmpty()){
	    	contact.alternateNumbers.add(email);
	    }
	}
}
