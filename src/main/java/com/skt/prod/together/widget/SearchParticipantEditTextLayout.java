/*
 * Inflates a search field with a search button and a clear button once inflation finishes. It
 * tells one listener to search whenever the text changes, the keyboard's search, done or enter
 * action fires, or the search button is clicked. The listener gets no argument and reads the query
 * through getSearchInput. The clear button shows only while the field holds text.
 */
package com.skt.prod.together.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;

public class SearchParticipantEditTextLayout extends LinearLayout {

    private EditText searchEditText;
    private View clearButton;
    private OnSearchListener searchListener;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit, clearing included, triggers a search, so the listener sees every change
            // as it happens.
            if (s != null) {
                if (s.toString().length() > 0) {
                    clearButton.setVisibility(VISIBLE);
                } else {
                    clearButton.setVisibility(GONE);
                }
                if (searchListener != null) {
                    searchListener.onSearch();
                }
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // && binds tighter than ||, so a key event counts only on the press of Enter, while
            // the search and done actions count whatever the event.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Hide keyboard
                hideKeyboard();
                // Perform search.
                if (searchListener != null) {
                    searchListener.onSearch();
                }
                // Returning true marks the action as handled here.
                return true;
            } else {
                return false;
            }
        }
    };

    public SearchParticipantEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setupViews(Context context) {
        // With no context nothing is inflated and the fields stay null, so getSearchInput returns
        // null and the other methods throw.
        if (context == null) {
            return;
        }

        View rootView = LayoutInflater.from(context).inflate(R.layout.search_participant_edit_text_layout, this, false);
        addView(rootView);

        View searchButton = rootView.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                hideKeyboard();
                if (searchListener != null) {
                    searchListener.onSearch();
                }
            }
        });

        searchEditText = rootView.findViewById(R.id.input_edit_text);
        AndroidUtils.fixImeOption(searchEditText);
        searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setOnEditorActionListener(editorActionListener);

        clearButton = rootView.findViewById(R.id.btn_clear_text);
        clearButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // Empty text fires the watcher, which hides this button and runs a search with
                // empty input.
                searchEditText.setText("");
            }
        });
    }

    public void clearInput() {
        // Like the clear button, this also runs a search through the watcher.
        searchEditText.setText("");
    }

    public void hideKeyboard() {
        AndroidUtils.hideInputMethod(getContext(), searchEditText);
    }

    public String getSearchInput() {
        // Null until the views have been set up.
        if (searchEditText != null && searchEditText.getText() != null) {
            return searchEditText.getText().toString();
        }

        return null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews(getContext());
    }

    public void setSearchParticipantEditTextLayoutListener(OnSearchListener listener) {
        // One listener only; a later call replaces the earlier one.
        this.searchListener = listener;
    }

    public interface OnSearchListener {
        void onSearch();
    }

}
