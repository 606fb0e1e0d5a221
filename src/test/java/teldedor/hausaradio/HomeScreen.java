package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Screens as the user reaches them: picked on the home screen, rows long-pressed. */
final class HomeScreen {
    private HomeScreen() {
    }

    /** Picks the screen on the home screen and opens it with the intent the home screen sent. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) home.findViewById(R.id.list);
        shadowOf(screens).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Long-presses the view; the titles of the context menu it opens, which stays open. */
    static List<String> contextMenuTitles(View view) {
        view.performLongClick();
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) entries.getItem(i)).getTitle()));
        }
        return titles;
    }
}
