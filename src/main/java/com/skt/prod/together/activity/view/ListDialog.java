/*
 * Shows a full-width dialog at the bottom of the screen that lists tappable items, with an
 * optional title and message line. Each add method first puts in a 1dp divider unless the list is
 * empty, then appends the item. Clicks go through ItemClickListener, which dismisses the dialog
 * and stamps the clicked view with the dialog's tag. Only then does it call the caller's listener.
 * getLayoutId supplies the layout when the dialog is built.
 */
package com.skt.prod.together.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;

public class ListDialog extends Dialog {

    ScrollView scrollView;
    LinearLayout titleContainer;
    TextView titleText;
    TextView messageText;

    /** 버튼 리스트 */
    LinearLayout buttonsLayout;
    Object tag;

    public ListDialog(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Calls the overridable getLayoutId. Any layout it returns must hold every id looked up
        // below.
        setContentView(getLayoutId());
        titleContainer = (LinearLayout) findViewById(R.id.title_text_container);
        titleText = (TextView) findViewById(R.id.title_text);
        messageText = (TextView) findViewById(R.id.text_message);
        scrollView = (ScrollView) findViewById(R.id.layout_scroll);
        buttonsLayout = (LinearLayout)findViewById(R.id.layout_buttons);
        setWindowLayout();
    }

    private void setWindowLayout() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Anchors the window to the bottom edge with full width and a height that fits its
        // content.
        params.gravity= Gravity.BOTTOM;
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    protected void addDivider() {
        // Only items after the first get a divider above them. For example, three items give item,
        // divider, item, divider, item.
        if (buttonsLayout.getChildCount() != 0) {
            LinearLayout divider = new LinearLayout(getContext());
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPx(getContext(), 1)));
            divider.setBackgroundColor(getContext().getResources().getColor(R.color.list_divider_color));
            buttonsLayout.addView(divider);
        }
    }

    public void addItem(int stringId, int colorId, final OnClickNoDuplicateListener onClickNoDuplicateListener) {
        addConfiguredItem(stringId, colorId, true, onClickNoDuplicateListener);
    }

    public void addConfiguredItem(int stringId, int colorId, boolean usable, final OnClickNoDuplicateListener onClickNoDuplicateListener) {
        addDivider();
        View item = LayoutInflater.from(getContext()).inflate(R.layout.list_dialog_item, null);
        TextView textView = (TextView) item;
        textView.setText(getContext().getString(stringId));
        textView.setHeight(AndroidUtils.dpToPx(getContext(), 56));

        // An unusable item ignores the given color and always gets the dimmed color.
        if (!usable) {
            colorId = R.color.common_start_txt_dimmed_color;
        }
        // Only positive ids set a color. The -1 passed by addTextItem and addOptionalItem keeps
        // the layout's text color.
        if (colorId > 0) {
            textView.setTextColor(getContext().getResources().getColor(colorId));
        }

        // Unusable items, or items without a listener, are shown but get no click handler.
        if (onClickNoDuplicateListener != null && usable) {
            textView.setOnClickListener(new ItemClickListener(onClickNoDuplicateListener));
        }
        buttonsLayout.addView(item);
    }

    public void addTextItem(int stringId, final OnClickNoDuplicateListener onClickNoDuplicateListener) {
        addConfiguredItem(stringId, -1, true, onClickNoDuplicateListener);
    }

    public void addOptionalItem(int stringId, boolean usable, final OnClickNoDuplicateListener onClickNoDuplicateListener) {
        if (usable) {
            // Usable optional items take the layout's color. Unusable ones are dimmed and get no
            // click handler.
            addConfiguredItem(stringId, -1, true, onClickNoDuplicateListener);
        } else {
            addConfiguredItem(stringId, R.color.common_start_txt_dimmed_color, false, null);
        }
    }

    public void addViewItem(final View item, boolean enable, final OnClickNoDuplicateListener onClickNoDuplicateListener) {
        addDivider();
        // The caller's view is added as it is, with no height or color set. A click handler is
        // attached only when it is enabled and a listener is given.
        if (onClickNoDuplicateListener != null && enable) {
            item.setOnClickListener(new ItemClickListener(onClickNoDuplicateListener));
        }
        buttonsLayout.addView(item);
    }

    class ItemClickListener implements View.OnClickListener {
        OnClickNoDuplicateListener onClickNoDuplicateListener;

        public ItemClickListener(OnClickNoDuplicateListener onClickNoDuplicateListener) {
            this.onClickNoDuplicateListener = onClickNoDuplicateListener;
        }

        @Override
        public void onClick(View v) {
            // The dialog is dismissed before the listener runs, so a listener that opens another
            // dialog does not find this one still showing.
            ListDialog.this.dismiss();
            // The clicked view carries the dialog's tag, which lets the listener read context from
            // v.getTag().
            v.setTag(ListDialog.this.getTag());
            if (onClickNoDuplicateListener != null) {
                onClickNoDuplicateListener.onClick(v);
            }
        }
    }

    protected int getLayoutId() {
        return R.layout.list_dialog;
    }

    public Object getTag() {
        return tag;
    }

    public void setMessageAction(int stringId, final OnClickNoDuplicateListener onClickNoDuplicateListener) {
        messageText.setText(getContext().getString(stringId));
        // A null listener still gives a message that dismisses the dialog when clicked, because
        // ItemClickListener checks for null.
        messageText.setOnClickListener(new ItemClickListener(onClickNoDuplicateListener));
    }

    public void setTitleResource(int stringId) {
        setTitleText(getContext().getString(stringId));
    }

    /**
     * The window has no title bar, so a title set the Dialog way goes to the dialog's own title.
     */
    @Override
    public void setTitle(int titleId) {
        setTitleResource(titleId);
    }

    public void setTitleText(String titleText) {
        // The title container is made visible only when a title is set.
        titleContainer.setVisibility(View.VISIBLE);
        this.titleText.setText(titleText);
    }
}
