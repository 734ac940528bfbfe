/*
 * Adds nothing of its own; onCreate only defers to BaseAppToAppProcessActivity.
 */
package com.skplanet.fido.uaf.tidclient.scenes;

import android.os.Bundle;

/**
 * RP -> App-To-App Request Process
 */
public class RpExternalReceptionActivity extends BaseAppToAppProcessActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
