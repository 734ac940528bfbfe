/*
 * Shows a pinned-text banner over the call and an input for entering that text, both inflated
 * lazily from ViewStubs in the activity. Text arrives from the stored value through loadPinText,
 * from updatePinText, or from the input, whose send passes it to the active session and shows it
 * locally. The banner's visibility follows its text: empty text keeps it GONE, while
 * updateNotificationLayout shows and positions it otherwise.
 */
package com.skt.prod.together.group;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import androidx.recyclerview.widget.RecyclerView;

import com.skt.prod.together.R;
import com.skt.prod.together.chat.ChatInputView;
import com.skt.prod.together.group.view.LayoutPinTextNotification;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.trtc.session.GroupSession;

public class PinTextController {

    private final GroupSessionActivity activity;
    /**
     * Null until showInputView inflates it, then reused because a ViewStub can be inflated only
     * once.
     */
    private ChatInputView pinInput;
    private LayoutPinTextNotification pinNotification;

    PinTextController(GroupSessionActivity activity) {
        this.activity = activity;
    }

    /**
     * Empty or missing stored text leaves the current banner as it is.
     */
    public void loadPinText() {
        GroupSessionHandler handler = GroupSessionHandler.getInstance();
        String pinText = handler.getPinText();
        if (!TextUtils.isEmpty(pinText)) {
            updatePinText(pinText);
        }

    }

    public void updatePinText(String pinText) {
        // Clearing the text as well as hiding the banner keeps updateNotificationLayout from
        // showing it again on a later layout pass.
        if (TextUtils.isEmpty(pinText)) {
            if (pinNotification != null) {
                pinNotification.setPinText("");
            }
            setNotificationVisibility(View.GONE);
        } else {
            showPinNotification(pinText);
        }
    }

    public void showInputView() {
        if (pinInput != null) {
            setInputVisible(true);
            return;
        }
        // If the stub is not found, nothing is inflated and no input is shown.
        ViewStub viewStub = activity.findViewById(R.id.viewStubInputPinText);
        if (viewStub != null) {
            pinInput = (ChatInputView) viewStub.inflate();
            pinInput.setType(ChatInputView.InputMode.PinText);

            ZalviTiaClientManager clientManager = ZalviTiaClientManager.getInstance();
            // Voice input is enabled only for school clients.
            if (clientManager.isSchool() && clientManager.isSchool()) {
                pinInput.setVoiceEnabled(true);
            } else {
                pinInput.setVoiceEnabled(false);
            }
            pinInput.setEditTextHint(R.string.enter_text_to_pin_on_screen);
            pinInput.setEditTextMaxLength(30);
            pinInput.setChatInputViewListener(new ChatInputView.InputListener() {
                @Override
                public void onSend(String text) {
                    GroupSessionHandler handler = GroupSessionHandler.getInstance();
                    GroupSession groupSession = handler.getActiveSession();
                    // With no session the text is not sent and the input stays open.
                    if (groupSession == null) {
                        return;
                    }

                    // The text is shown locally right after sending. Hiding the input then clears
                    // the field and turns voice off.
                    groupSession.sendPinText(text);
                    showPinNotification(text);
                    setInputVisible(false);
                }
            });
            setInputVisible(true);
        }
    }

    /**
     * The banner is inflated on first use. After that the stub is replaced in the hierarchy, so
     * the cached view must be reused. The activity is then asked to update its layouts.
     */
    void showPinNotification(String pinText) {
        if (pinNotification == null) {
            ViewStub viewStub = activity.findViewById(R.id.viewStubInputPinTextNotification);
            pinNotification = (LayoutPinTextNotification) viewStub.inflate();
        }
        pinNotification.setPinText(pinText);
        activity.updateLayouts();
    }

    boolean isInputVisible() {
        return pinInput != null && pinInput.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing before the banner exists. Empty text hides it; otherwise it is shown and
     * positioned against the thumbnails, the user data view and the chat list.
     */
    void updateNotificationLayout(boolean hasThumb, View userDataView, RecyclerView chatView, boolean isPortrait) {
        if (pinNotification != null) {
            if (pinNotification.isPinTextEmpty()) {
                pinNotification.setVisibility(View.GONE);
            } else {
                setNotificationVisibility(View.VISIBLE);
                pinNotification.updateLayoutPosition(hasThumb, userDataView, chatView, isPortrait);
            }
        }
    }

    void setNotificationVisibility(int visibility) {
        if (pinNotification == null) {
            return;
        }
        pinNotification.setVisibility(visibility);
    }

    /**
     * Showing assumes pinInput has been inflated and first closes the activity's menus. Hiding
     * happens only when the input is visible; it also hides the keyboard, stops voice and clears
     * the text.
     */
    void setInputVisible(boolean visible) {
        if (visible) {
            activity.hideMenus();
            pinInput.setVisibility(View.VISIBLE);
            pinInput.showKeyboard();
        } else if (isInputVisible()) {
            pinInput.setVisibility(View.GONE);
            pinInput.hideKeyboard();
            pinInput.setVoiceActive(false);
            pinInput.setEditTextMessage("");
        }
    }

}
