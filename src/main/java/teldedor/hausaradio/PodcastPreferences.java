/*
 * Hosts the podcast settings screen: it places a PodcastPreferencesFragment in the layout's
 * content container and sets the toolbar up as an action bar whose up button closes the activity.
 * The static getDefaultPlayMode reads the play mode chosen on that screen from the default shared
 * preferences.
 */
package teldedor.hausaradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the key is unset. A stored value that is not a PlayerType name
     * makes valueOf throw. The key must match the one the fragment looks up.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType defaultPlayMode = PlayerType.STREAM;

        final SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            final String playModeName = prefs
                    .getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            defaultPlayMode = PlayerType.valueOf(playModeName);
        }

        return defaultPlayMode;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Create a fragment transaction to commit, to simply display the contents of the
        // activity
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Set toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional; without it, the action bar setup below uses whatever
        // getSupportActionBar returns.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);

            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        // Home, the up arrow, closes the screen, and the item is still passed to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Screen tracking on start and the AdManager call on stop follow the activity's visible
        // lifecycle.
        Analytics.trackScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();

        AdManager.onActivityStopped(this);
    }
}
