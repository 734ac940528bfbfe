/*
 * Chooses avatar and host-badge drawables for participants and contacts and applies them to image
 * views. Contact and uid lookups funnel into getNumberImageRes, which checks empty or unknown ids,
 * anonymous ids and company accounts before falling back to a colour derived from the uid;
 * setHostBadge reads the active group session instead.
 */
package com.skt.prod.together.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.CommonUtils;

public class ProfileImages {

    /**
     * Contacts whose kind is 4 get the company image without any uid lookup.
     */
    public static int getContactImageRes(ContactEntry contact) {
        return contact.kind == 4 ? R.drawable.img_groupcall_thumb_profile_company :
                                   getNumberImageRes(contact.uniqueKey);
    }

    /**
     * The order of checks matters: the current user is never looked up in the contact database,
     * only other uids are resolved, and a company match on either path skips the colour choice.
     */
    public static int getNumberImageRes(String uid) {
        if (TextUtils.isEmpty(uid) || uid.equalsIgnoreCase("UNKNOWN")) {
            return R.drawable.img_groupcall_thumb_profile_grey;
        } else if (CommonUtils.isAnonymousId(uid)) {
            return R.drawable.img_groupcall_thumb_profile_stranger;
        } else {
            if (AuthManager.isCurrentUser(uid)) {
                if (ZalviTiaClientManager.getInstance().isCorporate()) {
                    return R.drawable.img_groupcall_thumb_profile_company;
                }
            } else {
                ContactEntry contact = ContactDbManager.getInstance().resolveContactByUid(uid);
                if (contact.kind == 4) {
                    return R.drawable.img_groupcall_thumb_profile_company;
                }
            }

            // The colour is picked from the second byte of the uid
            byte[] bytes = uid.getBytes();
            if (bytes.length < 2) {
                return R.drawable.img_groupcall_thumb_profile_grey;
            }

            // Example: a uid whose second byte is '1' (49) gives 49 % 4 = 1, peacock blue. A byte
            // above 127 is negative in Java, so its remainder is zero or negative and lands on
            // grey.
            switch (bytes[1] % 4) {
                case 1: return R.drawable.img_groupcall_thumb_profile_peacock_blue;
                case 2: return R.drawable.img_groupcall_thumb_profile_sky_blue;
                case 3: return R.drawable.img_groupcall_thumb_profile_violet;
                case 0:
                default: return R.drawable.img_groupcall_thumb_profile_grey;
            }
        }
    }

    /**
     * The badge is hidden while there is no active session or its media is paused; otherwise the
     * session's own id gets the host badge and other participants get the co-host badge.
     */
    public static void setHostBadge(ImageView badgeImage, String uid) {
        if (badgeImage == null) {
            return;
        }

        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session == null || session.isMediaPaused()) {
            badgeImage.setVisibility(View.GONE);
            return;
        }

        if (GroupSessionHandler.getInstance().isActiveSessionId(uid)) {
            badgeImage.setImageResource(R.drawable.img_profile_host);
            badgeImage.setVisibility(View.VISIBLE);

        } else if (GroupSessionHandler.getInstance().isParticipantInActiveSession(uid)) {
            badgeImage.setImageResource(R.drawable.img_profile_cohost);
            badgeImage.setVisibility(View.VISIBLE);

        } else {
            badgeImage.setVisibility(View.GONE);
        }
    }

    /**
     * An empty uid resolves to the grey placeholder.
     */
    public static void setDefaultImage(ImageView imageView) {
        if (imageView != null) {
            imageView.setImageResource(getNumberImageRes(""));
        }
    }

    public static void setContactImage(ImageView imageView, ContactEntry contact) {
        if (imageView != null) {
            imageView.setImageResource(getContactImageRes(contact));
        }
    }

    public static void setNumberImage(ImageView imageView, String uid) {
        if (imageView != null) {
            imageView.setImageResource(getNumberImageRes(uid));
        }
    }
}
