package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Opens an audio list screen as the home screen does and drives it: runs the services it starts
 * (its playlist manager, AudioService, SetRingtoneService) in place, picks its menus and rows.
 * The station of its tracks runs on loopback. The check methods run a job the audio screens share.
 */
final class ScreenDriver<T extends AndromoActivity> {
    final Application app = RuntimeEnvironment.getApplication();
    final StationServer station = new StationServer();
    final List<Intent> ringtoneRequests = new ArrayList<>();
    final AudioService audioService;
    private final Class<T> screenClass;
    private final Class<?> managerClass;
    private final Consumer<Intent> manager;
    private final Function<T, AsyncTask<?, ?, ?>> infoTask;
    private ActivityController<T> opened;
    T screen;
    RecyclerView list;

    /** manager runs one intent of the screen's playlist manager; infoTask is the screen's track info fetch. */
    ScreenDriver(Class<T> screenClass, Class<?> managerClass, Consumer<Intent> manager,
            Function<T, AsyncTask<?, ?, ?>> infoTask) throws IOException {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
        this.manager = manager;
        this.infoTask = infoTask;
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Leaves the open screen (its receivers stay registered with the broadcast manager until then). */
    void close() {
        if (opened != null) {
            opened.pause().stop().destroy();
        }
    }

    /** Closes the screen and the station. */
    void finish() {
        close();
        station.stop();
    }

    /** Picks the screen on the home screen, opens it as asked and runs what it starts. */
    void open() {
        close();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) home.findViewById(R.id.list);
        shadowOf(screens).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screenClass));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        opened = Robolectric.buildActivity(screenClass, intent).setup();
        screen = opened.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        runServices();
    }

    /** Runs the services the screen started, and what they start, until none is left. */
    void runServices() {
        Intent intent;
        while (idle() && (intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(managerClass.getName())) {
                manager.accept(intent);
            } else if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                ringtoneRequests.add(intent);
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
    }

    static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    void pick(int menuItemId) {
        optionsMenu().performIdentifierAction(menuItemId, 0);
        runServices();
    }

    void click(int button) {
        screen.findViewById(button).performClick();
        runServices();
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    void contextMenu(int row, int title) {
        List<String> titles = contextMenuTitles(row);
        int index = titles.indexOf(screen.getString(title));
        assertTrue(titles.toString(), index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        runServices();
    }

    List<String> contextMenuTitles(int row) {
        list.getChildAt(row).performLongClick();
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) entries.getItem(i)).getTitle()));
        }
        return titles;
    }

    String rowTitle(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title_text)).getText().toString();
    }

    /** The track info dialog for this row, once its fetch has ended. */
    View trackInfo(int row) throws Exception {
        contextMenu(row, R.string.audio_context_menu_track_info);
        AsyncTask<?, ?, ?> task = infoTask.apply(screen);
        if (task != null) {
            task.get(20, TimeUnit.SECONDS);
        }
        idle();
        return ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.scrollview);
    }

    /** The text of a shown view, "" for a shown button, null if hidden. */
    static String text(View view, int id) {
        View shown = view.findViewById(id);
        if (shown.getVisibility() != View.VISIBLE) {
            return null;
        }
        return shown instanceof TextView ? ((TextView) shown).getText().toString() : "";
    }

    /**
     * The screen, under its home screen title, lists these rows (the feed's episodes in the feed's
     * place), expanded and saved; opened again, it loads them from the saved file, the feed not asked again.
     */
    void checkTracksListed(String... rows) {
        open();
        int title = MainActivity.SCREEN_TITLES[Arrays.asList(MainActivity.SCREENS).indexOf(screenClass)];
        assertEquals(screen.getString(title), screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList(rows), rowTitles());
        assertTrue(app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());

        station.episodes = "";
        open();
        assertEquals(Arrays.asList(rows), rowTitles());
        assertEquals(1, station.requests.size());
        assertTrue(station.requests.get(0).endsWith("/feed.xml"));
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < list.getChildCount(); row++) {
            titles.add(rowTitle(row));
        }
        return titles;
    }

    /** Taps the row: it plays, with its title and times; pause, play, next, previous, seek and stop work. */
    void checkPlayback(int row, String uri, String nextUri) {
        for (String track : new String[]{uri, nextUri}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        open();
        String title = rowTitle(row);
        String nextTitle = rowTitle(row + 1);
        View controls = screen.findViewById(R.id.music_controls);
        list.getChildAt(row).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals(title, text(controls, R.id.track_title));
        assertEquals("1:30", text(controls, R.id.time_total));
        assertNull(text(controls, R.id.play));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        assertNull(text(controls, R.id.pause));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());

        click(R.id.next);
        assertEquals(nextTitle, text(controls, R.id.track_title));
        click(R.id.prev);
        assertEquals(title, audioService.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) controls.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, audioService.getCurrentPosition() / 1000);
        assertEquals("0:30", text(controls, R.id.time_current));

        pick(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
        assertEquals("0:00", text(controls, R.id.time_current));
    }

    /** After a restart the menu shows shuffle on and repeat of one track, as set before. */
    void checkShuffleAndRepeatOneKept() {
        open();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    /** Go to the current track, with none playing, says so. */
    void checkGoToCurrentTrackWithNone() {
        open();
        pick(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Refresh, with a new episode in the feed (the last track): a spinner meanwhile, then the episode last. */
    void checkRefresh() {
        open();
        int rows = list.getAdapter().getItemCount();
        station.episodes += "<item><title>Three</title><enclosure url=\"http://example.com/three.mp3\"/></item>";
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(optionsMenu().findItem(R.id.refresh).getActionView());

        runServices();
        assertNull(optionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(rows + 1, list.getAdapter().getItemCount());
        assertEquals("Three", rowTitle(rows));
    }

    /** The live row's track info: the song from the status page under the title, and its listeners. */
    void checkLiveTrackInfo(int row) throws Exception {
        open();
        String title = rowTitle(row);
        View info = trackInfo(row);
        assertTrue(station.requests.contains("/7.html"));
        assertEquals(title + "\n\nArtist - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertNull(text(info, R.id.artist_text));
    }

    /** The file row's track info: its title and description, and the file's tags. */
    void checkFileTrackInfo(int row, String uri) throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reporter");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bulletins");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        String title = rowTitle(row);
        String description = text(list.getChildAt(row), R.id.description_text);
        View info = trackInfo(row);
        assertEquals(title, text(info, R.id.title_text));
        assertEquals("Reporter", text(info, R.id.artist_text));
        assertEquals("Bulletins", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals(description, text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    /** Share of the row names its track and uri; share from the menu, with no track current, names the app. */
    void checkShare(int row, String uri) {
        open();
        String title = rowTitle(row);
        contextMenu(row, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + title + " " + uri, share.getStringExtra(Intent.EXTRA_TEXT));

        pick(R.id.share);
        assertEquals("Listening to Hausa Radio",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
