/*
 * Carries a ResultCode, and optionally channel data, as an SSO failure; its message text comes
 * from the ResultCode when one is set.
 */
package tid.sktelecom.ssolib.exception;

import java.text.MessageFormat;
import java.util.HashMap;

import tid.sktelecom.ssolib.ResultCode;

/**
 * SSO 로그인 에러를 표시하기 위하여 구현되었다.
 * 에러결과 처리의 최상위 예외 클래스이다.
 *
 * @see Exception
 *
 */

public class SSOException extends Exception {
	private ResultCode result;
	private HashMap<String, String> channelData;

	public SSOException(ResultCode result, Throwable e, String url, String result_data, String request_data) {
		super("", e);
		// result must not be null here, since reportDetails is called on it before the field is
		// assigned.
		result.reportDetails(e, url, result_data, request_data );
		this.result = result;
	}
	
	public SSOException(ResultCode result) {
		super("");
		this.result = result;
	}
	
	public SSOException(ResultCode result, HashMap<String,String> channelData) {
		this(result);
		this.channelData = channelData;
	}

	public ResultCode getResult() {
		return result;
	}

	public HashMap<String,String> getChannelData() {
		return channelData;
	}
	
	@Override
	public String getMessage() {
		if( result == null) return super.getMessage();	
		// Every constructor passes an empty message, so this formats result.getMessage() through
		// the "{0}" pattern.
		return MessageFormat.format(super.getMessage().isEmpty() ? "{0}" : super.getMessage(), result.getMessage());
	}

	@Override
	public String toString() {
		String s = this.getClass().getName();
		String message = getLocalizedMessage();
		
		// Produces the class name, then the result code in brackets, then the message.
		if( message != null )
			s += ": ["+ result.getCode() + "] " + message;
		else
			s += ": ["+ result.getMessage() + "]";
			
		return s;
	}
	
}
