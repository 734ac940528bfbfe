/*
 * Shows the call history list and a delete mode for removing selected entries, moving between the
 * two through setMode, which keeps the fragment, FriendFragmentPresenter and ContactListAdapter on
 * the same Mode. The presenter owns the items and the selection. It reports changes through the
 * listener registered in setupPresenterListener, and the fragment turns them into list visibility,
 * the select-all checkbox and the right header button. onCreateView prepares the presenter before
 * initView builds the adapter around it, and setMode needs both to exist. Across recreation the
 * mode goes into the saved state bundle and the presenter into a GroupSessionHandler session
 * attribute.
 */
package app.contact.list;

import static app.contact.list.FriendFragmentPresenter.Mode.HISTORY;
import static app.contact.list.FriendFragmentPresenter.Mode.HISTORY_DELETE;

import android.os.Bundle;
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
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.HistoryData;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.TRTCGroupSessionService;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import app.base.activity.BaseFragmentActivity;
import app.historydetail.HistoryDetailFragment;
import app.contact.list.FriendFragmentPresenter.Mode;

import java.util.ArrayList;

public class HistoryFragment extends BaseFragment {

    private static final String LOGTAG = "HistoryFragment";
    /**
     * Bundle key for the mode. The mode is stored as an enum ordinal, so the saved value depends
     * on the declaration order of Mode.
     */
    protected static final String KEY_H_MODE = "mode";

    private FriendFragmentPresenter presenter;
    /**
     * Kept so onStop can dismiss a confirmation that is still open. It is cleared after a
     * confirmed delete.
     */
    private AlertDialogHelper deleteDialog;

    private CheckBox selectAllCheckBox;
    private ListView contactsList;
    private TextView noListView ;
    private ContactListAdapter adapter;
    private LinearLayout selectAllLayout;

    /**
     * Current screen mode. initView sets it back to HISTORY through setMode.
     */
    private Mode mode = Mode.HISTORY;

    /**
     * Reuses a presenter that restoreState already set, otherwise builds one for the current mode.
     * It then registers the callbacks that drive the list, the empty-state text and the header
     * button.
     */
    private void setupPresenterListener() {
        TrtcLog.debug(LOGTAG, "");

        if (presenter == null) {
            presenter = new FriendFragmentPresenter(mode);
        }
        presenter.addListener(new FriendFragmentPresenter.ItemsListener() {
            @Override
            public void onItemsChanged(ArrayList<ListItem> items) {
                // With no items, the Edit button is disabled and the list is replaced by a
                // message. The message is the empty-history text once the contact database is
                // initialized, and a waiting text before that.
                boolean noHistory = items.size() == 0;
                if (noHistory) {
                    rightButton.setEnabled(false);
                    contactsList.setVisibility(View.GONE);

                    noListView.setVisibility(View.VISIBLE);
                    noListView.setText(ContactDbManager.getInstance().isInitialized() ?
                            R.string.history_fragment_no_list: R.string.common_dialog_waiting_msg);
                } else {
                    contactsList.setVisibility(View.VISIBLE);
                    noListView.setVisibility(View.GONE);
                }
                // Recomputes the right button from the mode, so in delete mode it follows the
                // selection rather than the item count.
                updateDeleteButtonState();
            }

            @Override
            public void onSelectionChanged() {
                // Selection changes only matter in delete mode. In HISTORY the header keeps its
                // Edit label.
                if (HistoryFragment.this.mode == Mode.HISTORY_DELETE) {
                    selectAllCheckBox.setChecked(presenter.isAllSelected());

                    // update right button state
                    int itemsSelected = presenter.getSelectedContacts().size();

                    // The label carries the count, for example three selected items give the
                    // delete string followed by " 3". With nothing selected the count is dropped
                    // and the button is disabled.
                    if (itemsSelected > 0) {
                        rightButton.setEnabled(true);
                        setRightText(getString(R.string.delete) + " " + itemsSelected);
                    } else {
                        rightButton.setEnabled(false);
                        setRightText(getString(R.string.delete));
                    }
                }
            }

            @Override
            public void onSelectionAdded() {}
        });
    }

    /**
     * Needs presenter and adapter already built, so it is only called from initView onward.
     * Passing null trips the assertion. Both branches end with updateDeleteButtonState so the
     * right button matches the new mode.
     */
    private void setMode(Mode mode) {
        CommonUtils.assertCondition(mode != null);
        TrtcLog.debug(LOGTAG, "mode: " + mode);
        this.mode = mode;
        this.presenter.setMode(mode);
        this.adapter.setMode(mode);

        if (mode == HISTORY) {
            selectAllLayout.setVisibility(View.GONE);
            setBackVisibility(View.GONE);
            setTitleText(getString(R.string.history_fragment_title));
            setRightText(getString(R.string.edit));
            // In HISTORY a tap opens the detail screen for that record. The cast relies on each
            // history list item being a HistoryData.
            adapter.setItemClickListener(new ContactListAdapter.OnContactClickListener() {
                @Override
                public void onItemClick(BaseContactItem contact) {
                    HistoryDetailFragment historyDetailFragment = new HistoryDetailFragment();
                    historyDetailFragment.setRecord((HistoryData) contact);
                    BaseFragmentActivity.addStatic(getActivity(), historyDetailFragment);
                }
            });
        } else {
            // Delete mode shows the select-all row in sync with the presenter and adds a back
            // control. It also removes the item click listener, so tapping a row no longer opens
            // the detail screen.
            selectAllCheckBox.setChecked(presenter.isAllSelected());
            selectAllLayout.setVisibility(View.VISIBLE);
            setBackVisibility(View.VISIBLE);
            setTitleText(getString(R.string.delete_call_history));
            setRightText(getString(R.string.delete));
            adapter.setItemClickListener(null);
        }
        updateDeleteButtonState();
    }

    /**
     * In HISTORY the button is Edit and needs at least one item. In delete mode it is Delete and
     * needs at least one selected contact.
     */
    private void updateDeleteButtonState() {
        if (mode == HISTORY) {
            rightButton.setEnabled(presenter.getItemCount() > 0);
        } else {
            rightButton.setEnabled(presenter.getSelectedContacts().size() > 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TrtcLog.debug(LOGTAG, "onResume()");

        // The missed call notification is cleared each time the history screen resumes.
        TRTCGroupSessionService.getInstance().cancelMissedCallNotification();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The mode is saved by ordinal and the presenter object is parked in GroupSessionHandler
        // under "historyFragmentPresenter". restoreState reads both back using the same keys.
        outState.putInt(KEY_H_MODE, mode.ordinal());
        GroupSessionHandler.getInstance().setSessionAttribute("historyFragmentPresenter", presenter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the confirmation from outliving the visible fragment.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
    }

    @Override
    public void onInitView() {
        setRightText(getString(R.string.edit));
    }

    @Override
    protected void initView() {
        super.initView();
        TrtcLog.debug(LOGTAG, "");

        int color = getResources().getColor(R.color.light_blue);
        setHeaderColor(color);

        // The adapter shares the presenter prepared in onCreateView, so both see the same items
        // and selection.
        adapter = new ContactListAdapter(getContext(), presenter, mode);
        contactsList = rootView.findViewById(R.id.contacts_list);

        contactsList.setAdapter(adapter);
        selectAllLayout = rootView.findViewById(R.id.checkbox_select_all_layout);

        noListView = rootView.findViewById(R.id.contacts_no_list);

        selectAllCheckBox = rootView.findViewById(R.id.checkbox_select_all);
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == HISTORY_DELETE) {
                    // Acts as a toggle: if any item is unselected it selects all, otherwise it
                    // clears every selection. Clicks are ignored in HISTORY mode.
                    boolean checked = !presenter.isAllSelected();
                    presenter.resetSelection(checked);
                }
            }
        });
        // The screen always starts in HISTORY mode here, which sets header texts, item click
        // handling and the button state.
        setMode(HISTORY);
    }

    @Override
    public void onRightClick(View view) {
        // The right button first switches to delete mode. In delete mode it asks for confirmation
        // before anything is removed.
        if (mode == HISTORY) {
            setMode(HISTORY_DELETE);
        } else {
            deleteDialog = new AlertDialogHelper(getContext());
            // The first button has no listener, so it only closes the dialog without deleting.
            deleteDialog.addButtonWithText(getString(R.string.contact_edit_delete_dlg_f1), null);
            deleteDialog.addButtonWithText(getString(R.string.alertdlg_dlelte),
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the checked entries, returns to HISTORY and confirms with a toast.
                    // deleteDialog is cleared so onStop has nothing left to dismiss.
                    HistoryFragment.this.presenter.deleteSelectedHistory();
                    setMode(HISTORY);
                    AndroidUtils.showShortToastRes(getActivity(), R.string.toase_deleted_groupcontact);
                    deleteDialog = null;
                }
            });
            // The message is formatted with the number of selected entries.
            deleteDialog.setMessageText(getString(R.string.alert_dlg_msg_delete_group_contact_multiple,
                    presenter.getSelectedContacts().size()));
            deleteDialog.show();
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // Reverses onSaveInstanceState: the stored ordinal indexes Mode.values(), and the
        // presenter comes back from the session attribute. setupPresenterListener then reuses that
        // presenter instead of creating a new one.
        mode = Mode.values()[savedInstanceState.getInt(KEY_H_MODE)];
        presenter = (FriendFragmentPresenter) GroupSessionHandler.getInstance().getSessionAttribute("historyFragmentPresenter");
    }

    @Override
    public void onTitleRequested() {
        setTitleText(getString(R.string.history_fragment_title));
    }

    @Override
    public void onClick2(View view) {
        // In delete mode the second header control acts as cancel: the selection is cleared before
        // returning to HISTORY, so no stale checks remain. In HISTORY it does nothing.
        if (mode == HISTORY_DELETE) {
            presenter.resetSelection(false);
            setMode(HISTORY);
        }
    }

    @Override
    public void setupListeners() {
        // Back starts hidden for HISTORY mode; setMode shows it in delete mode.
        setBackVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrtcLog.debug(LOGTAG, "onCreateView this " + this);
        super.onCreateView(inflater, container, savedInstanceState);

        // The presenter and its listener are set up before the layout, so initView can hand the
        // presenter to the adapter.
        setupPresenterListener();

        setContentViewLayout(R.layout.history_fragment);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        TrtcLog.debug(LOGTAG, "");

        if (presenter != null) {
            // Unregisters the callbacks and drops the presenter, so the next onCreateView builds
            // or restores a fresh one. Without this, callbacks would keep reaching views of a
            // destroyed layout.
            presenter.unregisterListeners();
            presenter = null;
        }

        super.onDestroyView();
    }
}
