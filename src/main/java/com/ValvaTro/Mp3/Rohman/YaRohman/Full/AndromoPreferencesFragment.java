package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose override of onCreatePreferences does nothing.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Intentionally empty override.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
