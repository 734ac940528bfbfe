/*
 * Shows a modal loading indicator through a Dialog built once in the constructor from the library
 * loading layout, while the LinearLayout itself only holds it. Every other method acts on that
 * dialog, checks it for null and swallows every exception, so a null context or failed setup turns
 * them into silent no-ops.
 */
package tid.sktelecom.ssolib.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import tid.sktelecom.ssolib.R;

public class LoadingView extends LinearLayout {

	Dialog dialog;
	
	public LoadingView(Context context) {
		super(context);
		
		if(context != null) {
			try {
				
				dialog = new Dialog(context, R.style.Dialog);
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.ssolib_layout_loading, null);
				
				dialog.setContentView(view);
				// Touches outside never close it, but with setCancelable(true) below the back key
				// can cancel it, which fires any listener set through setOnCancelListener.
				dialog.setCanceledOnTouchOutside(false);
				// Dim alpha 값 결정
				dialog.getWindow().getAttributes().dimAmount = 0.7f;
				// background 투명으로	
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setCancelable(true);
				
			}catch(Exception e) {
			}
		}
	}
	
	public void show() {

		try {
			
			if(dialog != null && !dialog.isShowing()) {	
				// Reset to transparent because showWithBackground may have left a colored
				// background on the same dialog.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.show();
			}
			
		}catch(Exception e) {
		}
	}

	public void showWithBackground(int bgColor) {

		try {

			// If the dialog is already showing, nothing changes, including the background color.
			if(dialog != null && !dialog.isShowing()) {
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(bgColor));
				dialog.show();
			}

		}catch(Exception e) {
		}
	}

	public void dismiss() {
		
		try {
			
			if(dialog != null && dialog.isShowing()) {	
				dialog.dismiss();
			}	
		}catch(Exception e) {
		}	
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		
		try {
			if(dialog != null) {
				dialog.setOnCancelListener(onCancelListener);
			}
			
		}catch(Exception e) {
		}
	}
	
}
