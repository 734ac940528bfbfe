/*
 * Runs one FIDO UAF client request from an incoming intent and returns the outcome to the caller
 * through setResult. After the intent is validated, a completion-status message is handed straight
 * to the dispatcher. Any other type starts ASM discovery, and the request itself runs later in
 * onActivityResult once setReady(true) has been called. The dispatcher and the ASM response
 * handler share one AsmInfoManager, which tracks the outstanding ASM requesters and is released on
 * finish or destroy. A static running flag turns away a second launch while one request is still
 * active.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.gson.JsonSyntaxException;
import com.skplanet.fido.uaf.tidclient.util.LoggingActivity;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.common.exception.FIDOException;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmResponseHandler;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMRequester;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.util.IntentLogger;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.ErrorReporter;
import com.skplanet.fido.uaf.tidclient.util.ObjectDumper;

import tid.sktelecom.ssolib.R;

public class ClientActivity extends LoggingActivity
{
	public static final String TAG = IntentLogger.getTag(ClientActivity.class);
	
	private String componentName;
	private Intent intent;
	
	private AsmInfoManager asmState;
	private ClientRequestDispatcher requestDispatcher;
	private AsmResponseHandler asmClient;
	private Animation progressAnimation;
	
	private UAFIntentType uafIntentType;	
	/**
	 * Set through setReady and consumed once in onActivityResult, which clears it before
	 * dispatching.
	 */
	private boolean ready = false;
	/**
	 * Static, so it is shared by every instance in the process; only an instance that built
	 * asmState clears it, so a rejected second launch leaves the first one's flag set.
	 */
	private static boolean running = false;
	private String fidoType = "";
	private String nextFidoType = "";
	private String userName = "";
	
	
	private void handleUafRequest(Intent intent)
	{
		DebugLog.logChunked(TAG, "Handle uaf request message.");
		IntentLogger.logIntentExtras(ClientActivity.class, intent);
		
		// An invalid intent finishes before uafIntentType is assigned, so getResultTypeName(null)
		// gives an empty result type name.
		if ( !RequestValidator.isValidIntent(intent) )
		{
			int errorCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
			finishActivity(errorCode);
			return;
		}

		// valueOf needs the extra to be exactly a constant name; a null or unknown name throws.
		uafIntentType = UAFIntentType.valueOf(intent.getStringExtra("UAFIntentType"));
		if ( uafIntentType == UAFIntentType.UAF_OPERATION_COMPLETION_STATUS )
		{
			try
			{
				// Completion status is handled without ASM discovery. A FIDOException passes its
				// own code back, and any other exception is reported through ErrorReporter and
				// ends as ERR_UNKNOWN.
				requestDispatcher.processUAFOperationCompletion(this.intent);
			} catch (FIDOException e) {
				DebugLog.logPrefixedError(TAG, "FIDOException : errorCode = " + e.getErrorCode());
				finishActivity(e.getErrorCode());
			}
			catch (Exception e) {
				DebugLog.logPrefixedError(TAG, "Exception : " + e.getMessage() );
				ErrorReporter errorReporter = ErrorReporter.getInstance();
				AuthenticatorStatus status = AuthenticatorStatus.ERR_UNKNOWN;
				errorReporter.setCode(status.getCode() + "");
				errorReporter.setMessage(e.getMessage());
				errorReporter.setSegment(ObjectDumper.getCallerTrace("Exception"));
				errorReporter.send();
				finishActivity(status.getCode());
			}
		}
		else
		{
			// Only discovery starts here; the client request is dispatched later in
			// onActivityResult when ready is true.
			requestDispatcher.discoverASM(uafIntentType, fidoType, nextFidoType, userName);
		}
	}
	
	private Intent createResultIntent(String uafIntentType, int errorCode)
	{
		Intent intent = new Intent();
		intent.putExtra("UAFIntentType", uafIntentType);
		// Every result carries this activity's flattened component name, set in onCreate.
		intent.putExtra("componentName", this.componentName);
		intent.putExtra("errorCode", errorCode);
		return intent;
	}
	
	/**
	 * 		
	 * <p>
	 *  요청 Type에 대한 결과 Type의 String을 반환한다. <br>
	 * </p>
	 * <b>
	 * 		<li>DISCOVER 		일 경우 DISCOVER_RESULT</li>
	 * 		<li>UAF_OPERATION 	의 경우 UAF_OPERATION_RESULT</li>
	 * 		<li>CHECK_POLICY 	의 경우 CHECK_POLICY_RESULT</li>
	 * </b>
	 * @param uafIntentType
	 * @return Result Type에 대한 String을 반환한다. 해당하지 않으면 빈문자열.  
	 */
	public String getResultTypeName(UAFIntentType uafIntentType)
	{
		// Types outside these three, such as UAF_OPERATION_COMPLETION_STATUS, map to the empty
		// string.
		String uafIntentTypeResult = "";
		if ( uafIntentType != null)
		{		
			if (uafIntentType == UAFIntentType.DISCOVER ) {
				uafIntentTypeResult = UAFIntentType.DISCOVER_RESULT.name();
			}
			else if (uafIntentType == UAFIntentType.UAF_OPERATION) {
				uafIntentTypeResult = UAFIntentType.UAF_OPERATION_RESULT.name();
			}
			else if (uafIntentType == UAFIntentType.CHECK_POLICY) {
				uafIntentTypeResult = UAFIntentType.CHECK_POLICY_RESULT.name();
			}
		}
		return uafIntentTypeResult;
	}

	
	/**
	 * 
	 * <p>
	 * UAF Client 요청의 결과를 설정하고 Activity를 종료한다.
	 * <br>
	 * 		<li> -1 : 	RESULT_OK (errorCode 가 OK 일때)</li>
	 * 		<li> 0 : 	RESULT_CANCELED (그 외, 오류를 보고한다)</li>
	 * </p>
	 * @param uafIntentType
	 * @param errorCode 
	 */
	public void finishWithResult(String uafIntentType, int errorCode)
	{
		DebugLog.logPrefixedError(TAG, "finish with errorCode("+errorCode + ") : " + AuthenticatorStatus.getMessage(errorCode) );
		
		Intent intent = createResultIntent(uafIntentType, errorCode);
		// Example: errorCode equal to OK.getCode() gives RESULT_OK (-1); any other code gives
		// RESULT_CANCELED (0) and also sends an error report.
		int UAFResultCode = (errorCode == AuthenticatorStatus.OK.getCode()) ? RESULT_OK : RESULT_CANCELED;

		if(UAFResultCode == RESULT_CANCELED){
			
			ErrorReporter errorReporter = ErrorReporter.getInstance();
			errorReporter.setCode(errorCode + "");
			errorReporter.setMessage("UAF Intent Type : " + uafIntentType + " Message : " + AuthenticatorStatus.getMessage(errorCode));
			errorReporter.setSegment(ObjectDumper.getCallerTrace("ClientActivity"));
			errorReporter.send();
		}
		// The result must be set before finish() so the calling activity receives it.
		setResult(UAFResultCode, intent);
		finish();
	}

	
	/**
	 * ASM 응답을 받은 뒤 클라이언트 요청을 처리할 준비가 되었는지 설정한다.
	 * @param toggle Ready상태
	 */
	public void setReady(boolean toggle)
	{
		this.ready = toggle;
	}
		
	@Override
	public void finish() 
	{
		// asmState is non-null only for an instance that passed the running check, so a rejected
		// instance neither clears running nor releases state it does not own.
		if ( asmState != null )
		{
			running = false;
			asmState.release();
		}
		super.finish();
	}
	
	@Override
	public void finishActivity(int errorCode)
	{	
		// Overrides Activity.finishActivity(int), but the int is treated as a UAF error code and
		// not as a request code.
		finishWithResult(getResultTypeName(uafIntentType), errorCode);
	}

	
	/**
	 * 	FIDO client에서 ASM 으로부터 받은 response에 대한 처리
	 * @param requestCode reqCode
	 * @param resultCode   status_ok 결과
	 * @param data        응답데이터
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DebugLog.logChunked(TAG, "onActivityResult() / Received response message from the ASM.");
		IntentLogger.logIntentExtras(ClientActivity.class, data);
		
		// Default code used whenever no more specific status is set below.
		int errorCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();	
		if(resultCode == RESULT_OK){
			
			// ASM으로 부터 정상적으로 응답결과를 받았을때 
			try
			{
				// ready is read only after the handler returns, so a setReady(true) made while the
				// response is processed causes the request to be dispatched right away.
				asmClient.processResponse(requestCode, data);
	
			}catch (FIDOException fe)
			{
				DebugLog.logPrefixedError(TAG, "FIDOException : errorCode = " + fe.getErrorCode() + " // " + fe.getMessage());
				finishActivity(fe.getErrorCode());
				
			}catch (Exception e) {
				
				DebugLog.logPrefixedError(TAG, "Exception : " + e.getMessage());
				finishActivity(AuthenticatorStatus.ERR_UNKNOWN.getCode());
			}

			// 준비가 되었으면 클라이언트 요청을 처리한다.
			if (ready)
			{
				// Cleared before dispatching so that a later ASM result cannot run the same
				// request a second time.
				this.ready = false;
				try
				{
					// handle client request
					this.requestDispatcher.processRequest(this.intent, uafIntentType);
				}
				catch (FIDOException fe) 
				{
					DebugLog.logPrefixedError(TAG, "FIDOException : errorCode = " + fe.getErrorCode());
					finishActivity(fe.getErrorCode());
				} 
				catch (JsonSyntaxException e) 
				{
					DebugLog.logPrefixedError(TAG, "JsonException : " + e.getMessage());
					// Gson parse failures in the request are reported as PROTOCOL_ERROR rather
					// than ERR_UNKNOWN.
					errorCode = AuthenticatorStatus.PROTOCOL_ERROR.getCode();
					finishActivity(errorCode);
				}
				catch (Exception e) {
					DebugLog.logPrefixedError(TAG, "Exception : " + e.getMessage());
					errorCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
					finishActivity(errorCode);
				}
			}

		}else
		{
			if ( ! ready )
			{
				// ASM 요청에 대한 응답이 cancel 또는 기타 오류로 인해 실패
				// 실패한 요청정보를 지운다.
				
				ASMRequester requester = asmState.requesters.remove(requestCode);
				if ( requester != null && requester.getUafProtocol() != null )
				{
					DebugLog.logPrefixedError(TAG, requester.getUafProtocol().getComponentName() + " has errors or can not perform this operation temporarily.");
				}
								
				int cntResult = asmState.asmCount;
				
				// Example: asmCount 3 and the first ASM cancels, leaving 2 requesters, so this
				// returns and keeps waiting. When the last one cancels, the size is 0 and the
				// request finishes with ERR_UNKNOWN unless data carries a code. With one ASM,
				// NO_SUITABLE_AUTHENTICATOR is chosen instead.
				if ( cntResult > 1 )
				{
					// 아직 응답을 대기중인 ASM요청이 있으면 기다린다
					if ( asmState.requesters.size() != 0 )
					{
						return;
					}
				}
				else
				{
					errorCode = AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode();
				}
			}
			
			// A returned intent's errorCode overrides the computed code. A non-null intent without
			// that extra yields ERR_UNKNOWN, even where NO_SUITABLE_AUTHENTICATOR was chosen.
			errorCode = (data != null) ? data.getIntExtra("errorCode", AuthenticatorStatus.ERR_UNKNOWN.getCode()) : errorCode;

			finishActivity(errorCode);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fido_combo_uaf_client_activity);
		DebugLog.logChunked(TAG, "onCreate()");
		intent = getIntent();
		
		if ( running )
		{
			DebugLog.logPrefixedError(TAG, "Client is running...");
			// asmState stays null here, so finishing this second instance leaves the first
			// request's running flag and state untouched.
			finishActivity(AuthenticatorStatus.WAIT_USER_ACTION.getCode());
		}
		else
		{
			DebugLog.logDebug("isFirstStart : " + intent.getBooleanExtra("isFirstStart", false));
			
			if ( !running )
			{
				findViewById(R.id.progress).setVisibility(View.GONE);
				findViewById(R.id.rpBg).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.rpBg).setVisibility(View.VISIBLE);
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
				progressAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.progress_ani );
				findViewById(R.id.progress).startAnimation(progressAnimation);
			}
			// Written back into the held intent, which is the same object later passed to the
			// dispatcher.
			intent.putExtra("isFirstStart", false);
			
			// running and the shared AsmInfoManager are set up before handleUafRequest, because
			// the dispatcher and the response handler both act on that state.
			running = true;
			asmState = new AsmInfoManager();
			componentName = getComponentName().flattenToString();
			requestDispatcher = new ClientRequestDispatcher(this, asmState);
			asmClient = new AsmResponseHandler(this, asmState);
			userName = intent.getStringExtra("userName");
			
			fidoType = intent.getStringExtra("fidoType");
			nextFidoType = intent.getStringExtra("nextFidoType");
			
			DebugLog.logChunked(TAG, "FIDO TYPES :: " + fidoType + "// "+ nextFidoType);
			
			handleUafRequest(intent);
		}
	}
		
	@Override
	protected void onDestroy()
	{
		DebugLog.logChunked(TAG, " !!! onDestroy()");
		// Cleanup repeats finish()'s work so that a destroy without finish() still clears running
		// and releases ASM state.
		if ( asmState != null ) running = false;
		if ( asmState != null )	asmState.release();
		if ( progressAnimation != null )
		{
			progressAnimation.cancel();
		}
		findViewById(R.id.progress).setVisibility(View.GONE);
		findViewById(R.id.rpBg).setVisibility(View.GONE);
		super.onDestroy();
	}

}
