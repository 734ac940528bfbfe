/*
 * Shows a centered dialog with a list of selectable rows and a row of equal-width buttons below
 * it. The option rows act as a radio group. A click clears every row's selected state and selects
 * the clicked row. It then enables the second button only when the choice differs from the tag
 * given by setSelectedId or setSelectedTag. Buttons and dividers alternate in buttonsLayout, so
 * index 2 holds the second button, which starts disabled when the dialog shows. A button with a
 * listener receives the selected row, or null, before the dialog closes.
 */
package com.skt.prod.together.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;

import java.util.ArrayList;
import java.util.List;

public class RadioDialog extends Dialog {

    /**
     * 버튼 컨테이너
     */
    private LinearLayout buttonsLayout;

    private LinearLayout radioList;
    /**
     * 타이틀 텍스트
     */
    private TextView titleText;
    /**
     * 타이틀 텍스트 컨테이너
     */
    private LinearLayout titleContainer;

    /**
     * Keeps every option row added, in order, so a click can clear the others and a button can
     * find the selected row.
     */
    private List<View> items = new ArrayList<>();
    /**
     * Holds the initial choice as a string. Row clicks compare against it, so it must be set
     * before a row can be clicked.
     */
    private String selectedTag;

    public RadioDialog(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * 뷰 초기화
     */
    private void initViews(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.radio_dialog);
        titleContainer = findViewById(R.id.title_text_container);
        titleText = findViewById(R.id.title_text);
        radioList = findViewById(R.id.radio_list);
        buttonsLayout = findViewById(R.id.layout_buttons);
        AndroidUtils.getScreenWidthDp(context);
        setWindowLayout();
    }

    private void setWindowLayout() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Centers the window and sizes it to its content. The button row sets the width in
        // practice.
        params.gravity= Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }
    public void addRadioItem(int stringId, OnClickNoDuplicateListener onClickNoDuplicateListener) {
        addButton(getContext().getString(stringId), onClickNoDuplicateListener);
    }

    public void addButton(String text, final OnClickNoDuplicateListener onClickNoDuplicateListener) {
        int childCount = buttonsLayout.getChildCount();
        // 버튼과 구분선이 번갈아 추가되므로 기존 버튼 수를 구해 새 버튼까지 동일한 폭으로 나눈다
        float cellCount = childCount;
        // For example, with no children, (0+1)/2 = 0.5 gives 312dp/1. With one button it gives
        // 156dp each. With button, divider and button (3 children) it gives 2, so 312dp/3 = 104dp
        // each.
        float newCellCount = (cellCount + 1f) / 2;
        int buttonWidth = AndroidUtils.dpToPx(getContext(), 312) / ((int)newCellCount + 1);
        for (int i = 0; i < childCount; i++) {
            View v = buttonsLayout.getChildAt(i);
            // Dividers are LinearLayouts, not TextViews, so only the earlier buttons are resized
            // to the new width.
            if (v instanceof TextView) {
                ((TextView)v).setWidth(buttonWidth);
            }
        }
        if (childCount != 0) {
            LinearLayout divider = new LinearLayout(getContext());
            divider.setLayoutParams(new LinearLayout.LayoutParams(AndroidUtils.dpToPx(getContext(), 1), AndroidUtils.dpToPx(getContext(), 16)));
            divider.setBackgroundColor(getContext().getResources().getColor(R.color.list_divider_color));
            buttonsLayout.addView(divider);
        }
        View item = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_item, null);
        TextView textView = (TextView)item;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setText(text);
        if (onClickNoDuplicateListener != null) {
            // A button with a listener reports the selection and closes the dialog. A button
            // without one only closes it.
            textView.setOnClickListener(new ButtonClickListener(onClickNoDuplicateListener));
        } else {
            textView.setOnClickListener(dismissListener);
        }
        textView.setHeight(AndroidUtils.dpToPx(getContext(), 48));
        textView.setWidth(buttonWidth);

        buttonsLayout.addView(item);

        // Each call replaces the show listener with the same one. When the dialog shows, the
        // second button (index 2, after the first button and a divider) starts disabled.
        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                View v = buttonsLayout.getChildAt(2);
                v.setEnabled(false);
            }
        });
    }

    public void addRadioOption(String label, int groupSize, int tag, boolean isChecked) {
        View item = getLayoutInflater().inflate(R.layout.group_select_dialog_list_item, null);
        // The row's id is set to the tag number. setSelectedId stores the same number as a string,
        // so "" + getId() can be compared with it.
        item.setId(tag);
        TextView groupNameText = (TextView)item.findViewById(R.id.radio_text);
        groupNameText.setText(label);
        TextView groupSizeText = (TextView) item.findViewById(R.id.radio_text_cnt);
        if (groupSize != -1) {
            groupSizeText.setVisibility(View.VISIBLE);
            groupSizeText.setText("(" + groupSize + ")");
        } else {
            groupSizeText.setVisibility(View.GONE);
            groupSizeText.setText("");
        }
        radioList.addView(item);
        items.add(item);
        // A row that starts selected counts as the initial choice only if setSelectedId was also
        // given its tag.
        item.setSelected(isChecked);
        item.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                for (View item : items) {
                    item.setSelected(false);
                }
                v.setSelected(true);
                View view = buttonsLayout.getChildAt(2);
                // For example, after setSelectedId(5), clicking the row with id 5 disables the
                // second button, and clicking any other row enables it.
                view.setEnabled(!selectedTag.equals("" + v.getId()));
            }
        });
    }

    public void addTaggedRadioOption(String label, int groupSize, String tag, boolean isChecked) {
        View item = getLayoutInflater().inflate(R.layout.group_select_dialog_list_item, null);
        // This variant keys rows by a String tag instead of an id, for use with setSelectedTag.
        item.setTag(tag);
        TextView groupNameText = (TextView)item.findViewById(R.id.radio_text);
        groupNameText.setText(label);
        TextView groupSizeText = (TextView) item.findViewById(R.id.radio_text_cnt);
        if (groupSize != -1) {
            groupSizeText.setVisibility(View.VISIBLE);
            groupSizeText.setText("(" + groupSize + ")");
        } else {
            groupSizeText.setVisibility(View.GONE);
            groupSizeText.setText("");
        }
        radioList.addView(item);
        items.add(item);
        item.setSelected(isChecked);
        item.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                for (View item : items) {
                    item.setSelected(false);
                }
                v.setSelected(true);
                View view = buttonsLayout.getChildAt(2);
                // Compares selectedTag with the row's tag object. The second button is enabled
                // only when the clicked row's tag differs from the initial one.
                view.setEnabled(!selectedTag.equals(v.getTag()));
            }
        });
    }

    public void addPlainRadioOption(String label, int tag, boolean isChecked) {
        // Passing -1 as the group size hides the count text.
        addRadioOption(label, -1, tag, isChecked);
    }

    public void setSelectedId(int id) {
        selectedTag = "" + id;
    }

    public void setSelectedTag(String tag) {
        selectedTag = tag;
    }

    /**
     * 버튼 클릭 리스너
     */
    private class ButtonClickListener implements View.OnClickListener {
        /** 콜백 */
        private final View.OnClickListener listener;

        /**
         * 생성자
         * @param listener 클릭 시 호출될 콜백
         */
        ButtonClickListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                View selected = null;
                // The loop keeps the last selected row. If no row is selected, the listener gets
                // null.
                for (View item : items) {
                    if (item.isSelected()) {
                        selected = item;
                    }
                }
                listener.onClick(selected);
            }
            // The dialog is dismissed whether or not a listener was set.
            RadioDialog.this.dismiss();
        }
    }

    /**
     * dismiss 버튼 클릭 콜백
     */
    private final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioDialog.this.dismiss();
        }
    };

    public void setTitleResource(int stringId) {
        // The title container is made visible only when a title is set.
        titleContainer.setVisibility(View.VISIBLE);
        this.titleText.setText(getContext().getString(stringId));
    }
}
