/*
 * Shows the running small groups as a list inside a LinearLayout and follows the active session's
 * SmallGroupManager. Construction builds everything in initViews: it registers sessionListener,
 * creates a SmallGroupPresenter, inflates the layout and fills the list adapter. With no active
 * GroupSession it stops before any of that, leaving the view empty. When isGroupCall is true a
 * settings button and an end-all-groups row are shown; otherwise a help button messages the master
 * user. Each subgroup change rebuilds the list, and detachListeners unregisters from the manager.
 */
package com.skt.prod.together.group.smallgroup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.SplitAlertDialog;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SmallGroupProgressView extends LinearLayout {
  private SmallGroupProgressAdapter adapter;
  private ListView listView;
  private LinearLayout finishLayout;
  private ImageView backButton; private TextView settingButton;private TextView helpButton;
  private SmallGroupPresenter presenter;
  private OnCloseViewListener closeListener;
  private SmallGroupManager session;

  /**
   * Stays registered on the manager until detachListeners removes it; only the countdown and
   * subgroup-list callbacks do any work.
   */
  SmallGroupManager.SmallGroupListener sessionListener=new SmallGroupManager.SmallGroupListener() {
        // Arms the presenter's return timer for ten seconds after startTime, a millisecond time
        // parsed from the string. For example, startTime 100000 with the clock at 104000 gives a
        // delay of 6000 ms. Once the ten seconds have passed, the negative delay is raised to 300
        // ms by scheduleSend, and a timer already pending keeps its own time.
        public void onCountdownStarted(String startTime) {
      /* Start timer to revert automatically */
      if(!GroupSessionHandler.getInstance().isGroupCall()) {
        return;
      }

      long d;
      d = Long.parseLong(startTime);
      long cmdTime, now;
      now = new Date().getTime();
      cmdTime = d + 10 * 1000; /* command will come back automatically at that time */
      presenter.scheduleSend(cmdTime - now);
    }

        public void onSubGroupCleared() {
    }

        public void onSubGroupChanged(String lastId) {
    }

    @Override
    public void onGroupChanged() {
    }

    @Override
    public void onCurrentSpeakerChanged(String speakerId) {
    }

    @Override
    public void onFullScreenUserChanged(String userId) {
    }

    @Override
    public void onSubGroupsChanged() {
      // Rebuilds the group list through the presenter, main group first, and hands it to the
      // adapter along with the current subgroup option.
      ArrayList<SmallGroupManager.SubGroup> groups;
      groups = presenter.getSubGroups();

      final int op=presenter.getSubGroupOption();

      if (adapter != null) {
        adapter.setData(op,groups);
      }
    }
  };

  public SmallGroupProgressView(Context context) {
    super(context);
    initViews();
  }

  public interface OnCloseViewListener {
    void onClose();
  }

  /**
   * Asks before ending every subgroup. Inside GroupSessionActivity a SplitAlertDialog is used and
   * elsewhere the plain helper; with a null context nothing is shown.
   */
  private void showFinishConfirm() {
    AlertDialogHelper dlg;
    Context ctx = getContext();
    if (ctx == null) return;

    if (ctx instanceof GroupSessionActivity) {
      dlg = new SplitAlertDialog((GroupSessionActivity)ctx);
    } else {
      dlg = new AlertDialogHelper(ctx);
    }
    dlg.setMessageRes(R.string.confirm_ungroup_all);
    dlg.addButtonByResId(R.string.common_dialog_cancel, null);
    dlg.addButtonByResId(R.string.end_call, new OnClickNoDuplicateListener() {
      @Override
      public void onSingleClick(View v) {
        // Disabling the row keeps it from being clicked again. publishProgress with an empty id
        // then sends the layout and release stamp and schedules the merge back.
        finishLayout.setEnabled(false);
        presenter.publishProgress("");
      }
    });
    dlg.show();
  }

  public void closeView() {
    if (closeListener != null)
      closeListener.onClose();
  }

  private void initViews() {
    GroupSession s;
    s = GroupSessionHandler.getInstance().getActiveSession();
    if (s == null) {
      return;
    }
    session = s.getSmallGroupManagerInterface();
    // Registered here and removed only in detachListeners, so the owner of this view has to call
    // that when done.
    session.addListener(sessionListener);
    presenter = new SmallGroupPresenter(session);

    Context context = getContext();
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    addView(inflater.inflate(R.layout.small_group_progress_view, this, false));

    LinearLayout mRootLayout = (LinearLayout) findViewById(R.id.layoutRoot);
    ArrayList<SmallGroupManager.SubGroup> groups;
    groups = presenter.getSubGroups();

    backButton = (ImageView) findViewById(R.id.btn_left_back_image);
    backButton.setOnClickListener(new OnClickNoDuplicateListener() {
      @Override
      public void onSingleClick(View v) {
        closeView();
      }
    });

    settingButton = (TextView) findViewById(R.id.btn_right_setting);
    helpButton = (TextView) findViewById(R.id.btn_right_help);
    // Settings open SmallGroupOptionDialog on this view's presenter; outside a group call the help
    // button is shown instead.
    if(GroupSessionHandler.getInstance().isGroupCall()){
      settingButton.setVisibility(VISIBLE);
      helpButton.setVisibility(GONE);
      settingButton.setOnClickListener(new OnClickNoDuplicateListener() {
        @Override
        public void onSingleClick(View v) {
          new SmallGroupOptionDialog(getContext(), presenter).show();
        }
      });
    }else{
      settingButton.setVisibility(GONE);
      helpButton.setVisibility(VISIBLE);
      helpButton.setOnClickListener(new OnClickNoDuplicateListener() {
        @Override
        public void onSingleClick(View v) {
          String subId = session.getCurrentGroupId();
          // Help can be requested from a subgroup and from the main session, whose ID is blank and
          // which the host's "Go to the group" joins as such.
          if(subId == null){
            AndroidUtils.showShortToastRes(getContext(), R.string.grouping_cannot_request_help1);
          }else{
            // Help is sent only when the local participant is found in the session and is
            // CONNECTED. It goes to the master user alone as a category 2 message carrying the
            // current subgroup name and id, the profile cid and the user id.
            String localId = s.getLocalParticipant().getUserId();
            Participant p = s.findParticipant(localId);
            if(p!= null && p.getState().equals(Participant.ParticipantState.CONNECTED)){
              try{
                JSONObject jObj = new JSONObject();
                jObj.put("CATEGORY", 2);
                jObj.put("TARGET_GROUP_NAME", session.getCurrentSubGroupName());
                jObj.put("TARGET_GROUP_ID", session.getCurrentGroupId());
                jObj.put("MEMBER_NAME", ProfileManager.getInstance().getCid());
                jObj.put("USERID", AuthManager.getInstance().getUserId());
                s.sendGroupMessage(
                        new String[] {s.getMasterUserIdValue()},
                        jObj);
                AndroidUtils.showShortToastRes(getContext(), R.string.grouping_requested_help);
              }catch (JSONException e) {
                e.printStackTrace();
              }
            }else{
              AndroidUtils.showShortToastRes(getContext(), R.string.grouping_cannot_request_help2);
            }

          }
        }
      });
    }

    listView = (ListView) findViewById(R.id.smallGroupProgressListView);

    adapter = new SmallGroupProgressAdapter(this, groups, presenter);
    listView.setAdapter(adapter);

    finishLayout = (LinearLayout) findViewById(R.id.linearlayout_FinishSmallGroup);
    finishLayout.setVisibility(GONE);
    // The finish row stays hidden unless isGroupCall is true, and only then gets its click
    // handler.
    if (GroupSessionHandler.getInstance().isGroupCall()) {
      finishLayout.setVisibility(VISIBLE);
      finishLayout.setOnClickListener(new OnClickNoDuplicateListener() {
        @Override
        public void onSingleClick(View v) {
          showFinishConfirm();
        }
      });
    }
  }

  /**
   * If initViews found no active session, session is still null and the unregister step is
   * skipped.
   */
  public void detachListeners() {
    if (session != null) {
      session.removeListener(sessionListener);
    }
    closeListener = null;
  }


  public void setOnCloseViewListener(OnCloseViewListener l) {
    closeListener = l;
  }
}
