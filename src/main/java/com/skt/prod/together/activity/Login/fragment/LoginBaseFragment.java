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

/**
 * Base for the login steps. Each step passes next() on to a NextStep listener, which is either
 * given through setListener or picked up again on restore.
 */
public abstract class LoginBaseFragment extends BaseFragment implements NextStep {

    protected NextStep listener;

    public LoginBaseFragment() {
        layoutId = R.layout.activity_fragment_login;
    }

    @Override
    public void i0(Bundle savedInstanceState) {
        super.i0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void D0() {
        super.D0();
    }

    @Override
    public void E0(Bundle savedInstanceState) {
        super.E0(savedInstanceState);
        TrtcLog.debug("LoginBaseFragment", "");
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // The listener is recovered only when there is saved state and the host is a
        // LoginActivity. Otherwise it keeps whatever setListener gave it.
        if(savedInstanceState != null) {
            FragmentActivity activity = o();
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
        // With no listener set, next() only logs and moves nothing forward.
        if(listener != null) {
            listener.next();
        }
    }

    @Override
    public void p0() {
        super.p0();

        dismissProgressDialog();
    }
}
