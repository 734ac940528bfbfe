/*
 * Custom LinearLayout that inflates a close-meeting popup made of a starter button, a pointer view
 * and a panel holding "close for all" and "close for me" buttons. Tapping the inflated root hides
 * the whole view. Margins are recomputed by updateMargins when the view attaches, when orientation
 * flips, and when an extra top margin is set. The buttons are wired in one of two ways:
 * setActionListeners shows both options, while the overridden setOnClickListener gives one
 * listener to the close-all button, relabels it from multi-party state and hides close-me.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.GroupSession;

public class CloseGroupSessionView extends LinearLayout {
    /**
     * Last orientation seen, so that onConfigurationChanged recomputes margins only when the
     * orientation actually changes.
     */
    private boolean landscape;


    private LinearLayout starterButton = null;
    private View pointerView = null;
    private LinearLayout panelLayout = null;
    private TextView closeAllButton = null;
    private TextView closeMeButton = null;


    public CloseGroupSessionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.landscape = false;
        this.initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added explicitly, so the returned view is the
        // layout's own root and can get its dismiss listener.
        View root = inflater.inflate(R.layout.close_group_session_layout, this, false);
        this.addView(root);
        // Taps that no clickable child consumes reach the root and dismiss the popup.
        root.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                CloseGroupSessionView.this.setVisibility(View.GONE);
            }
        });

        // The lookups run after addView, because findViewById on this view only finds children
        // once the inflated root is attached.
        this.starterButton = (LinearLayout) this.findViewById(R.id.btn_close_starter);
        this.pointerView = this.findViewById(R.id.btn_close_pointer);
        this.panelLayout = (LinearLayout) this.findViewById(R.id.btn_close_panel);
        this.closeAllButton = (TextView) this.findViewById(R.id.btn_close_all);
        this.closeMeButton = (TextView) this.findViewById(R.id.btn_close_me);
    }

    /**
     * Extra top offset that is applied only to the starter button; the other margins are fixed
     * values computed in updateMargins.
     */
    private int additionalTopMargin;
    private void updateMargins() {
        Context context = this.getContext();
        if (context == null) return;

        LinearLayout.LayoutParams starterLayoutParams = (LinearLayout.LayoutParams) this.starterButton.getLayoutParams();
        starterLayoutParams.setMargins(0, additionalTopMargin, 0, 0);
        this.starterButton.setLayoutParams(starterLayoutParams);

        // Pointer top margin is the dimension resource plus 4dp, and its right margin is 20dp; the
        // panel gets 8dp on its left, right and bottom.
        int topMargin = (int)getResources().getDimension(R.dimen.group_session_close_group_session_view_top_margin) + AndroidUtils.dpToPx(context, 4.0F);
        int margin = AndroidUtils.dpToPx(context, 8.0F);
        LinearLayout.LayoutParams pointerParams = (LinearLayout.LayoutParams) this.pointerView.getLayoutParams();
        pointerParams.setMargins(0, topMargin, AndroidUtils.dpToPx(context, 20.0F), 0);
        this.pointerView.setLayoutParams(pointerParams);
        LinearLayout.LayoutParams panelParams = (LinearLayout.LayoutParams) this.panelLayout.getLayoutParams();
        panelParams.setMargins(margin, 0, margin, margin);
        // A clickable panel consumes taps that miss its buttons, so those taps do not fall through
        // to the root and close the popup.
        this.panelLayout.setClickable(true);
        this.panelLayout.setLayoutParams(panelParams);
    }

    public void setActionListeners(View.OnClickListener closeAll, View.OnClickListener closeMe) {
        if (closeAllButton != null) {
            closeAllButton.setOnClickListener(closeAll);
            closeAllButton.setText(R.string.close_meeting_for_all);
        }
        if (closeMeButton != null) {
            closeMeButton.setOnClickListener(closeMe);
            closeMeButton.setText(R.string.close_meeting_for_me);
            closeMeButton.setVisibility(View.VISIBLE);
        }
    }

    public void setTopMargin(int margin) {
        this.setAdditionalTopMargin(margin);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // getDisplay is available once the view is attached; a rotation of 90 or 270 marks
        // landscape, and margins are applied on every attach either way.
        int rotation = this.getDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            this.landscape = true;
        }
        this.updateMargins();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only an actual orientation flip triggers updateMargins, so repeated configuration
        // changes with the same orientation do nothing.
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(this.landscape != landscape) {
            this.landscape = landscape;
            this.updateMargins();
        }
    }

    /**
     * Stores the offset and reapplies all margins straight away; setTopMargin forwards here.
     */
    public void setAdditionalTopMargin(int margin) {
        this.additionalTopMargin = margin;
        this.updateMargins();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Does not call super, so the listener never goes on this view itself; with no active
        // session the buttons are left unchanged.
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if(session == null) return;

        if (closeAllButton != null) {
            closeAllButton.setOnClickListener(listener);
            // The label is end_meeting while multi-party is active and close_meeting_for_me
            // otherwise.
            closeAllButton.setText(GroupSessionHandler.getInstance().isMultiPartyActive() ? R.string.end_meeting : R.string.close_meeting_for_me);
        }
        // Close-me is hidden so that only the single close-all action remains.
        closeMeButton.setVisibility(View.GONE);
    }
}
