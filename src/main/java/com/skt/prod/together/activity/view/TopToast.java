/*
 * Shows a custom Toast at the top centre of the screen with a thumbnail set by
 * ProfileImages.setNumberImage from an address and a line of text. showTopToast builds, fills and
 * shows one in a single call.
 */
package com.skt.prod.together.activity.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.skt.prod.together.R;
import com.skt.prod.together.utils.ProfileImages;

public class TopToast {
    private Toast toast;

    private TextView messageView;
    private ImageView thumbnail;

    public TopToast(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();

        toast = new Toast(activity);
        // Inflated with no parent, so the layout root's own layout parameters are not applied.
        View layout = inflater.inflate(R.layout.top_toast, null);

        thumbnail = layout.findViewById(R.id.imageViewThumbNail);
        messageView = layout.findViewById(R.id.text_top_toast_name);

        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setView(layout);
    }

    /**
     * A null activity is ignored silently; duration goes straight to Toast.setDuration.
     */
    public static void showTopToast(Activity activity, String address, String message, int duration) {
        if (activity == null)
            return;

        TopToast toast = new TopToast(activity);
        toast.setDuration(duration);
        toast.setContent(address, message);
        toast.display();
    }

    private void setContent(String address, String text) {
        ProfileImages.setNumberImage(thumbnail, address);
        messageView.setText(text);
    }

    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    public void display() {
        toast.show();
    }
}
