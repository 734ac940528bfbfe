/*
 * Shows a contact list whose behaviour depends on a Mode: browsing friends, inviting people into a
 * group call, or appointing sub-hosts. setMode and setContactIds must be called before
 * onCreateView, because setupPresenter builds the FriendFragmentPresenter from those fields before
 * the layout is inflated; initView then wires the views to that presenter. The presenter reports
 * item and selection changes through an ItemsListener, which toggles the empty text, the
 * selected-contact strip and the bottom button. In FRIEND mode, tapping an item opens a per-type
 * action dialog; in the other modes, the bottom button passes the selection to GroupSessionHandler
 * or SubHostHelper and then calls notifyActivity.
 */
package app.contact.list;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.base.activity.BaseFragmentActivity;
import app.favorite.FavoriteContactEditFragment;
import app.addfriend.AddFriendFragment;
import app.contact.chosung.model.ChosungMatch;
import app.contact.chosung.ui.ContactListAdapterUtils;
import app.contact.list.FriendFragmentPresenter.Mode;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.FavoriteGroup.FavoriteGroupCreateFragment;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.activity.view.DropdownDialog;
import com.skt.prod.together.activity.view.ListDialog;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.ContactGroup;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.HeightAnimator;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.SubHostHelper;
import com.skt.prod.together.widget.InvitationInfoLayout;
import com.skt.prod.together.widget.SearchParticipantEditTextLayout;
import com.skt.prod.together.widget.SelectedContactRecyclerView;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendFragment extends BaseFragment {

    private Context context;
    /**
     * Built in setupPresenter or taken back from a session attribute in restoreState;
     * onDestroyView unregisters it and sets it to null.
     */
    private FriendFragmentPresenter presenter;
    private Mode mode;
    /**
     * Preselected ids; they reach the presenter only when setupPresenter has to create a new one,
     * and they are not written to the saved-state bundle.
     */
    private ArrayList<String> contactIds;
    /**
     * Expands or collapses the height of selectedRecycler; refreshContactList collapses it when
     * nothing is selected.
     */
    private HeightAnimator selectedAdapter;

    private SearchParticipantEditTextLayout searchLayout;
    private SelectedContactRecyclerView selectedRecycler;
    private ListView participantList;
    private TextView emptyView;
    private FrameLayout bottomButton;
    private TextView bottomButtonLabel;

    @Override
    public void setupListeners() {
        // Java matches case labels regardless of their order, so ADD_SUB_HOST still gets its own
        // back image even though default is listed before it.
        switch (mode) {
            case FRIEND:
                setBackVisibility(View.GONE);
                break;

            default:
                setBackImage(R.drawable.btn_groupcall_close_selector);
                break;

            case ADD_SUB_HOST:
                setBackImage(R.drawable.btn_titlebar_left_back_selector);
                break;
        }
    }

    @Override
    public void onInitView() {

    }

    @Override
    public void onRightClick(View v) {

    }

    @Override
    public void onLeftClick(View v) {
        // The keyboard is hidden before the activity is notified, so it does not stay open over
        // whatever screen comes next.
        searchLayout.hideKeyboard();

        notifyActivity();
    }

    @Override
    public void initViews() {
        int titleRes;
        switch (mode) {
            case INVITE:
                titleRes = R.string.meeting_invitation;
                break;

            case ADD_SUB_HOST:
                titleRes = R.string.add_sub_host;
                break;

            case FRIEND:
            default:
                titleRes = R.string.friend;
                break;
        }

        setTitleText(getString(titleRes));

    }

    @Override
    public void initView() {
        super.initView();
        // Reads the context field, which onCreateView sets, so this must run after onCreateView.
        setHeaderColor(context.getResources().getColor(R.color.light_blue));


        View viewInvitationFrame = rootView.findViewById(R.id.layoutInvitationInfoFrame);
        InvitationInfoLayout viewInvitationInfo = (InvitationInfoLayout)rootView.findViewById(R.id.layoutInvitationInfo);

        // The invitation info frame is shown only when inviting during an active group call; in
        // every other case it stays hidden and its listener is never registered.
        if ((mode == Mode.INVITE) && GroupSessionHandler.getInstance().isGroupCall()) {
            viewInvitationFrame.setVisibility(View.VISIBLE);
            viewInvitationInfo.registerListener();
        } else {
            viewInvitationFrame.setVisibility(View.GONE);
        }

        selectedRecycler = (SelectedContactRecyclerView) rootView.findViewById(R.id.recyclerViewSelectedContact);
        selectedAdapter = new HeightAnimator(selectedRecycler);

        // Removing a chip from the selected strip goes to the presenter, which later calls back
        // through onSelectionChanged to redraw the strip.
        selectedRecycler.setSelectedContactRecyclerViewListener(new SelectedContactRecyclerView.ContactRemoveListener() {
            @Override
            public void onRemove(ContactEntry contact) {
                presenter.onFriendRemoved(contact);
            }
        });

        searchLayout = (SearchParticipantEditTextLayout)rootView.findViewById(R.id.searchParticipantEditTextLayout);
        searchLayout.setSearchParticipantEditTextLayoutListener(new SearchParticipantEditTextLayout.OnSearchListener() {
            @Override
            public void onSearch() {
                presenter.setSearchText(searchLayout.getSearchInput());
            }
        });

        emptyView = (TextView) findViewById(R.id.textViewEmpty);
        participantList = (ListView) rootView.findViewById(R.id.participant_list);

        // Only FRIEND mode gets a 10 dp bottom margin, because the other modes show the bottom
        // button below the list.
        int bottomMargin = mode == Mode.FRIEND ? AndroidUtils.dpToPx(10.0F) : 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) participantList.getLayoutParams();
        lp.bottomMargin = bottomMargin;
        participantList.setLayoutParams(lp);

        ContactListAdapter adapter = new ContactListAdapter(context, presenter, mode);
        participantList.setAdapter(adapter);
        if (mode == Mode.FRIEND) {
            adapter.setItemClickListener(new ContactListAdapter.OnContactClickListener() {
                @Override
                public void onItemClick(BaseContactItem contact) {
                    showContactMenu(contact);
                }
            });
        }

        bottomButton = (FrameLayout) rootView.findViewById(R.id.layoutBottomButtonInvite);
        // bottomButtonLabel is looked up only on this path, so updateBottomButton returns early in
        // FRIEND mode and never touches the null label.
        if (mode != Mode.INVITE && mode != Mode.ADD_SUB_HOST) {
            bottomButton.setVisibility(View.GONE);
        } else {
            bottomButtonLabel = (TextView) rootView.findViewById(R.id.textViewBottomButtonInvite);
            bottomButton.setVisibility(View.VISIBLE);
            bottomButton.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    if (mode == Mode.INVITE) {
                        inviteSelectedContacts();
                    } else {
                        addSelectedContacts();
                    }
                }
            });
            // Draws the initial selection, for example the preselected contactIds, without
            // animation so the strip opens already at its final size.
            refreshContactList(false);
        }

        ImageView btn_menu = (ImageView) rootView.findViewById(R.id.btn_menu);
        // The overflow menu appears only outside INVITE and ADD_SUB_HOST, and never on tablets;
        // otherwise the icon is hidden.
        if (mode != Mode.INVITE && mode != Mode.ADD_SUB_HOST && !AndroidUtils.isTablet()) {
            btn_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DropdownDialog dialog = new DropdownDialog(context);
                    // Anchors the dropdown to the top end corner; the two numbers are passed to
                    // DropdownDialog as its position offsets.
                    dialog.setPosition(Gravity.END | Gravity.TOP, 8, 93);
                    dialog.addItem(getString(R.string.group_call_list_more_dialog_add_contact), new OnClickNoDuplicateListener() {
                        @Override
                        public void onSingleClick(View v) {
                            BaseFragmentActivity.addStatic(getActivity(), new AddFriendFragment());
                        }
                    });
                    dialog.addItem(getString(R.string.favorite_management), new OnClickNoDuplicateListener() {
                        @Override
                        public void onSingleClick(View v) {
                            BaseFragmentActivity.addStatic(getActivity(), new FavoriteGroupCreateFragment());
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            btn_menu.setVisibility(View.GONE);
        }
    }

    private void showContactMenu(BaseContactItem contact) {
        // A true result from the 500 ms throttle drops this tap, so no dialog is built.
        if (CommonUtils.throttle(500L)) {
            return;
        }
        // The dialog starts with a non-clickable header that shows the tapped contact; the menu
        // rows depend on the item type.
        final View headerView = ContactListAdapterUtils.createContactView(context, contact);
        final ListDialog dlg = new ListDialog(context);
        dlg.addViewItem(headerView, false, null);

        // The numeric type code decides both the cast and the menu builder; an unmatched type hits
        // the assertion and, if execution goes on, leaves only the header and cancel.
        if (contact.getType() == 19) {
            ContactGroup group = (ContactGroup) contact;
            addMeetingMenuItem(dlg, group);

        } else if (contact.getType() == 7) {
            FavoriteData favorite = (FavoriteData) contact;
            addFavoriteMenuItems(dlg, favorite, context);

        } else if (contact.getType() == 4) {
            ContactEntry entry = (ContactEntry) contact;
            addContactMenuItems(dlg, entry);

        } else {
            CommonUtils.assertCondition(false);
        }

        dlg.setMessageAction(R.string.contact_type_cancel, null);
        dlg.show();
    }

    private void addMeetingMenuItem(ListDialog dlg, ContactGroup group) {
        dlg.addTextItem(R.string.start_meeting, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // The group is refreshed asynchronously before the meeting starts; a failed
                // refresh shows an error toast, and an empty or null user list shows a different
                // toast instead of starting a session.
                ZalviTiaClientManager.getInstance().getGwangjuClient().refreshGroup(group, new ZalviTiaClientManager.ListCallback() {
                    @Override
                    public void onResult(boolean success, ArrayList<String> users) {
                        if (!success) {
                            AndroidUtils.showShortToastRes(context, R.string.common_error);
                        } else if (users == null || users.size() == 0) {
                            AndroidUtils.showShortToastRes(context, R.string.start_outgoing_call_zalvitia_users_check);
                        } else {
                            startGroupSession(users);
                        }
                    }
                });
            }
        });
    }

    private void addContactMenuItems(ListDialog dlg, ContactEntry entry) {
        // An entry whose uniqueKey is "UNKNOWN" gets no actions, so its dialog holds only the
        // header and cancel.
        if ("UNKNOWN".equals(entry.uniqueKey)) {
            return;
        }

        // JOIN_IN entries can start a meeting; JOIN_OUT entries can be deleted, but only on
        // phones; any other status adds no actions.
        if ("JOIN_IN".equals(entry.joinStatus)) {
            dlg.addTextItem(R.string.start_meeting, new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    ArrayList<ContactEntry> list = new ArrayList<>();
                    list.add(entry);
                    startMeetingsForContacts(list);
                }
            });

        } else if ("JOIN_OUT".equals(entry.joinStatus)) {
            if (AndroidUtils.isPhone()) {
                dlg.addTextItem(R.string.contact_fragment_listdlg_delete_contact, new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        SeoroContactDB.getInstance().deleteServiceContactByUser(entry);
                    }
                });
            }
        }
    }

    private void addFavoriteMenuItems(ListDialog dlg, FavoriteData favorite, Context context) {
        dlg.addTextItem(R.string.start_meeting, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // Starts a meeting with every contact in the favorite; startMeetingsForContacts
                // returns without doing anything if the favorite has no contacts.
                startMeetingsForContacts(favorite.contacts);
            }
        });

        // Editing and deleting favorites are phone-only; on other devices the favorite offers only
        // the start-meeting action.
        if (AndroidUtils.isPhone()) {
            dlg.addTextItem(R.string.favorite_management, new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    FavoriteContactEditFragment fragment = new FavoriteContactEditFragment();
                    fragment.setEditingGroup(favorite);
                    BaseFragmentActivity.addStatic(getActivity(), fragment);
                }
            });
            dlg.addItem(R.string.contact_fragment_listdlg_delete_favorite, R.color.common_listdlg_text_red_color, new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    // This local dlg is a new confirmation dialog that hides the ListDialog
                    // parameter of the same name; the favorite is deleted only when its delete
                    // button is pressed.
                    final AlertDialogHelper dlg = new AlertDialogHelper(context);
                    dlg.setMessageRes(R.string.contact_delete_favorite_dlg_msg);
                    dlg.addButtonByResId(R.string.common_dialog_cancel, null);
                    dlg.addButtonByResId(R.string.alertdlg_dlelte, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContactDbManager.getInstance().deleteFavorite(favorite);
                        }
                    });
                    dlg.show();
                }
            });
        }
    }

    private void startMeetingsForContacts(List<ContactEntry> contacts) {
        if (contacts == null || contacts.size() == 0) {
            return;
        }

        // Converts entries to their uniqueKey values; a two-contact favorite, for example, yields
        // a two-id list for startGroupSession.
        ArrayList<String> contactIds = new ArrayList<>();
        for (ContactEntry entry : contacts) {
            contactIds.add(entry.uniqueKey);
        }

        startGroupSession(contactIds);
    }

    private void startGroupSession(ArrayList<String> users) {
        if (users == null || users.size() == 0) {
            return;
        }
        // Copies the list so the activity gets its own ArrayList rather than the caller's, for
        // example a callback's users list or the list built from contacts.
        users = new ArrayList<>(users);
        GroupSessionActivity.startWithUsers(getActivity(), users);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        context = getContext();
        TrtcLog.debug("FriendFragment", "context: " + context);

        // The presenter has to exist before the layout is set, since initView and the listener
        // below both read it.
        setupPresenter();

        setContentViewView(inflater.inflate(R.layout.friend_fragment, container, false));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.unregisterListeners();
            presenter = null;
        }

        if (searchLayout != null) {
            searchLayout.hideKeyboard();
        }

        super.onDestroyView();
    }

    private void setupPresenter() {
        // A presenter already restored by restoreState is kept together with its selection; only a
        // new presenter receives contactIds.
        if (presenter == null) {
            presenter = new FriendFragmentPresenter(mode);
            presenter.setSelectedIds(contactIds);
        }

        // The listener is added each time the view is created, which matches onDestroyView
        // unregistering listeners before the next view is made.
        presenter.addListener(new FriendFragmentPresenter.ItemsListener() {
            @Override
            public void onItemsChanged(ArrayList<ListItem> items) {
                boolean empty = items.size() == 0;
                participantList.setVisibility(empty ? View.GONE : View.VISIBLE);
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);

                // An active search word takes priority, so the no-search-result text replaces the
                // per-mode empty messages.
                if (!TextUtils.isEmpty(ChosungMatch.getSearchWord())) {
                    emptyView.setText(R.string.group_contacts_no_search_result);
                } else {
                    switch (mode) {
                    case FRIEND:
                        // While the contact database is not initialized, an empty FRIEND list
                        // shows a waiting message rather than the no-list text.
                        emptyView.setText(ContactDbManager.getInstance().isInitialized() ? R.string.contact_fragment_no_list : R.string.common_dialog_waiting_msg);
                        break;
                    default:
                        emptyView.setText(R.string.no_friends_available_to_invite);
                        break;
                    case ADD_SUB_HOST:
                        emptyView.setText(R.string.no_participant_available_to_add);
                        break;
                    }
                }
            }

            @Override
            public void onSelectionChanged() {
                refreshContactList(true);
            }

            @Override
            public void onSelectionAdded() {
                // Clearing the search box after a pick lets the next search start from an empty
                // field.
                searchLayout.clearInput();
            }
        });
    }

    private void updateBottomButton() {
        if (mode == Mode.FRIEND) {
            return;
        }

        ArrayList<ContactEntry> selectedContacts = presenter.getSelectedFriends();
        // With three contacts selected in INVITE mode, the button is enabled and its label is
        // formatted with 3; with none selected, it is disabled and shows the label without a
        // count.
        if (selectedContacts.size() > 0) {
            bottomButton.setEnabled(true);
            int labelRes = mode == Mode.INVITE ? R.string.select_contact_invite_btn : R.string.do_add_with_count;
            bottomButtonLabel.setText(getString(labelRes, selectedContacts.size()));
        } else {
            bottomButton.setEnabled(false);
            int labelRes = mode == Mode.INVITE ? R.string.do_invite : R.string.do_add;
            bottomButtonLabel.setText(getString(labelRes));
        }
    }

    private void refreshContactList(boolean animate) {
        // The strip is refilled only when the selection is not empty; an empty selection just
        // collapses it, leaving the old list inside the collapsed view.
        ArrayList<ContactEntry> selectedContacts = presenter.getSelectedFriends();
        if (selectedContacts.size() == 0) {
            selectedAdapter.collapse();
        } else {
            selectedRecycler.setList(selectedContacts);
            selectedAdapter.expand(animate);
        }

        updateBottomButton();
    }

    private void addSelectedContacts() {
        // Without an active group session there is nothing to appoint sub-hosts to, so the click
        // is ignored and the activity is not notified.
        if (GroupSessionHandler.getInstance().getActiveSession() == null) {
            return;
        }

        ArrayList<String> selectedContactIds = new ArrayList<>();
        List<ContactEntry> selectedContacts = presenter.getSelectedFriends();

        for (ContactEntry entry : selectedContacts) {
            selectedContactIds.add(entry.uniqueKey);
        }

        if (selectedContactIds.size() == 0) {
            return;
        }

        // The first selected contact's name is passed as the title; the selection is known not to
        // be empty at this point because at least one id was collected.
        ContactEntry firstContact = selectedContacts.get(0);
        String title = firstContact.name();
        SubHostHelper.appointSubHosts(context, selectedContactIds, title);

        notifyActivity();
    }

    private void inviteSelectedContacts() {
        List<ContactEntry> selectedContacts = presenter.getSelectedFriends();
        if (selectedContacts.size() == 0) {
            return;
        }

        // Guest users are left out of the invitation
        List<ContactEntry> invitableContacts = new ArrayList<>();
        // Contacts with a blank id are dropped; with three selected and one blank, the remaining
        // two are invited and a toast says the guest was left out.
        for (ContactEntry item : selectedContacts) {
            if (!item.isBlankId()) {
                invitableContacts.add(item);
            }
        }
        // If every selected contact has a blank id, only the toast is shown and the method returns
        // before notifyActivity, so the screen stays open.
        if (invitableContacts.size() == 0) {
            AndroidUtils.showShortToastRes(context, R.string.cannot_invite_guest_user);
            return;
        } else if (invitableContacts.size() != selectedContacts.size()) {
            AndroidUtils.showShortToastRes(context, R.string.invite_except_guest_user);
        }

        GroupSessionHandler.getInstance().inviteContacts(invitableContacts);

        notifyActivity();
    }

    public void setContactIds(ArrayList<String> contactIds) {
        this.contactIds = contactIds;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The mode is stored by its ordinal, so reordering the Mode constants would map a saved
        // value to a different mode when restoreState reads it.
        outState.putInt("mode", mode.ordinal());
        // The presenter object itself is parked in the group session handler, because it is not
        // put into the Bundle.
        GroupSessionHandler.getInstance().setSessionAttribute("friendFragmentPresenter", presenter);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        mode = Mode.values()[savedInstanceState.getInt("mode")];
        // If the session attribute yields null here, setupPresenter later builds a fresh presenter
        // from the restored mode and the contactIds field.
        presenter = (FriendFragmentPresenter) GroupSessionHandler.getInstance().getSessionAttribute("friendFragmentPresenter");
    }

    public void setMode(Mode mode) {
        CommonUtils.assertCondition(mode != null);
        this.mode = mode;
    }

    @Override
    public void onStop() {
        // Clears the search text whenever the fragment stops; this assumes initView has already
        // assigned searchLayout.
        searchLayout.clearInput();
        super.onStop();
    }
}
