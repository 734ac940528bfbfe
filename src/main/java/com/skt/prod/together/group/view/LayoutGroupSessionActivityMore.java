/*
 * "More" menu overlay for a group session. onFinishInflate inflates the layout and makes both a
 * root tap and the close icon hide the menu. populateItems then reveals rows depending on whether
 * this is a group call, whether the client is a school one, and whether the active session id
 * matches the user id; the virtual background row is bound in every case. Each row click goes
 * through ActionClickListener, which hides the menu before opening a fragment or action on the
 * hosting activity. setAdditionalTopMargin shifts the whole menu within its FrameLayout parent.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.base.activity.BaseFragmentActivity;
import app.groupcall.AutoAcceptFragment;
import app.contact.list.SubHostManagementFragment;
import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.smallgroup.SmallGroupMakeTypeFragment;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.RoomConfigManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.tnn.TnnEngine;
import com.skt.trtc.session.GroupSession;

public class LayoutGroupSessionActivityMore extends LinearLayout {

    Context context;
    /**
     * Offset stored by setAdditionalTopMargin and written into this view's own layout params.
     */
    private int topMargin;

    public LayoutGroupSessionActivityMore(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    private void inflateViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.layout_group_session_activity_more, this, false));

        ConstraintLayout layoutRoot = findViewById(R.id.layoutRoot);
        layoutRoot.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                setVisibility(View.GONE);
            }
        });

        ImageView imageViewClose = findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                setVisibility(View.GONE);
            }
        });
    }

    // Hides this menu before running the item's action.
    abstract class ActionClickListener extends OnClickNoDuplicateListener {
        @Override
        public void onSingleClick(View v) {
            setVisibility(View.GONE);
            onItemClick(v);
        }

        public abstract void onItemClick(View v);
    }

    /**
     * Finds the row, gives it a background and listener, and makes it visible. An icon or subText
     * of 0 or less hides the matching view; for example, auto-accept passes icon 0 and has no
     * icon. The row is returned so callers can adjust its layout params.
     */
    private View bindItem(int id, int bg, int icon, int text, int subText, View.OnClickListener listener) {
        View itemLayout = findViewById(id);
        itemLayout.setBackground(ContextCompat.getDrawable(context, bg));
        itemLayout.setVisibility(View.VISIBLE);
        itemLayout.setOnClickListener(listener);

        ImageView imageViewIcon = itemLayout.findViewById(R.id.imageViewIcon);
        if (icon > 0) {
            imageViewIcon.setImageDrawable(ContextCompat.getDrawable(context, icon));
        } else {
            imageViewIcon.setVisibility(GONE);
        }

        TextView textViewTitle = itemLayout.findViewById(R.id.textViewTitle);
        textViewTitle.setText(text);

        TextView textViewSub = itemLayout.findViewById(R.id.textViewSub);
        if (subText > 0) {
            textViewSub.setText(subText);
        } else {
            textViewSub.setVisibility(GONE);
        }

        return itemLayout;
    }

    /**
     * With no active session the row keeps its layout defaults. The background is the middle
     * variant for a school client whose client reports isManager, and the bottom variant
     * otherwise.
     */
    private void bindSmallGroupItem() {
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session == null) return;

        boolean bottomCorners = ZalviTiaClientManager.getInstance().isSchool() && ZalviTiaClientManager.getInstance().getGwangjuClient().isManager();
        View view = bindItem(R.id.layoutSmallGroup, bottomCorners ? R.drawable.selector_img_groupcall_module_list_middle_solid :
                R.drawable.selector_img_groupcall_module_list_bottom_solid,
                R.drawable.icon_more_grouping,
                R.string.do_small_grouping,
                0,
                new ActionClickListener() {
                    @Override
                    public void onItemClick(View v) {
                        BaseFragmentActivity.addStatic((FragmentActivity) getContext(), new SmallGroupMakeTypeFragment());
                    }
                });
        // The row is disabled while a small group is active, and its icon, title colour and arrow
        // switch to dimmed variants; for example, an active small group gives a title colour of
        // #d1d1d1.
        boolean enabled = !session.isSmallGroupActive();
        view.setEnabled(enabled);
        ((ImageView) view.findViewById(R.id.imageViewIcon)).setImageDrawable(ContextCompat.getDrawable(context, enabled ? R.drawable.icon_more_grouping :
                R.drawable.icon_more_grouping_dim));
        ((TextView) view.findViewById(R.id.textViewTitle)).setTextColor(Color.parseColor(enabled ? "#1a1a1a" : "#d1d1d1"));
        ((ImageView) view.findViewById(R.id.imageViewArrowRight)).setImageDrawable(ContextCompat.getDrawable(context, enabled ?
                R.drawable.icon_groupcall_list_arrow_right : R.drawable.icon_groupcall_list_arrow_right_dim));
    }

    /**
     * The cast requires the parent to be a FrameLayout; the left, right and bottom margins are
     * kept as they are.
     */
    private void applyTopMargin() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.setMargins(lp.leftMargin, topMargin, lp.rightMargin, lp.bottomMargin);
        setLayoutParams(lp);
    }

    /**
     * Depends on onFinishInflate having run first, because bindItem looks rows up with
     * findViewById.
     */
    public void populateItems() {
        boolean isGroupCall = GroupSessionHandler.getInstance().isGroupCall();
        boolean isSchool = ZalviTiaClientManager.getInstance().isSchool();
        if (isGroupCall) {
            // The sub-host row uses the top background for school clients and the single
            // background otherwise.
            bindItem(R.id.layoutSubHost,
                    isSchool ? R.drawable.selector_img_groupcall_module_list_top_solid :
                            R.drawable.selector_img_groupcall_module_list_single_solid,
                    R.drawable.icon_more_cohost,
                    R.string.sub_host_management,
                    0,
                    new ActionClickListener() {
                        @Override
                        public void onItemClick(View v) {
                            BaseFragmentActivity.addStatic((FragmentActivity) getContext(), new SubHostManagementFragment());
                        }
                    });

            // The auto-accept row has no icon; its sub-label comes from RoomConfigManager, given
            // whether a session is active.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bindItem(R.id.layoutAutoAccept,
                    R.drawable.selector_img_groupcall_module_list_single_solid,
                    0,
                    R.string.auto_accept_entry,
                    new RoomConfigManager().getAutoAcceptLabel(GroupSessionHandler.getInstance().getActiveSession() != null),
                    new ActionClickListener() {
                        @Override
                        public void onItemClick(View v) {
                            BaseFragmentActivity.addStatic((FragmentActivity) getContext(), new AutoAcceptFragment());
                        }
                    })
                    .getLayoutParams();
            // Adds an 8dp bottom margin under the auto-accept row.
            lp.setMargins(0, 0, 0, AndroidUtils.dpToPx(8.0F));

            bindSmallGroupItem();

            // The pin-text row is shown only when the active session id equals the current user's
            // id.
            if (GroupSessionHandler.getInstance().isActiveSessionId(AuthManager.getInstance().getUserId())) {
                bindItem(R.id.layoutPinText, R.drawable.selector_img_groupcall_module_list_bottom_solid,
                        R.drawable.icon_more_notification,
                        R.string.pin_text_on_screen,
                        0,
                        new ActionClickListener() {
                            @Override
                            public void onItemClick(View v) {
                                ((GroupSessionActivity)getContext()).getPinTextController().showInputView();
                            }
                        });
            }
        }

        // The virtual background row is bound even outside group calls, and its sub-label names
        // the current selection.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bindItem(R.id.layoutVirtualBackground,
                R.drawable.selector_img_groupcall_module_list_single_solid,
                R.drawable.icon_more_virtual_background,
                R.string.virtual_background,
                new VirtualBackgroundManager().getNameResId(),
                new ActionClickListener() {
                    @Override
                    public void onItemClick(View v) {
                        // NUGU devices, and devices where TnnEngine is unsupported, get a toast
                        // instead of the picker.
                        if (NuguManager.getInstance().isNuguDevice() ||
                                TnnEngine.isSupported() == false) {
                            AndroidUtils.showShortToastRes(getContext(), R.string.unsupported_devices);
                        } else {
                            BaseFragmentActivity.addStatic((FragmentActivity) getContext(), new VirtualBackgroundPickerFragment());
                        }
                    }
                })
                .getLayoutParams();
        // Adds 8dp above and below the virtual background row.
        int margin = AndroidUtils.dpToPx(8.0F);
        lp.setMargins(0, margin, 0, margin);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        inflateViews();
    }

    /**
     * Requires the view to already have FrameLayout layout params, meaning it has been added to
     * its parent.
     */
    public void setAdditionalTopMargin(int margin) {
        topMargin = margin;
        applyTopMargin();
    }
}
