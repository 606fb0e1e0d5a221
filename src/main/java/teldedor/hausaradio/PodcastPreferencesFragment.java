/*
 * Shows the podcast and OneSignal preference screens from XML and keeps each list preference's
 * summary equal to its chosen entry. The play-mode summary is set on resume, and while resumed the
 * fragment listens to the default shared preferences to refresh the summary of whichever list
 * preference changed.
 */
package teldedor.hausaradio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.podcast_prefs);
        addPreferencesFromResource(R.xml.one_signal_preferences);

        OneSignalSetup.setUp(this);

        // Same key as PodcastPreferences.getDefaultPlayMode reads. The cast requires that key to
        // name a ListPreference in the loaded XML.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Needs a stored value that matches one of the list's entries; otherwise getEntry returns
        // null and toString throws.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        // Register a change listener so that we can update the
        // play mode summary.
        final SharedPreferences sharedPrefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            // Registered here and unregistered in onPause, so summaries update only while the
            // screen is in the foreground.
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences sharedPrefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Keys not on this screen give null, and the instanceof test then skips them.
        final Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;

            pref.setSummary(listPref.getEntry());
        }
    }
}
