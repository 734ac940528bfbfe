/*
 * Holds the working state of a favorites edit screen as two lists: unselected favorites in display
 * order, and selected favorites. Callers load the unselected list with setFavorites or
 * excludeSelected. selectFavorite and swapFavorites change it and report the new order through the
 * SelectionListener. saveFavorites then hands both lists to ContactDbManager. saveState and
 * restoreState carry both lists through a Bundle as arrays of timestamps, under keys that end with
 * a caller-supplied suffix.
 */
package com.skt.prod.together.activity.FavoriteGroup;

import android.os.Bundle;

import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.trtc.TrtcLog;

import java.util.ArrayList;
import java.util.List;

public class FavoriteGroupEditPresenter {

    /**
     * Unselected favorites in display order. excludeSelected and setFavorites return this same
     * instance, so callers see every later select or swap.
     */
    private final List<FavoriteData> favoriteList = new ArrayList<>();
    /**
     * Favorites moved out of favoriteList by selectFavorite, kept in the order they were selected.
     */
    private final List<FavoriteData> selectedFavoriteList = new ArrayList<>();
    private SelectionListener selectionListener;

    /**
     * Copies the input, then drops every entry whose name matches a selected favorite's name. The
     * loop walks the input list, so removing items from the copy does not disturb the iteration.
     * Example: input [A, B, C] with B selected returns [A, C].
     */
    public List<FavoriteData> excludeSelected(List<FavoriteData> favoriteList) {
        this.favoriteList.clear();
        this.favoriteList.addAll(favoriteList);
        for (final FavoriteData favorite : favoriteList) {
            for (final FavoriteData selectedFavorite : this.selectedFavoriteList) {
                if (favorite.name.equals(selectedFavorite.name())) {
                    this.favoriteList.remove(favorite);
                }
            }
        }
        return this.favoriteList;
    }

    void selectFavorite(FavoriteData favorite) {
        // Only a favorite currently in favoriteList can be selected. Any other favorite, including
        // one already selected, is ignored and the listener is not called.
        if (this.favoriteList.contains(favorite)) {
            this.favoriteList.remove(favorite);
            selectedFavoriteList.add(favorite);
            if (selectionListener != null) {
                selectionListener.onFavoritesChanged(this.favoriteList);
            }
        }
    }

    public void restoreState(Bundle savedInstanceState, String className) {
        final String TAG = "FavoriteGroupEditPresenterImpl";

        TrtcLog.debug(TAG, "onRestoreInstanceState className " + className);
        if (savedInstanceState != null) {
            // The key is a fixed prefix plus className, so one Bundle can hold state for several
            // screens.
            long[] favoriteIDList = savedInstanceState.getLongArray("SAVE_INSTANCE_KEY_FAVORITE_IDS" + className);
            if (favoriteIDList != null) {
                TrtcLog.debug(TAG, "onRestoreInstanceState favoriteIDList.size() " + favoriteIDList.length);
                // The list is cleared only when the array is present; a missing array leaves the
                // current list unchanged.
                favoriteList.clear();
                for (long favoriteId : favoriteIDList) {
                    // Each saved timestamp is passed to getFavoriteData as an id, and every entry
                    // it returns is appended, so the saved order is kept.
                    this.favoriteList.addAll(SeoroContactDB.getInstance().getFavoriteData(favoriteId));
                    TrtcLog.debug(TAG, "onRestoreInstanceState favoriteId " + favoriteId);
                }
            }

            long[] favoriteSelectedIDList = savedInstanceState.getLongArray("SAVE_INSTANCE_KEY_FAVORITE_SELECTED_IDS" + className);
            if (favoriteSelectedIDList != null) {
                TrtcLog.debug(TAG, "onRestoreInstanceState favoriteSelectedIDList.size() " + favoriteSelectedIDList.length);
                // Restored the same way as the unselected list, under its own key.
                selectedFavoriteList.clear();
                for (long favoriteId : favoriteSelectedIDList) {
                    selectedFavoriteList.addAll(SeoroContactDB.getInstance().getFavoriteData(favoriteId));
                    TrtcLog.debug(TAG, "onRestoreInstanceState favoriteId " + favoriteId);
                }
            }
        }
    }

    public void saveState(Bundle outState, String className) {
        final String TAG = "FavoriteGroupEditPresenterImpl";

        TrtcLog.debug(TAG, "onSaveInstanceState className " + className);

        TrtcLog.debug(TAG, "onSaveInstanceState mFavoriteGroupList.size() " + favoriteList.size());
        long[] favoriteList;
        // An empty list is stored as a null array, which restoreState then skips as if it were
        // absent.
        if (this.favoriteList.size() > 0) {
            favoriteList = new long[this.favoriteList.size()];
            for (int index = 0; index < this.favoriteList.size(); index++) {
                // The timestamp of each favorite is what gets stored as its id.
                favoriteList[index] = this.favoriteList.get(index).timestamp;
                TrtcLog.debug(TAG, "onSaveInstanceState favoriteId " + favoriteList[index]);
            }
            outState.putLongArray("SAVE_INSTANCE_KEY_FAVORITE_IDS" + className, favoriteList);
        } else {
            outState.putLongArray("SAVE_INSTANCE_KEY_FAVORITE_IDS" + className, null);
        }

        TrtcLog.debug(TAG, "onSaveInstanceState mSelectedFavoriteGroupList.size() " + selectedFavoriteList.size());
        long[] favoriteSelectedList;
        if (selectedFavoriteList.size() > 0) {
            favoriteSelectedList = new long[selectedFavoriteList.size()];
            for (int index = 0; index < selectedFavoriteList.size(); index++) {
                favoriteSelectedList[index] = selectedFavoriteList.get(index).timestamp;
                TrtcLog.debug(TAG, "onSaveInstanceState favoriteId " + favoriteSelectedList[index]);
            }
            outState.putLongArray("SAVE_INSTANCE_KEY_FAVORITE_SELECTED_IDS" + className, favoriteSelectedList);
        } else {
            outState.putLongArray("SAVE_INSTANCE_KEY_FAVORITE_SELECTED_IDS" + className, null);
        }
    }

    /**
     * Passes the selected and unselected lists to reorderFavorites and forwards its completion to
     * the listener. The listener is called without a null check, so it must not be null.
     */
    void saveFavorites(final SaveFinishListener listener) {
        final String TAG = "FavoriteGroupEditPresenterImpl";
        ContactDbManager.getInstance().reorderFavorites(selectedFavoriteList, favoriteList, new ContactDbManager.ReorderCallback() {
            @Override
            public void onComplete() {
                TrtcLog.debug(TAG, "onSaveFinishFavorite ");
                listener.onSaveFinished();
            }
        });
    }

    List<FavoriteData> setFavorites(List<FavoriteData> favoriteNoInitList) {
        final String TAG = "FavoriteGroupEditPresenterImpl";

        // Null input means a restore is in progress, so the list rebuilt from the Bundle is kept.
        if (favoriteNoInitList == null) { //Restore시 무시함.
            TrtcLog.debug(TAG, "setFavoriteGroupList Restore시 무시함 ");
        } else {
            this.favoriteList.clear();
            this.favoriteList.addAll(favoriteNoInitList);
        }

        TrtcLog.debug(TAG, "Load mGroupContacts - size :" + this.favoriteList.size());

        return this.favoriteList;
    }

    void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Swaps two positions by rebuilding the list. Example: with [A, B, C, D], from 3 and to 1 give
     * pos1 = 1 and pos2 = 3, and the result is [A, D, C, B]. If either index is at or past the
     * size, the list stays unchanged and no notification is sent. If from equals to, the order
     * stays the same but the listener is still notified.
     */
    void swapFavorites(int from, int to) {
        final int size = favoriteList.size();
        final int pos1 = Math.min(from, to);
        final int pos2 = Math.max(from, to);
        if (from < size && to < size) {
            final List<FavoriteData> swapFavorites = new ArrayList<>();
            for (int position = 0; position < size; position++) {
                if (position == pos1) {
                    swapFavorites.add(favoriteList.get(pos2));
                } else if (position == pos2) {
                    swapFavorites.add(favoriteList.get(pos1));
                } else {
                    swapFavorites.add(favoriteList.get(position));
                }
            }
            favoriteList.clear();
            favoriteList.addAll(swapFavorites);

            if (selectionListener != null) {
                selectionListener.onFavoritesChanged(favoriteList);
            }
        }
    }

    /**
     * Receives favoriteList itself after each select or swap.
     */
    interface SelectionListener {
        void onFavoritesChanged(List<FavoriteData> favoriteList);
    }

    interface SaveFinishListener {
        void onSaveFinished();
    }
}
