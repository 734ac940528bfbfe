/*
 * Password screen with two modes. In JOIN it joins the room whose id was handed in through
 * PcidManager.joinWithPassword. In CHANGE_PASSWORD it sends a new password for the user's own room
 * through fetchRoomUrl and offers a generated suggestion. Either way the typed text is encrypted
 * with a pcid before it leaves the screen. Input is limited to 10 ASCII letters or digits.
 * setMode, and setPcidToJoin for JOIN, must be called before the view is built; both are saved and
 * restored with instance state.
 */
package app.meldanix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.base.activity.BaseFragmentActivity;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.service.PcidManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.widget.EditTextWithClearButton;

import java.util.UUID;

/**
 * 링크 참여에서 비밀번호 입력하기
 */
public class MeldaNixPasswordFragment extends BaseFragment {

    /**
     * onSaveInstanceState stores the ordinal and restoreState maps it back through values(), so
     * reordering these constants would restore the wrong mode.
     */
    public enum PasswordMode {
        JOIN,   // 참여 모드
        CHANGE_PASSWORD, // 암호 변경 모드
    }

    /**
     * Assigned in initView; the input filters and text watcher are attached there.
     */
    private EditTextWithClearButton passwordInput;
    /**
     * Shown only by showInvalidPassword, driven by the join callback and hidden again when the
     * user edits the text.
     */
    private TextView invalidPasswordText;

    // 이 화면의 동작 모드 - 입장(join), 설정 변경(edit)
    private PasswordMode mode;

    // 화면 진입 시, 넘겨받아 참여에 사용되는 Meeting id(pcid)
    private String pcidToJoin;

    /**
     * The callback first dismisses the progress dialog shown by onRightClick. Success runs
     * notifyActivity and, when PcidManager holds a non-empty room URL, shows a toast after a 100
     * ms delay. Error 30031 means a meeting is in progress and gets a long toast; every other
     * failure shows a connection-error dialog.
     */
    private void sendSettingsChange() {
        PcidManager.getInstance().fetchRoomUrl(getPasswordInput(), -1, new PcidManager.ResultCallback() {
            @Override
            public void onComplete(boolean successes, int errorCode) {
                dismissProgressDialog();
                // 동작 성공
                if (successes) {
                    notifyActivity();
                    // getUrlString must not return null here, or isEmpty throws.
                    if (!PcidManager.getInstance().getUrlString().isEmpty()) {
                        AndroidUtils.showToastDelayed(getContext(), R.string.changes_reflected_link, 100L);
                    }
                } else if (errorCode == 30031) {
                    // 미팅중에는 설정 변경 안되도록 처리
                    AndroidUtils.showLongToastRes(getContext(), R.string.settings_cannot_changed_during_meeting);
                } else {
                    AndroidUtils.showMessageDialog(getContext(), R.string.connection_error);
                }
            }
        });
    }

    /**
     * Returns the encrypted text rather than the raw password. The key pcid depends on mode:
     * pcidToJoin when joining, the user's own pcid when changing the password.
     */
    private String getPasswordInput() {
        String password = passwordInput.getText().toString();
        String pcid = mode == PasswordMode.JOIN ? pcidToJoin : PcidManager.getInstance().getPcid();
        return PcidManager.getInstance().encrypt(password, pcid);
    }

    /**
     * A random UUID without hyphens is 32 lowercase hex characters; the first 6 are kept, e.g.
     * "3f9a0c", which always passes the letters-and-digits filter in initView.
     */
    private String generatePassword() {
        final int PASSWORD_LENGTH = 6;
        String input = UUID.randomUUID().toString().replace("-", "");
        return input.substring(0, PASSWORD_LENGTH);
    }

    private void showInvalidPassword(boolean invalid) {
        if (invalid) {
            invalidPasswordText.setVisibility(View.VISIBLE);
            // Red background and message are toggled together so the two never disagree.
            highlightInput(true);
        } else {
            invalidPasswordText.setVisibility(View.GONE);
            highlightInput(false);
        }
    }

    private void highlightInput(boolean highlight) {
        Context ctx = getContext();
        // Callbacks can arrive after the fragment is detached, when getContext returns null; the
        // background change is skipped then.
        if (ctx == null) {
            return;
        }
        int bg
                = highlight
                ? R.drawable.edit_text_invalid_password_bg
                : R.drawable.edit_text_default_selector;
        passwordInput.getEditText().setBackground(ContextCompat.getDrawable(ctx, bg));
    }

    /**
     * The callback decides what follows. onStart and onPasswordOk dismiss the progress dialog and
     * re-enable the button; onPasswordOk also shows the invalid-password state. onFailed calls
     * notifyActivity. onFinished sends result 1 so MeldaNixFragment's onHostResult runs
     * notifyActivity as well.
     */
    private void joinWithPassword() {
        PcidManager.getInstance().joinWithPassword((BaseFragmentActivity) getActivity(), pcidToJoin, getPasswordInput(), new PcidManager.JoinCallback() {
            @Override
            public void onStart() {
                dismissProgressDialog();
                setButtonsEnabled(true);
            }

            @Override
            public void onPasswordOk() {
                dismissProgressDialog();
                setButtonsEnabled(true);
                showInvalidPassword(true);
            }

            @Override
            public void onFailed() {
                dismissProgressDialog();
                notifyActivity();
            }

            @Override
            public void onFinished() {
                dismissProgressDialog();
                // 1 is the value MeldaNixFragment.onHostResult treats as a signal to close itself
                // too.
                notifyActivityWith(1);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mode must be set by now, or ordinal() throws NullPointerException.
        outState.putInt("mode", mode.ordinal());
        outState.putString("pcidToJoin", pcidToJoin);
    }

    @Override
    public void onInitView() {
        // mode must be set before the view is initialised, since the button label depends on it.
        setRightText(getString(mode == PasswordMode.JOIN ? R.string.common_dialog_done : R.string.save));
        setButtonsEnabled(false);
    }

    @Override
    public void initView() {
        super.initView();
        passwordInput = (EditTextWithClearButton) rootView.findViewById(R.id.editTextPassword);

        passwordInput.getEditText().setHintTextColor(Color.parseColor("#8d96a3"));
        passwordInput.getEditText().setHint(mode == PasswordMode.JOIN ? R.string.input_password
                : R.string.letters_or_numbers);
        // Visible-password variation keeps typed characters readable instead of masking them.
        passwordInput.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // First filter caps the text at 10 characters. The second rejects a whole inserted chunk
        // if any character is outside ASCII letters and digits: pasting "ab-12" inserts nothing,
        // while "ab12" is accepted as is because returning null keeps the source.
        passwordInput.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                while (start < end) {
                    if (!"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890".contains("" + source.charAt(start))) {
                        return "";
                    }
                    start++;
                }
                return null;
            }
        }});

        passwordInput.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only for non-empty text; clearing the field disables it
                // again.
                setButtonsEnabled(s.toString().length() > 0);
                if (mode == PasswordMode.JOIN) {
                    // In JOIN mode any edit hides a previous invalid-password warning until the
                    // next attempt.
                    showInvalidPassword(false);
                }
            }
        });
        invalidPasswordText = (TextView) rootView.findViewById(R.id.textViewInvalidPassword);
        // The suggestion link exists only when changing the password; joining never offers one.
        if (mode == PasswordMode.CHANGE_PASSWORD) {
            TextView useSuggestedPasswordText = (TextView) rootView.findViewById(R.id.textViewUseSuggestedPassword);
            useSuggestedPasswordText.setVisibility(View.VISIBLE);
            useSuggestedPasswordText.setPaintFlags(
                    useSuggestedPasswordText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            useSuggestedPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String picked = generatePassword();
                    passwordInput.getEditText().setText(picked);
                    // Moves the cursor to the end of the inserted suggestion so further typing
                    // appends.
                    passwordInput.getEditText().setSelection(passwordInput.getText().length());
                }
            });
        }
        AndroidUtils.showSoftInput(getContext(), passwordInput.getEditText());
    }

    @Override
    public void initViews() {
        int titleResId
                = mode == PasswordMode.JOIN
                ? R.string.entry_password
                : R.string.change_entry_password;
        setTitleText(getString(titleResId));
    }

    @Override
    public void onClick2(View v) {
        notifyActivity();
    }

    @Override
    public void setupListeners() {
    }

    @Override
    public void onRightClick(View rightView) {
        // Disabling the button and showing progress before the request blocks a second tap; every
        // callback path dismisses the progress dialog.
        setButtonsEnabled(false);
        showProgressDialog();
        if (mode == PasswordMode.JOIN) {
            joinWithPassword();
        } else {
            sendSettingsChange();
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        int ordinal = savedInstanceState.getInt("mode");
        // An ordinal outside the enum range would throw; it only comes from onSaveInstanceState.
        mode = PasswordMode.values()[ordinal];
        pcidToJoin = savedInstanceState.getString("pcidToJoin");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentViewView(inflater.inflate(R.layout.link_join_password_fragment, container, false));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before the base teardown, while the edit text is still attached.
        AndroidUtils.hideInputMethod(getContext(), passwordInput.getEditText());
        super.onDestroyView();
    }

    //////////////////////////////////////////////////////////////////////////////
    // custom method
    //////////////////////////////////////////////////////////////////////////////

    public void setMode(PasswordMode mode) {
        // Must be called before the view is created; on recreation restoreState supplies the saved
        // value instead.
        this.mode = mode;
    }

    public void setPcidToJoin(String pcidToJoin) {
        // Used as the join target and, in JOIN mode, as the key for encrypting the password.
        this.pcidToJoin = pcidToJoin;
    }
}
