/*
 * Shows a contact-picking screen for adding group members and hands loading, search filtering and
 * selection state to a presenter. The presenter reports new contact lists through contactsCallback
 * or contactsUpdateCallback, which both go to updateContactList. It reports selection changes
 * through selectionCallback, which updates the right button and the strip of chosen contacts.
 * onCreateView registers the callbacks and passes the excluded ids and previously selected keys to
 * the presenter before the layout is inflated, and onResume2 starts loading while the presenter is
 * not ready. The excluded ids and selected keys are written to the saved-state bundle, and
 * restoreState reads them back into the same fields that onCreateView hands to the presenter.
 */
package app.group.contact.select;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.contactselect.ContactSelectPresenterImpl;
import app.contact.sync.ContactSelectPresenter;
import app.contact.chosung.model.ChosungMatch;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.widget.SearchParticipantEditTextLayout;
import com.skt.prod.together.widget.SelectedContactRecyclerView;
import com.skt.trtc.TrtcLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactSelectFragment extends BaseFragment {
    private final ContactSelectPresenterImpl presenter = new ContactSelectPresenterImpl();
    /**
     * Set by setDisabledContactIds or restoreState. onSaveInstanceState passes it straight to
     * Collections.addAll, which throws on a null array, so it must be set before state is saved.
     */
    private String[] disabledContactIds;
    private SelectedContactRecyclerView selectedContactList;

    /**
     * Mirrors the selection list the presenter last reported; only the uniqueKey of each entry is
     * written to the saved state.
     */
    final private List<ContactEntry> selectedContacts = new ArrayList<>();
    /**
     * Keys read back from saved state and handed to the presenter through setSelectedNumbers in
     * onCreateView.
     */
    private final ArrayList<String> selectedUserIds = new ArrayList<>();

    /**
     * Backing list for the adapter, which copies it into its own list in setItems, so changing
     * this list alone does not redraw.
     */
    private final List<BaseContactItem> contacts = new ArrayList<>();

    private GroupContactListAdapter adapter;
    private ListView contactListView;
    private TextView noListText;

    /**
     * Registered with setSelectionListener, yet like contactsUpdateCallback it passes the list to
     * updateContactList.
     */
    ContactSelectPresenter.ListChangedCallback contactsCallback = new ContactSelectPresenter.ListChangedCallback() {

        @Override
        public void onListChanged(List<BaseContactItem> result) {
            ContactSelectFragment.this.updateContactList(result);
        }
    };

    private SearchParticipantEditTextLayout searchEditTextLayout;

    ContactSelectPresenter.SelectionCountCallback selectionCallback = new ContactSelectPresenter.SelectionCountCallback() {
        @Override
        public void onCountChanged(int selectedCount, List<ContactEntry> list) {
            // For example, a count of 0 disables the buttons and shows only the add label, while a
            // count of 3 enables them and shows the add label followed by " 3".
            if (selectedCount == 0) {
                setButtonsEnabled(false);
                setRightText(getString(R.string.add));
            } else {
                setButtonsEnabled(true);
                setRightText(getString(R.string.add) + " " + selectedCount);
            }
            ContactSelectFragment.this.updateSelectedContacts(list);
        }
    };
    ContactSelectPresenter.ContactsResultCallback contactsUpdateCallback = new ContactSelectPresenter.ContactsResultCallback() {
        @Override
        public void onResult(List<BaseContactItem> result) {
            ContactSelectFragment.this.updateContactList(result);
        }
    };

    public ContactSelectFragment() {
    }

    @Override
    public void onResume2() {
        super.onResume2();
        // Loads only while the presenter reports not ready, so later resumes after a load do not
        // reload the list.
        if (!presenter.isReady()) {
            presenter.attachAndLoad(contactsUpdateCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TrtcLog.debug("ContactSelectFragment", "");

        // The array is copied into an ArrayList because the bundle stores string lists, not string
        // arrays.
        ArrayList<String> deniedContactIdList = new ArrayList<>();
        Collections.addAll(deniedContactIdList, disabledContactIds);
        outState.putStringArrayList("SAVE_INSTANCE_KEY_DISABLE_CONTACT_IDS", deniedContactIdList);

        TrtcLog.debug("ContactSelectFragment", "onSaveInstanceState mSelectedContactList.size() " + selectedContacts.size());
        // An empty selection stores null under the key, and restoreState then leaves
        // selectedUserIds as it was.
        if (selectedContacts.size() > 0) {
            ArrayList<String> userIds = new ArrayList<>();
            for (ContactEntry con : selectedContacts) {
                userIds.add(con.uniqueKey);
            }
            outState.putStringArrayList("SAVE_INSTANCE_KEY_SELECTED_USER_ID_LIST", userIds);
        } else {
            outState.putStringArrayList("SAVE_INSTANCE_KEY_SELECTED_USER_ID_LIST", null);
        }
    }

    @Override
    public void onInitView() {
        setRightText(getString(R.string.add));
        setButtonsEnabled(false);
    }

    @Override
    public void initView() {
        super.initView();
        searchEditTextLayout = (SearchParticipantEditTextLayout) rootView.findViewById(R.id.searchParticipantEditTextLayout);
        searchEditTextLayout.setSearchParticipantEditTextLayoutListener(new SearchParticipantEditTextLayout.OnSearchListener() {
            @Override
            public void onSearch() {
                presenter.filterContacts(searchEditTextLayout.getSearchInput());
            }
        });
        contactListView = (ListView) rootView.findViewById(R.id.group_contact_checkbox_list);
        noListText = (TextView) rootView.findViewById(R.id.contacts_no_list_text);
        GroupContactListAdapter listAdapter = new GroupContactListAdapter(getContext(), getLayoutInflater(), presenter);
        this.adapter = listAdapter;
        contactListView.setAdapter(this.adapter);
        this.adapter.setItems(contacts);

        selectedContactList = rootView.findViewById(R.id.selected_contact_list);
        selectedContactList.setSelectedContactRecyclerViewListener(new SelectedContactRecyclerView.ContactRemoveListener() {
            @Override
            public void onRemove(ContactEntry contact) {
                presenter.deselect(contact);
            }
        });
    }

    @Override
    public void onClick2(View v) {
        notifyActivityWith(null);
    }

    @Override
    public void onRightClick(View v) {
        // Finishing the selection is left to the presenter, called with a fixed string argument.
        presenter.onSelectionDone("현재 없음");
    }

    @Override
    public void initViews() {
        setTitleText(getString(R.string.add_smallgroup_member));
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // restore disabled contact ids
        ArrayList<String> ids = savedInstanceState.getStringArrayList("SAVE_INSTANCE_KEY_DISABLE_CONTACT_IDS");
        // A missing list becomes an empty array, so the later save and the presenter's exclusion
        // list get a non-null value.
        if (ids != null) {
            disabledContactIds = new String[ids.size()];
            for (int i = 0; i < disabledContactIds.length; i++) {
                disabledContactIds[i] = ids.get(i);
            }
        } else {
            disabledContactIds = new String[0];
        }

        // restore selected contact user ids
        ArrayList<String> userIdList = savedInstanceState.getStringArrayList("SAVE_INSTANCE_KEY_SELECTED_USER_ID_LIST");
        // Replaces the keys only when a non-null list was saved.
        if (userIdList != null) {
            selectedUserIds.clear();
            selectedUserIds.addAll(userIdList);
        }
    }

    @Override
    public void setupListeners() {
    }

    /**
     * Replaces the whole strip content with the presenter's list and hides the strip when nothing
     * is selected.
     */
    public void updateSelectedContacts(List<ContactEntry> list) {
        selectedContacts.clear();
        selectedContacts.addAll(list);
        selectedContactList.setList(selectedContacts);
        if(selectedContacts.size() == 0) {
            selectedContactList.setVisibility(View.GONE);
        } else {
            selectedContactList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null list redraws the rows the adapter already holds. Otherwise the list is copied in, and
     * an empty result hides the list and shows the no-contacts text instead.
     */
    public void updateContactList(List<BaseContactItem> contacts) {
        if (null == contacts) {
            adapter.notifyDataSetChanged();
        } else {
            this.contacts.clear();
            this.contacts.addAll(contacts);
            adapter.setItems(this.contacts);
            if (this.contacts.size() == 0) {
                contactListView.setVisibility(View.GONE);
                noListText.setVisibility(View.VISIBLE);
            } else {
                contactListView.setVisibility(View.VISIBLE);
                noListText.setVisibility(View.GONE);
            }
        }
    }

    public void setDisabledContactIds(String[] ids) {
        this.disabledContactIds = ids;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Callbacks and the parent are set on the presenter before super.onCreateView, and the
        // excluded and selected ids are passed before the layout is inflated.
        presenter.setSelectionListener(contactsCallback);
        presenter.setCountListener(selectionCallback);
        presenter.onParentSet(this);
        super.onCreateView(inflater, container, savedInstanceState);
        presenter.setExcludedNumbers(disabledContactIds);
        presenter.setSelectedNumbers(selectedUserIds);
        setContentViewView(inflater.inflate(R.layout.favorite_create_fragment,
                container, false));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the search word that ChosungMatch holds statically when the fragment is
        // destroyed.
        ChosungMatch.setSearchWord("");
    }

    @Override
    public void onPause2() {
        super.onPause2();
        // Hides the soft keyboard opened by the search field whenever the fragment pauses.
        AndroidUtils.hideKeyboard(getActivity());
    }
}
