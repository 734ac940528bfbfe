/*
 * Runnable that takes the last entry of a token list, deletes that login ID's stored token from
 * the local database, passes whether the entry's local auto-login flag is "Y", and logs the
 * deleted login ID.
 */
package tid.sktelecom.ssolib;

import java.util.ArrayList;

import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.model.SSOToken;

class LastTokenRemover implements Runnable
{
	final WebLoginSender parent;
	final ArrayList tokens;

	LastTokenRemover(final WebLoginSender parent, final ArrayList tokens)
	{
		this.parent = parent;
		this.tokens = tokens;
	}

	@Override
	public void run()
	{
		// The list must not be empty: with zero entries lastIndex is -1 and get throws.
		int lastIndex = tokens.size() - 1;
		SSOToken token = (SSOToken) this.tokens.get(lastIndex);
		SSOInterface.getDBHandler(SSOInterface.appContext).deleteToken(token.getLoginID(), "Y".equalsIgnoreCase(token.getLocalAutoLoginYn()));
		SsoLog.debug(SsoLog.getTag(), "회원가입 토큰 삭제 : loginId:" + token.getLoginID());
	}
}
