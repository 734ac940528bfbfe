/*
 * Shows a dialog for editing a small group's name: the constructor finds the name field and a
 * clear button in the inflated layout, callers seed the field through the append methods and read
 * it back with getGroupName, and a text watcher enables the third button only while the trimmed
 * name is long enough.
 */
package com.skt.prod.together.group.smallgroup;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.SmallGroupManager;

public class ChangeGroupNameDialog extends AlertDialogHelper {

    private EditText nameEditText = null;
    private ImageView clearButton = null;

    @Override
    protected int getLayoutResId() {
        return R.layout.smallgroup_changename_dialog;
    }

    public ChangeGroupNameDialog(Context context) {
        super(context);

        // contentView is read straight after super(context), so the superclass constructor must
        // already have inflated the layout; the textWatcher field initializer has also run by now,
        // since Java runs field initializers right after the super call.
        nameEditText = (EditText) contentView.findViewById(R.id.et_group_name);
        nameEditText.addTextChangedListener(this.textWatcher);

        clearButton = (ImageView) contentView.findViewById(R.id.btn_groupn_name_clear);
        clearButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {

                // Clearing the text fires the watcher, which disables the third button because an
                // empty name is shorter than two characters.
                nameEditText.getText().clear();
            }
        });
    }

    public void appendSubGroupName(SmallGroupDataManager.SubGroup subGroup) {
        // Appends rather than replaces, so a field that already holds text gets the two names
        // joined.
        nameEditText.getText().append(subGroup.name);
    }

    public void appendUserName(SmallGroupManager.SubGroup subGroup) {
        nameEditText.getText().append(subGroup.name);
    }

    public String getGroupName() {
        return nameEditText.getText().toString();
    }

    // Enables the third button only when the name has at least two non-blank characters
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button is disabled first and enabled again only when the check passes, so every
            // other case ends disabled; for example " a " trims to length 1 and stays off, while
            // "ab" turns it on.
            if(buttonLayout != null && buttonLayout.getChildAt(2) != null) {
                buttonLayout.getChildAt(2).setEnabled(false);

                if (s != null) {
                    String str = s.toString().trim();

                    if (str != null && str.trim().length() >= 2) {
                        buttonLayout.getChildAt(2).setEnabled(true);
                    }
                }
            }
        }
    };
}
