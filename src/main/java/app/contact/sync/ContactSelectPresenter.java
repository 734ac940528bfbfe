package app.contact.sync;

import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.ContactEntry;

import java.util.List;

/**
 * Callbacks a contact list uses to ask which items can be selected, to change and query the
 * selection, and to receive the shown rows and the selection count.
 */
public interface ContactSelectPresenter {
    boolean isSelectable(BaseContactItem data);
    void select(BaseContactItem data);
    void deselect(BaseContactItem data);
    boolean isSelected(BaseContactItem data);
    void onParentSet(BaseFragment fragment);

    interface ContactsResultCallback {
        void onResult(List<BaseContactItem> contacts);
    }
    interface ListChangedCallback {
        void onListChanged(List<BaseContactItem> contacts);
    }

    interface SelectionCountCallback {
        void onCountChanged(int size, List<ContactEntry> contacts);
    }
}
