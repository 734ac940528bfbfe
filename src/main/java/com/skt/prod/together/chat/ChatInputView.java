/*
 * A chat input bar with a text field, a send button and an optional voice-input panel. Its views
 * are wired in onFinishInflate. Text is sent when the send button is tapped or Enter is pressed
 * without Shift. submitMessage() trims the text, drops it if empty, clears the field and passes it
 * to the listener. The toggle button switches between the soft keyboard and the voice panel. In
 * the voice panel, SpeechRecognizer results are written into the field. Focusing the field or
 * showing the keyboard stops recognition and hides the panel. The listener must be set before
 * anything is sent, and the field setters need inflation to be finished.
 */
package com.skt.prod.together.chat;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.ThreadUtils2;

public class ChatInputView extends LinearLayout {

    public static enum InputMode {
        Chat, PinText,
    }

    public static interface InputListener {
        void onSend(String message);
    }

    private View sendButton;
    private View voiceLayout;
    private EditText inputField;
    /**
     * Tracks whether Shift is held across separate key events, so Enter pressed while Shift is
     * down does not send.
     */
    private boolean shiftPressed;
    /**
     * Called by submitMessage() without a null check, so it must be set through
     * setChatInputViewListener() before the user can send.
     */
    InputListener listener;
    private ImageView keyboardToggle;
    private TextView voiceStatus;
    private ImageView voiceButton;
    /**
     * Read when the views are set up and again by setVoiceEnabled(). Together they decide whether
     * the keyboard/voice toggle is visible.
     */
    private boolean voiceEnabled;

    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void clearInput() {
        // Setting empty text triggers the TextWatcher, which clears the send button's selected
        // state.
        inputField.setText("");
    }

    private void setupListeners() {
        inputField = (EditText) findViewById(R.id.chat_msg_input_textfield);
        AndroidUtils.fixImeOption(inputField);

        sendButton = findViewById(R.id.btn_send_message);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submitMessage();
            }
        });

        inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    // The selected state follows the trimmed text. For example, "  " leaves it
                    // unselected and " hi" selects it. This is display only, because
                    // submitMessage() checks the text again.
                    sendButton.setSelected(s.toString().trim().length() > 0);
                }
            }

        });

        inputField.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int code, KeyEvent event) {
                // You can identify which key pressed buy code.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (code) {
                        case KeyEvent.KEYCODE_SHIFT_LEFT:
                        case KeyEvent.KEYCODE_SHIFT_RIGHT:
                            shiftPressed = true;
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                            // With Shift held there is no break, so control falls to default and
                            // the method returns false. The EditText then handles Enter itself.
                            // Plain Enter sends and returns true, which consumes the key.
                            if (shiftPressed) {
                                shiftPressed = true;
                            } else {
                                submitMessage();
                                return true;
                            }
                        default:
                            break;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (code) {
                        case KeyEvent.KEYCODE_SHIFT_LEFT:
                        case KeyEvent.KEYCODE_SHIFT_RIGHT:
                            shiftPressed = false;
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    private void initViews() {
        // setupListeners() runs first because it assigns inputField, which the voice toggle's
        // click handler uses.
        setupListeners();
        setupVoiceViews();

        inputField = (EditText) findViewById(R.id.chat_msg_input_textfield);

        // if input field is focused, the system keyboard is shown
        // so, hide voice layout and keyboard toggle button for voice recognition
        inputField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // setVoiceActive(false) calls stopRecognition() even when no recognition is
                    // running.
                    setVoiceActive(false);
                    voiceLayout.setVisibility(View.GONE);
                    keyboardToggle.setSelected(false);
                }
            }
        });
    }

    private void setupVoiceViews() {

        voiceLayout = findViewById(R.id.layoutVoiceRecognition);

        keyboardToggle = (ImageView) findViewById(R.id.imageViewBtnToggleKeyboard);
        // Uses voiceEnabled as it stands at inflation. A later setVoiceEnabled() call updates
        // visibility directly.
        keyboardToggle.setVisibility(voiceEnabled ? VISIBLE : GONE);
        keyboardToggle.setSelected(false);
        keyboardToggle.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {

                // When the voice panel is open, the toggle closes it, brings the keyboard back
                // with the cursor at the end and stops recognition. Otherwise it hides the
                // keyboard, drops focus and opens the panel 100 ms later.
                if (voiceLayout.getVisibility() == VISIBLE) {
                    voiceLayout.setVisibility(GONE);

                    showKeyboard();
                    inputField.setSelection(inputField.getText().length());
                    setVoiceActive(false);
                } else {
                    AndroidUtils.hideInputMethod(getContext(), inputField);
                    inputField.clearFocus();

                    // show voice recognition layout after a short delay
                    voiceLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            voiceLayout.setVisibility(VISIBLE);
                            keyboardToggle.setSelected(true);
                        }
                    }, 100);
                }

            }

        });

        voiceStatus = (TextView) findViewById(R.id.textViewVoiceRecognitionStatus);
        voiceStatus.setText(R.string.tap_and_speak);

        voiceButton = (ImageView) findViewById(R.id.imageViewBtnStartVoiceRecognition);
        voiceButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                // Flips recognition based on the button's selected state; setVoiceActive() sets
                // that state to match.
                setVoiceActive(!view.isSelected());
            }
        });
    }

    private void submitMessage() {
        // Trimming means "  hi \n" is sent as "hi". Whitespace-only input returns early and stays
        // in the field.
        final String text = inputField.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // The field is cleared before the listener runs, so the listener sees an empty field if it
        // reads it back.
        clearInput();
        listener.onSend(text);
    }

    private void startVoiceRecognition() {
        TrtcLog.debug("ChatInputView", "");

        // Clears old text so the recognised text replaces it rather than mixing with a typed
        // draft.
        clearInput();

        final SpeechRecognizer recognizer = SpeechRecognizer.getInstance();

        recognizer.startRecognition(new SpeechRecognizer.RecognitionListener() {
            @Override
            public void onReady() {
                TrtcLog.debug("ChatInputView", "");
            }

            @Override
            public void onError() {
                TrtcLog.debug("ChatInputView", "");

                // Error, completion and cancel reset the status text and button; onSocketFailure
                // and onStopped only log.
                voiceStatus.setText(R.string.tap_and_speak);
                voiceButton.setSelected(false);

                AndroidUtils.showMessageDialog(getContext(), R.string.speech_recognition_error);
            }

            @Override
            public void onSocketFailure() {
                TrtcLog.debug("ChatInputView", "");
            }

            @Override
            public void onStopped() {
                TrtcLog.debug("ChatInputView", "");
            }

            @Override
            public void onResult(String text) {
                TrtcLog.debug("ChatInputView", "text: " + text);
                // Each result overwrites the field, so only the latest recognised text remains.
                inputField.setText(text);
            }

            @Override
            public void onCompleted() {
                TrtcLog.debug("ChatInputView", "");

                voiceStatus.setText(R.string.tap_and_speak);
                voiceButton.setSelected(false);
            }

            @Override
            public void onCancelled() {
                TrtcLog.debug("ChatInputView", "");

                voiceStatus.setText(R.string.tap_and_speak);
                voiceButton.setSelected(false);
            }

        });
    }

    public String getCurrentEditTextMessage() {
        return inputField.getText().toString();
    }

    /**
     * Can be called before inflation; in that case only the flag is stored and setupVoiceViews()
     * applies it.
     */
    public void setVoiceEnabled(boolean enabled) {
        this.voiceEnabled = enabled;
        if (keyboardToggle != null) {
            keyboardToggle.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void hideKeyboard() {
        if (inputField != null) {
            inputField.clearFocus();
            AndroidUtils.hideInputMethod(getContext(), inputField);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    public void setType(InputMode type) {
    }

    /**
     * Hides the panel at once, then 100 ms later requests focus and the soft keyboard. The focus
     * listener then stops recognition and deselects the toggle.
     */
    public void showKeyboard() {
        voiceLayout.setVisibility(View.GONE);

        ThreadUtils2.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (inputField != null) {
                    inputField.requestFocus();
                    AndroidUtils.showSoftInput(getContext(), inputField);
                    keyboardToggle.setSelected(false);
                }
            }
        }, 100);
    }

    /**
     * true shows the "speak complete" status and starts recognition; false restores the prompt and
     * stops the recogniser.
     */
    public void setVoiceActive(boolean start) {
        TrtcLog.debug("ChatInputView", "start: " + start);

        if (start) {
            voiceStatus.setText(R.string.speak_complete);
            voiceButton.setSelected(true);
            startVoiceRecognition();
        } else {
            voiceStatus.setText(R.string.tap_and_speak);
            voiceButton.setSelected(false);

            SpeechRecognizer recognizer = SpeechRecognizer.getInstance();
            recognizer.stopRecognition();
        }
    }


    public void setChatInputViewListener(InputListener listener) {
        this.listener = listener;
    }

    public void setEditTextHint(int resid) {
        inputField.setHint(resid);
    }

    public void setEditTextMaxLength(int maxLength) {
        // Replaces every existing input filter with a single length limit.
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setEditTextMessage(String message) {
        // Like clearInput(), this triggers the TextWatcher, so the send button's state matches the
        // restored text.
        inputField.setText(message);
    }
}
