/*
 * Screen where the user types a meeting id or an invite link and taps the done button to join.
 * Text that URLUtil accepts as a URL goes to PcidManager deep-link handling. Otherwise hyphens and
 * outer spaces are removed: the user's own pcid opens GroupSessionActivity directly, and a 9-digit
 * id opens MeldaNixPasswordFragment in JOIN mode. Anything else shows an error dialog. When the
 * password screen finishes with result 1, onHostResult runs notifyActivity here too.
 */
package app.meldanix;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import app.base.activity.BaseFragmentActivity;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.service.PcidManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.widget.EditTextWithClearButton;
import com.skt.trtc.TrtcLog;

/**
 * 링크 참여 (초대링크 입력하기)
 */
public class MeldaNixFragment extends BaseFragment {

    /**
     * Assigned in initView; onRightClick and onDestroyView dereference it, so both rely on
     * initView having run first.
     */
    private EditTextWithClearButton pcidInput;

    /**
     * Accepts exactly nine digit characters, e.g. "123456789" passes while "12345678" or
     * "12345678a" fail; callers strip hyphens first, so "123-456-789" also qualifies.
     */
    private boolean isValidPcid(String pcid) {
        return !TextUtils.isEmpty(pcid)
                && pcid.length() == 9
                && TextUtils.isDigitsOnly(pcid);
    }

    //////////////////////////////////////////////////////////////////////////////
    // BaseFragment override
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onInitView() {
        setRightText(getString(R.string.common_dialog_done));
        // Starts disabled; the text watcher in initView turns it on once anything is typed.
        setButtonsEnabled(false);
    }

    @Override
    public void initView() {
        super.initView();
        pcidInput = (EditTextWithClearButton) rootView.findViewById(R.id.editTextEnterPcid);
        pcidInput.setHint(R.string.enter_meeting_id_or_link);
        pcidInput.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables the button, even spaces or a malformed id; real
                // validation happens only in onRightClick.
                setButtonsEnabled(s != null && s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        AndroidUtils.showSoftInput(getContext(), pcidInput.getEditText());
    }

    @Override
    public void onHostResult(Object result) {
        super.onHostResult(result);
        if (result == null) {
            return;
        }

        // The result must be an Integer, since this cast unboxes it; any other type would throw
        // ClassCastException.
        int resultCode = (int) result;
        // 1 is what MeldaNixPasswordFragment sends from its onFinished callback, so a finished
        // join also runs notifyActivity on this input screen.
        if (resultCode == 1) {
            notifyActivity();
        }
    }

    @Override
    public void initViews() {
        setTitleText(getString(R.string.join_meeting));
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
        String inputText = pcidInput.getText().toString();
        // URLs are checked first and passed on untouched, so hyphen stripping and the 9-digit rule
        // apply only to plain ids.
        if (URLUtil.isValidUrl(inputText)) {
            AndroidUtils.hideInputMethod(getContext(), pcidInput.getEditText());
            Uri params = Uri.parse(inputText);
            PcidManager.getInstance().handleDeepLink((BaseFragmentActivity) getActivity(), params);
        } else {
            // Hyphens go before trimming, e.g. " 123-456-789 " becomes "123456789"; spaces inside
            // the text are kept and will fail isValidPcid.
            inputText = inputText.replace("-", "").trim();
            TrtcLog.debug("MeldaNixFragment", "inputText: " + inputText);
            // Compares against this device's own pcid held by PcidManager, before the 9-digit
            // check.
            if (TextUtils.equals(inputText, PcidManager.getInstance().getPcid())) {
                // 본인이 만든 룸에 참여하려는 경우, 비밀번호 없이 바로 입장하도록 처리 함
                AndroidUtils.hideInputMethod(getContext(), pcidInput.getEditText());
                GroupSessionActivity.startWithUsers(getActivity(), null);
                // Returns early, so the typed id stays in the field.
                return;
            } else if (isValidPcid(inputText)) {
                // Mode and pcid are set before the fragment is added because its onInitView,
                // initView and getPasswordInput read them.
                MeldaNixPasswordFragment fragment = new MeldaNixPasswordFragment();
                fragment.setMode(MeldaNixPasswordFragment.PasswordMode.JOIN);
                fragment.setPcidToJoin(inputText);
                BaseFragmentActivity.addStatic(getActivity(), fragment);
            } else {
                AndroidUtils.showMessageDialog(getContext(), R.string.not_valid_invitation_link);
                // Returning keeps the invalid text in the field so the user can correct it.
                return;
            }
        }
        // Reached only after the URL and password-screen branches; clearing the text also fires
        // the watcher, disabling the button again.
        pcidInput.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentViewView(inflater.inflate(R.layout.link_join_fragment, container, false));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before the base teardown, while the edit text is still attached.
        AndroidUtils.hideInputMethod(getContext(), pcidInput.getEditText());
        super.onDestroyView();
    }
}
