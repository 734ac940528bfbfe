/*
 * Adapter for the horizontal list of open rooms that can be rejoined. Each row shows participant
 * text, an optional extra count and a status chosen by room.state. The rejoin button is enabled
 * only when no group session is active, and never for state 2. Tapping rejoin for state 1 first
 * shows a confirmation dialog; both paths end in GroupSessionActivity.startReEnter.
 */
package com.skt.prod.together.activity.Home;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.ReEnterManager;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;

import java.util.List;

public
class HomeFragmentReEnterAdapter extends RecyclerView.Adapter<HomeFragmentReEnterAdapter.ReEnterViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and used while binding. It is cast to Activity
     * for startReEnter, so the list must sit in an Activity.
     */
    private Context context;
    /**
     * Replaced as a whole by setItems; null counts as empty.
     */
    private List<ReEnterManager.OpenRoomInfo> items;

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public void onBindViewHolder(ReEnterViewHolder holder, int position) {
        final ReEnterManager.OpenRoomInfo room = items.get(position);

        holder.nameText.setText(room.participantText);

        if (TextUtils.isEmpty(room.extraCountText)) {
            holder.countText.setVisibility(View.GONE);
        } else {
            holder.countText.setText(room.extraCountText);
            holder.countText.setVisibility(View.VISIBLE);
        }

        // The active session is read at bind time. A session that starts or ends later changes a
        // button's enabled state only when that row is bound again.
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();

        // State 0 shows as joinable, 1 as in a meeting on another device, 2 as unable to enter.
        // Any other value leaves the status text and button state as they were from the holder's
        // previous use.
        switch (room.state) {
            case 0:
                holder.statusText.setText(context.getString(R.string.admissionable_meeting));
                holder.reEnterButton.setEnabled(groupSession == null);
                break;
            case 1:
                holder.statusText.setText(context.getString(R.string.meeting_with_other_device));
                holder.reEnterButton.setEnabled(groupSession == null);
                break;
            case 2:
                holder.statusText.setText(context.getString(R.string.unable_to_enter));
                holder.reEnterButton.setEnabled(false);
                break;
        }

        // Each bind replaces the previous listener, so the click always acts on the room at this
        // row now.
        holder.reEnterButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                TrtcLog.debug("HomeFragmentReEnterRecyclerViewAdapter", "mCallingStateForReEnter: " + room.state + ", masterUserId: " + room.ownerId);
                // State 1 shows a dialog with cancel and join buttons, and only join proceeds.
                // Every other state starts re-entry directly.
                if (room.state == 1) {
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper(context);
                    alertDialogHelper.setMessageRes(R.string.force_join_with_disconnecting_another_device);
                    alertDialogHelper.addButtonByResId(R.string.common_dialog_cancel, null);
                    alertDialogHelper.addButtonByResId(R.string.do_join, new OnClickNoDuplicateListener() {
                        @Override
                        public void onSingleClick(View v) {
                            GroupSessionActivity.startReEnter((Activity) context, room.roomId, room.title, room.ownerId,room.hostName, null, 1);
                        }
                    });
                    alertDialogHelper.show();
                } else {
                    GroupSessionActivity.startReEnter((Activity) context, room.roomId, room.title, room.ownerId, room.hostName, null, 1);
                }
            }
        });
    }

    @Override
    public ReEnterViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // The context is saved on each holder creation, so binding can use it.
        context = parent.getContext();
        final View root = LayoutInflater.from(context).inflate(R.layout.home_fragment_reenter_recycleview_item, parent, false);
        return new ReEnterViewHolder(root);
    }

    /**
     * Stores the given list reference and redraws all rows.
     */
    public void setItems(List<ReEnterManager.OpenRoomInfo> openRoomInfoList) {
        this.items = openRoomInfoList;
        notifyDataSetChanged();
    }

    /**
     * Caches the four views each row needs so binding does not look them up again.
     */
    public static class ReEnterViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView countText;
        private final TextView statusText;
        private final TextView reEnterButton;

        private ReEnterViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.textViewDisplayText);
            countText = itemView.findViewById(R.id.textViewCount);
            statusText = itemView.findViewById(R.id.textViewStatus);
            reEnterButton = itemView.findViewById(R.id.textViewDoReEnter);
        }
    }
}
