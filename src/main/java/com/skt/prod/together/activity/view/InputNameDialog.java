/*
 * Shows a name-entry dialog on top of AlertDialogHelper, using a layout that adds an EditText. The
 * dialog cannot be cancelled by touch or back, and autoDismiss is off, so only the two buttons
 * close it, each calling dismiss() itself. After a 10 ms delay on the main thread, the last
 * confirmed name is filled in from private SharedPreferences and the keyboard is shown. Done stays
 * disabled until the trimmed text has at least two characters. Done saves the trimmed name and
 * passes it to the callback.
 */
package com.skt.prod.together.activity.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.utils.ThreadUtils2;

/**
 * 이름 입력 창을 만드는 클래스.<br>
 * AlertDialog활용.
 */
public class InputNameDialog extends AlertDialogHelper {

    private final Context context;
    /**
     * Must be set before either button is pressed; both button handlers call it without a check.
     */
    private InputNameCallback callback;
    private final EditText nameEdit;
    private final SharedPreferences prefs;

    public void setCallback(InputNameCallback callback) {
        this.callback = callback;
    }

    public InputNameDialog(Context context) {
        super(context);

        this.context = context;
        prefs = context.getSharedPreferences("AlertDialogInputName", Context.MODE_PRIVATE);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // The button handlers below call dismiss() themselves, so the wrapper must not dismiss
        // again.
        setAutoDismiss(false);

        // contentView was already inflated by the superclass constructor from this class's
        // getLayoutResId.
        nameEdit = (EditText) contentView.findViewById(R.id.editText);
        nameEdit.setFilters(AndroidUtils.createNameInputFilters());

        // 잠시 후 저장된 이름을 채우고 키보드를 띄운다.
        ThreadUtils2.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                String name = prefs.getString("savedName", null);
                if (!TextUtils.isEmpty(name)) {
                    nameEdit.setText(name);
                    // Places the cursor after the restored text.
                    nameEdit.setSelection(nameEdit.getText().length());
                }
                AndroidUtils.showSoftInput(context, nameEdit);
            }
        }, 10);

        // 버튼 등록
        addButtonByResId(R.string.common_dialog_cancel, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                callback.onCancel();
                dismiss();
            }
        });
        final TextView doneButton = addButtonByResId(R.string.common_dialog_done, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                final String name = nameEdit.getText().toString().trim();
                // The trimmed name is saved before the callback runs, and is offered again the
                // next time the dialog opens.
                prefs.edit().putString("savedName", name).apply();
                callback.onConfirm(name);
                dismiss();
            }
        });
        // Starts disabled; setting a saved name through setText fires the watcher below and can
        // enable it.
        doneButton.setEnabled(false);

        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null)
                    return;
                String trimmed = s.toString().trim();
                // Example: "  a " trims to "a" and keeps Done disabled, while " ab" enables it.
                doneButton.setEnabled(trimmed != null && trimmed.length() >= 2);
            }
        });

    }

    @Override
    public void dismiss() {
        // Overrides the helper's dismiss, so every way of closing the dialog hides the keyboard
        // first.
        AndroidUtils.hideInputMethod(context, this.nameEdit);
        super.dismiss();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.alert_dialog_input_name;
    }

    public static interface InputNameCallback {
        void onConfirm(String input);

        void onCancel();
    }

}
