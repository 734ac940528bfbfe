/*
 * Shows the controls for splitting participants into a chosen number of random small groups. The
 * counts come from the shared SmallGroupDataManager. The minus and plus buttons change the group
 * count in the model and refresh the shown numbers. A session listener refreshes the counts when a
 * participant is created. updateCounts closes the dialog when the model reports -1 participants or
 * zero groups. dismiss removes the session listener before closing.
 */
package com.skt.prod.together.group.smallgroup;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;

import java.util.List;

public class SmallGroupMakeRandomAlertDialog extends AlertDialogHelper {
    private final TextView countText;
    private final TextView totalText;
    private final TextView averageText;
    /**
     * Taken from the application instance, so string lookups do not depend on the dialog's
     * context.
     */
    private final Resources resources = TRTCGroupApplication.getInstance2().getResources();
    private final SmallGroupDataManager model = SmallGroupDataManager.getInstance();
    private final ImageView increaseButton;
    private final ImageView decreaseButton;

    public SmallGroupMakeRandomAlertDialog(Context context) {
        super(context);
        // The model is re-initialised on each open. When it starts with zero groups,
        // increaseGroupSize is called three times to give a default.
        model.init();

        if (model.getGroupSize() == 0) {
            model.increaseGroupSize();
            model.increaseGroupSize();
            model.increaseGroupSize();
        }

        countText = (TextView) contentView.findViewById(R.id.smallgroup_makerandom_cnt);
        totalText = (TextView)  contentView.findViewById(R.id.smallgroup_makerandom_totalcnt);
        averageText = (TextView)  contentView.findViewById(R.id.smallgroup_makerandom_avecnt);

        decreaseButton = (ImageView)  contentView.findViewById(R.id.smallgroup_makerandom_decrease);
        decreaseButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // The counts and buttons are refreshed only when the model reports that the size
                // actually changed.
                if (SmallGroupDataManager.getInstance().decreaseGroupSize()) {
                    updateCounts();
                    updateButtons();
                }
            }
        });

        increaseButton = (ImageView)  contentView.findViewById(R.id.smallgroup_makerandom_increase);
        increaseButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                if (SmallGroupDataManager.getInstance().increaseGroupSize()) {
                    updateCounts();
                    updateButtons();
                }
            }
        });

        // The counts are filled in before the dialog is shown.
        updateCounts();

        // The listener is registered only if a session is active. dismiss checks for a session in
        // the same way before removing it.
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session != null) {
            session.addParticipantListener(sessionListener);
        }
    }

    /**
     * Of these callbacks, only onParticipantCreated does anything; it recomputes the counts. Every
     * other event is ignored.
     */
    private final GroupSession.GroupSessionEventListener sessionListener = new GroupSession.GroupSessionEventListener() {
        public void onCallStarted(GroupSession session) {
        }
        @Override
        public void onParticipantCreated(GroupSession session, Participant Participant) {
            updateCounts();
        }
        @Override
        public void onParticipantAdded(GroupSession session, Participant joined) {
        }
        @Override
        public void onParticipantRemoved(GroupSession session, Participant left, GroupSession.CallEndReason status, boolean isFinishSession) {
        }
        public void onCallEnded(GroupSession session, GroupSession.CallEndReason status) {
        }
        public void onConnectionChanged(GroupSession session, boolean isConnected) {
        }
        public void onParticipantsChanged(GroupSession session, List<Participant> participants) {
        }
        public void onMessage(GroupSession session, String message) {
        }
        public void onMuteChanged(boolean muted) {
        }
        public void onSpeakingChanged(GroupSession session, Participant participant, boolean isSpeaking) {
        }
        public void onVideoChanged(boolean video) {
        }
        @Override
        public void onMuteModeChanged(GroupSession session, Participant requester, GroupSession.ParticipantOption option) {
        }
        public void onStateMessage(GroupSession session, String message) {
        }
        public void onLog(String message) {
        }
    @Override
        public void onInitialized(GroupSession session) {
        }
        @Override
        public void onRankChanged(GroupSession session, List<Participant> priorityList) {
        }
        @Override
        public void onFullScreenChanged(GroupSession session, Participant participant, boolean isOn) {
        }
        @Override
        public void onLocalVideoPaused(GroupSession session, boolean isPaused) {
        }
        @Override
        public void onPinnedChanged(String pinnedText) {
        }
        @Override
        public void onB2BMessage(GroupSession session, String message) {
        }
        @Override
        public void onSmallGroupMessage(GroupSession session, String message) {
        }
        @Override
        public void onSmallGroupChanged(boolean isOn) {
        }
        @Override
        public void onSmallGroupStateChanged(boolean isOn) {
        }
        @Override
        public void onError(GroupSession session, GroupSession.CallEndReason reason) {
        }
    };

    /**
     * Each button stays enabled only while the group count is strictly inside the model's min and
     * max bounds.
     */
    private void updateButtons() {
        decreaseButton.setEnabled(model.getGroupSize() > SmallGroupDataManager.minGroupSize);
        increaseButton.setEnabled(model.getGroupSize() < SmallGroupDataManager.maxGroupSize);
    }

    /**
     * -1 from the model means there is no participant count to show, so the dialog closes instead
     * of drawing. A zero group size would make the division below fail, so it also closes the
     * dialog.
     */
    private void updateCounts() {
        int numberParticipants = model.getParticipantsSize();
        if (numberParticipants == -1) {
            dismiss();
            return;
        }

        int smallGroupSize = model.getGroupSize();
        if (smallGroupSize == 0) {
            TrtcLog.debug("SmallGroupMakeRandomAlertDialog", "updateParticipants : smallGroupSize is zero!!");
            dismiss();
            return;
        }

        // Integer division rounds down. For example, 10 participants in 3 groups shows an average
        // of 3.
        int averageSize = numberParticipants / smallGroupSize;
        countText.setText(resources.getString(R.string.grouping_random_divide_smallgroup_cnt, smallGroupSize));
        totalText.setText(resources.getString(R.string.grouping_random_divide_smallgroup_totalcnt, numberParticipants));
        averageText.setText(resources.getString(R.string.grouping_random_divide_smallgroup_avecnt, averageSize));
    }

    /**
     * The session listener is removed first, so later participant events cannot update a dismissed
     * dialog. Only then is the helper's dialog closed.
     */
    @Override
    public void dismiss() {
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session != null) {
            session.removeParticipantListener(sessionListener);
        }
        dialog.dismiss();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.smallgroup_makerandom_dialog;
    }
}
