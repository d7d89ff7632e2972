/*
 * Stand-in for the support library's preference fragment (preference-v7 is not served): only the
 * member that AndromoPreferencesFragment overrides.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

    /**
     * Nothing calls this in this stub, unlike the library, whose onCreate does.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
