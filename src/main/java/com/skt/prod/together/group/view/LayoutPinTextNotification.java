/*
 * Banner that shows the pinned text of a group session, expands and collapses on tap, and lets the
 * host clear the pin for everyone. After inflation the text view and tap toggle are set up. With
 * an active session the close button is shown only to the host, and confirming its dialog empties
 * the local pin text, sends an empty pin to the session and hides the banner. setPinText stores
 * the text in the session handler and the view on the main thread. updateLayoutPosition places the
 * banner below the top and bottom bars that are showing.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.SplitAlertDialog;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.ThreadUtils2;

public class LayoutPinTextNotification extends LinearLayout {
    private TextView pinTextView;
    /**
     * Flipped by each tap on the banner; starts collapsed.
     */
    private boolean expanded;

    public LayoutPinTextNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setupViews() {
        pinTextView = findViewById(R.id.textViewPinText);

        setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                expanded = !expanded;
                // Collapsed allows 2 lines and expanded allows 5, so longer text is still limited
                // to 5 lines.
                pinTextView.setMaxLines(expanded ? 5 : 2);
            }
        });

        // Without an active session the close button keeps its layout-defined visibility and gets
        // no click handler.
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if ( session == null ) {
            return;
        }

        ImageView removePinTextButton = findViewById(R.id.imageViewClosePinTextNotification);
        if ( session.isMasterUser() ) {
            removePinTextButton.setVisibility(VISIBLE);
            removePinTextButton.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View view) {
                    // The cast requires this view to be inflated inside GroupSessionActivity; any
                    // other context throws ClassCastException.
                    GroupSessionActivity activity = (GroupSessionActivity)getContext();
                    if( activity != null && !activity.isDestroyed() ) {
                        SplitAlertDialog dialog = new SplitAlertDialog(activity);
                        dialog.setMessageText(activity.getString(R.string.close_pin_text_from_all));
                        dialog.addButtonByResId(R.string.cancel, null);
                        dialog.addButtonByResId(R.string.do_release, new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The session is looked up again at confirm time; if none is
                                // active by then, nothing is cleared and the banner stays.
                                GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
                                if ( session == null ) {
                                    return;
                                }

                                // Order: local text and handler state are cleared first, then the
                                // empty pin is sent to the session, then the banner hides.
                                setPinText("");
                                session.sendPinText("");
                                setVisibility(GONE);
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }
        else {
            removePinTextButton.setVisibility(GONE);
        }
    }

    public boolean isPinTextEmpty() {
        return TextUtils.isEmpty(pinTextView.getText());
    }

    public void updateLayoutPosition(boolean fullWindowFloatingUIs,
                                     View topMenuContainer,
                                     View bottomContainer,
                                     boolean hideOtherUI) {
        // A hidden banner keeps its old params, so this must be called again after it becomes
        // visible.
        if ( getVisibility() != VISIBLE ) {
            return;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        // Base margin is 8dp; for example, with only the top menu showing and hideOtherUI false,
        // the margin is 8dp plus the top menu height.
        int topMargin = AndroidUtils.dpToPx(8.0F);
        if ( topMenuContainer.getVisibility() == VISIBLE && !hideOtherUI ) {
            topMargin += (int)getResources().getDimension(R.dimen.group_session_top_menu_container_height);
        }
        if ( bottomContainer.getVisibility() == VISIBLE && fullWindowFloatingUIs && !hideOtherUI ) {
            // The bottom container's set height is added only in full-window floating mode and
            // only when other UI is not hidden.
            topMargin += bottomContainer.getLayoutParams().height;
        }

        if ( fullWindowFloatingUIs ) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else {
            // Outside full-window mode the banner has a fixed 343dp width, centered, with 16dp
            // side margins.
            layoutParams.width = AndroidUtils.dpToPx(343.0F);
        }

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = topMargin;
        layoutParams.leftMargin = AndroidUtils.dpToPx(16.0F);
        layoutParams.rightMargin = AndroidUtils.dpToPx(16.0F);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    public void setPinText(final String pinText) {
        // Posting to the main thread lets callers on other threads use this; the handler state and
        // the text view are updated in the same step.
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                GroupSessionHandler.getInstance().setPinText(pinText);
                pinTextView.setText(pinText);
            }
        });
    }
}
