/*
 * Sub-host management screen for the active group session. It shows a count and a list of
 * sub-hosts, opens a contact picker to add more, and opens SubHostSettingsDialog from the right
 * header button. The first list comes from GroupSessionHandler's requested callees. Later updates
 * arrive through subHostListener, which is registered in onCreateView and removed in
 * onDestroyView, and they refill the adapter and the count text.
 */
package app.contact.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.SubHostManager;
import app.base.activity.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class SubHostManagementFragment extends BaseFragment {

    private TextView subHostCountView;
    private SubHostAdapter subHostAdapter;

    /**
     * Receives the new list of sub-host uids. The adapter is null-checked because it exists only
     * after initView has run.
     */
    private final SubHostManager.SubHostListener subHostListener = new SubHostManager.SubHostListener() {
        @Override
        public void onSubHostListChanged(ArrayList<String> subHosts) {
            if (subHostAdapter != null) {
                subHostAdapter.setContacts(subHosts);
            }

            // update the subhost title text
            subHostCountView.setText(getString(R.string.sub_host_with_count, subHosts.size()));
        }

        @Override
        public void onSubHostChanged(boolean muteAll) {

        }
    };

    @Override
    public void onInitView() {
        setRightText(getString(R.string.settings));
    }

    @Override
    protected void initView() {
        super.initView();

        subHostCountView = rootView.findViewById(R.id.textViewSubHostCount);

        // The starting count and list both use the requested callees until the listener delivers
        // the session's sub-host list.
        subHostCountView.setText(getString(R.string.sub_host_with_count, GroupSessionHandler.getInstance().getRequestedCallees().size()));

        TextView addSubHost = rootView.findViewById(R.id.textViewAddSubHost);

        addSubHost.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // Adding needs an active session; without one the tap is ignored.
                GroupSession session = GroupSessionHandler.getInstance().getActiveSession();

                if (session == null) {
                    return;
                }

                FriendFragment fragment = new FriendFragment();
                // The picker opens in ADD_SUB_HOST mode, preloaded with the current sub-host list.
                fragment.setContactIds(session.getSubHostManager().getSubHostList());
                fragment.setMode(FriendFragmentPresenter.Mode.ADD_SUB_HOST);

                // The context is cast to BaseFragmentActivity, so this fragment must be hosted by
                // one. A detached fragment yields null and nothing is opened.
                BaseFragmentActivity fragmentActivity = (BaseFragmentActivity) getContext();
                if (fragmentActivity != null) {
                    fragmentActivity.add(fragment);
                }
            }
        });

        ListView listViewSubHost = rootView.findViewById(R.id.listViewSubHost);
        subHostAdapter = new SubHostAdapter(getContext());
        subHostAdapter.setContacts(GroupSessionHandler.getInstance().getRequestedCallees());
        listViewSubHost.setAdapter(subHostAdapter);
    }

    @Override
    public void onRightClick(View view) {
        Context context = getContext();
        if (context != null) {
            // The dialog is shown only while the fragment still has a context.
            SubHostSettingsDialog dialog = new SubHostSettingsDialog(context);
            dialog.show();
        }
    }

    @Override
    public void onTitleRequested() {
        setTitleText(getString(R.string.sub_host_management));
    }

    @Override
    public void onClick2(View view) {
        // The second header control, shown with the close image, hands control back to the
        // activity.
        notifyActivity();
    }

    @Override
    public void setupListeners() {
        setBackImage(R.drawable.btn_groupcall_close_selector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        setContentViewLayout(R.layout.sub_host_management_fragment);

        // Registered here and removed in onDestroyView, so list updates reach this fragment only
        // while its view exists.
        GroupSessionHandler.getInstance().addSubHostListener(subHostListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        GroupSessionHandler.getInstance().removeSubHostListener(subHostListener);
    }
}
