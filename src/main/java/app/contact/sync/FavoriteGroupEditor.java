package app.contact.sync;

import com.skt.prod.together.activity.view.FragmentCallback;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.FavoriteData;

/**
 * Edits one favorite group; loadContacts reports through the callback it is given, and saveGroup's
 * errors reach the SaveListener as a code plus message.
 */
public interface FavoriteGroupEditor extends FragmentCallback {

    void loadContacts(long groupId, GroupLoadedCallback cb);

    int getContactCount();

    void removeContact(ContactEntry contactEntry);

    void setGroupChangedListener(GroupChangedListener callback);

    boolean isLoaded();

    void setGroupName(String name);

    interface GroupChangedListener {
        void onGroupChanged(FavoriteData contact);
    }

    interface GroupLoadedCallback {
        void onContactsLoaded(FavoriteData contact);
    }

    void saveGroup(SaveListener listener);

    interface SaveListener {
        void onSuccess(FavoriteData data);
        void onFailure(int error, String message);

    }
}
