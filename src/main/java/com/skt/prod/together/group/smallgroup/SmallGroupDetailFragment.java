/*
 * Shows the members of one sub-group and lets the user switch between three modes: viewing, adding
 * members found through a search field, and selecting members to move into another group. The
 * group and a shared SmallGroupStartPresenter arrive through setGroupData before the view is
 * built; without a presenter, onCreateView calls notifyActivity and initView returns early.
 * Selection, filter and group changes come back from the presenter through groupListener, which
 * refreshes the adapter and, except for filter changes, the mode-dependent views. setMode clears
 * selection and search input, sets the title bar, then hands off to refreshModeViews for
 * visibility, labels and bottom-button behavior.
 */
package com.skt.prod.together.group.smallgroup;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.activity.view.ListDialog;
import com.skt.prod.together.activity.view.RadioDialog;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.widget.SearchParticipantEditTextLayout;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SmallGroupDetailFragment extends BaseFragment {
    /**
     * NONE is the plain member list, ADD shows the search area and adds selected contacts to this
     * group, and EDIT selects members of this group to move elsewhere.
     */
    enum Mode {
        NONE, EDIT, ADD
    }

    private CheckBox selectAllCheckBox;
    private TextView selectAllText;

    private TextView notExistMemberText;

    private ListView participantList;
    private ParticipantListAdapter memberAdapter;

    private LinearLayout addMemberLayout;
    private LinearLayout bottomFunctionLayout;

    private LinearLayout participantSearchLayout;
    private LinearLayout selectAllLayout;

    private SearchParticipantEditTextLayout searchLayout;
    private TextView bottomFunctionText;

    private SmallGroupDataManager.SubGroup group;
    private SmallGroupStartPresenter memberStore;

    /**
     * Starts as NONE, so the first refreshModeViews call from initView renders the plain list.
     */
    private Mode mode = Mode.NONE;

    /**
     * Registered in onCreateView and removed in onDestroyView or before this group is deleted.
     * onFilterChanged only redraws rows, leaving the title, counts and bottom button untouched.
     */
    private final SmallGroupStartPresenter.PresenterListener groupListener = new SmallGroupStartPresenter.PresenterListener() {
        @Override
        public void onSelectionChanged() {
            memberAdapter.notifyDataSetChanged();
            refreshModeViews();
        }

        @Override
        public void onFilterChanged() {
            memberAdapter.notifyDataSetChanged();
        }

        @Override
        public void onGroupChanged() {
            memberAdapter.notifyDataSetChanged();
            refreshModeViews();
        }
    };

    /**
     * 다른 소모임으로 부원들을 옮길 수 있는 기능을 가진 리스너
     */
    private final OnClickNoDuplicateListener moveMemberListener = new OnClickNoDuplicateListener() {
        @Override
        public void onSingleClick(View v) {
            // Every sub-group becomes one radio option below, including the current one, which
            // starts out checked.
            ArrayList<SmallGroupDataManager.SubGroup> subGroups = memberStore.getGroups();

            //옮길 그룹 설정 표시 창을 생성
            RadioDialog radioDialog = new RadioDialog(getContext());
            radioDialog.setTitleResource(R.string.grouping_move_member_popup_title);

            //현재 그룹의 index 를 선택된 항목으로 설정한다.
            radioDialog.setSelectedId(group.index);

            // For any sub-group (index not -1), a main session option with id -1 is added,
            // labelled with the count of unassigned members, for example "main session (5)".
            if (group.index != -1) {
                //메인 세션이 아닐 경우 메인 세션 옵션을 참여자 수와 함께 추가한다.
                radioDialog.addPlainRadioOption(getString(R.string.grouping_mainsession) + " (" + memberStore.getNotAssignedCount() + ")",
                        -1,
                        -1 == group.index);
            }

            //해당 그룹의 이름과 참여자수를 표시한다.
            for (int i = 0; i < subGroups.size(); i++) {
                SmallGroupDataManager.SubGroup g = subGroups.get(i);
                String name = g.name;
                int members = g.members.size();
                int id = g.index;
                boolean selected = id == group.index;
                radioDialog.addRadioOption(name, members, id, selected);
            }

            //팝업창이 가지는 버튼을 생성한다.
            radioDialog.addRadioItem(R.string.common_dialog_cancel, null);
            radioDialog.addRadioItem(R.string.grouping_move_member_popup_button, new OnClickNoDuplicateListener(100L) {
                @Override
                public void onSingleClick(View v) {
                    // A null view carries no target id, so nothing is moved.
                    if (v == null) return;
                    // The clicked view's id is the target group index; moving from group 2 to the
                    // main session calls moveSelected(2, -1).
                    memberStore.moveSelected(group.index,v.getId());

                    List<ContactEntry> members = memberStore.getGroupMembers(group.index);
                    // Once the move empties this group the bottom button is disabled.
                    bottomFunctionLayout.setEnabled(members.size()>0);

                    // The selection is read before clearSelected below, so the toast reports how
                    // many members were moved.
                    int size = memberStore.getSelectedContacts().size();
                    //이동한 부원 수를 토스트로 보여준다.
                    AndroidUtils.showShortToast(getContext(),getString(R.string.grouping_moved_members, size));

                    memberStore.clearSelected();
                }
            });
            radioDialog.show();
        }
    };

    /**
     * Used in ADD mode: close icon instead of back, and any leftover search text is cleared.
     */
    private void setAddModeTitleBar() {
        setTitleText(getString(R.string.grouping_add_smallgroup_member));
        setBackImage(R.drawable.btn_groupcall_close_selector);
        searchLayout.clearInput();
    }

    private void setMoveModeTitleBar() {
        setTitleText(getString(R.string.grouping_move_member_text));
        setBackImage(R.drawable.btn_groupcall_close_selector);
        // EDIT hides the right title-bar button so the options menu cannot be opened while moving.
        rightButton.setVisibility(View.GONE);
    }

    private void setNormalTitleBar() {
        // Name only; refreshModeViews, called later in setMode, replaces this with the name plus
        // member count.
        setTitleText(group.name);
        setBackImage(R.drawable.btn_titlebar_left_back_selector);
        setRightText(getString(R.string.edit));
    }

    /**
     * 모드(NONE/EDIT/ADD)를 전환하고 화면을 갱신한다. ADD 모드일경우 search layout 을 띄운다.
     */
    private void setMode(Mode newMode) {
        TrtcLog.debug("SmallGroupDetailFragment", "mode: " + newMode);
        mode = newMode;

        //화면 전환시 선택된 데이터는 clear 한다.
        memberStore.clearSelected();
        searchLayout.clearInput();
        searchLayout.hideKeyboard();
        memberAdapter.setMode(mode);
        switch (newMode) {
            case NONE:
                setNormalTitleBar();
                break;
            case ADD:
                setAddModeTitleBar();
                break;
            case EDIT:
                setMoveModeTitleBar();
                break;
        }

        //기본(메인) 세션일 경우엔 부원 추가 버튼을 숨기도록 한다.
        addMemberLayout.setVisibility((group.index >= 0 && mode == Mode.NONE) ? View.VISIBLE : View.GONE);

        //그룹 부원 등록 시에 검색 영역을 표시한다.
        participantSearchLayout.setVisibility(mode == Mode.ADD ? View.VISIBLE : View.GONE);

        //그룹 부원 이동 시에 하단 버튼을 표시한다.
        bottomFunctionLayout.setVisibility(mode == Mode.EDIT ? View.VISIBLE : View.GONE);
        // Applies the mode-specific title, bottom label, click handler and list or empty-text
        // visibility.
        refreshModeViews();

        memberAdapter.notifyDataSetChanged();
    }

    /**
     * 현재 모드에 맞게 화면을 갱신한다.
     */
    private void refreshModeViews() {
        //뷰 준비 전엔 메서드 사용을 금한다.
        notExistMemberText.setVisibility(View.GONE);
        participantList.setVisibility(View.GONE);
        selectAllLayout.setVisibility(View.GONE);

        // Member count of this group, used for the title and to choose between the list and the
        // empty-member text.
        int size = memberStore.getGroupMembers(group.index).size();
        switch (mode) {
            case NONE:
            {
                // For a group named "A" with 3 members the title reads "A (3)".
                setTitleText(group.name + " (" + size + ")");
                setButtonsEnabled(true);
                setRightImage(R.drawable.btn_titlebar_right_more_selector);
                bottomFunctionLayout.setVisibility(View.GONE);
                // EDIT sets no listener of its own, so the bottom button keeps this move listener,
                // installed while in NONE, the mode EDIT is entered from.
                bottomFunctionLayout.setOnClickListener(moveMemberListener);

                if(size > 0) {
                    participantList.setVisibility(View.VISIBLE);
                } else {
                    notExistMemberText.setVisibility(View.VISIBLE);
                }

                break;
            }
            case ADD: {
                // The bottom label shows this count, for example "Add 3", and the button is
                // disabled at 0.
                int selected = memberStore.getSelectedContacts().size();
                setRightText(null);
                setRightImage(Resources.ID_NULL);
                bottomFunctionLayout.setVisibility(View.VISIBLE);
                bottomFunctionLayout.setEnabled(selected > 0);

                if (selected > 0) {
                    bottomFunctionText.setText(getString(R.string.do_add) + " " + selected);
                } else {
                    bottomFunctionText.setText(getString(R.string.do_add));
                }

                // Replaces the move listener for ADD mode; setMode(NONE) later reinstalls the move
                // listener through this method.
                bottomFunctionLayout.setOnClickListener(new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Captured before saving because setMode(NONE) below clears the selection.
                        final int size = memberStore.getSelectedContacts().size();

                        memberStore.saveSelectedToGroup(group.index);

                        //추가된 멤버 수를 토스트로 보여준다.
                        AndroidUtils.showShortToast(getContext(),getString(R.string.grouping_added_members, size));
                        setMode(Mode.NONE);
                    }
                });

                // ADD always shows the list so contacts can be picked even when the group has no
                // members yet.
                participantList.setVisibility(View.VISIBLE);
                break;
            }
            case EDIT: {
                int selected = memberStore.getSelectedContacts().size();
                setRightText(null);
                setRightImage(Resources.ID_NULL);
                bottomFunctionLayout.setVisibility(View.VISIBLE);
                bottomFunctionLayout.setEnabled(selected > 0);

                String bottomText = getString(R.string.group_edit_fragment_bottom_text);
                // With 2 members selected the label becomes the base text followed by " 2"; with
                // none selected it is the base text alone.
                bottomText = selected > 0 ? bottomText + " " + selected : bottomText;

                bottomFunctionText.setText(bottomText);

                if(size > 0) {
                    participantList.setVisibility(View.VISIBLE);
                    selectAllLayout.setVisibility(View.VISIBLE);
                } else {
                    notExistMemberText.setVisibility(View.VISIBLE);
                }

                //전체 선택 체크박스 상태를 갱신한다.
                selectAllCheckBox.setChecked(size > 0 && selected == size);
                selectAllCheckBox.setEnabled(size > 0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onInitView() {
        // Sets the right title-bar text when the base class initializes the view.
        setRightText(getString(R.string.edit));
    }

    @Override
    public void initView() {
        // Without a presenter no views are looked up, so the view fields stay null and
        // refreshModeViews must not run.
        if (memberStore == null) return;
        super.initView();

        addMemberLayout = (LinearLayout) rootView.findViewById(R.id.layout_small_group_add_member);
        // The main session (negative index) never offers the add-member row.
        if (group.index < 0) addMemberLayout.setVisibility(View.GONE);
        addMemberLayout.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                setMode(Mode.ADD);
            }
        });

        participantSearchLayout = (LinearLayout) rootView.findViewById(R.id.participant_search_layout);
        participantSearchLayout.setVisibility(View.GONE);

        searchLayout = (SearchParticipantEditTextLayout) rootView.findViewById(R.id.searchParticipantEditTextLayout);
        searchLayout.setSearchParticipantEditTextLayoutListener(new SearchParticipantEditTextLayout.OnSearchListener() {
            @Override
            public void onSearch() {
                // Each search input sends the current text to the presenter, whose filter result
                // returns through onFilterChanged.
                memberStore.filterContacts(searchLayout.getSearchInput());
            }
        });

        bottomFunctionText = (TextView) rootView.findViewById(R.id.textView_bottom_function);
        notExistMemberText = (TextView) rootView.findViewById(R.id.tv_not_exist_member);
        selectAllLayout = (LinearLayout) rootView.findViewById(R.id.participant_select_all_layout);

        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.cb_select_all);
        // By the time onClick runs the checkbox has already toggled, so isChecked reflects the
        // user's new choice; the box is otherwise set from the selection count in
        // refreshModeViews.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //선택한 경우 모든 부원 추가
                if (selectAllCheckBox.isChecked()) {
                    memberStore.addAllSelected(group.members);
                } else {
                    memberStore.removeAllSelected(group.members);
                }
            }
        });

        selectAllText = (TextView) rootView.findViewById(R.id.tv_select_all);
        // Tapping the label does not toggle the box, so the action is the opposite of its current
        // state: unchecked selects all, checked clears all.
        selectAllText.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                //체크박스 상태와 반대로 전체 선택/해제한다.
                if (!selectAllCheckBox.isChecked()) {
                    memberStore.addAllSelected(group.members);
                } else {
                    memberStore.removeAllSelected(group.members);
                }
            }
        });

        participantList = (ListView) rootView.findViewById(R.id.participant_list);

        // The adapter shares the presenter, so row selection and filtering read and write the same
        // state this fragment counts.
        memberAdapter = new ParticipantListAdapter(group.index, getLayoutInflater(), memberStore);

        participantList.setAdapter(memberAdapter);

        bottomFunctionLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_bottom_function);
        // Disabled and hidden until a mode shows it.
        bottomFunctionLayout.setEnabled(false);
        bottomFunctionLayout.setVisibility(View.GONE);

        // Renders the initial NONE state once all views are bound.
        refreshModeViews();
    }

    /**
     * 하위화면 Back 동작 가로채기.
     * NONE 모드가 아닐 경우 NONE 모드로 돌아간다.
     */
    @Override
    public boolean shouldInterceptBack() {
        // Back is always consumed: ADD or EDIT returns to NONE, while NONE hands over to
        // notifyActivity.
        onClick2(null);
        return true;
    }

    @Override
    public void onRightClick(View v) {
        // Returns without opening the menu when CommonUtils.throttle(500L) is true.
        if (CommonUtils.throttle(500L)) return;

        ListDialog listDialog = new ListDialog(getContext());
        // The menu title counts group.members directly, whereas the screen title uses the
        // presenter's getGroupMembers.
        listDialog.setTitleText(group.name + " (" + group.members.size() + ")");
        listDialog.addTextItem(R.string.grouping_move_member_text, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                setMode(Mode.EDIT);
            }
        });
        listDialog.addTextItem(R.string.grouping_rename_groupname_text, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                final ChangeGroupNameDialog localDialog = new ChangeGroupNameDialog(getContext());
                localDialog.setTitleRes(R.string.grouping_rename_groupname_text);
                localDialog.setTitleGravity(Gravity.LEFT);
                localDialog.appendSubGroupName(group);
                localDialog.addButtonByResId(R.string.cancel, null);
                localDialog.addButtonByResId(R.string.common_dialog_save, new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // The new name is written into the shared SubGroup object, then the title
                        // is rebuilt with the current count.
                        group.name = localDialog.getGroupName();
                        int size = memberStore.getGroupMembers(group.index).size();
                        setTitleText(group.name + " (" + size + ")");
                    }
                });
                localDialog.show();
            }
        });
        listDialog.addItem(R.string.grouping_delete_group_text, R.color.common_listdlg_text_red_color, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                AlertDialogHelper alert = new AlertDialogHelper(getContext());

                // The confirmation text depends on whether the group still has members.
                if (group.members.size() > 0) {
                    alert.setMessageRes(R.string.grouping_delete_group_alert_message);
                } else {
                    alert.setMessageRes(R.string.grouping_delete_group_alert_message_notexist_member);
                }

                alert.addButtonByResId(R.string.common_dialog_cancel, null);
                alert.addButtonByResId(R.string.alertdlg_dlelte,
                        new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // The listener is removed before deleteGroup so change callbacks from the
                        // deletion no longer reach this fragment's views.
                        if (memberStore != null) {
                            memberStore.removeListener(groupListener);
                        }

                        memberStore.deleteGroup(group.index);
                        notifyActivity();
                    }
                });

                alert.show();
            }
        });
        listDialog.setMessageAction(R.string.contact_type_cancel, null);
        listDialog.show();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
    }

    @Override
    public void initViews() {
        if (memberStore != null) {
            setTitleText(group.name);
        }
    }

    @Override
    public void onClick2(View v) {
        // Handles back: NONE leaves through notifyActivity, while ADD and EDIT return to NONE,
        // which also clears selection and search input.
        switch (mode) {
            case NONE:
                notifyActivity();
                break;
            case ADD:
            case EDIT:
                setMode(Mode.NONE);
                break;

        }
    }

    @Override
    public void setupListeners() {
        setBackImage(R.drawable.btn_titlebar_left_back_selector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated first so rootView exists, whether or not a presenter was supplied.
        setContentViewView(inflater.inflate(R.layout.small_group_detail_fragment, container, false));
        if (memberStore == null) {
            notifyActivity();
        } else {
            memberStore.addListener(groupListener);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops presenter callbacks from touching views that no longer exist.
        if (memberStore != null) {
            memberStore.removeListener(groupListener);
        }
        super.onDestroyView();
    }

    /**
     * Keeps the passed references, so edits such as a rename change the caller's SubGroup in
     * place.
     */
    public void setGroupData(SmallGroupDataManager.SubGroup g, SmallGroupStartPresenter m) {
        group = g;
        memberStore = m;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
