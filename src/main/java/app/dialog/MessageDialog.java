/*
 * Shows a white, rounded message dialog over a transparent, lightly dimmed window, with a message
 * and up to two text buttons. Callers configure the message and the left button through chained
 * setters before the dialog is first shown, because onCreate copies these fields into the views
 * only once. Each button gets a small listener object that calls back into onLeftClick or
 * onRightClick. Those methods dismiss the dialog first and then run the stored ButtonAction if one
 * was set.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import zalvitia.client.sdk.core.LayoutIds;
import zalvitia.client.ResourceIds;

public class MessageDialog extends Dialog {
    private String message;

    private boolean leftVisible = false;

    private TextView messageText;
    private TextView leftButton;
    private String leftButtonText;

    /**
     * Action run after a button click has already dismissed the dialog; if no action is set, the
     * click only dismisses.
     */
    public interface ButtonAction {
        void run();
    }

    private ButtonAction leftListener;

    private boolean rightVisible = false;

    private TextView rightButton;
    private String rightButtonText;

    private ButtonAction rightListener;

    private View rootView;

    public MessageDialog(Context context) {
        super(context);
    }

    /**
     * Scales density-independent pixels by the screen density and rounds to the nearest pixel; for
     * example 4 dp at density 2.75 gives 11.0, so 11 px.
     */
    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Dismisses before running the action, so the action always runs with this dialog already
     * closed.
     */
    private void handleLeftClick(View v) {
        dismiss();
        if (leftListener != null) {
            leftListener.run();
        }
    }

    private void handleRightClick(View v) {
        dismiss();
        if (rightListener != null) {
            rightListener.run();
        }
    }

    public void onLeftClick(View v) {
        handleLeftClick(v);
    }

    public void onRightClick(View v) {
        handleRightClick(v);
    }

    public MessageDialog setLeftButtonText(String leftButtonText) {
        this.leftButtonText = leftButtonText;
        return this;
    }

    public MessageDialog setLeftVisible(boolean leftVisible) {
        this.leftVisible = leftVisible;
        return this;
    }

    public MessageDialog setLeftListener(ButtonAction leftListener) {
        this.leftListener = leftListener;
        return this;
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Rect displayRectangle = new Rect();
        Window window = getWindow();

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.3f);
        // Reads the visible display area before the content is set; the root view's minimum size
        // below is derived from this rectangle.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        setContentView(LayoutIds.meetusclient_dialog_message);

        int radius = dpToPx(4);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);
        // The array holds an x and a y radius for each of the four corners, so all eight values
        // are equal to give every corner the same 4 dp rounding.
        shape.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        rootView = findViewById(ResourceIds.root_view);
        messageText = findViewById(ResourceIds.message_text);
        leftButton = findViewById(ResourceIds.left_message_button);
        rightButton = findViewById(ResourceIds.right_message_button);

        // The root view is at least 80% of the visible width and 20% of the visible height; a 1080
        // by 2200 frame gives minimums of 864 and 440 px.
        rootView.setMinimumWidth((int) (displayRectangle.width() * 0.8f));
        rootView.setMinimumHeight((int) (displayRectangle.height() * 0.2f));
        rootView.setBackground(shape);

        // The fields are read only here, so setters called after the dialog has been created do
        // not change what is shown.
        messageText.setText(message);

        if (leftVisible) {
            leftButton.setVisibility(View.VISIBLE);
        } else {
            leftButton.setVisibility(View.GONE);
        }

        leftButton.setText(leftButtonText);
        // The listener holds this dialog and routes the click to onLeftClick, which performs the
        // dismiss-then-run sequence.
        leftButton.setOnClickListener(new LeftClickListener(this));

        if (rightVisible) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }

        rightButton.setText(rightButtonText);
        rightButton.setOnClickListener(new RightClickListener(this));

        // Back presses and touches outside the window do not close the dialog; it closes through a
        // button or an explicit dismiss.
        setCancelable(false);
    }
}
