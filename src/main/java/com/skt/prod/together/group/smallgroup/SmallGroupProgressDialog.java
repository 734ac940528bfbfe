/*
 * A dialog with a transparent window background that shows a message and closes itself about one
 * second after each show call. The timer is created lazily in show and cancelled in onStop, which
 * lets the next show start a new one.
 */
package com.skt.prod.together.group.smallgroup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.skt.prod.together.R;

import java.util.Timer;
import java.util.TimerTask;

public class SmallGroupProgressDialog extends Dialog {
	private Timer timer;
	private TextView messageView;

	public SmallGroupProgressDialog(Context context) {
		super(context);
		setContentView(R.layout.smallgroup_progress);
		messageView = findViewById(R.id.progress_message);
		// Color value 0 is fully transparent, so only the layout's own content is drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setMessage(int resId) {
		messageView.setText(resId);
	}

	public void setMessage(String msg) {
		messageView.setText(msg);
	}


	@Override
	public void show() {
		super.show();
		if (timer == null) {
			timer = new Timer();
		}
		// The task checks isShowing first, so it does nothing if the dialog was already dismissed
		// within the second.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (SmallGroupProgressDialog.this.isShowing()) {
					SmallGroupProgressDialog.this.dismiss();
				}
			}
		}, 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
