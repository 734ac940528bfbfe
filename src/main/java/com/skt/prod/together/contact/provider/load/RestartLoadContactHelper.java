/*
 * Refills sharedContacts from the ServiceContactDao rows whose position is 0, without reading the
 * contacts provider, then notifies the listener with two null lists. getCursor leaves cursor null,
 * so closeCursor does nothing.
 */
package com.skt.prod.together.contact.provider.load;

import android.content.Context;

import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.contact.provider.data.ContactEntry;

public class RestartLoadContactHelper extends ContactHelper {

	public RestartLoadContactHelper(Context context,
			ContactListener listener) {
		super(context, listener);
		loadLastUpdated();
	}

	@Override
	public void getCursor() {
	}
	
	@Override
	public void createContactList() {
		for (ContactEntry contact : SeoroContactDB.getInstance().getServiceContactDao().getAll()) {
			if (contact.position == 0) {
				sharedContacts.put(contact.contactId, contact);
			}
		}
	}
	
	@Override
	public void loadContactList() {
	}
	
	@Override
	public void notifyListener() {
		if( listener != null ) listener.onContactsLoaded(null, null);
	}
	
}
