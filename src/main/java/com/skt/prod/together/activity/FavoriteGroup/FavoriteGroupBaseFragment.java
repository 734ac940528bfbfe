/*
 * Shared base for the fragments that list favorite groups. It inflates the layout the subclass
 * puts in layoutResId, wires the create-group row, and keeps the list in step with
 * ContactDbManager through a listener that onCreateView registers and onDestroyView removes. On a
 * favorites change or on initialization, reloadGroups reads the favorite contacts and passes them
 * through presenter.setFavorites. It then hands the result to the subclass's showGroups. Presenter
 * state is saved and restored under the concrete class's simple name.
 */
package com.skt.prod.together.activity.FavoriteGroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.base.activity.BaseFragmentActivity;
import app.favorite.FavoriteGroupCreateFragment;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;

import java.util.List;

public abstract class FavoriteGroupBaseFragment extends BaseFragment {

    ListView listView;
    FavoriteGroupEditPresenter presenter = new FavoriteGroupEditPresenter();
    /**
     * A subclass must set this before onCreateView, because the view is inflated from it there;
     * FavoriteGroupEditFragment sets it in onCreate before calling super.
     */
    int layoutResId;

    /**
     * Only favorites changes and initialization trigger a reload; group, contact and history
     * notifications are ignored.
     */
    private final ContactDbManager.ContactChangeListener dataListener = new ContactDbManager.ContactChangeListener() {
        @Override
        public void onGroupsChanged() {

        }

        @Override
        public void onContactsChanged() {

        }

        @Override
        public void onHistoryChanged() {

        }

        @Override
        public void onFavoritesChanged() {
            reloadGroups();
        }

        @Override
        public void onInitialized() {
            reloadGroups();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is the concrete subclass's simple name and restoreState reads with the same
        // expression, so both must stay in step.
        presenter.saveState(outState, getClass().getSimpleName());
    }

    @Override
    protected void initView() {
        super.initView();
        listView = (ListView) rootView.findViewById(R.id.favorite_group_list);
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_create_favorite_group);
        layout.setOnClickListener(addGroupListener);

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        presenter.restoreState(savedInstanceState, getClass().getSimpleName());
    }

    View.OnClickListener addGroupListener = new OnClickNoDuplicateListener() {
        @Override
        public void onSingleClick(View view) {

            BaseFragmentActivity.addStatic(getActivity(), new FavoriteGroupCreateFragment());
        }
    };

    @Override
    public void initViews() {
        setTitleText(getString(R.string.favorite_management));
    }

    @Override
    public void onClick2(View view) {
        notifyActivity();
    }

    @Override
    public void setupListeners() {
    }

    /**
     * Receives the list built by reloadGroups, which can run from the data listener as well as
     * from onCreateView.
     */
    abstract void showGroups(List<FavoriteData> groups);

    /**
     * Subclasses may override this; FavoriteGroupEditFragment does, so it can avoid re-reading the
     * database.
     */
    protected void reloadGroups() {
        List<FavoriteData> favorites = ContactDbManager.getInstance().getFavoriteContacts();
        List<FavoriteData> groups = presenter.setFavorites(favorites);
        showGroups(groups);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(layoutResId, container, false);
        setContentViewView(rootView);
        // The listener is registered before isInitialized is checked, so an initialization that
        // finishes between the two calls still reaches onInitialized. If the manager is already
        // initialized, the list is loaded now, since onInitialized may already have fired.
        ContactDbManager.getInstance().addListener(dataListener);
        if (ContactDbManager.getInstance().isInitialized()) {
            reloadGroups();
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the addListener in onCreateView, so a destroyed view is no longer reloaded
        // and a recreated view does not register twice.
        ContactDbManager.getInstance().removeListener(dataListener);
        super.onDestroyView();
    }
}
