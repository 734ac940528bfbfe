/*
 * Drives the login screen. Each bound button sets a service type on ZalviTiaClientManager
 * (regular, school or corporate) and then either pushes an input fragment or runs a client login.
 * A successful client login goes to checkInactiveAccount, which moves on to next(), to a
 * verification-code step, or to an inactive-account screen or dialog. next() checks terms through
 * a forced token request for corporate users, opens the terms screen on phones, or advances
 * StartStateManager on tablets; failures reset StartStateManager. Static startWorkItem picks a TID
 * session check or an auto login by the stored service type. The activity also shows update
 * prompts from VersionChecker and routes app-link intents.
 */
package com.skt.prod.together.activity.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.activity.BaseFragmentActivity;
import app.meldanix.MeldaNixFragment;
import app.sso.tid.TidSsoManager;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.Login.fragment.InactiveAccountFragment;
import com.skt.prod.together.activity.Login.fragment.InputCodeFragment;
import com.skt.prod.together.activity.Login.fragment.InputNumberFragment;
import com.skt.prod.together.activity.Login.fragment.LoginBaseFragment;
import com.skt.prod.together.activity.Login.fragment.WelcomeTidFragment;
import com.skt.prod.together.activity.TermsAgree.TermAgreeActivity;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.application.NextStep;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.TidInfoManager;
import com.skt.prod.together.service.corporate.OidcLoginManager;
import com.skt.prod.together.service.applink.AppLinkStarter;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.prod.together.utils.VersionChecker;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.HashMap;

public class LoginActivity extends BaseFragmentActivity implements NextStep {
	/**
	 * Held in a field so onDestroy can remove the same instance that onCreate registers with
	 * VersionChecker.
	 */
	private final VersionChecker.StateListener updateStateListener = new VersionChecker.StateListener() {
		@Override
		public void onStateChanged(VersionChecker.UpdateState newValue) {
			onUpdateStateChanged(newValue);
		}
	};

	/**
	 * Copies the caller's intent data onto the new intent so an app-link URI reaches onCreate
	 * here; if the caller has no intent, the data is left unset.
	 */
	public static void start(Activity sourceActivity) {
		Intent intent = new Intent(sourceActivity, LoginActivity.class);
		if(sourceActivity.getIntent() != null) {
			intent.setData(sourceActivity.getIntent().getData());
		}

		sourceActivity.startActivity(intent);
	}

	/**
	 * 로그인 단계에서 약관동의가 이미 되어 있는지 한번 더 체크한다.
	 */
	private void checkTermsAlreadyAgreed() {
		// Valid only for the corporate service type, which next() checks before calling it after
		// showProgress. The failure branch dismisses that progress; on success the activity
		// finishes after StartStateManager is set to STATE_END and advanced.
		CommonUtils.assertCondition(ZalviTiaClientManager.getInstance().isCorporate());
		AccessTokenManager.getInstance().requestForcedAccessToken(null, new AccessTokenManager.TokenListener() {
			@Override
			public void onResult(boolean result, String token, int code, int retCode) {
				TrtcLog.info("LoginActivity", "checkTermsAlreadyAgreed succeed: " + result + ", code: " + code + ", retCode: " + retCode);

				if(result) {
					StartStateManager.getInstance().setState(StartStateManager.StartState.STATE_END);
					StartStateManager.getInstance().advance(LoginActivity.this);
					finish();
				} else {
					dismissProgress();
					if(retCode == 12) {
						// 약관 동의가 안된 경우에는 이용약관화면 진행.
						TermAgreeActivity.checkAndStart(LoginActivity.this);
					} else {
						// Any other failure shows both codes in a toast and resets the start flow
						// with false, unlike client login failures, which reset with true.
						AndroidUtils.showShortToast(LoginActivity.this, getResources().getString(R.string.common_error) + ", code: " + code + ", retCode: " + retCode);
						StartStateManager.getInstance().reset(false);
					}
				}
			}
		});
	}

	/**
	 * Runs after a successful corporate or school client login and asks AuthManager whether the
	 * account is active. Active corporate accounts continue to next() and active school accounts,
	 * which must be on a tablet, to requestLoginStatus. Inactive corporate accounts get
	 * InactiveAccountFragment, whose button comes back through onFragmentResult; inactive school
	 * accounts get a dialog.
	 */
	private void checkInactiveAccount() {
		showProgress();
		AuthManager.getInstance().checkInactiveAccount(LoginActivity.this, new AuthManager.InactiveAccountListener() {
			@Override
			public void onResult(boolean succeed, boolean isActive) {
				TrtcLog.debug("LoginActivity", "doCheckInactiveAccount succeed: " + succeed + ", isActive: " + isActive);

				dismissProgress();

				if(!succeed) {
					// 비활성화 체크를 하지 못 하면, 뭐가 잘못된 상태이므로 이어서 진행할 수 없다.
					StartStateManager.getInstance().reset(false);

					return;
				} else if(isActive) {
					if(ZalviTiaClientManager.getInstance().isCorporate()) {
						next();
					} else if(ZalviTiaClientManager.getInstance().isSchool()) {
						CommonUtils.assertCondition(AndroidUtils.isTablet());
						requestLoginStatus();
					} else  {
						// A service type that is neither corporate nor school is not expected here
						// and fails the assertion.
						CommonUtils.assertCondition(false);
					}
				} else {
					if(ZalviTiaClientManager.getInstance().isCorporate()) {
						InactiveAccountFragment fragmentSetting = new InactiveAccountFragment();
						BaseFragmentActivity.addStatic(LoginActivity.this, fragmentSetting);
					} else if(ZalviTiaClientManager.getInstance().isSchool()) {
						CommonUtils.assertCondition(AndroidUtils.isTablet());
						AndroidUtils.showInactiveDialog(LoginActivity.this);
					} else {
						CommonUtils.assertCondition(false);
					}
				}
			}
		});
	}


	/**
	 * Sets the service type and creates the corporate client before calling getCorporateClient(),
	 * so login runs on a client built for this attempt. args is null when the button starts the
	 * login and holds the app-link auth parameters when onCreate does. Success moves on to the
	 * inactive-account check.
	 */
	private void loginCorporate(HashMap<String, String> args) {
		ZalviTiaClientManager.getInstance().setServiceType(ZalviTiaClientManager.ServiceType.CORPORATE_DOUZONE);
		ZalviTiaClientManager.getInstance().initCorporateClient();
		ZalviTiaClientManager.getInstance().getCorporateClient().login(this, args, new OidcLoginManager.LoginCallback() {
			@Override
			public void onResult(boolean result, String errorCode, String description) {
				if(result) {
					checkInactiveAccount();
				} else {
					// errorCode/description을 같이 보여준다.
					AndroidUtils.showLongToast(LoginActivity.this, getResources().getString(R.string.common_error) + ", " + errorCode + ", " + description);
					StartStateManager.getInstance().reset(true);
				}
			}
		});
	}


	/**
	 * Phones enter their number in InputNumberFragment with this activity as listener. Tablets
	 * create the school client and read TID info directly, going on to the inactive-account check
	 * only when that read succeeds and a user id is present; otherwise the start flow resets with
	 * true.
	 */
	private void loginGwangju() {

		ZalviTiaClientManager.getInstance().setServiceType(ZalviTiaClientManager.ServiceType.SCHOOL_GWANGJU);

		if(AndroidUtils.isPhone()) {
			LoginBaseFragment fragmentEnterNumber = new InputNumberFragment();
			fragmentEnterNumber.setListener(this);
			add(fragmentEnterNumber);
		} else {

			// 태블릿에서는 여기서 TID 정보를 읽는다.
			ZalviTiaClientManager.getInstance().initGwangjuClient();

			ZalviTiaClientManager.getInstance().getTidInfo(this, new ZalviTiaClientManager.AuthResultCallback() {
				@Override
				public void onAuthResult(boolean succeed, String resultCode, String resultMsg) {
					TrtcLog.debug("LoginActivity", "onFinishLogin success:" + succeed + ", resultCode: " + resultCode + ", resultMsg: " + resultMsg);

					if(succeed) {
						if(ZalviTiaClientManager.getInstance().getUserId() == null) {
							// 거의 안 일어나는 일이지만, 만일을 대비해서 방어해 놓는다.
							StartStateManager.getInstance().reset(true);
						} else {
							checkInactiveAccount();
						}
					} else {
						StartStateManager.getInstance().reset(true);
					}
				}
			});
		}
	}


	/**
	 * Called once in onCreate with the current state and again on each change; states other than
	 * MANDATORY and OPTIONAL are only logged.
	 */
	private void onUpdateStateChanged(VersionChecker.UpdateState updateState) {
		TrtcLog.info("LoginActivity", "" + updateState);
		if(updateState == VersionChecker.UpdateState.MANDATORY) {
			VersionChecker.getInstance().showRequiredUpdateDialog(this);
		} else if(updateState == VersionChecker.UpdateState.OPTIONAL) {
			VersionChecker.getInstance().showOptionalUpdateDialog(this);
		}
	}


	private void bindButtons() {
		TextView textViewNormal = findViewById(R.id.llBottomButtonLoginNormal);
		textViewNormal.setOnClickListener(new OnClickNoDuplicateListener() {
			@Override
			public void onSingleClick(View v) {
				// Regular login: phones enter a phone number, and tablets get WelcomeTidFragment.
				// Either fragment reports back to this activity as its listener.
				ZalviTiaClientManager.getInstance().setServiceType(ZalviTiaClientManager.ServiceType.ZALVITIA);
				if(AndroidUtils.isPhone()) {
					LoginBaseFragment fragmentEnterNumber = new InputNumberFragment();
					fragmentEnterNumber.setListener(LoginActivity.this);
					add(fragmentEnterNumber);
				} else {
					LoginBaseFragment welcomeTidFragment = new WelcomeTidFragment();
					welcomeTidFragment.setListener(LoginActivity.this);
					add(welcomeTidFragment);
				}
			}
		});

		// 링크로만 가입하는 방식
		TextView meldaNixTextView = findViewById(R.id.textViewJoinByLink);
		meldaNixTextView.setOnClickListener(new OnClickNoDuplicateListener() {
			@Override
			public void onSingleClick(View v) {
				MeldaNixFragment fragment = new MeldaNixFragment();
				add(fragment);
			}
		});


		// 학교용 로그인
		final View gjSchoolButton = findViewById(R.id.llBottomButtonLoginGJSchool);
		gjSchoolButton.setOnClickListener(new OnClickNoDuplicateListener() {

			@Override
			public void onSingleClick(View v) {
				loginGwangju();
			}
		});

		// 기업용 로그인
		final View corporateButton = findViewById(R.id.llBottomButtonLoginCorporate);
		corporateButton.setOnClickListener(new OnClickNoDuplicateListener() {

			@Override
			public void onSingleClick(View v) {
				// The button carries no app-link parameters, so login receives null args.
				loginCorporate(null);
			}
		});


		// 전용 기기에서는 학교/기업 로그인 버튼을 가리고 홈 버튼을 보여준다.
		if(NuguManager.getInstance().isNuguDevice()) {
			// 뷰들을 가린다.
			gjSchoolButton.setVisibility(View.GONE);
			// Hiding the school and corporate buttons leaves only regular login and join-by-link
			// on these devices.
			corporateButton.setVisibility(View.GONE);

			ImageView btnHome = findViewById(R.id.btn_nugu_home);
			btnHome.setVisibility(View.VISIBLE);
			btnHome.setOnClickListener(new OnClickNoDuplicateListener() {
				@Override
				public void onSingleClick(View view) {
					NuguManager.getInstance().goHome();
				}
			});
		}

	}


	/**
	 * Tablet school path that verifies the TID auth key for the current user id. Success opens
	 * InputCodeFragment. A retCode of 30014 shows a dialog naming the client, whose done button
	 * raises a fatal error message with 0. Any other failure shows a fatal network error.
	 */
	private void requestLoginStatus() {
		AuthManager.getInstance().verifyAuthCode(TidInfoManager.getInstance().getAuthKey(), ZalviTiaClientManager.getInstance().getUserId(), new AuthManager.AuthResultListener() {
			@Override
			public void onResult(boolean succeed, int code, int retCode) {
				if(succeed) {
					openInputCode();
				} else if(retCode == 30014) {
					AlertDialogHelper helper = new AlertDialogHelper(LoginActivity.this);
					helper.setMessageText(getString(R.string.login_fail_need_to_login_on_mobile_first, getString(ZalviTiaClientManager.getInstance().getClientNameResId())));
					helper.addButtonByResId(R.string.common_dialog_done, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AndroidUtils.showFatalErrorMessage(0);
						}
					});
					helper.show();
				} else {
					AndroidUtils.showFatalError(LoginActivity.this, R.string.check_network_status);
				}
			}

			private void openInputCode() {
				String uiMdn = AuthManager.getInstance().getMyMdn();
				// Appending an empty string turns a null mdn into the text "null" rather than
				// passing null on. The normalized number becomes the connect number and the raw
				// one the shown number.
				String connectMdn = PhoneNumberHelper.getInstance().normalizeNumber(uiMdn + "");

				InputCodeFragment fragment = new InputCodeFragment();
				fragment.setListener(LoginActivity.this);
				fragment.setLoginArgs(connectMdn, uiMdn, "", null);
				add(fragment);
			}
		});
	}


	/**
	 * Entry point for the start flow: the regular type checks for a saved TID session, school and
	 * corporate types run the client's auto login, and any other type fails the assertion.
	 */
	public static void startWorkItem(Activity sourceActivity, WorkItemCallback callback) {

		ZalviTiaClientManager.ServiceType type = ZalviTiaClientManager.getInstance().getServiceType();

		TrtcLog.debug("LoginActivity", "startWorkItem serviceType: " + type);

		switch (type) {
			case ZALVITIA:
				startAfterTidCheck(sourceActivity, callback);
				break;
			case SCHOOL_GWANGJU:
			case CORPORATE_DOUZONE:
				// 학교/기업 클라이언트는 자동로그인으로 로그인 상태를 확인한다.
				autoLogin(sourceActivity, callback);
				break;
			default:
				CommonUtils.assertCondition(false);
				break;
		}
	}


	/**
	 * Passes the client's login success straight to onFinished; the result code and message are
	 * only logged.
	 */
	private static void autoLogin(Activity sourceActivity, WorkItemCallback callback) {
		ZalviTiaClientManager.getInstance().login(sourceActivity, new ZalviTiaClientManager.LoginListener() {
			@Override
			public void onLoginResult(boolean succeed, String resultCode, String resultMsg) {
				TrtcLog.debug("LoginActivity","onFinishAutoLogin resultCode:" + resultCode + ", resultMsg:" + resultMsg);
				callback.onFinished(succeed);
			}
		});
	}


	private static void startAfterTidCheck(Activity sourceActivity, WorkItemCallback callback) {
		TidSsoManager tidManager = TidSsoManager.getInstance();
		TrtcLog.debug("LoginActivity", "startWorkItem isReadyTid " + tidManager.hasSavedSession() + ", isInit: " + tidManager.isInited());

		// Work is needed only when a session is saved and the SDK is not yet initialized; the
		// listener is added before initSdk starts. Every other case calls onSkipped at once.
		if(tidManager.hasSavedSession() && !tidManager.isInited()) {
			tidManager.addListener(new LoginResultCallback(callback));
			tidManager.initSdk(sourceActivity);
		} else {
			callback.onSkipped();
		}
	}


	@Override
	public void onFragmentResult(Object newValue) {
		TrtcLog.debug("LoginActivity", "newValue: " + newValue);
		// Null results are ignored, and only MSG_NEXT_STEP, which InactiveAccountFragment sends,
		// moves the flow on.
		if(newValue == null) {
			return;
		}

		if(WelcomeTidFragment.MSG_NEXT_STEP.equals(newValue)) {
			next();
		}
	}

	@Override
	public void next() {
		TrtcLog.debug("LoginActivity", "");

		// Corporate users learn from the token request whether terms are already agreed; phones in
		// the other types open the terms screen.
		if(ZalviTiaClientManager.getInstance().isCorporate()) {
			showProgress();
			checkTermsAlreadyAgreed();
		} else {
			if(AndroidUtils.isPhone()) {
				TermAgreeActivity.checkAndStart(this);
			} else {
				// 태블릿 모드에서는 약관동의 화면 없이 바로 다음 단계로 진행한다.
				StartStateManager.getInstance().advance(this);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		bindButtons();

		VersionChecker.getInstance().addListener(updateStateListener);
		onUpdateStateChanged(VersionChecker.getInstance().getState());

		// 앱 링크로 직접 호출되어 들어온 경우에는 전달된 인증 파라미터로 기업 로그인을 진행한다.
		AppLinkStarter starter = new AppLinkStarter();

		Intent intent = getIntent();
		// A direct app-link call saves the URI and starts a corporate login with its auth
		// parameters; any other intent goes to the app-link handler.
		boolean directCall = starter.isCallIntent(intent);

		if(directCall) {
			starter.saveUriForLogin(intent);

			loginCorporate(starter.getAuthParams(intent));
		} else {
			starter.handleIntent(LoginActivity.this, intent);
		}
	}


	@Override
	protected void onDestroy() {
		TrtcLog.debug("LoginActivity", "");
		// Removes the same listener instance that onCreate added.
		VersionChecker.getInstance().removeListener(updateStateListener);
		super.onDestroy();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		TrtcLog.debug("LoginActivity", "");
		// A later intent only reaches the handler; unlike onCreate, no direct-call corporate login
		// is started here.
		new AppLinkStarter().handleIntent(this, intent);
	}


	@Override
	protected void onResume() {
		super.onResume();

		handleGroupSession();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Logs the corporate client out whenever state is saved. The null check covers the case
		// where no corporate client has been created yet.
		OidcLoginManager oidcManager = ZalviTiaClientManager.getInstance().getCorporateClient();
		if(oidcManager != null) {
			oidcManager.logout(this);
		}

		super.onSaveInstanceState(outState);
	}


	///////////////////////////////////////////////////////////////
	//////////// Definitions ///////////////////////////


	private static class LoginResultCallback implements TidSsoManager.SsoListener {

		/**
		 * Set once by the constructor; both callbacks tolerate null.
		 */
		WorkItemCallback callback;

		LoginResultCallback(WorkItemCallback finishCallback) {
			callback = finishCallback;
		}

		@Override
		public void onFinishLogin(boolean success, String errorCode, String errorDesc) {
			TrtcLog.debug("LoginActivity", "onFinishLogin result: " + success + ", errorCode: " + errorCode + ", errorDesc: " + errorDesc);

			if(callback != null) {
				callback.onFinished(success);
			}

			TidSsoManager.getInstance().removeListener(this);
		}

		@Override
		public void onCancel() {
			TrtcLog.debug("LoginActivity", "onCancel");

			if(callback != null) {
				callback.onFinished(false);
			}

			TidSsoManager.getInstance().removeListener(this);
		}
	}

	/**
	 * onSkipped means no TID work was needed. Each call site here passes the login success flag as
	 * needUpdate.
	 */
	public interface WorkItemCallback {
		void onSkipped();
		void onFinished(boolean needUpdate);
	}
}
