/*
 * Checks that the launcher intent for the app's package resolves to MainActivity, and that the
 * home screen's list has one row per SCREENS entry, with the Audio28581 title first and the app
 * name in the action bar.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensHomeScreenWithItsList() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setPackage limits resolution to this app, so a null result means no launcher activity of
        // its own is declared.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull(info);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        // SCREENS drives the list; a screen added there must also get a row.
        assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio28581_activity_title), list.getAdapter().getItem(0));
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());
    }
}
