/*
 * Shares nickname input setup between the profile screens. It prefills the saved cid and installs
 * input filters, wires a clear button, and adds a watcher that drives the clear button's
 * visibility and the submit button's enabled state.
 */
package com.skt.prod.together.activity.Profile;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.skt.prod.together.service.ProfileManager;
import com.skt.prod.together.utils.AndroidUtils;

public class ProfileTextHelper {

    /**
     * A null clear button is skipped. Clearing sets empty text, which the watcher turns into a
     * hidden clear button and a disabled submit.
     */
    void setupClearButton(ImageView clearButton, final EditText input) {
        if(clearButton == null) {
            return;
        }

        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.requestFocus();
                input.setText("");
            }
        });
    }

    void setupInput(EditText input) {
        String cid = ProfileManager.getInstance().getSavedCid();

        AndroidUtils.fixImeOption(input);
        if (cid != null) {
            input.setText(cid);
            input.setSelection(cid.length());
        }
        // The filters are installed after the prefill, so they act only on later input.
        input.setFilters(AndroidUtils.createNameInputFilters());
    }

    void addTextWatcher(ImageView clearButton, final View button, final EditText edit) {
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                // show/hide clear button
                if (e != null) {
                    String str = e.toString();
                    if (clearButton != null) {
                        clearButton.setVisibility(str.length() > 0 ? View.VISIBLE : View.GONE);
                    }

                    // Submit 버튼 활성화
                    String target = str.trim();
                    // Enabled only when the text has no leading or trailing whitespace and at
                    // least two characters: "ab" and "a b" pass, while " ab" and "a" do not.
                    button.setEnabled(target.equals(str) && target.length() >= 2);
                }
            }
        };
        edit.addTextChangedListener(tw);
    }
}
