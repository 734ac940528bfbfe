/*
 * Edits an existing favorite group, relying mostly on the base screen. On resume it asks the
 * presenter once to load the group by its timestamp, then fills the name field and member list
 * from the result. The save button's enabled state is stored across recreation and reapplied after
 * the reload when isAlreadyCreated() is true. Saving asks for confirmation and then calls
 * presenter.saveGroup. Success shows a toast and notifies the activity; failure shows a name
 * warning.
 */
package app.favorite;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import app.contact.sync.FavoriteGroupEditor;

public class FavoriteContactEditFragment extends FavoriteContactBaseFragment {
    private AlertDialogHelper deleteDialog;
    private AlertDialogHelper warningDialog;
    /**
     * Save-button state read back in restoreState; it is false for a fresh fragment.
     */
    private boolean savedSaveEnabled;

    public FavoriteContactEditFragment() {
        layoutId = R.layout.favorite_contact_edit_fragment;
        savedSaveEnabled = false;
    }

    public void setEditingGroup(FavoriteData data) {
        this.editingGroup = data;
    }

    @Override
    public void refreshContacts(FavoriteData data) {
        super.refreshContacts(data);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!presenter.isLoaded()) {
            // Skipped once the group is loaded, so returning to the screen does not load it a
            // second time.
            presenter.loadContacts(editingGroup.timestamp, contactListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so contactListener can reapply it once the reloaded group arrives.
        outState.putBoolean("SAVE_INSTANCE_KEY_ENABLE_SAVE", hasEnabledButton());
        TrtcLog.debug("FavoriteContactEditFragment", "onSaveInstanceState isEnabledRightBtnText " + hasEnabledButton());
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // 저장되어 았던 정보로 복구
        if (savedInstanceState != null) {
            if (editingGroup == null) {
                // Gives onResume an object to read timestamp from when the fragment is rebuilt
                // without setEditingGroup.
                editingGroup = new FavoriteData();
            }

            savedSaveEnabled = savedInstanceState.getBoolean("SAVE_INSTANCE_KEY_ENABLE_SAVE");
            TrtcLog.debug("FavoriteContactEditFragment", "restoreInstanceState isEnabledRightBt " + savedSaveEnabled);
        }
    }

    private FavoriteGroupEditor.GroupLoadedCallback contactListener = new FavoriteGroupEditor.GroupLoadedCallback() {

        @Override
        public void onContactsLoaded(FavoriteData data) {
            String groupName = data.name();
            if (groupName != null) {
                groupNameEdit.setText(groupName);
                // Caps the cursor at the field's 40-character limit. A 45-character name is cut to
                // 40 by the length filter, and setSelection(45) would point past the end of the
                // text, so the cursor goes to 40.
                int maxLength = 40;
                int pos = groupName.length() < maxLength ? groupName.length() : maxLength;
                groupNameEdit.setSelection(pos);
                // Removing and then adding keeps exactly one registration of the watcher, which
                // has already handled the setText above.
                groupNameEdit.removeTextChangedListener(nameWatcher);
                groupNameEdit.addTextChangedListener(nameWatcher);
            }

            refreshContacts(data);

            // Overrides what the watcher and refreshContacts just set. When isAlreadyCreated() is
            // true the saved state is restored; otherwise the buttons start disabled.
            if (isAlreadyCreated()) {
                setButtonsEnabled(savedSaveEnabled);
            } else {
                setButtonsEnabled(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Registered here so the presenter has the listener before onResume starts the load.
        presenter.setGroupChangedListener(presenterListener);

        View view = inflater.inflate(R.layout.favorite_contact_edit, container, false);
        setContentViewView(view);
        return rootView;
    }

    @Override
    public void initView() {
        super.initView();
        groupList = rootView.findViewById(R.id.favorite_group_list);
        adapter = new FavoriteContactEditAdapter(getContext(), getLayoutInflater(), presenter);
        groupList.setAdapter(adapter);
        // Starts the list from displayedGroup; the loaded group replaces it through
        // refreshContacts.
        adapter.setItems(displayedGroup.contacts);
    }

    @Override
    public void onRightClick(View view) {
        if (CommonUtils.throttle(500)) {
            return;
        }

        // A confirmation with Cancel and Save buttons; only Save has a listener, and that listener
        // runs the save.
        deleteDialog = new AlertDialogHelper(getActivity());
        deleteDialog.setMessageRes(R.string.favoirte_contact_edit_delete_dlg_msg);
        deleteDialog.addButtonByResId(R.string.common_dialog_cancel, null);
        deleteDialog.addButtonByResId(R.string.common_dialog_save, deleteClickListener);
        deleteDialog.show();
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deleteDialog.dismiss();
            // Captured now so onFailure can still build its dialog; onSuccess calls getActivity
            // again instead.
            final Activity activity = getActivity();
            if (activity != null) {
                presenter.saveGroup(new FavoriteGroupEditor.SaveListener() {
                    @Override
                    public void onSuccess(FavoriteData f) {
                        AndroidUtils.showShortToastRes(getActivity(), R.string.favoirte_contact_edit_delete_toase_msg);
                        notifyActivity();
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        // Every failure, whatever its errorCode, shows the same-name warning.
                        warningDialog = new AlertDialogHelper(activity);
                        warningDialog.setMessageRes(R.string.same_favorite_name_warning);
                        warningDialog.addButtonByResId(R.string.common_dialog_done, null);
                        warningDialog.show();
                    }
                });
            }
        }
    };
}
