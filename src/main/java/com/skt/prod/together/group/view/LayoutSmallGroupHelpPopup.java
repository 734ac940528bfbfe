/*
 * Popup with two modes: setGroupName shows a group's name and a button labeled from
 * grouping_moveto_smallgroup_for_help, while setMemberName shows a member name with a done button
 * and hides the group row. After inflation, if a session is active, the views are found, the group
 * row is hidden and a single button is built into the button container. The close button and that
 * button both hide the popup and then forward the click to listeners the caller sets.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.GroupSession;

public class LayoutSmallGroupHelpPopup extends LinearLayout {

    private TextView groupNameText;
    private TextView memberNameText;
    private ImageView closeButton;
    private LinearLayout buttonContainer;
    private LinearLayout groupNameContainer;
    private TextView moveToHelpButton;

    /**
     * Optional; close still hides the popup when this is null.
     */
    OnClickNoDuplicateListener onCloseListener;
    /**
     * Called without a null check, so it must be set before the button can be clicked.
     */
    OnClickNoDuplicateListener onMoveToHelpListener;

    public LayoutSmallGroupHelpPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void hide() {
        setVisibility(GONE);
    }

    private void setupViews() {
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        // The setters below use these view fields, so they need an active session at inflation
        // time.
        if (session == null) {
            return;
        }

        groupNameText = (TextView)findViewById(R.id.textView_smallgroup_name);
        memberNameText = (TextView)findViewById(R.id.textView_member_name);
        groupNameContainer = findViewById(R.id.ll_smallgroup_name);

        groupNameContainer.setVisibility(View.GONE);

        closeButton = findViewById(R.id.imageViewRequestCallPopupClose);
        closeButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                hide();
                if (onCloseListener != null) onCloseListener.onSingleClick(view);
            }
        });

        buttonContainer = findViewById(R.id.layoutButtons);
        // Clearing first leaves exactly one button, the one created next.
        buttonContainer.removeAllViews();
        moveToHelpButton = AlertDialogHelper.addButton(getContext(), buttonContainer, getContext().getString(R.string.grouping_moveto_smallgroup_for_help));
        moveToHelpButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                hide();
                onMoveToHelpListener.onSingleClick(view);
            }
        });

    }

    public void release() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    public void setGroupName(String groupName) {
        // An empty name shows the main-session label instead; groupName must not be null, since
        // isEmpty is called on it.
        if (!groupName.isEmpty()) {
            groupNameText.setText(groupName);
        } else {
            groupNameText.setText(getResources().getString(R.string.grouping_mainsession));
        }
        // Restores the button label that setMemberName changes to done.
        moveToHelpButton.setText(R.string.grouping_moveto_smallgroup_for_help);
        groupNameContainer.setVisibility(View.VISIBLE);
    }

    public void setMemberName(String memberName) {
        memberNameText.setText(memberName);
        moveToHelpButton.setText(R.string.common_dialog_done);
        // Member mode hides the group row that setGroupName shows.
        groupNameContainer.setVisibility(View.GONE);
    }

    public void setOnClickCloseListener(OnClickNoDuplicateListener onClickCloseListener) {
        onCloseListener = onClickCloseListener;
    }

    public void setOnClickMoveToHelpListener(OnClickNoDuplicateListener onClickMoveToHelpListener) {
        onMoveToHelpListener = onClickMoveToHelpListener;
    }
}
