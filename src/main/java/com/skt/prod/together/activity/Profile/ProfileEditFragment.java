/*
 * Edits the nickname (cid) of an existing profile. It shows the user's number image, prefills the
 * saved cid and sends the new value to ProfileManager when Save is tapped. The shared
 * ProfileTextHelper keeps Save enabled only for valid input. A successful check hides the keyboard
 * and passes the cid to the activity, while a failure re-enables Save and shows an error dialog.
 */
package com.skt.prod.together.activity.Profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.ProfileImages;
import com.skt.trtc.TrtcLog;

public class ProfileEditFragment extends BaseFragment {
    private ProfileTextHelper textHelper = new ProfileTextHelper();
    private EditText nicknameEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentViewView(inflater.inflate(com.skt.prod.together.R.layout.profile_edit_fragment, container, false));
        return rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLeftClick(View v) {
        notifyActivity();
    }

    @Override
    public void initTitle() {
        setTitleText(getString(com.skt.prod.together.R.string.set_profile));
    }

    @Override
    public void initBackButton() {
        setBackImage(com.skt.prod.together.R.drawable.btn_titlebar_left_back_selector);
    }

    @Override
    public void onInitView() {
        setRightText(getString(com.skt.prod.together.R.string.save));
        // Save starts disabled; only the text watcher or a failed check turns it back on.
        setButtonsEnabled(false);
    }

    @Override
    public void onRightClick(View v) {
        changeCid(nicknameEditText.getText().toString());
    }

    @Override
    protected void initView() {
        super.initView();

        ProfileImages.setNumberImage((ImageView)findViewById(com.skt.prod.together.R.id.imageViewThumbNail), AuthManager.getInstance().getUserId());

        nicknameEditText = (EditText) rootView.findViewById(com.skt.prod.together.R.id.et_nickname);
        // setupInput fills in the saved cid before the watcher below is added, so the prefill does
        // not fire it. Save stays disabled and the clear button stays hidden until the user edits
        // the text.
        textHelper.setupInput(nicknameEditText);

        ImageView clearButton = (ImageView) findViewById(com.skt.prod.together.R.id.btn_profile_clear);
        textHelper.setupClearButton(clearButton, nicknameEditText);
        textHelper.addTextWatcher(clearButton, rightButton, nicknameEditText);
    }

    /**
     * The cid reaches the callback exactly as typed, without trimming; the watcher already keeps
     * Save disabled while the text has surrounding whitespace.
     */
    private void changeCid(final String cid){
        TrtcLog.info("ProfileEditFragment", "cid: " + cid);

        ProfileManager.getInstance().checkCid(cid, new ProfileManager.CidValidCallback() {
            @Override
            public void onResult(boolean succeed) {
                TrtcLog.info("ProfileEditFragment", "changeCid. onResult. succeed: " + succeed);
                if(succeed == true) {
                    AndroidUtils.hideKeyboard(getActivity());
                    notifyActivityWith(cid);
                } else {
                    setButtonsEnabled(true);
                    AndroidUtils.showMessageDialog(getContext(), com.skt.prod.together.R.string.common_error);
                }
            }
        });
    }
}
