package teldedor.hausaradio;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Listens for preference changes to keep the summaries of list preferences current.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Load the preferences from an XML resource
        a(R.xml.podcast_prefs);
        a(R.xml.one_signal_preferences);

        OneSignalSetup.setUp(this);

        // The key must match the one getDefaultPlayMode reads.
        playModePreference = (ListPreference) a_4.c.c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on resume because the listener is unregistered while paused, so changes made
        // then were not heard.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        // Register a change listener so that we can update the
        // play mode summary.
        final SharedPreferences sharedPrefs = android.support.v7.preference.d.a(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences sharedPrefs = android.support.v7.preference.d.a(getActivity());
        if (sharedPrefs != null) {
            // Pairs with the register call in onResume, so no callbacks arrive while paused.
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final Preference pref = a(key);

        // Only list preferences are updated, and other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;

            pref.a(listPref.f());
        }
    }
}
