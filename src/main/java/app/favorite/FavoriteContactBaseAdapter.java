/*
 * Keeps the contact rows shared by the favorite-group list adapters; setItems replaces them all on
 * the main thread and then redraws.
 */
package app.favorite;

import android.widget.BaseAdapter;

import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.List;

public abstract class FavoriteContactBaseAdapter extends BaseAdapter {

    List<ContactEntry> items = new ArrayList<>();

    public void setItems(final List<ContactEntry> items) {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first makes each call a replacement, never an append.
                FavoriteContactBaseAdapter.this.items.clear();
                FavoriteContactBaseAdapter.this.items.addAll(items);
                notifyDataSetChanged();
            }
        });
    }

}
