/*
 * Lays out the remote participant views of one pager page through a helper, in slot order.
 * `updateParticipants` swaps newcomers into the slots of departing views so the others keep their
 * positions, appends any extras, moves the current speaker to slot 0, and re-lays out. The size
 * handed to the helper is the display size: in full mode it is the bounds recorded in `onLayout`,
 * and in split mode it is the size given to `setSplit`.
 */
package com.skt.prod.together.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.ThreadUtils;

public class RemoteParticipantGridLayout extends FrameLayout {
    private static final String TAG = "RemoteParticipantGridLayout";

    /**
     * The helper is handed this view's `participants` list and camera container in
     * `setCameraViewContainer`, and does the actual positioning.
     */
    private final RemoteParticipantGridLayoutHelper layoutController = new RemoteParticipantGridLayoutHelper();
    /**
     * The order is the slot order; index 0 is the front slot that the speaker is moved into.
     */
    private final ArrayList<RemoteParticipantView> participants = new ArrayList<>();
    private CameraTextureViewContainer cameraViewContainer;

    private boolean isSplit;

    /**
     * `full*` comes from `onLayout`, `split*` from `setSplit`, and `display*` is whichever of them
     * the current mode uses.
     */
    private int fullWidth;
    private int fullHeight;
    private int splitWidth;
    private int splitHeight;
    private int displayWidth;
    private int displayHeight;

    /**
     * Ensures the first `onLayout` records the bounds even if `changed` is false.
     */
    private boolean hasLaidOut;

    public RemoteParticipantGridLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Shows the camera container, if any, and re-lays out the slots at the current display size.
     */
    private void applyLayout() {

        if (cameraViewContainer != null) {
            cameraViewContainer.setVisibility(VISIBLE);
        }

        layoutController.updateLayout(displayWidth, displayHeight);
    }

    /**
     * Returns the first view in `list` that is not already placed, and removes it from `list` so
     * the append loop in `updateParticipants` will not add it twice. It returns null when every
     * entry is placed.
     */
    private RemoteParticipantView findUnusedParticipant(List<RemoteParticipantView> list) {

        for (RemoteParticipantView item : list) {
            if (!participants.contains(item)) {
                list.remove(item);
                return item;
            }
        }

        return null;
    }

    /**
     * Swaps the current speaker into slot 0 only if they are speaking and not already first. For
     * example, [A, B, C] with C speaking becomes [C, B, A]. A speaker with no view on this page
     * changes nothing.
     */
    private void moveSpeakerToFront() {

        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();

        if (session == null) {
            return;
        }

        Participant currentSpeaker = session.findParticipant(session.getSmallGroupManagerInterface().getCurrentSpeakerId());

        if (currentSpeaker!= null
                && currentSpeaker.isSpeaking()
                && participants.size() > 0
                && participants.get(0).getParticipant() != currentSpeaker) {

            for (int index = 0; index < participants.size(); index++) {
                RemoteParticipantView item = participants.get(index);

                if (item.getParticipant() == currentSpeaker) {

                    if (index != 0) {
                        Collections.swap(participants, 0, index);
                    }

                    return;
                }
            }

            return;
        }
    }


    /**
     * Must run on the main thread. Trace: with current [A, B, C] and new [A, C, D], B's slot goes
     * to D, giving [A, D, C], and nothing is left to append.
     */
    public void updateParticipants(List<RemoteParticipantView> list) {
        ThreadUtils.checkIsOnMainThread();

        ArrayList<RemoteParticipantView> newList = new ArrayList<>(list);
        ArrayList<RemoteParticipantView> oldList = new ArrayList<>(participants);

        for (int index = 0; index < oldList.size(); index++) {
            RemoteParticipantView item = oldList.get(index);

            if (!newList.contains(item)) {
                removeView(item.getContainer());

                RemoteParticipantView newParticipant = findUnusedParticipant(newList);

                if (newParticipant != null) {
                    participants.set(index, newParticipant);
                    // A view can have only one parent, so it is detached from its previous grid
                    // before `addView`, which would otherwise throw.
                    newParticipant.detachFromParent();
                    addView(newParticipant.getContainer());
                } else {
                    participants.remove(item);
                }
            }
        }

        for (RemoteParticipantView item : newList) {
            if (!participants.contains(item)) {
                participants.add(item);
                item.detachFromParent();
                addView(item.getContainer());
            }
        }

        // speaker를 가장 앞으로 가져온다.
        moveSpeakerToFront();

        applyLayout();
    }

    /**
     * A call with the current mode returns early, so its width and height are not stored. Leaving
     * split mode restores the size last recorded by `onLayout`.
     */
    public void setSplit(boolean isSplit, int width, int height) {
        TrtcLog.debug(TAG, "isSplit: " + isSplit);
        if (isSplit == this.isSplit) {
            return;
        }

        this.isSplit = isSplit;

        if (isSplit) {
            splitWidth = width;
            displayWidth = width;
            splitHeight = height;
            displayHeight = height;
        } else {
            displayWidth = fullWidth;
            displayHeight = fullHeight;
        }

        applyLayout();
    }

    /**
     * Only full mode re-lays out here; split mode keeps the size given to `setSplit`.
     */
    public void refreshLayout() {
        if (!isSplit) {
            applyLayout();
        }
    }

    public void restartRenderers() {

        for (RemoteParticipantView participant : participants) {
            participant.resetOverlay();
        }
    }

    public CameraTextureViewContainer getCameraViewContainer() {
        return cameraViewContainer;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Records the full size from the bounds, e.g. left 0, right 1080 gives `fullWidth` 1080, and
     * re-lays out only when the bounds change or on the first pass.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed || !hasLaidOut) {
            hasLaidOut = true;
            fullWidth = right - left;
            fullHeight = bottom - top;

            if (isSplit) {
                displayWidth = splitWidth;
                displayHeight = splitHeight;
            } else {
                displayWidth = fullWidth;
                displayHeight = fullHeight;
            }

            TrtcLog.debug(TAG, "mWidth " + displayWidth + " mHeight " + displayHeight);
            applyLayout();
        }
    }

    /**
     * Passes the participant list and camera container to the helper; `applyLayout` shows the
     * container from then on.
     */
    public void setCameraViewContainer(CameraTextureViewContainer cameraViewContainer) {
        this.cameraViewContainer = cameraViewContainer;
        layoutController.setViews(participants, cameraViewContainer);
    }

    public void setPosition(int position) {
        layoutController.setLayoutMode(position);
    }
}
