/*
 * Turns full-screen display of a participant on or off in the active group session. setFullScreen
 * asks for confirmation before enabling and applies disabling at once. Both paths end in
 * updateFullScreenState, which applies the change through GroupSession.setFullScreenUser on the
 * main thread. The listener is notified only after a state update is requested, never on cancel or
 * when the participant is gone.
 */
package com.skt.prod.together.group;

import android.view.View;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.SplitAlertDialog;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.ThreadUtils2;

public class FullScreenUtil {

    /**
     * userId must be non-null when enabling, since it is compared with the signed-in user's id to
     * choose between the message for oneself and the one naming nick. A null activity does nothing
     * and does not notify the listener.
     */
    public static void setFullScreen(
            final GroupSessionActivity activity, boolean isFullScreen, final String userId, String nick, final FullScreenListener listener) {
        if (activity == null)
            return;

        TrtcLog.debug("FullScreenUtil", "isFullScreen: " + isFullScreen + ", userId: " + userId);

        if (isFullScreen) {
            SplitAlertDialog alertDialog = new SplitAlertDialog(activity);
            final boolean forMe = userId.equals(AuthManager.getInstance().getUserId());
            alertDialog.setMessageText(forMe ? activity.getString(R.string.full_screen_popup_for_me) : activity.getString(R.string.full_screen_popup_for_other, nick));
            alertDialog.addButtonByResId(R.string.common_dialog_cancel, null);
            alertDialog.addButtonByResId(R.string.full_screen_popup_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
                    // The participant may have left while the dialog was open. With no active
                    // session this stops here too, since updateFullScreenState would ignore the request.
                    if (session == null || session.findParticipant(userId) == null) {
                        AndroidUtils.showLongToastRes(activity, R.string.full_screen_not_connected_user_toast);
                    } else {
                        updateFullScreenState(true, userId);

                        if (listener != null) {
                            listener.onFinished();
                        }
                    }
                }
            });
            alertDialog.show();
        } else {
            updateFullScreenState(false, userId);
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    /**
     * Must run on the main thread. With no active session, or a null or empty userId, nothing
     * happens. When not sharing, the session must also be active and the local participant's user
     * id non-empty; during sharing those two checks are skipped.
     */
    public static void updateFullScreenState(boolean isFullScreen, String userId) {
        ThreadUtils2.checkMainThread();
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session != null) {
            if (userId == null || userId.isEmpty())
                return;

            if (!GroupSessionHandler.getInstance().isSharing()) {
                if (!session.isSessionActive())
                    return;

                String localUserId = session.getLocalParticipant().getUserId();
                if (localUserId.equals(""))
                    return;
            }

            TrtcLog.debug("FullScreenUtil", "isFullScreen: " + isFullScreen + ", userId: " + userId);
            session.setFullScreenUser(userId, isFullScreen);
        }
    }

    /**
     * Callback run once full-screen state has been requested for the chosen user.
     */
    public interface FullScreenListener {
        void onFinished();
    }
}
