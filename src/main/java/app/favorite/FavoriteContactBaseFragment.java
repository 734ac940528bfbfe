/*
 * Drives a screen for naming a favorite group and choosing its members, with subclasses supplying
 * the list view, adapter and save action. Name input passes the filters, and then the watcher
 * hands non-blank names to the presenter. It enables the buttons only when the group also has
 * members. presenterListener applies the same rule when the presenter reports a changed group, and
 * it redraws through refreshContacts. displayedGroup is the fragment's own copy of the members,
 * read by the adapter and by the add-member picker. groupList and adapter start null, so
 * subclasses must set both in initView before refreshContacts can run.
 */
package app.favorite;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import app.base.activity.BaseFragmentActivity;
import app.contact.sync.FavoriteGroupEditor;
import app.group.contact.select.ContactSelectFragment;

abstract class FavoriteContactBaseFragment extends BaseFragment {

    EditText groupNameEdit;
    private ImageView clearButton;
    ListView groupList;
    FavoriteContactBaseAdapter adapter;
    /**
     * Set only by the edit subclass, through setEditingGroup or restoreState; nothing in this
     * class reads it.
     */
    FavoriteData editingGroup = null;
    FavoriteGroupEditor presenter = new FavoriteContactPresenter();
    FavoriteData displayedGroup = new FavoriteData();

    @Override
    public void onResume() {
        super.onResume();
        // Subclasses call loadContacts after this super call, so the presenter is attached before
        // any load starts.
        presenter.onAttached();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.onSaveState(outState);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        presenter.onRestoreState(savedInstanceState);
    }

    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A blank name such as "  " still shows the clear button, since its length is 2. It
            // trims to empty, so the buttons are disabled and the presenter keeps its last
            // non-blank name.
            if (editable != null) {
                String str = editable.toString();
                if (str.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }

                if (str.trim().length() > 0) {
                    presenter.setGroupName(str);
                    if (presenter.getContactCount() > 0) {
                        setButtonsEnabled(true);
                    } else {
                        setButtonsEnabled(false);
                    }
                } else {
                    setButtonsEnabled(false);
                }
            }
        }
    };

    /**
     * The filters apply in order: the 40-character cap first, then the backslash check.
     */
    private InputFilter[] nameFilters = new InputFilter[]{

            new InputFilter.LengthFilter(40),
            new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                        int dstart,
                        int dend) {
                    // reject input that starts with a backslash
                    if (source.length() > 0 && source.charAt(0) == '\\') {

                        // Returning an empty string drops the whole inserted text, so pasting
                        // "\ab" adds nothing, while null keeps the input as typed. Only the first
                        // character of source is checked.
                        return "";
                    }
                    return null;
                }
            }
    };

    FavoriteGroupEditor.GroupChangedListener presenterListener = new FavoriteGroupEditor.GroupChangedListener() {
        @Override
        public void onGroupChanged(FavoriteData d) {
            // Needs both at least one member and a non-blank name, the same rule the watcher
            // applies.
            if (d.contacts.size() > 0 && !groupNameEdit.getText().toString().trim().isEmpty()) {
                setButtonsEnabled(true);
            } else {

                setButtonsEnabled(false);
            }
            refreshContacts(d);
        }
    };

    @Override
    public void onInitView() {
        setRightText(getString(R.string.save));
    }

    @Override
    public void initView() {
        super.initView();
        groupNameEdit = rootView.findViewById(R.id.favorite_group_name_et);
        AndroidUtils.fixImeOption(groupNameEdit);

        groupNameEdit.addTextChangedListener(nameWatcher);
        groupNameEdit.setFilters(nameFilters);
        clearButton = rootView.findViewById(R.id.favorite_group_name_delete);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupNameEdit.setText("");
            }
        });

        LinearLayout addLayout = rootView.findViewById(R.id.layout_create_favorite_group);
        addLayout.setOnClickListener(new OnClickNoDuplicateListener() {

            @Override
            public void onSingleClick(View v) {
                // Collects the uniqueKey of every displayed member, so the picker receives them as
                // disabled ids.
                String[] selected = new String[displayedGroup.contacts.size()];
                for (int i = 0; i < displayedGroup.contacts.size(); i++) {
                    selected[i] = displayedGroup.contacts.get(i).uniqueKey;
                }

                ContactSelectFragment contactSelect = new ContactSelectFragment();
                contactSelect.setDisabledContactIds(selected);
                BaseFragmentActivity.addStatic(getActivity(), contactSelect);
                AndroidUtils.hideKeyboard(getActivity());
                groupNameEdit.clearFocus();
            }
        });

        TextView addText = rootView.findViewById(R.id.textViewOnCreateFavoriteGroup);
        addText.setText(R.string.add_smallgroup_member);
    }

    @Override
    public void onHostResult(Object result) {
        TrtcLog.debug("FavoriteContactBaseFragment", "onNewValue obj " + result);
        // Any host result is passed to the presenter unchanged, with no type check here.
        presenter.onResult(result);
    }


    @Override
    public void setupListeners() {
    }

    @Override
    public void initViews() {
        setTitleText(getString(R.string.favorite_management));
    }

    @Override
    public void onClick2(View view) {
        // A press for which CommonUtils.throttle(500) returns true is dropped before the keyboard
        // is hidden and the activity notified.
        if (CommonUtils.throttle(500)) {
            return;
        }
        AndroidUtils.hideKeyboard(getActivity());
        notifyActivity();
    }

    void refreshContacts(FavoriteData data) {
        // Copies into displayedGroup instead of keeping data's list, so the adapter and the picker
        // read the same list object.
        displayedGroup.contacts.clear();
        displayedGroup.contacts.addAll(data.contacts);
        displayedGroup.setName(data.name());

        adapter.setItems(displayedGroup.contacts);
        // setItems posts its own refresh to the main thread; this call also notifies at once.
        adapter.notifyDataSetChanged();

        // An empty group hides the list entirely rather than showing an empty ListView.
        if (displayedGroup.contacts.size() == 0) {
            groupList.setVisibility(View.GONE);
        } else {
            groupList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Called on each view creation, before the subclass registers its listener and sets its
        // content view.
        presenter.onParentSet(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TrtcLog.debug("FavoriteContactBaseFragment", "onDestroyView " + this);
        AndroidUtils.hideKeyboard(getActivity());
    }
}
