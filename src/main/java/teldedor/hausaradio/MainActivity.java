/*
 * Shows a list of screen titles and starts the screen class at the tapped position.
 */
package teldedor.hausaradio;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen (activity 000): lists the app's screens and opens the chosen one.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * SCREENS and SCREEN_TITLES are parallel: row i shows SCREEN_TITLES[i] and opens SCREENS[i],
     * so both must keep the same length and order.
     */
    static final Class<?>[] SCREENS = {Audio28581.class, Audio28683.class, Audio32495.class, Podcast5377.class,
            Podcast9913.class, Podcast9914.class, Podcast9915.class, Podcast13427.class};
    static final int[] SCREEN_TITLES = {R.string.Audio28581_activity_title, R.string.Audio28683_activity_title,
            R.string.Audio32495_activity_title, R.string.Podcast5377_activity_title,
            R.string.Podcast9913_activity_title, R.string.Podcast9914_activity_title, R.string.Podcast9915_activity_title,
            R.string.Podcast13427_activity_title};

    @Override
    protected void setContentView() {
        // The layout must contain a ListView with id list, because onCreate looks it up.
        setContentView(R.layout.activity_000);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // The titles are resolved to strings once here, in SCREEN_TITLES order.
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes SCREENS directly because the adapter rows follow SCREEN_TITLES.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
