/*
 * Base of the authenticator commands, holding the command tag that each subclass fixes when it is
 * constructed.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class BaseCommand {
	
	private CommonConstants.CommandTag tag; 
	
	/**
	 * Package-private, so only classes in this package can create commands.
	 */
	BaseCommand(CommonConstants.CommandTag aCmdTag) {
		tag = aCmdTag;
	}
	public CommonConstants.CommandTag getTag() {
		return tag;
	}
}
