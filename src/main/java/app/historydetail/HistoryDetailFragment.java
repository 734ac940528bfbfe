/*
 * Shows the detail screen of one call-history record. The record arrives through setRecord, or
 * after recreation restoreState reloads it by its saved id, and initView hands it to a
 * HistoryDetailAdapter on the list. The title shows the record name, followed by the participant
 * count when there is more than one participant. The right-hand action opens a delete confirmation
 * whose delete button removes the history entry and calls notifyActivity; onClick2 only calls
 * notifyActivity.
 */
package app.historydetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.HistoryData;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;

public class HistoryDetailFragment extends BaseFragment {
    /**
     * The record being shown. Its contacts must be filled before initView or initViews read them.
     */
    private HistoryData record;

    private ListView listView;
    private HistoryDetailAdapter adapter;

    /**
     * The delete confirmation from the latest onRightClick. Both listeners dismiss it, so they
     * rely on it having been created there.
     */
    private AlertDialogHelper dialog;
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    };
    private final View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When the fragment is detached, nothing happens, and the dialog is not dismissed
            // either.
            if (getActivity() != null) {
                ContactDbManager.getInstance().deleteHistory(record);
                AndroidUtils.showShortToastRes(getActivity(), R.string.toase_deleted_groupcontact);
                dialog.dismiss();
                notifyActivity();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the record id is saved. restoreState reloads the record and rebuilds its contacts
        // from it.
        outState.putLong("SAVE_INSTANCE_KEY_HISTORY_ID", record.recordId);
    }

    @Override
    public void onInitView() {
        setRightText(getString(R.string.history_detail_title_right));
    }

    @Override
    public void initView() {
        super.initView();

        listView = (ListView) findViewById(R.id.history_detail_list);
        adapter = new HistoryDetailAdapter(getContext(), getLayoutInflater());
        listView.setAdapter(adapter);

        // record is set through setRecord or restoreState, because the adapter reads
        // record.contacts. A restored id that matches no record leaves it null, and restoreState
        // has notified the activity.
        if (record != null) {
            adapter.setRecord(record);
        }
    }

    @Override
    public void onRightClick(View view) {
        if (CommonUtils.throttle(500L)) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Each click replaces the field with a new dialog, so the listeners act on the latest one.
        dialog = new AlertDialogHelper(activity);
        dialog.setMessageText(getString(R.string.alert_dlg_msg_delete_group_contact));
        dialog.addButtonWithText(getString(R.string.contact_edit_delete_dlg_f1), cancelListener);
        dialog.addButtonWithText(getString(R.string.alertdlg_dlelte), deleteListener);
        dialog.show();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        // getLong returns 0 when the key is absent.
        long historyId = savedInstanceState.getLong("SAVE_INSTANCE_KEY_HISTORY_ID");
        record = SeoroContactDB.getInstance().getHistoryData(historyId);
        if (record != null) {
            // The contacts are rebuilt by resolving each entry of record.numbers in order, because
            // the adapter and the title read record.contacts.
            record.contacts = new ArrayList<>();
            for (String number : record.numbers) {
                ContactEntry contact = ContactDbManager.getInstance().resolveContactByUid(number);
                record.contacts.add(contact);
            }
        } else {
            notifyActivity();
        }
    }

    @Override
    public void initViews() {
        if (record == null) {
            return;
        }
        String displayName = record.name();
        if (displayName != null) {
            // A name with three contacts becomes "Name (3)". With one contact the bare name is
            // shown.
            if (record.contacts.size() > 1) {
                setTitleText(displayName + " (" + record.contacts.size() + ")");
            } else {
                setTitleText(displayName);
            }
        }
    }

    @Override
    public void onClick2(android.view.View view) {
        if (CommonUtils.throttle(500L)) {
            return;
        }

        notifyActivity();
    }

    @Override
    public void setupListeners() {

    }

    /**
     * To fill the list, this must be called before initView, which passes the record to the
     * adapter only when it is non-null. It also logs the name and numbers.
     */
    public void setRecord(HistoryData record) {
        this.record = record;

        TrtcLog.debug("HistoryDetailFragment", "HistoryDetailFragment DisplayName " + record.name());
        TrtcLog.debug("HistoryDetailFragment", "HistoryDetailFragment historyUIDList " + record.numbers);
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setContentViewView(inflater.inflate(R.layout.history_detail_fragment, container, false));
        return rootView;
    }


}
