/*
 * Wraps a single-line text field and a clear button, which are inflated into this layout once
 * inflation finishes; the button shows only while the field holds text. Text change callbacks
 * first update the button and are then passed on to one optional external watcher. Most setters
 * forward straight to the inner field, so they work only after onFinishInflate has built it.
 */
package com.skt.prod.together.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;

import java.lang.reflect.Field;

public class EditTextWithClearButton extends LinearLayout {

    private EditText inputEditText;
    /**
     * Holds one watcher; setting another replaces it, and null stops the forwarding.
     */
    private TextWatcher externalTextWatcher;

    public EditTextWithClearButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setupViews(Context context) {
        // Inflated without attaching and then added, so the layout's root becomes a single child
        // of this view.
        View rootView = LayoutInflater.from(context).inflate(R.layout.edit_text_with_clear_button, this, false);
        addView(rootView);

        inputEditText = rootView.findViewById(R.id.input_edit_text);
        configureEditText();
        AndroidUtils.fixImeOption(inputEditText);

        final ImageView clearButton = rootView.findViewById(R.id.btn_clear_text);
        clearButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // Setting empty text runs afterTextChanged below, which hides the button and
                // notifies the external watcher.
                inputEditText.setText("");
            }
        });
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (externalTextWatcher != null) {
                    externalTextWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (externalTextWatcher != null) {
                    externalTextWatcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button keeps its inflated visibility until the first text change.
                if (s != null) {
                    if (s.toString().length() > 0) {
                        clearButton.setVisibility(VISIBLE);
                    } else {
                        clearButton.setVisibility(GONE);
                    }
                }
                // Called after the button update, so the external watcher already sees the current
                // button state.
                if (externalTextWatcher != null) {
                    externalTextWatcher.afterTextChanged(s);
                }
            }
        });

    }

    private void configureEditText() {
        inputEditText.setSingleLine();
        setTextColor(Color.parseColor("#4d4d4d"));
        setInputTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // Goes through the override below, so the background lands on the inner field and not on
        // this layout.
        setBackgroundResource(R.drawable.edit_text_default_selector);
        setTextCursorDrawable(R.drawable.edit_text_default_cursor);
    }

    public void setTextChangedListener(TextWatcher listener) {
        externalTextWatcher = listener;
    }

    public void setInputTextSize(int unit, float size) {
        inputEditText.setTextSize(unit, size);
    }

    public EditText getEditText() {
        return inputEditText;
    }

    public Editable getText() {
        return inputEditText.getText();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews(getContext());
    }

    @Override
    public void setBackgroundResource(int resId) {
        inputEditText.setBackgroundResource(resId);
    }

    public void setHint(int resId) {
        inputEditText.setHint(resId);
    }

    public void setImeOptions(int imeOptions) {
        inputEditText.setImeOptions(imeOptions);
    }

    public void setText(int resId) {
        inputEditText.setText(resId);

    }

    public void setText(CharSequence text) {
        inputEditText.setText(text);
    }

    public void setTextColor(int color) {
        inputEditText.setTextColor(color);
    }

    public void setTextCursorDrawable(int drawableRes) {
        // Android 10 and later expose the cursor resource through a public method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            inputEditText.setTextCursorDrawable(drawableRes);
            return;
        }

        // Older releases get the resource written into TextView's private cursor field; if the
        // field is missing or inaccessible, the default cursor stays.
        try {
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(inputEditText, drawableRes);
        } catch (Exception e) {
            // Do nothing!!!
        }
    }
}
