/*
 * Shows the participant list of the active group session. onCreateView builds a
 * GroupSessionParticipantListPresenter, registers a listener on it, attaches a
 * GroupParticipantAdapter and asks the presenter to reload. Each update from the presenter
 * retitles the screen with the online count and re-evaluates the mute-all and unmute-all controls,
 * which are shown only when the session allows presentation control. Those buttons open
 * confirmation dialogs whose confirm action calls GroupSessionHandler.setParticipantOption with
 * null as the participant. onDestroyView unregisters the presenter so its session listeners stop
 * calling back after the view is gone.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import app.contact.list.ListItem;

import java.util.ArrayList;

public class GroupSessionParticipantListFragment extends BaseFragment {

    private GroupSessionParticipantListPresenter presenter;

    /**
     * Called on every presenter update so the controls follow the current session. It returns
     * early without an active session or before rootView exists. Both buttons are disabled while a
     * small group is active. The click listeners are set again on each call, and each call
     * replaces the previous listener.
     */
    private void updateMuteAllButtons() {
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if(session == null) return;
        if(rootView == null) return;

        LinearLayout muteAllLayout = rootView.findViewById(R.id.layoutMuteAll);

        if(session.canControlPresentation()) {
            muteAllLayout.setVisibility(View.VISIBLE);

            TextView muteAllButton = rootView.findViewById(R.id.textViewMuteAll);
            muteAllButton.setEnabled(!session.isSmallGroupActive());
            muteAllButton.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(final View v) {
                    showMuteAllDialog();
                }
            });

            TextView unmuteAllButton = rootView.findViewById(R.id.textViewUnMuteAll);
            unmuteAllButton.setEnabled(!session.isSmallGroupActive());
            unmuteAllButton.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View view) {
                    showUnmuteAllDialog();
                }
            });
        } else {
            muteAllLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation before muting. Cancel gets no listener. Confirm passes null with MUTE
     * and then shows a toast through the captured context. If the fragment has no context, as when
     * it is not attached, the method returns without showing a dialog.
     */
    private void showMuteAllDialog() {
        TrtcLog.debug("GroupSessionParticipantListFragment", "");
        final Context context = getContext();
        if (context == null) return;

        AlertDialogHelper dialog = new AlertDialogHelper(context);
        dialog.setMessageRes(R.string.group_call_share_dlg_msg_mute_all);
        dialog.addButtonByResId(R.string.cancel, null);
        dialog.addButtonByResId(R.string.group_call_share_dlg_mute_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupSessionHandler.getInstance().setParticipantOption(null, GroupSession.ParticipantOption.MUTE);
                AndroidUtils.showShortToast(context, getString(R.string.group_call_share_presenter_muted_participants_toast));
            }
        });
        dialog.show();
    }

    /**
     * Same flow as showMuteAllDialog, but with the UNMUTE option and its own message, confirm
     * label and toast.
     */
    private void showUnmuteAllDialog() {
        TrtcLog.debug("GroupSessionParticipantListFragment", "");
        final Context context = getContext();
        if (context == null) return;

        AlertDialogHelper dialog = new AlertDialogHelper(context);
        dialog.setMessageRes(R.string.group_call_share_dlg_msg_unmute_all);
        dialog.addButtonByResId(R.string.cancel, null);
        dialog.addButtonByResId(R.string.group_call_share_dlg_unmute_all_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupSessionHandler.getInstance().setParticipantOption(null, GroupSession.ParticipantOption.UNMUTE);
                AndroidUtils.showShortToast(context, getString(R.string.group_call_share_unmute_all_requested_toast));
            }
        });
        dialog.show();
    }

    @Override
    public void onHostResult(Object obj) {
        super.onHostResult(obj);
        if(obj == null) return;

        // The host result must be a boxed Integer; the cast throws for any other type. Type 1
        // makes the same notifyActivity call that onClick2 makes, and every other value is
        // ignored.
        int type = (int) obj;
        if(type == 1) {
            notifyActivity();
        }
    }

    @Override
    public void initViews() {
        // The title starts with a count of 0 until the first presenter update supplies the real
        // count.
        setTitleText(TRTCGroupApplication.getInstance2().getString(R.string.participant_with_count, 0));
    }

    @Override
    public void onClick2(View v) {
        notifyActivity();
    }

    @Override
    public void setupListeners() {
        setBackImage(R.drawable.btn_groupcall_close_selector);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is set before the rootView lookups below.
        setContentViewLayout(R.layout.group_session_participant_list_fragment);

        Context context = getContext();
        // Without a context, no presenter or adapter is created and null is returned.
        if(context == null) return null;

        setHeaderColor(context.getResources().getColor(R.color.light_blue));

        final TextView emptyView = rootView.findViewById(R.id.textViewEmpty);
        final ListView listView = rootView.findViewById(R.id.listViewParticipantList);
        presenter = new GroupSessionParticipantListPresenter(context);
        presenter.addListener(new GroupSessionParticipantListPresenter.ParticipantsListener() {
            @Override
            public void onParticipantsChanged(ArrayList<ListItem> items) {
                // The update is dropped if the session ended between the presenter posting it and
                // this callback running on the main thread.
                GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
                if (session == null) {
                    return;
                }

                // This switches from the empty view to the list at most once. Nothing here
                // switches back if the items later become empty.
                if(emptyView.getVisibility() == View.VISIBLE && items.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }

                String title;
                // The count is the other participants plus 1 for the local user, so four others
                // give 5. It comes from the session rather than from items, which also contain
                // headers and pending-request rows.
                int onlineParticipants = 1 + session.getOtherParticipants().size();
                // A non-master user inside an active small group sees the sub-group name, or the
                // main-session label when that name is empty, followed by the count, e.g. "name
                // (5)". Everyone else gets the formatted participant-count string.
                if (!session.isMasterUser() && session.isSmallGroupActive()) {
                    String subGroupName = session.getSmallGroupManagerInterface().getCurrentSubGroupName();
                    String callName = TextUtils.isEmpty(subGroupName) ?
                            TRTCGroupApplication.getInstance2().getString(R.string.grouping_mainsession) :
                            subGroupName;
                    title = callName + " " + "(" + onlineParticipants + ")";
                } else {
                    title = TRTCGroupApplication.getInstance2().getString(R.string.participant_with_count, onlineParticipants);
                }
                setTitleText(title);
                updateMuteAllButtons();
            }
        });

        // This first pass sets the buttons correctly before the first presenter update arrives.
        updateMuteAllButtons();

        listView.setAdapter(new GroupParticipantAdapter(this, presenter));
        // The reload is debounced on the presenter's thread, so the list fills asynchronously
        // after onCreateView returns.
        presenter.reloadParticipants();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // presenter is null when onCreateView returned early for lack of a context.
        if (presenter != null) {
            presenter.unregister();
        }
        super.onDestroyView();
    }
}
