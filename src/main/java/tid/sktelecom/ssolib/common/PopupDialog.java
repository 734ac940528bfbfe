/*
 * Shows a translucent, dimmed modal dialog with an optional title, body, icon and one or two
 * buttons. Constructors only store texts and listeners. onCreate inflates the layout, looks up the
 * views and then applies each setting, so all view work waits until the dialog is first created. A
 * null title, body or right button title hides the matching view. The top close button reuses the
 * left listener when a left title exists, and the right listener otherwise.
 */
package tid.sktelecom.ssolib.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tid.sktelecom.ssolib.R;

/**
 * 팝업다이얼로그
 */
public class PopupDialog extends Dialog {
	/**
	 * Used in onCreate for resources and dp-to-pixel conversion.
	 */
	private Context mContext;

	/**
	 * Icon type keys, compared case-insensitively in setPopupIconType.
	 */
	public static String TYPE_ONE = "type1";
	public static String TYPE_TWO = "type2";
	public static String TYPE_THREE = "type3";
	
	private ImageButton top_close;
	private ImageView popup_icon;
	private TextView popup_textview_title, popup_textview_body;
	private Button left_button, right_button;

	private String icon_type;
	private String str_title, str_body, str_right_btn_title, str_left_btn_title;
	private View.OnClickListener right_listener, left_listener;

	/**
	 * PopupDialog 생성자 (파라미터를 정의해서 처리함)
	 * @param context
	 * @param icon_type
	 * @param str_title
	 * @param str_body
	 * @param str_right_button_title
	 * @param right_listener
	 */
	public PopupDialog(Context context, String icon_type, String str_title, String str_body, String str_right_button_title, View.OnClickListener right_listener) {
		// One-button form: the left title and listener stay null, so onCreate hides the left
		// button.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		this.icon_type = icon_type;
		this.str_title = str_title;
		this.str_body = str_body;
		this.str_right_btn_title = str_right_button_title;
		this.right_listener = right_listener;
	}
	
	/**
	 * Two-button form: both buttons appear when both titles are non-null, laid out side by side at
	 * a fixed size.
	 */
	public PopupDialog(Context context, String icon_type, String str_title, String str_body, String str_left_button_title, String str_right_button_title, View.OnClickListener left_listener, View.OnClickListener right_listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		this.icon_type = icon_type;
		this.str_title = str_title;
		this.str_body = str_body;
		this.str_left_btn_title = str_left_button_title;
		this.str_right_btn_title = str_right_button_title;
		this.left_listener = left_listener;
		this.right_listener = right_listener;
	}

	/**
	 * Converts dp to pixels for the screen density, so 130 dp at density 2.0 is 260 px; callers
	 * truncate the result with an int cast.
	 */
	public static float dipToPx(Context paramContext, float paramFloat) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paramFloat, paramContext.getResources().getDisplayMetrics());
	}

	/**
	 * Must run after setContentView, because findViewById searches the inflated layout and returns
	 * null before it.
	 */
	private void initLayout() {
		top_close = findViewById(R.id.ssolib_popup_top_close);
		
		popup_icon = findViewById(R.id.ssolib_popup_icon);
		popup_textview_title = findViewById(R.id.ssolib_popup_textview_title);
		popup_textview_body = findViewById(R.id.ssolib_popup_textview_body);
		left_button = findViewById(R.id.ssolib_popup_btn_left);
		right_button = findViewById(R.id.ssolib_popup_btn_right);
	}
	
	/**
	 * Each of the three recognised types sets the same notice drawable. Any other value, including
	 * null, leaves the image the layout defines.
	 */
	private void setPopupIconType(String type) {

		if (TYPE_ONE.equalsIgnoreCase(type)) {
			popup_icon.setImageResource(R.drawable.ssolib_img_popup_icon_notice);
		} else if (TYPE_TWO.equalsIgnoreCase(type)) {
			popup_icon.setImageResource(R.drawable.ssolib_img_popup_icon_notice);
		} else if (TYPE_THREE.equalsIgnoreCase(type)) {
			popup_icon.setImageResource(R.drawable.ssolib_img_popup_icon_notice);
		}
	}
	
	/**
	 * Hides the button only when the title is null but a listener is given. Otherwise it sets text
	 * and listener and wires the top close button to the left listener. onCreate hides the button
	 * again whenever the title is null, so a null title always ends hidden.
	 */
	private void setLeftButton(String str_left_btn_title, View.OnClickListener left_listener){
		if(str_left_btn_title == null && left_listener != null){
			left_button.setVisibility(View.GONE);
		}else {
			left_button.setText(str_left_btn_title);
			left_button.setOnClickListener(left_listener);
			top_close.setOnClickListener(left_listener);
		}
	}
	
	private void setTitleString(String str_title){
		if(str_title == null){
			popup_textview_title.setVisibility(View.GONE);
		}else {
			popup_textview_title.setText(str_title);
			popup_textview_title.setGravity(Gravity.CENTER);
		}
	}
	
	/**
	 * Reads the field str_left_btn_title, not a parameter. The top close button takes the right
	 * listener only when there is no left title; otherwise it keeps the listener setLeftButton
	 * gave it. This relies on setLeftButton running first.
	 */
	private void setRightButton(String str_right_btn_title, View.OnClickListener right_listener){
		if(str_right_btn_title == null) {
			right_button.setVisibility(View.GONE);
		}else {
			right_button.setText(str_right_btn_title);
			right_button.setOnClickListener(right_listener);
			if(str_left_btn_title == null)
				top_close.setOnClickListener(right_listener);
		}
	}
	
	/**
	 * A null body hides the text view; otherwise the text is set and centred.
	 */
	private void setBodyString(String str_body){
		if(str_body == null){
			popup_textview_body.setVisibility(View.GONE);
		}else {
			popup_textview_body.setText(str_body);
			popup_textview_body.setGravity(Gravity.CENTER);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dims whatever lies behind the dialog to 70%, applied to the window before the content
		// view is set.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.7f;
		getWindow().setAttributes(lpWindow);

		setContentView(R.layout.ssolib_activity_dialog_popup);

		initLayout();

		//팝업 아이콘 type 설정
		setPopupIconType(icon_type);

		//팝업 제목 설정
		setTitleString(str_title);

		//팝업 내용 설정
		setBodyString(str_body);

		//왼쪽버튼 설정
		setLeftButton(str_left_btn_title, left_listener);

		//오른쪽버튼 설정
		setRightButton(str_right_btn_title, right_listener);

		//제목이 없으면 감춤
		if(str_title == null) {
			popup_textview_title.setVisibility(View.GONE);
		}

		//버튼 백그라운드 드로어블 설정
		left_button.setBackgroundResource(R.drawable.ssolib_btn_main_negative);
		// Styling runs after the setters, so it replaces any button background or text colour the
		// layout defines.
		left_button.setTextColor(mContext.getResources().getColor(android.R.color.black));
		right_button.setBackgroundResource(R.drawable.ssolib_btn_main_positive);
		right_button.setTextColor(mContext.getResources().getColor(android.R.color.white));
		if (str_left_btn_title == null) {
			left_button.setVisibility(View.GONE);
		} else {
			// Two-button case: both buttons get a fixed 130 by 50 dp size with 4 dp margins on the
			// facing sides, leaving an 8 dp gap between them.
			LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams((int)dipToPx(mContext, 130), (int)dipToPx(mContext, 50));
			lparams1.setMargins(0, 0, (int)dipToPx(mContext, 4), 0);
			left_button.setLayoutParams(lparams1);
			LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams((int)dipToPx(mContext, 130), (int)dipToPx(mContext, 50));
			lparams2.setMargins((int)dipToPx(mContext, 4), 0, 0, 0);
			right_button.setLayoutParams(lparams2);
		}
	}
}
