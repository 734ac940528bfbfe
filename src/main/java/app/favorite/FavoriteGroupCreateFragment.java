/*
 * Creates a new favorite group on the shared naming-and-members screen. On resume the presenter is
 * asked once to load with -2. Every refresh appends a -4 placeholder entry, which the list adapter
 * hides. The save button calls presenter.saveGroup and maps failure codes to dialogs. Unlike the
 * edit screen, this one detaches the presenter on pause and releases it on stop.
 */
package app.favorite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.utils.CommonUtils;
import app.contact.sync.FavoriteGroupEditor;

public class FavoriteGroupCreateFragment extends FavoriteContactBaseFragment {

    public FavoriteGroupCreateFragment() {
        layoutId = R.layout.favorite_contact_edit_fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!presenter.isLoaded()) {
            // Passes -2 where the edit screen passes the group's timestamp. Skipped once the group
            // is loaded.
            presenter.loadContacts(-2, contactListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

    }

    @Override
    public void refreshContacts(FavoriteData data) {
        // super clears displayedGroup first, so each refresh ends with exactly one placeholder.
        super.refreshContacts(data);

        // placeholder entry appended at the end of the list
        final ContactEntry addContact = new ContactEntry(-4);
        // It also ends up among the uniqueKey values the add-member picker receives.
        displayedGroup.contacts.add(addContact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Set before onResume starts the load.
        presenter.setGroupChangedListener(presenterListener);

        View view = inflater.inflate(R.layout.favorite_group_create, container, false);
        setContentViewView(view);
        return rootView;
    }



    private FavoriteGroupEditor.GroupLoadedCallback contactListener = new FavoriteGroupEditor.GroupLoadedCallback() {

        @Override
        public void onContactsLoaded(FavoriteData d) {
            // Same enabling rule as presenterListener: at least one member and a non-blank name.
            if (d.contacts.size() > 0 && !groupNameEdit.getText().toString().trim().isEmpty()) {
                setButtonsEnabled(true);
            } else {

                setButtonsEnabled(false);
            }
            refreshContacts(d);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onAttached in the base onResume.
        presenter.onDetached();
    }

    @Override
    public void onStop() {
        super.onStop();

        // onReleased follows onDetached, since onStop always comes after onPause.
        presenter.onReleased();
    }

    private FavoriteGroupEditor.SaveListener createListener = new FavoriteGroupEditor.SaveListener() {

        public void onSuccess(FavoriteData data) {
            AndroidUtils.showShortToastRes(getActivity(), R.string.favoirte_contact_new_save_toase_msg);
            notifyActivity();
        }

        public void onFailure(int resultId, String errorMessage) {
            if (getActivity() != null) {
                AlertDialogHelper dialog = new AlertDialogHelper(getActivity());
                // Code 1000 gives the same-name warning and 1001 the empty-name message; any other
                // code shows a dialog with only the Done button.
                if (resultId == 1000) {
                    dialog.setMessageRes(R.string.same_favorite_name_warning);
                } else if (resultId == 1001) {
                    dialog.setMessageRes(R.string.favoirte_contact_new_savefail_empty_group_name_msg);
                }

                dialog.addButtonByResId(R.string.common_dialog_done, null);
                dialog.show();
            }
        }
    };

    @Override
    public void initView() {
        super.initView();
        View onCreateFavoriteGroupContacts =
                rootView.findViewById(R.id.contacts_no_list_on_create_group);
        // The no-members view is always hidden on this screen.
        onCreateFavoriteGroupContacts.setVisibility(View.GONE);
        groupList = rootView.findViewById(R.id.favorite_group_list);
        adapter = new FavoriteContactListAdapter(getContext(), getLayoutInflater(), presenter);
        groupList.setAdapter(adapter);
        // The list starts from displayedGroup and is replaced through refreshContacts once the
        // load returns.
        adapter.setItems(displayedGroup.contacts);
    }

    @Override
    public void onRightClick(View view) {
        // Taps for which throttle(500) returns true never reach saveGroup.
        if (CommonUtils.throttle(500)) {
            return;
        }
        presenter.saveGroup(createListener);
    }
}
