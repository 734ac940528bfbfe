package com.skt.prod.together.group.smallgroup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * 원격 참가자 목록을 표시하는 RecyclerView 어댑터.
 * <p>
 * 주요 기능:
 * <ul>
 *   <li>전체보기/미리보기 모드 전환</li>
 *   <li>자신을 맨 앞에 표시하는 옵션</li>
 *   <li>Host/CoHost 배지 표시</li>
 *   <li>연결 상태에 따른 투명도 조절</li>
 * </ul>
 */
public class RemoteParticipantAdapter extends RecyclerView.Adapter<RemoteParticipantAdapter.ParticipantViewHolder>
{
    /**
     * Hides the keyboard before notifyActivity, so the soft input does not stay open after leaving
     * this screen.
     */
    private final Context context;
    private final String myUserId;
    private final String hostUserId;

    private ArrayList<Participant> visibleParticipants;
    private ArrayList<Participant> participants;

    private int containerWidth = 0;
    private boolean showAll = false;
    private boolean showSelf = false;
    private boolean isMainSession;

    private String myName;


    /**
     * 원격 참가자 목록 어댑터 생성자.
     *
     * @param context 컨텍스트
     */
    RemoteParticipantAdapter(Context context)
    {
        // The host id is read only once, so host badges reflect the host at construction time. An
        // active session must exist here, or this line throws.
        this.context = context;
        myUserId = AuthManager.getInstance().getUserId();
        myName = ProfileManager.getInstance().getCid();
        hostUserId = GroupSessionHandler.getInstance().getActiveSession().getMasterUserIdValue();
    }

    /**
     * 내부 참가자 목록을 정렬한다.
     *
     * 참가자 이름을 기준으로 오름차순으로 정렬하며,
     * showSelf인 경우 자신을 맨 앞에 두고 보기 모드에 따라 표시할 개수를 결정한다.
     */
    private void sortParticipants()
    {
        // Works on a copy so removing self leaves participants untouched. Self is taken out before
        // sorting so it can be placed first afterwards.
        ArrayList<Participant> source = new ArrayList<>(this.participants);
        Participant me = null;
        if (showSelf)
        {
            // 멤버 중 내가 있는지 체크
            for (Participant p : participants)
            {
                if (p.getUserId().equals(AuthManager.getInstance().getUserId()))
                {
                    me = p;
                    source.remove(me);
                    break;
                }
            }
        }

        visibleParticipants = new ArrayList<>();

        // With no participants the visible list stays empty and the change is notified.
        if (participants == null || participants.isEmpty())
        {
            notifyDataSetChanged();
            return;
        }

        // 참가자 정렬
        Collections.sort(source, new Comparator<Participant>()
        {
            @Override
            public int compare(Participant left, Participant right)
            {
                // Ascending by sort name. This is the order shown on screen.
                String leftName = left.getDisplayName() == null ? "" : left.getDisplayName();
                String rightName = right.getDisplayName() == null ? "" : right.getDisplayName();
                return leftName.compareTo(rightName);
            }
        });
        if (me != null)
        {
            visibleParticipants.add(me);
        }

        // Show All인 경우 리스트 추가만 하면 됨
        if (showAll)
        {
            visibleParticipants.addAll(source);

        }
        else
        {
            // 기본적으로는 8명만 보여준다.
            int length = me == null ? 8 : 7;
            // The preview holds eight cells in total. A pinned self takes one of them, so 12
            // participants with self shown give self plus 7 others. The loop also stops at the
            // first null entry.
            for (int i = 0; i < length && i < source.size() && source.get(i) != null; i++)
            {
                visibleParticipants.add(source.get(i));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return visibleParticipants.size();
    }

    public boolean hasOverflow()
    {
        if (participants == null)
        {
            return false;
        }

        // Uses the same eight-cell preview cap and counts every participant, self included.
        return participants.size() > 8;
    }

    public boolean isShowAll()
    {
        return showAll;
    }

    @Override
    public void onBindViewHolder(ParticipantViewHolder holder, int position)
    {
        if (visibleParticipants.size() <= 0)
        {
            TrtcLog.debug("RemoteParticipantSmallListAdapter", "onBindViewHolder() list size is invalid");
            return;
        }

        // Without an active session the bind is skipped, and the recycled view keeps its previous
        // content.
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session == null)
        {
            return;
        }

        Participant participant = visibleParticipants.get(position);

        // 컨테이너 너비를 4분할 한다.
        holder.container.getLayoutParams().width = (containerWidth - 24) / 4;

        //나인 경우에 프로파일 매니저에서 이름 가져올 것
        if (myUserId.equals(participant.getUserId()))
        {
            // Self shows the profile name. Others use the session name, then the contact entry,
            // then the unknown-name string.
            holder.nameView.setText(myName);
        }
        else
        {
            //다른 이의 경우 참가자 이름을 먼저 확인하고, 없으면 콘택트 디비 매니저를 확인한다.
            if (participant.getDisplayName() != null && !participant.getDisplayName().isEmpty())
            {
                holder.nameView.setText(participant.getDisplayName());
            }
            else
            {
                ContactEntry contact = ContactDbManager.getInstance().resolveContactByUid(participant.getUserId());
                if (contact != null)
                {
                    holder.nameView.setText(contact.name());
                }
                else
                {
                    holder.nameView.setText(context.getString(R.string.unknown_name));
                }
            }
        }

        // 메인 호스트인 경우 배지 달아주고, 아닌 경우에는 제거한다.
        holder.hostBadge.setVisibility(View.GONE);
        // Badges and padding are reset on every bind because holders are recycled. Otherwise a
        // previous host's badge could remain. The 12 dp right padding is applied only when a badge
        // is shown.
        holder.cohostBadge.setVisibility(View.GONE);
        // Host takes priority, and the co-host check runs only for non-hosts.
        if (hostUserId.equals(participant.getUserId()))
        {
            holder.hostBadge.setVisibility(View.VISIBLE);
            holder.nameView.setPadding(0, 0, AndroidUtils.dpToPx(12.0f), 0);
        }
        else
        {
            holder.nameView.setPadding(0, 0, 0, 0);
            if (session.getSubHostManager().isUserSubHost(participant.getUserId()))
            {
                holder.nameView.setPadding(0, 0, AndroidUtils.dpToPx(12.0f), 0);
                holder.cohostBadge.setVisibility(View.VISIBLE);
            }
        }

        // 연결이 끊겼거나, 메인 세션이 아닌데 나간 사용자는 흐리게 표시한다.
        if (participant.getState().equals(Participant.ParticipantState.DISCONNECTED) ||
                !isMainSession && participant.getExtraData().equals("Leave"))
        {
            // && binds tighter than ||, so a "Leave" status dims only outside the main session,
            // while DISCONNECTED dims everywhere. The else branch restores full alpha on recycled
            // views.
            holder.container.setAlpha(0.2f);
        }
        else
        {
            holder.container.setAlpha(1.0f);
        }
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.smallgroup_participant_state, parent, false);
        return new ParticipantViewHolder(view);
    }

    /**
     * 보기 모드를 설정한다.
     *
     * @param showAll true면 전체보기, false면 미리보기(8명)
     */
    public void setShowAll(boolean showAll)
    {
        this.showAll = showAll;
        // Rebuilds the visible list from participants and notifies the view.
        sortParticipants();
    }

    /**
     * 그룹 데이터를 설정한다.
     *
     * @param item                설정할 서브그룹 정보
     * @param participantRootWidth 컨테이너 너비 (아이템 크기 계산에 사용)
     * @param showSelf            true면 자신을 맨 앞에 표시
     */
    public void setData(SmallGroupManager.SubGroup item, int participantRootWidth, boolean showSelf)
    {
        this.showSelf = showSelf;
        // Used in onBindViewHolder as (width - 24) / 4 per cell, so 1080 gives 264.
        this.containerWidth = participantRootWidth;
        // Copies the members so sorting never reorders item.members.
        ArrayList<Participant> participants = new ArrayList<>(item.members);

        // 정렬을 해준다.
        if (participants.size() > 1)
        {
            Collections.sort(participants, new Comparator<Participant>()
            {
                @Override
                public int compare(Participant left, Participant right)
                {
                    String leftName = left.getDisplayName() == null ? "" : left.getDisplayName();
                    String rightName = right.getDisplayName() == null ? "" : right.getDisplayName();
                    return rightName.compareTo(leftName);
                }
            });
        }

        this.participants = participants;
        // True only for a group whose id equals "". Outside the main session, participants with a
        // "Leave" status are dimmed.
        this.isMainSession = item.id.equals("");
        sortParticipants();
    }

    /**
     * 참가자 아이템 뷰홀더.
     * <p>
     * 레이아웃 구조:
     * <ul>
     *   <li>hostBadge: Host 배지</li>
     *   <li>cohostBadge: CoHost 배지</li>
     *   <li>nameView: 참가자 이름</li>
     * </ul>
     */
    public static class ParticipantViewHolder extends RecyclerView.ViewHolder
    {
        private final LinearLayout container;
        private final TextView nameView;
        private final ImageView hostBadge;
        private final ImageView cohostBadge;

        /**
         * 뷰홀더 생성자.
         *
         * @param item 아이템 뷰
         */
        private ParticipantViewHolder(View item)
        {
            super(item);
            container = (LinearLayout) item.findViewById(R.id.display_container);
            nameView = (TextView) item.findViewById(R.id.display_name);
            hostBadge = (ImageView) item.findViewById(R.id.display_host);
            cohostBadge = (ImageView) item.findViewById(R.id.display_cohost);
        }
    }
}
