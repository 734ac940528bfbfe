/*
 * A prompt with a message and two buttons, inflated into this LinearLayout. Callers chain
 * setMessage, the two button-text setters and setListener, then call show. A tap on either button
 * hides the view first and then, if a listener is set, tells it which side was pressed.
 */
package com.eldanor.zalvitia.sdk.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalvitia.client.sdk.core.LayoutIds;
import zalvitia.client.ResourceIds;

public class MessageView extends LinearLayout implements View.OnClickListener {

    private TextView messageText;
    private TextView leftButton;
    private TextView rightButton;

    private ButtonListener listener;

    /**
     * This is the only constructor, so the view can be created only from a layout or with an
     * explicit AttributeSet.
     */
    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    private void initView(Context context) {

        // Passing true attaches the inflated layout as children of this view, and the lookups
        // below search that tree.
        View view = LayoutInflater.from(context).inflate(LayoutIds.meetusclient_view_message, this, true);

        messageText = view.findViewById(ResourceIds.message_text);
        leftButton = view.findViewById(ResourceIds.left_message_button);
        rightButton = view.findViewById(ResourceIds.right_message_button);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * This setter and the ones below return this so calls can be chained before show.
     */
    public MessageView setLeftButtonText(String text) {
        leftButton.setText(text);
        return this;
    }

    public MessageView setListener(ButtonListener listener) {
        this.listener = listener;
        return this;
    }

    public MessageView setMessage(String message) {
        messageText.setText(message);
        return this;
    }

    public MessageView setRightButtonText(String text) {
        rightButton.setText(text);
        return this;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {

        // Compares by identity against the two stored buttons, so clicks from any other view are
        // ignored.
        if (leftButton == v) {
            // Hiding happens before the callback, so a listener that calls show again leaves the
            // view visible.
            hide();
            if (listener != null) {
                listener.onLeftClick();
            }
        } else if (rightButton == v) {
            hide();
            if (listener != null) {
                listener.onRightClick();
            }
        }
    }

    /**
     * Tells the listener which button closed the prompt. setListener may leave it null, and then
     * taps only hide the view.
     */
    public interface ButtonListener {

        void onLeftClick();

        void onRightClick();
    }
}
