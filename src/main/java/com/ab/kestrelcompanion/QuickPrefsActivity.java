package com.ab.kestrelcompanion;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen opened from the main screen's menu; MainActivity and KestrelPoller read its
 * values through the default shared preferences.
 */
public class QuickPrefsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		addPreferencesFromResource( R.xml.preferences );
	}
}
