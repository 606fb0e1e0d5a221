/*
 * Listens for changes to the PUSH_NOTIFICATIONS preference and passes the new on or off value to
 * PushNotifications.setSubscribed.
 */
package teldedor.hausaradio;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Wires the push-notification preferences of R.xml.one_signal_preferences to the push service.
 */
public final class OneSignalSetup {
    static final String PUSH_NOTIFICATIONS = "PUSH_NOTIFICATIONS";

    private OneSignalSetup() {
    }

    public static void setUp(PreferenceFragmentCompat fragment) {
        Preference preference = fragment.findPreference(PUSH_NOTIFICATIONS);
        // A fragment without this preference key is left unchanged.
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changed, Object newValue) {
                    // Any value other than Boolean true, including null, unsubscribes.
                    PushNotifications.setSubscribed(changed.getContext(), Boolean.TRUE.equals(newValue));
                    // Returning true lets the preference store the new value.
                    return true;
                }
            });
        }
    }
}
