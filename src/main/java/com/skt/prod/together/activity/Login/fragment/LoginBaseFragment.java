/*
 * Base class for the login-flow fragments. The constructor sets a default layout, and each
 * subclass adds its own behaviour on top. It holds a NextStep listener, which next() forwards to.
 * After recreation, restoreState points that listener back at the hosting LoginActivity. When the
 * view is torn down, it also closes the progress dialog.
 */
package com.skt.prod.together.activity.Login.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Login.LoginActivity;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.application.NextStep;
import com.skt.trtc.TrtcLog;

public abstract class LoginBaseFragment extends BaseFragment implements NextStep {

    /**
     * Target that next() forwards to. It is set by setListener or, after a restore, by the host
     * activity. It may be null.
     */
    protected NextStep listener;

    public LoginBaseFragment() {
        // Default layout id held by the base class. The subclasses shown inflate their own layout
        // in onCreateView.
        layoutId = R.layout.activity_fragment_login;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        TrtcLog.debug("LoginBaseFragment", "");
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // The listener is not written to the bundle, so it is rebound from the host instead. This
        // only happens when there is saved state and the host is a LoginActivity.
        if(savedInstanceState != null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof LoginActivity) {
                listener = (LoginActivity)activity;
            }
        }
    }

    @Override
    protected void initView() {
        super.initView();
    }

    public void setListener(NextStep listener) {
        this.listener = listener;
    }

    @Override
    public void next() {
        TrtcLog.debug("LoginBaseFragment", "mStartState: " + listener);
        // With no listener, the step request is dropped without error.
        if(listener != null) {
            listener.next();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed together with the view, so the dialog does not stay on screen after the view
        // is gone.
        dismissProgressDialog();
    }
}
