/*
 * One row of the contact list: a title row when viewType is 0, otherwise a contact row with
 * disabled and selected flags. assignPositions marks where each row sits in its group, and
 * applyBackground turns that position and those flags into background and cover drawables.
 */
package app.contact.list;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.RequestCallManager;

import java.util.ArrayList;

public class ListItem {
    public String title;
    public BaseContactItem contact;
    public boolean disabled;
    public boolean selected;
    public int viewType;
    /**
     * Defaults to MIDDLE, so assignPositions only has to mark the ends.
     */
    public ItemPosition position = ItemPosition.MIDDLE;
    public RequestCallManager.CallStatus callStatus;
    public Participant callInfo;

    public ListItem(int viewType) {
        this.viewType = viewType;
    }

    /**
     * rootLayout gets the drawable for the row's position. A non-null coverView is shown only for
     * disabled or selected rows and gets the matching inactive drawable; a null coverView skips
     * the cover entirely.
     */
    public static void applyBackground(Context context, View rootLayout, View coverView, ListItem listItem) {
        switch (listItem.position) {
            case SINGLE:
                rootLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.img_groupcall_module_list_single));
                break;
            case TOP:
                rootLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.img_groupcall_module_list_top));
                break;
            case MIDDLE:
                rootLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.img_groupcall_module_list_middle));
                break;
            case BOTTOM:
                rootLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.img_groupcall_module_list_bottom));
                break;
        }
        if (coverView != null) {
            boolean showCover = listItem.disabled || listItem.selected;
            coverView.setVisibility(showCover ? View.VISIBLE : View.GONE);
            if (showCover) {
                switch (listItem.position) {
                    case SINGLE:
                        coverView.setBackground(ContextCompat.getDrawable(context, R.drawable.img_groupcall_module_list_single_inactive));
                        break;
                    case TOP:
                        coverView.setBackground(ContextCompat.getDrawable(context, R.drawable.img_groupcall_module_list_top_inactive));
                        break;
                    case MIDDLE:
                        coverView.setBackground(ContextCompat.getDrawable(context, R.drawable.img_groupcall_module_list_middle_inactive));
                        break;
                    case BOTTOM:
                        coverView.setBackground(ContextCompat.getDrawable(context, R.drawable.img_groupcall_module_list_bottom_inactive));
                        break;
                }
            }
        }
    }

    /**
     * Only the ends are set: three items become TOP, the default MIDDLE, and BOTTOM; one item
     * becomes SINGLE; an empty list is left alone. Interior items keep whatever position they
     * already had.
     */
    public static void assignPositions(ArrayList<ListItem> items) {
        if (items.size() == 0) {
            return;
        }
        if (items.size() == 1) {
            items.get(0).position = ItemPosition.SINGLE;
        } else {
            items.get(0).position = ItemPosition.TOP;
            items.get(items.size() - 1).position = ItemPosition.BOTTOM;
        }
    }

    /**
     * Where a row sits in its grouped block, choosing which rounded background is drawn.
     */
    public enum ItemPosition {
        SINGLE,
        TOP,
        MIDDLE,
        BOTTOM
    }
}
