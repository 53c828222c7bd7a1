package com.player.zaltv;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Its keys and defaults are the ones AppPreferences and PlayerActivity read.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
