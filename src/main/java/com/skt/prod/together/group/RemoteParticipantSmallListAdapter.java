/*
 * Backs a RecyclerView that lists the active group session's participants, each with a name and a
 * connection-state indicator. refresh rebuilds the items from GroupSessionHandler's active session
 * and runs on every participant state change. The listener for those changes is registered in the
 * constructor, and unregisterListener removes it. All participants are listed when the user is
 * alone or in the big group, but only subgroup members while a small group is active.
 */
package com.skt.prod.together.group;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.skt.prod.together.R;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager;

import java.util.ArrayList;

public class RemoteParticipantSmallListAdapter extends RecyclerView.Adapter<RemoteParticipantSmallListAdapter.ViewHolder> {

  private final Context context;
  private final ArrayList<Participant> items = new ArrayList<>();

  /**
   * Ignores which participant changed and rebuilds the whole list.
   */
  final GroupSessionHandler.ParticipantStateListener groupListener = new GroupSessionHandler.ParticipantStateListener() {
    @Override
    public void onParticipantStateChanged(Participant participant, Participant.ParticipantState state) {
      refresh();
    }
  };

  public static class ViewHolder extends RecyclerView.ViewHolder {
    private final TextView displayName;
    private final ImageView progressView;
    private final ViewGroup backgroundView;

    private ViewHolder(View itemView) {
      super(itemView);

      displayName = itemView.findViewById(R.id.display_name);
      progressView = itemView.findViewById(R.id.imageViewProgress);
      backgroundView = itemView.findViewById(R.id.layoutDisplayNameBg);
    }
  }

  RemoteParticipantSmallListAdapter(Context context) {
    this.context = context;

    GroupSessionHandler.getInstance().addParticipantStateListener(groupListener);
  }

  /**
   * Appends to items, which refresh clears first; an empty participant list adds nothing.
   */
  private void collectItems(GroupSession session) {
    ArrayList<Participant> allParticipants = new ArrayList<>(session.getParticipants());
    if (allParticipants.size() == 0) {
      return;
    }

    if (session.getOtherParticipants().isEmpty()) {
      // SingleUser
      items.addAll(allParticipants);
      return;

    } else if (session.isSmallGroupActive()) {
      // SmallGroup
      SmallGroupManager manager = session.getSmallGroupManagerInterface();
      for (Participant participant : allParticipants) {
        if (manager.isInSubGroup(participant.getUserId())) {
          items.add(participant);
        }
      }
    } else {
      // BigGroup
      items.addAll(allParticipants);
    }
  }

  /**
   * The view's background must be a LayerDrawable with a GradientDrawable layer whose id is
   * R.id.item_root, or the casts fail; only that layer's color changes.
   */
  private void setBackgroundColor(View v, int color) {
    LayerDrawable bgDrawable = (LayerDrawable)v.getBackground();
    GradientDrawable shape =  (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.item_root);
    shape.setColor(color);
  }

  /**
   * Disconnected participants get a still invite icon with any rotation cleared, new or connecting
   * ones a rotating loading icon, and every other state hides the icon. Each branch sets
   * visibility because holders are reused. The background color is the same for all states.
   */
  private void bindState(ViewHolder holder, Participant.ParticipantState state) {
    int bgColor = Color.parseColor("#343840");
    int textColor = 0;

    switch (state) {
      case DISCONNECTED:
        textColor = Color.parseColor("#ffffffff");

        holder.progressView.setVisibility(View.VISIBLE);
        holder.progressView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_groupcall_invite_loading_wh));
        holder.progressView.clearAnimation();

        break;

      case NEW:
      case CONNECTING:
        textColor = Color.parseColor("#4cffffff");

        holder.progressView.setVisibility(View.VISIBLE);
        holder.progressView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_groupcall_invite_loading_contact));

        Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.simple_rotate);
        holder.progressView.setAnimation(rotateAnimation);

        break;
      default:
        textColor = Color.parseColor("#5392fd");

        holder.progressView.setVisibility(View.GONE);

        break;
    }

    holder.displayName.setTextColor(textColor);
    setBackgroundColor(holder.backgroundView, bgColor);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // A position beyond the list leaves the holder as it was last bound.
    if (items.size() <= position) {
      TrtcLog.debug("RemoteParticipantSmallListAdapter", "onBindViewHolder() list size is invalid");
      return;
    }

    final Participant participant = items.get(position);

    // getDisplayName may store the resolved name on the participant, so later binds reuse it.
    holder.displayName.setText(ContactNameResolver.getInstance().getDisplayName(participant));

    bindState(holder, participant.getState());

    holder.backgroundView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The state is read when tapped, so only participants still disconnected at that moment
        // are invited again.
        if (participant.getState() == Participant.ParticipantState.DISCONNECTED) {
          GroupSessionHandler.getInstance().inviteParticipant(participant);
        }
      }
    });
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.remote_partcipant_small_recyclerview_item, parent, false);
    return new ViewHolder(view);
  }

  public void unregisterListener() {
    GroupSessionHandler.getInstance().removeParticipantStateListener(groupListener);
  }

  /**
   * Without an active session the old items stay and no change is notified.
   */
  public void refresh() {
    GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
    if (session == null) {
      return;
    }

    items.clear();
    collectItems(session);
    notifyDataSetChanged();
  }
}
