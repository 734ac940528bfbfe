/*
 * Shows the members of one subgroup and lets the user add members to it, move members out of it,
 * rename it or delete it, in one of three DetailMode screens. initGroup must run before
 * onCreateView: it supplies the group, the SmallGroupPresenter and the starting mode. onCreateView
 * then registers groupListener on the presenter and sessionListener on the active session's
 * SmallGroupManager, and initView binds the views and applies the mode. Member selections are kept
 * in the presenter as pending members. Checkbox, search and bottom-bar actions change that pending
 * set or commit it. Listener callbacks redraw the list and the bottom area, and onDestroyView
 * unregisters both listeners.
 */
package com.skt.prod.together.group.smallgroup;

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
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.widget.SearchParticipantEditTextLayout;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.SmallGroupManager;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;

/**
 * 소그룹 상세 정보 화면의참여자목록을 관리하는 Fragment입니다.
 * <p>
 * SubGroup 해당하는 참여자 목록을 표시하며, 멤버 이동/추가가 가능합니다.
 * DetailMode(NONE, EDIT, ADD)에 따라 UI와 기능이 변경됩니다.
 * 메인세션 그룹화 정보와의 연동하여 상세 정보갱신합니다.
 * </p>
 */
public class SmallGroupProgressDetailFragment extends BaseFragment
{
    /**
     * Taken from the active GroupSession in onCreateView only while null, and set back to null in
     * onDestroyView, so a recreated view registers sessionListener again.
     */
    private SmallGroupManager session;
    /**
     * Defaults to NONE and is replaced by initGroup; setMode and updateBottomUi branch on it.
     */
    private DetailMode mode = DetailMode.NONE;
    /**
     * Group being shown; an id of "" marks the main-session group. onSubGroupsChanged replaces it
     * with the instance that has the same id.
     */
    private SmallGroupManager.SubGroup currentGroup;
    /**
     * Holds the subgroup list and the pending-member selection. When it is null, onCreateView
     * calls notifyActivity and initView returns before binding any view.
     */
    private SmallGroupPresenter groupManager;

    private LinearLayout addMemberButton;
    private LinearLayout participantSearchLayout;
    private SearchParticipantEditTextLayout participantSearch;
    private TextView bottomText;
    private LinearLayout bottomBar;
    private TextView emptyText;
    private ListView participantList;
    private LinearLayout selectAllLayout;
    private CheckBox selectAllCheckBox;
    private TextView selectAllText;

    /**
     * Created in initView with currentGroup.id, so it stays null until initView has run.
     */
    private SmallGroupProgressParticipantAdapter participantAdapter;


    /**
     * Add 모드시 편집 화면으로 설정
     */
    private void setAddModeTitle()
    {
        // Sets the ADD-mode title; updateBottomUi sets the same title again when setMode calls it.
        setTitleText(getString(R.string.grouping_add_smallgroup_member));
        participantSearch.clearInput();
    }

    /**
     * Edit 모드시 편집 화면으로 설정
     */
    private void setMoveModeTitle()
    {
        setTitleText(getString(R.string.grouping_move_member_text));
        // Hides the right title button in EDIT mode; updateBottomUi also clears its text and
        // image.
        rightButton.setVisibility(View.GONE);
    }

    /**
     * Normal 모드시 상세 화면으로 설정
     */
    private void setNormalModeTitle()
    {
        // Shows the bare name, but updateBottomUi then replaces it with the name plus a member
        // count.
        setTitleText(currentGroup.name);
        setRightText(getString(R.string.edit));
    }

    /**
     * 이전 화면으로부터 mode에 따라서 화면을 변경한다.
     *
     * @param mode 설정할화면모드
     */
    private void setMode(DetailMode mode)
    {
        TrtcLog.debug("SmallGroupProgressDetailFragment", "mode: " + mode);
        this.mode = mode;
        // Pending members are cleared on every mode switch, so a selection made in one mode never
        // counts toward another mode's bottom-bar action.
        groupManager.clearPendingMembers();
        participantSearch.clearInput();
        participantSearch.hideKeyboard();
        // The adapter gets the new mode before the notifyDataSetChanged at the end of this method,
        // so its rows redraw for that mode.
        participantAdapter.setMode(this.mode);
        switch (mode)
        {
            case NONE:      // 초기 화면
                setNormalModeTitle();
                break;
            case ADD:       // 추가 화면으로
                setAddModeTitle();
                break;
            case EDIT:      // 편집 화면으로
                setMoveModeTitle();
                break;
        }

        // Only a created subgroup (non-empty id) in NONE mode shows the add-member button.
        boolean isCreated = !currentGroup.id.equals("");
        addMemberButton.setVisibility(isCreated && this.mode == DetailMode.NONE ? View.VISIBLE : View.GONE);
        participantSearchLayout.setVisibility(this.mode == DetailMode.ADD ? View.VISIBLE : View.GONE);
        // Shows the bar only in EDIT, but updateBottomUi then shows it in ADD and hides it in
        // NONE, so the bar's final state comes from updateBottomUi.
        bottomBar.setVisibility(this.mode == DetailMode.EDIT ? View.VISIBLE : View.GONE);

        // 각 화면에 해당하는 것을 설정합니다.
        updateBottomUi();
        participantAdapter.notifyDataSetChanged();
    }

    /**
     * 상세 화면에서 소속멤버 목록, 이동하기/추가하기 등 각 화면에 대한 동적인 설정을 한다.
     * 추가/이동/선택 수에 대해서 동적으로 상태를 나타낸다.
     */
    private void updateBottomUi()
    {
        // All three content views are hidden first; each branch below then shows either the list
        // or the empty text.
        emptyText.setVisibility(View.GONE);
        participantList.setVisibility(View.GONE);
        selectAllLayout.setVisibility(View.GONE);

        switch (mode)
        {
            case NONE:
                int memberSize = groupManager.findMembers(currentGroup.id).size();

                // 이름 Nn명 형태로 보여주어야 하기 때문에 갯수 표시를 해준다.
                if (groupManager.getSessionKey().equals(currentGroup.id))
                {
                    // For the group whose id equals the session key, one member is left out of the
                    // count. Example: 5 members gives the title "Name (4)".
                    memberSize--;
                }

                // A count of 0 adds no suffix, and the empty text is shown instead of the list.
                String countSuffix = memberSize > 0 ? " ("+ memberSize +")" : "";
                setTitleText(currentGroup.name+countSuffix);
                setButtonsEnabled(true);
                setRightImage((R.drawable.btn_titlebar_right_more_selector));
                bottomBar.setVisibility(View.GONE);
                // moveClickListener is attached even though the bar is hidden in this mode.
                bottomBar.setOnClickListener(moveClickListener);

                if (memberSize > 0)
                {
                    participantList.setVisibility(View.VISIBLE);
                }
                else
                {
                    emptyText.setVisibility(View.VISIBLE);
                }

                break;

            case ADD:
                // Sums the members of every other subgroup; the sum decides only between showing
                // the list and showing the empty text.
                int totalCount = 0;

                for (SmallGroupManager.SubGroup group : groupManager.getSubGroups())
                {
                    if (currentGroup.id.equals(group.id))
                    {
                        continue;
                    }
                    totalCount += group.members.size();
                }

                if (!currentGroup.id.equals(groupManager.getSessionKey()))
                {
                    // Example: groups A with 3, B with 2 and the main group with 4 members;
                    // viewing A, which is not the session key, gives 2+4-1 = 5.
                    totalCount -= 1;
                }
                final int listSize = totalCount;

                setTitleText(getString(R.string.grouping_add_smallgroup_member));
                setRightText(null);
                setRightImage(0);

                // Captured when the UI is drawn. Each onUpdated callback redraws and replaces the
                // click listener, so the toast count stays in step with the selection.
                final int pendingCount = groupManager.getPendingMembers().size();

                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.setEnabled(pendingCount > 0);
                bottomBar.setOnClickListener(new OnClickNoDuplicateListener()
                {
                    @Override
                    public void onSingleClick(View view)
                    {
                        AndroidUtils.showShortToast(getContext(), getString(R.string.grouping_moved_members, pendingCount));
                        // Passes null as the source group, unlike the move flow, which passes
                        // currentGroup.id.
                        groupManager.assignPendingMembers(null, currentGroup);
                        notifyActivity();
                    }
                });

                String text = getString(R.string.do_add);
                // Example: with 3 pending the label becomes the add text followed by " 3"; with
                // none it is the bare text and the bar is disabled.
                if (pendingCount > 0)
                {
                    text = text + " " + pendingCount;
                }
                bottomText.setText(text);

                if (listSize > 0)
                {
                    participantList.setVisibility(View.VISIBLE);
                }
                else
                {
                    emptyText.setVisibility(View.VISIBLE);
                }

                break;

            case EDIT:
                int numMembers = groupManager.findMembers(currentGroup.id).size();

                if (groupManager.getSessionKey().equals(currentGroup.id))
                {
                    numMembers--;
                }

                // The main-session group gets a title that includes numMembers; other groups get
                // the move title.
                if (currentGroup.id.equals(""))
                {
                    setTitleText(getString(R.string.grouping_mainsession_title, numMembers));
                }
                else
                {
                    setTitleText(getString(R.string.grouping_move_member_text));
                }

                setRightText(null);
                setRightImage(0);

                final int moveCount = groupManager.getPendingMembers().size();

                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.setEnabled(moveCount > 0);
                bottomBar.setOnClickListener(moveClickListener);

                String moveText = getString(R.string.group_edit_fragment_bottom_text);
                if (moveCount > 0)
                {
                    moveText = moveText + " " + moveCount;
                }
                bottomText.setText(moveText);

                if (numMembers > 0)
                {
                    participantList.setVisibility(View.VISIBLE);
                    selectAllLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    emptyText.setVisibility(View.VISIBLE);
                }

                // Checked only when every listed member is pending. Example: 4 members and 4
                // pending gives checked; 0 members gives unchecked and disabled.
                selectAllCheckBox.setChecked(numMembers > 0 && moveCount == numMembers);
                selectAllCheckBox.setEnabled(numMembers > 0);
                break;
        }
    }

    /**
     * 선택된 멤버를 다른 소그룹으로 이동한다.
     * RadioDialog를 표시하여 대상 그룹을 선택하게 한다.
     */
    private OnClickNoDuplicateListener moveClickListener = new OnClickNoDuplicateListener()
    {
        @Override
        public void onSingleClick(View view)
        {
            // Each subgroup becomes an option tagged with its id, and the current group is
            // preselected.
            final ArrayList<SmallGroupManager.SubGroup> subgroups = groupManager.getSubGroups();
            RadioDialog dialog = new RadioDialog(getContext());
            dialog.setTitleResource(R.string.grouping_move_member_popup_title);
            dialog.setSelectedTag(currentGroup.id);
            for (int i = 0; i < subgroups.size(); i++)
            {
                SmallGroupManager.SubGroup subGroup = subgroups.get(i);
                dialog.addTaggedRadioOption(subGroup.name, subGroup.members.size(), subGroup.id, currentGroup.id.equals(subGroup.id));
            }
            dialog.addRadioItem(R.string.common_dialog_cancel, null);
            dialog.addRadioItem(R.string.grouping_move_member_popup_button, new OnClickNoDuplicateListener(100L)
            {
                @Override
                public void onSingleClick(View view)
                {
                    // Without a view there is no tag to read, so nothing is moved.
                    if (view == null)
                    {
                        return;
                    }
                    // The toast count is read before assignPendingMembers and clearPendingMembers
                    // change the pending set.
                    AndroidUtils.showShortToast(getContext(), getString(R.string.grouping_moved_members, groupManager.getPendingMembers().size()));
                    // The subgroup list is fetched again when the button is clicked, and the
                    // target is the group whose id equals the clicked view's tag.
                    ArrayList<SmallGroupManager.SubGroup> subgroups = groupManager.getSubGroups();
                    SmallGroupManager.SubGroup foundGroup = null;
                    String tag = (String) view.getTag();
                    for (int i = 0; i < subgroups.size(); i++)
                    {
                        SmallGroupManager.SubGroup subGroup = subgroups.get(i);
                        if (subGroup.id.equals(tag))
                        {
                            foundGroup = subGroup;
                            break;
                        }
                    }
                    // If no group matches the tag, nothing is assigned, but the pending set is
                    // still cleared below.
                    if (foundGroup != null)
                    {
                        groupManager.assignPendingMembers(currentGroup.id, foundGroup);
                    }
                    groupManager.clearPendingMembers();
                }
            });
            dialog.show();
        }
    };


    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onInitView()
    {
        // The right title button starts as the edit text; NONE mode later sets an image on it.
        setRightText(getString(R.string.edit));
    }

    @Override
    public void initView()
    {
        // Without a presenter no view field is bound, so later calls that use them depend on this
        // early return not happening.
        if (groupManager == null)
        {
            return;
        }

        super.initView();

        addMemberButton = (LinearLayout) rootView.findViewById(R.id.layout_small_group_add_member);
        // The main-session group cannot take added members, so its add button starts hidden;
        // setMode keeps the same rule.
        if (currentGroup.id.equals(""))
        {
            addMemberButton.setVisibility(View.GONE);
        }

        addMemberButton.setOnClickListener(new OnClickNoDuplicateListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                setMode(DetailMode.ADD);
            }
        });

        participantSearchLayout = (LinearLayout) rootView.findViewById(R.id.participant_search_layout);
        participantSearchLayout.setVisibility(View.GONE);

        participantSearch = (SearchParticipantEditTextLayout) rootView.findViewById(R.id.searchParticipantEditTextLayout);
        participantSearch.setSearchParticipantEditTextLayoutListener(new SearchParticipantEditTextLayout.OnSearchListener()
        {
            @Override
            public void onSearch()
            {
                // Each search asks the presenter to refresh the unassigned list filtered by the
                // current input.
                groupManager.refreshUnassigned(participantSearch.getSearchInput());
            }
        });

        bottomText = (TextView) rootView.findViewById(R.id.textView_bottom_function);

        selectAllLayout = (LinearLayout) rootView.findViewById(R.id.participant_select_all_layout);

        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.cb_select_all);
        selectAllCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // On a CheckBox click the checked state has already toggled, so isChecked gives
                // the new state: checked selects all members, unchecked deselects them.
                if (selectAllCheckBox.isChecked())
                {
                    groupManager.addPendingMembers(currentGroup.members);
                }
                else
                {
                    groupManager.removePendingMembers(currentGroup.members);
                }
            }
        });

        selectAllText = (TextView) rootView.findViewById(R.id.tv_select_all);
        selectAllText.setOnClickListener(new OnClickNoDuplicateListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                // Tapping the label does not toggle the box, so the test is inverted: an unchecked
                // box means select all.
                if (!selectAllCheckBox.isChecked())
                {
                    groupManager.addPendingMembers(currentGroup.members);
                }
                else
                {
                    groupManager.removePendingMembers(currentGroup.members);
                }
            }
        });

        emptyText = (TextView) rootView.findViewById(R.id.tv_not_exist_member);

        participantList = (ListView) rootView.findViewById(R.id.participant_list);

        // The adapter is bound to the group id at creation; later changes to currentGroup do not
        // change that id.
        participantAdapter = new SmallGroupProgressParticipantAdapter(currentGroup.id, getLayoutInflater(), groupManager);
        participantList.setAdapter(participantAdapter);

        bottomBar = (LinearLayout) rootView.findViewById(R.id.linearlayout_bottom_function);
        bottomBar.setEnabled(false);
        bottomBar.setVisibility(View.GONE);

        // updateBottomUi runs here and runs again inside setMode after the mode-specific views
        // have been set.
        updateBottomUi();
        setMode(mode);
    }

    @Override
    public void onRightClick(View view)
    {
        // When CommonUtils.throttle returns true, the menu is not shown.
        if (CommonUtils.throttle(500L))
        {
            return;
        }

        // The menu offers three actions: move members, rename the group and delete the group.
        ListDialog dialog = new ListDialog(getContext());
        dialog.setTitleText(currentGroup.name);

        dialog.addTextItem(R.string.grouping_move_member_text, new OnClickNoDuplicateListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                setMode(DetailMode.EDIT);
            }
        });


        /**
         * 그룹 이름 변경을 위한 다이얼로그
         * main session group/sub group 모두 변경이 가능하다.
         */
        dialog.addTextItem(R.string.grouping_rename_groupname_text, new OnClickNoDuplicateListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                final RenameGroupDialog renameDialog = new RenameGroupDialog(getContext());
                renameDialog.setTitleRes(R.string.grouping_rename_groupname_text);
                renameDialog.setTitleGravity(Gravity.LEFT);
                renameDialog.fillName(currentGroup);

                renameDialog.addButtonByResId(R.string.cancel, null);
                renameDialog.addButtonByResId(R.string.common_dialog_save, new OnClickNoDuplicateListener()
                {
                    @Override
                    public void onSingleClick(View view)
                    {
                        // The new name is stored on currentGroup before it is relayed, so the
                        // local title can use it while the progress dialog is shown.
                        showCustomDialog(R.string.grouping_creating_smallgroup);
                        currentGroup.name = renameDialog.getName();
                        groupManager.relayMessage(currentGroup.id, currentGroup.name);
                    }
                });
                renameDialog.show();
            }
        });

        dialog.addItem(R.string.grouping_delete_group_text, R.color.common_listdlg_text_red_color, new OnClickNoDuplicateListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                AlertDialogHelper dialog = new AlertDialogHelper(getContext());
                // A group that still has members gets a different confirmation message.
                if (currentGroup.members.size() > 0)
                {
                    dialog.setMessageRes(R.string.grouping_delete_group_alert_message);
                }
                else
                {
                    dialog.setMessageRes(R.string.grouping_delete_group_alert_message_notexist_member);
                }

                dialog.addButtonByResId(R.string.common_dialog_cancel, null);
                dialog.addButtonByResId(R.string.alertdlg_dlelte, new OnClickNoDuplicateListener()
                {
                    @Override
                    public void onSingleClick(View view)
                    {
                        showCustomDialog(R.string.grouping_creating_smallgroup);
                        if (groupManager != null)
                        {
                            // groupListener is unregistered before inviteToMainSession, so
                            // presenter updates raised by the deletion no longer reach this
                            // fragment's adapter or UI.
                            groupManager.removeListener(groupListener);
                        }
                        groupManager.inviteToMainSession(currentGroup);
                        notifyActivity();
                    }
                });
                dialog.show();
            }
        });

        // Adds a cancel action to the menu.
        dialog.setMessageAction(R.string.contact_type_cancel, null);
        dialog.show();
    }

    @Override
    protected void restoreState(Bundle state)
    {
        super.restoreState(state);
    }

    @Override
    public void initViews()
    {
        if (groupManager != null)
        {
            // The title shows only the group name; updateBottomUi adds the count in NONE mode.
            setTitleText(currentGroup.name);
        }
    }

    @Override
    public void onClick2(View view)
    {
        if (participantSearch != null)
        {
            // The keyboard is hidden before notifyActivity hands control back.
            participantSearch.hideKeyboard();
        }

        notifyActivity();
    }

    @Override
    public void setupListeners()
    {
        setBackImage(R.drawable.btn_groupcall_close_selector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentViewView(
                inflater.inflate(R.layout.small_group_detail_fragment, container, false));

        // Without a presenter the activity is notified right away and no listener is registered.
        if (groupManager == null)
        {
            notifyActivity();
        }
        else
        {
            groupManager.addListener(groupListener);
        }

        GroupSession activeSession = GroupSessionHandler.getInstance().getActiveSession();
        if (session == null)
        {
            // Assumes an active GroupSession exists; the session manager is fetched and
            // sessionListener registered only once per view.
            session = activeSession.getSmallGroupManagerInterface();
            session.addListener(sessionListener);
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Both listeners are unregistered so neither one updates this fragment's views after they
        // are destroyed.
        if (groupManager != null)
        {
            groupManager.removeListener(groupListener);
        }
        if (session != null)
        {
            session.removeListener(sessionListener);
            session = null;
        }
        if (participantSearch != null)
        {
            participantSearch.hideKeyboard();
        }
        super.onDestroyView();
    }

    /**
     * Must run before onCreateView. It keeps the passed group and presenter references and sets
     * the mode that initView then applies.
     */
    public void initGroup(SmallGroupManager.SubGroup group, SmallGroupPresenter presenter, DetailMode currentMode)
    {
        currentGroup = group;
        groupManager = presenter;
        mode = currentMode;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * 그룹 멤버 정보가 바뀌면 목록을 갱신하는 리스너
     */
    private final SmallGroupPresenter.SmallGroupListener groupListener = new SmallGroupPresenter.SmallGroupListener()
    {
        // Presenter changes can alter counts, titles and pending totals, so the list and the
        // bottom area both redraw.
        @Override
        public void onUpdated()
        {
            participantAdapter.notifyDataSetChanged();
            updateBottomUi();
        }

        // Only the list redraws; titles and the bottom bar stay as they are.
        @Override
        public void onRefreshing()
        {
            participantAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Only onSubGroupsChanged does any work; every other callback is empty.
     */
    SmallGroupManager.SmallGroupListener sessionListener = new SmallGroupManager.SmallGroupListener()
    {
                public void onSubGroupEvent(String id)
        {
        }

                public void onSubGroupReset()
        {
        }

        @Override
        public void onGroupChanged()
        {
        }

        @Override
        public void onCurrentSpeakerChanged(String speakerId)
        {
        }

        @Override
        public void onFullScreenUserChanged(String userId)
        {
        }

        @Override
        public void onSubGroupsChanged()
        {
            // Picks the fresh group object with the same id. If none matches, the old currentGroup
            // stays.
            for (SmallGroupManager.SubGroup group : session.getSubGroups())
            {
                if (group.id.equals(currentGroup.id))
                {
                    currentGroup = group;
                }
            }

            if (participantAdapter != null)
            {
                participantAdapter.notifyDataSetChanged();
            }

            updateBottomUi();
        }

                public void onMainSessionEvent(String data)
        {
        }
    };

    /**
     * 상세 화면 UI 모드
     */
    enum DetailMode
    {
        /**
         * NONE is the plain detail view, EDIT selects members to move to another group, and ADD
         * selects unassigned members to add.
         */
        NONE,
        EDIT,
        ADD
    }
}
