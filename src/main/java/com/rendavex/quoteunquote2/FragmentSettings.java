package com.rendavex.quoteunquote2;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Difficulty, keyboard size and keyboard layout, stored in the default SharedPreferences that
 * FragmentGame reads.
 */
public class FragmentSettings extends PreferenceFragment {

    public static FragmentSettings newInstance() {
        return new FragmentSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
