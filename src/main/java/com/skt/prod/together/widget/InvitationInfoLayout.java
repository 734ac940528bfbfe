/*
 * Shows a meeting's invitation URL, formatted ID and decrypted password read from PcidManager,
 * with buttons to copy the URL to the clipboard or to share the full invitation as text. Views are
 * looked up and filled once inflation finishes. registerListener asks PcidManager to fetch the ID
 * again and refreshes the texts when the fetch completes, whatever its result. On a device that
 * NuguManager reports as Nugu, both buttons are hidden and the URL row shrinks to its content,
 * with the layout centered.
 */
package com.skt.prod.together.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.skt.prod.together.R;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.PcidManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;

public class InvitationInfoLayout extends LinearLayout {

    private View passwordLayout;
    private TextView urlText;
    private TextView idText;
    private TextView passwordText;
    /**
     * Kept from the constructor and used for the clipboard service, the toast and sharing.
     */
    private final Context context;

    public InvitationInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private void setupCopyButton() {
        ImageView copyImageView = findViewById(R.id.imageViewCopyClipBoard);
        copyImageView.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The app name becomes the clip label, and only the URL is copied, not the ID or
                // password.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(getContext().getString(R.string.app_name), PcidManager.getInstance().getUrlString()));
                Toast.makeText(context, R.string.invitation_link_copied_clipboard, Toast.LENGTH_LONG).show();
            }
        });
        if (NuguManager.getInstance().isNuguDevice()) {
            copyImageView.setVisibility(GONE);
        }
    }

    private void setupShareButton() {
        ImageView shareImageView = findViewById(R.id.imageViewShareLink);
        shareImageView.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                // Builds the invited line, the URL, a blank line and then the meeting ID as label
                // and value; a password line follows only when a password is in use.
                String invitationUrlInfo = getContext().getString(R.string.you_are_invited) + "\n" + PcidManager.getInstance().getUrlString() + "\n"
                        + "\n" + getContext().getString(R.string.meeting_id) + ": " + PcidManager.getInstance().getFormattedPcid();
                if (PcidManager.getInstance().usesPassword()) {
                    invitationUrlInfo += "\n" + getContext().getString(R.string.password) + ": " + PcidManager.getInstance().decryptPassword();
                }
                AndroidUtils.shareText(context, null, invitationUrlInfo);
            }
        });
        if (NuguManager.getInstance().isNuguDevice()) {
            shareImageView.setVisibility(GONE);
        }
    }

    private void setupViews() {
        setupCopyButton();
        setupShareButton();

        passwordLayout = findViewById(R.id.layoutIdPassword);
        urlText = findViewById(R.id.textViewInvitationUrl);
        idText = findViewById(R.id.textViewId);
        passwordText = findViewById(R.id.textViewPassword);

        if (NuguManager.getInstance().isNuguDevice()) {
            LinearLayout urlLayout = findViewById(R.id.linearlayoutInvitationUrl);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) urlLayout.getLayoutParams();
            // Dropping the weight and wrapping the width stop the URL row from stretching, so the
            // centered gravity can place it in the middle.
            layoutParams.weight = 0;
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            urlLayout.setLayoutParams(layoutParams);
            setGravity(Gravity.CENTER);
        }

        // Fills the texts with whatever PcidManager holds now, and registerListener refreshes them
        // later.
        updateUrl();
        updateIdAndPassword();
    }

    private void updateIdAndPassword() {
        idText.setText(PcidManager.getInstance().getFormattedPcid());
        passwordText.setText(PcidManager.getInstance().decryptPassword());
    }

    public void hidePassword() {
        // Only hides the row: the password text stays set and is still included in the shared text
        // when in use.
        passwordLayout.setVisibility(View.GONE);
    }

    public void registerListener() {
        PcidManager.getInstance().fetchPcid(new PcidManager.ResultCallback() {
            @Override
            public void onComplete(boolean result, int reason) {
                updateUrl();
                updateIdAndPassword();
            }
        });
    }

    public void updateUrl() {
        // Throws if called before onFinishInflate has found the text view.
        urlText.setText(PcidManager.getInstance().getUrlString());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }
}
