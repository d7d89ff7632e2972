package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose override of a() does nothing.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Intentionally empty override.
     */
    @Override
    public final void a() {
    }
}
