/*
 * A second entry activity that only defers onCreate to BaseAppToAppProcessActivity.
 */
package com.skplanet.fido.uaf.tidclient.scenes;

import android.os.Bundle;

public class RpInternalActivity extends BaseAppToAppProcessActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
