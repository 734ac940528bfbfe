/*
 * Host-side UI for appointing and revoking sub-hosts in the active GroupSession. Each action
 * fetches the session from GroupSessionHandler, returns silently when there is none, calls the
 * session's SubHostManager, and reports the callback's error code through AndroidUtils toasts or a
 * dialog. An error code of 0 means success.
 */
package com.skt.prod.together.utils;

import android.content.Context;
import android.view.View;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.SubHostManager;

import java.util.ArrayList;
import java.util.List;

public class SubHostHelper {

    /**
     * Confirmation dialog for removing a sub-host. The active session is looked up when the button
     * is clicked, not when the dialog opens. The click goes through OnClickNoDuplicateListener, so
     * rapid repeated taps send one request. Only a failure produces a toast.
     */
    public static void showRevokeSubHostDialog(final Context context, final ContactEntry entry) {
        final AlertDialogHelper dialog = new AlertDialogHelper(context);
        dialog.setMessageText(context.getString(R.string.ask_release_sub_host));
        dialog.addButtonByResId(R.string.common_dialog_cancel, null);
        dialog.addButtonByResId(R.string.revoke_permission, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
                if (session == null) {
                    return;
                }

                session.getSubHostManager().releaseOrWithdrawSubHost(entry.uniqueKey, new SubHostManager.SubHostCallback() {
                    @Override
                    public void onResult(int error) {
                        if (error != 0) {
                            AndroidUtils.showLongToastRes(context, R.string.set_sub_host_error);
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Wraps the single user key in a one-item list, so the single-appointment message is used on
     * success.
     */
    public static void appointSubHost(final Context context, final String userKey, final String name) {
        ArrayList<String> items = new ArrayList<>();
        items.add(userKey);

        appointSubHosts(context, items, name);
    }

    /**
     * Sends the whole list in one setSubHostList call. On success, one id shows the plain
     * appointed message with name. More ids use the counted message with name and the remaining
     * count, so three ids pass 2. Error 5019 opens the two_sub_host_paid_service dialog instead of
     * a toast.
     */
    public static void appointSubHosts(final Context hostContext, final List<String> userIds, final String name) {
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session == null || hostContext == null) {
            return;
        }

        session.getSubHostManager().setSubHostList(userIds, new SubHostManager.SubHostCallback() {
            @Override
            public void onResult(int error) {
                if (error == 0) {
                    if (userIds.size() == 1) {
                        AndroidUtils.showLongToast(hostContext, hostContext.getString(R.string.appointed_sub_host, name));
                    } else {
                        AndroidUtils.showLongToast(hostContext, hostContext.getString(R.string.appointed_sub_host_with_count,
                                name, userIds.size() - 1));
                    }
                } else if (error == 5019) {
                    AndroidUtils.showMessageDialog(hostContext, R.string.two_sub_host_paid_service);
                } else {
                    AndroidUtils.showLongToastRes(hostContext, R.string.set_sub_host_error);
                }
            }
        });

    }
}
