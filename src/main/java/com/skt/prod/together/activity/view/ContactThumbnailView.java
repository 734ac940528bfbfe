/*
 * Draws a contact item as one to four profile thumbnails. The layout is chosen from the item's
 * type code. Type 4 gets a single 40dp image with a host badge. Types 1 and 7 are laid out by the
 * size of the item's contact list and fill a thumbnail for each entry. Type 19 is treated as a
 * ContactGroup: it is laid out by memberCount and uses default images for slots with no contact
 * loaded. Each call to setContactData first resets visibility, so the view can be rebound with a
 * different item.
 */
package com.skt.prod.together.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.ContactGroup;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.ProfileImages;
import com.skt.trtc.utils.CommonUtils;

import java.util.List;

public class ContactThumbnailView extends FrameLayout {
    private BaseContactItem contactData;
    private ImageView thumbnail1;
    private ImageView thumbnail2;
    private ImageView thumbnail3;
    private ImageView thumbnail4;
    private ImageView hostImage;

    public ContactThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void showSingleThumbnail() {
        thumbnail1.setVisibility(View.VISIBLE);
        thumbnail2.setVisibility(View.GONE);
        thumbnail3.setVisibility(View.GONE);
        thumbnail4.setVisibility(View.GONE);
    }

    private void initViews() {
        LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        // Inflated without attaching and then added, so the layout becomes the single child of
        // this FrameLayout.
        View view = inflater.inflate(R.layout.contact_thumbnail_view , this , false);
        addView(view);
        thumbnail1 = findViewById(R.id.contact_thumb_nails1);
        thumbnail2 = findViewById(R.id.contact_thumb_nails2);
        thumbnail3 = findViewById(R.id.contact_thumb_nails3);
        thumbnail4 = findViewById(R.id.contact_thumb_nails4);
        hostImage = findViewById(R.id.imageViewHost);
    }

    private void bindHostContact() {
        // Only valid for type 4, where contactData is cast to ContactEntry.
        ProfileImages.setContactImage(thumbnail1, (ContactEntry)contactData);
        ProfileImages.setHostBadge(hostImage, ((ContactEntry)contactData).uniqueKey);
    }

    private void bindThumbnails(List<ContactEntry> data) {
        // A null or empty list hides the whole view.
        if(data == null || data.size() == 0) {
            setVisibility(View.GONE);
            return;
        }

        // Binds at most the first four entries; slot visibility is set separately by
        // layoutByCount.
        ProfileImages.setContactImage(thumbnail1, data.get(0));
        if(data.size() > 1) {
            ProfileImages.setContactImage(thumbnail2, data.get(1));
        }

        if(data.size() > 2) {
            ProfileImages.setContactImage(thumbnail3, data.get(2));
        }

        if(data.size() > 3) {
            ProfileImages.setContactImage(thumbnail4, data.get(3));
        }

    }

    /**
     * 그룹 썸네일만 해당된다..
     */
    private void bindGroupContact() {
        // Callers reach this only for type 19; for any other type it reports through
        // CommonUtils.assertCondition(false) before the ContactGroup cast.
        if(contactData.getType() != 19)
            CommonUtils.assertCondition(false);
        
        Context c = getContext();
        ContactGroup group = (ContactGroup) contactData;
        // memberCount can differ from the loaded contacts list. For example, count 3 with two
        // contacts loaded gives two contact images and a default image in slot three.
        int count = group.memberCount();
        List<ContactEntry> list = group.contacts;

        layoutByCount(c, count);

        // Each slot shows a contact image only when both the count and the loaded list reach it;
        // otherwise it shows the default image, even for slots that layoutByCount leaves hidden.
        if(count > 0 && list.size() > 0) {
            ProfileImages.setContactImage(thumbnail1, list.get(0));
        }else{
            ProfileImages.setDefaultImage(thumbnail1);
        }

        if(count > 1 && list.size() > 1) {
            ProfileImages.setContactImage(thumbnail2, list.get(1));
        }
        else {
            ProfileImages.setDefaultImage(thumbnail2);
        }

        if(count > 2 && list.size() > 2) {
            ProfileImages.setContactImage(thumbnail3, list.get(2));
        }
        else {
            ProfileImages.setDefaultImage(thumbnail3);
        }

        if(count > 3 && list.size() > 3) {
            ProfileImages.setContactImage(thumbnail4, list.get(3));
        }
        else {
            ProfileImages.setDefaultImage(thumbnail4);
        }
    }

    private void setThumbnailSize(int dimension) {
        LayoutParams params;
        if(thumbnail1.getLayoutParams() == null) {
            params = new LayoutParams(dimension, dimension);
        }
        else {
            // The cast to FrameLayout.LayoutParams assumes the thumbnail's parent in the inflated
            // layout is a FrameLayout.
            params = (LayoutParams)thumbnail1.getLayoutParams();
            params.width = dimension;
            params.height = dimension;
        }
        // Clears any margins left by a previous multi-thumbnail layout.
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        thumbnail1.setLayoutParams(params);
    }

    private void setThumbnailSquare(ImageView imageView, int width) {
        setThumbnailLayout(imageView, width, 0, 0, 0, 0);
    }

    private void setThumbnailLayout(ImageView imageView, int dimension, int left, int top, int right, int bottom) {
        LayoutParams params;
        if(imageView.getLayoutParams() == null) {
            params = new LayoutParams(dimension, dimension);
        }
        else {
            params = (LayoutParams)imageView.getLayoutParams();
            params.width = dimension;
            params.height = dimension;
        }
        params.leftMargin = left;
        params.topMargin = top;
        params.rightMargin = right;
        params.bottomMargin = bottom;
        imageView.setLayoutParams(params);
    }

    /**
     * Sizes and offsets the thumbnails and makes the extra slots visible; a negative count changes
     * nothing.
     */
    private void layoutByCount(Context c, int count) {
        // Zero members hides the view entirely.
        if(count == 0) {
            setVisibility(GONE);

        } else if( count == 1) {
            int dimension = AndroidUtils.dpToPx(getContext(), 40f);
            setThumbnailSize(dimension);

        } else if(count == 2) {
            int dimen = AndroidUtils.dpToPx(c, 14f);
            int dimen2 = AndroidUtils.dpToPx(getContext(), 26f);
            setThumbnailLayout(thumbnail1, dimen2, 0, 0, 0, 0);
            // Two 26dp images; the second is pushed down 14dp by its top margin.
            setThumbnailLayout(thumbnail2, dimen2, 0, dimen, 0, 0);
            thumbnail2.setVisibility(VISIBLE);

        } else if(count == 3) {
            int dimen = AndroidUtils.dpToPx(c, 9f);
            int dimen2 = AndroidUtils.dpToPx(c, 18f);
            int dimen3 = AndroidUtils.dpToPx(getContext(), 22f);
            // Three 22dp images: the first is moved 9dp from the left, the second gets 18dp top
            // and right margins, and the third gets an 18dp left margin.
            setThumbnailLayout(thumbnail1, dimen3, dimen,  0, 0, 0);
            setThumbnailLayout(thumbnail2, dimen3, 0, dimen2, dimen2, 0);
            setThumbnailLayout(thumbnail3, dimen3, dimen2, 0, 0, 0);
            thumbnail2.setVisibility(VISIBLE);
            thumbnail3.setVisibility(VISIBLE);

        } else if(count >= 4) {
            // Four or more share a 22dp size with zero margins, so their positions come from the
            // inflated layout.
            int dimension = AndroidUtils.dpToPx(getContext(), 22f);
            setThumbnailSquare(thumbnail1, dimension);
            setThumbnailSquare(thumbnail2, dimension);
            setThumbnailSquare(thumbnail3, dimension);
            setThumbnailSquare(thumbnail4, dimension);
            thumbnail2.setVisibility(VISIBLE);
            thumbnail3.setVisibility(VISIBLE);
            thumbnail4.setVisibility(VISIBLE);
        }
    }

    public void setContactData(BaseContactItem contactEntry) {
        this.contactData = contactEntry;
        // Resets state from any earlier bind: a previous empty group may have hidden the view, or
        // a previous multi-image layout may have shown extra slots.
        setVisibility(VISIBLE);
        showSingleThumbnail();

        // 4:개인연락처
        if(contactEntry.getType() == 4) {
            int dimension = AndroidUtils.dpToPx(getContext(), 40f);
            setThumbnailSize(dimension);

            bindHostContact();
            // 1, 7: 연락처 목록
        } else if(contactEntry.getType() == 1 || contactEntry.getType() == 7) {
            // Types 1 and 7 use the base item's contacts list both for the layout count and for
            // binding.
            layoutByCount(getContext(), this.contactData.contacts.size());
            bindThumbnails(this.contactData.contacts);

            // 그룹
        } else if(this.contactData.getType() == 19) {
            bindGroupContact();
        }
    }

}
