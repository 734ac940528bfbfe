/*
 * Editing screen for favorite groups. It shows the presenter's list in a FavoriteGroupEditAdapter
 * and enables Save once the presenter reports a change. After the user confirms in a dialog, it
 * shows progress, has the presenter save, then shows a toast and notifies the activity. The
 * presenter's selection listener is set in onCreate and feeds showGroups. reloadGroups takes the
 * presenter's list when isAlreadyCreated is true; otherwise it reads ContactDbManager and filters
 * the result through presenter.excludeSelected. The Save button's enabled state survives
 * recreation through the Bundle.
 */
package com.skt.prod.together.activity.FavoriteGroup;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;

import java.util.ArrayList;
import java.util.List;

public class FavoriteGroupEditFragment extends FavoriteGroupBaseFragment {
    private FavoriteGroupEditAdapter adapter;
    /**
     * The one list handed to the adapter; showGroups refills it in place rather than replacing it.
     */
    private final List<FavoriteData> groups = new ArrayList<>();

    private AlertDialogHelper dialog;
    /**
     * false on a fresh start; restoreState fills it from the Bundle and onInitView applies it to
     * the buttons.
     */
    private boolean saveEnabled = false;
    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog is dismissed before the activity check, so it closes even if the fragment
            // has been detached.
            dialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            showProgressDialog();
            presenter.saveFavorites(new FavoriteGroupEditPresenter.SaveFinishListener() {
                @Override
                public void onSaveFinished() {
                    dismissProgressDialog();
                    TrtcLog.debug("FavoriteGroupEditFragment", "onSaveFinishFavorite ");
                    AndroidUtils.showShortToastRes(getActivity(), R.string.favoirte_contact_edit_delete_toase_msg);
                    notifyActivity();
                }
            });

        }
    };

    private final FavoriteGroupEditPresenter.SelectionListener loadListener = new FavoriteGroupEditPresenter.SelectionListener() {
        @Override
        public void onFavoritesChanged(List<FavoriteData> favorites) {
            // Any change the presenter reports turns Save on before the new list is shown.
            setButtonsEnabled(true);
            showGroups(favorites);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the button's live state rather than saveEnabled, which changes only on restore.
        outState.putBoolean("SAVE_INSTANCE_KEY_ENABLE_SAVE", hasEnabledButton());
    }

    @Override
    public void onInitView() {
        setRightText(getString(R.string.save));
        setButtonsEnabled(saveEnabled);
    }

    @Override
    public void initView() {
        super.initView();
        // The adapter is built after super.initView has found listView; showGroups uses adapter,
        // so it needs this method to have run first.
        adapter = new FavoriteGroupEditAdapter(getContext(), getLayoutInflater(), presenter);
        listView.setAdapter(adapter);
        adapter.setItems(groups);
    }

    @Override
    public void onRightClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        dialog = new AlertDialogHelper(activity);
        dialog.setMessageRes(R.string.favoirte_group_edit_save_dlg_msg);
        // Cancel gets a null listener, so only the Save button runs saveClickListener.
        dialog.addButtonByResId(R.string.common_dialog_cancel, null);
        dialog.addButtonByResId(R.string.common_dialog_save, saveClickListener);
        dialog.show();

    }


    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // getBoolean yields false when the key is absent.
        saveEnabled = savedInstanceState.getBoolean("SAVE_INSTANCE_KEY_ENABLE_SAVE");
    }


    @Override
    public void showGroups(List<FavoriteData> groups) {
        this.groups.clear();
        this.groups.addAll(groups);
        adapter.setItems(this.groups);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, so the base class has the layout id when it inflates in
        // onCreateView.
        layoutResId = R.layout.favorite_group_edit;
        super.onCreate(savedInstanceState);
        presenter.setSelectionListener(loadListener);
    }

    @Override
    protected void reloadGroups() {
        List<FavoriteData> favorites;
        // When isAlreadyCreated is true, the database is not read and the list comes from
        // presenter.setFavorites(null). Otherwise the fresh database list is passed through
        // presenter.excludeSelected.
        if (isAlreadyCreated()) {
            favorites = presenter.setFavorites(null);
        } else {
            List<FavoriteData> original = ContactDbManager.getInstance().getFavoriteContacts();
            List<FavoriteData> selectedRemoved = presenter.excludeSelected(original);
            favorites = selectedRemoved;
        }

        showGroups(favorites);
    }
}
