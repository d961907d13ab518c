/*
 * Runs one Robolectric test instance per station screen class, each against a fresh local
 * TestServer created in setUp and stopped in tearDown. The launch, list and text helpers are
 * package-visible, so other tests can start a screen the way the launcher does, lay out its
 * station list and read row text. One test checks the header row, the station rows and the divider
 * gaps, first on a launcher start and then on a plain restart. The other saves a playlist that
 * points at the server, clicks the first station and checks both the stream URL handed to
 * AudioService and the track info dialog.
 */
package com.pelridex.tamilradioshub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the nine station screens, started as Android starts a launcher activity.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Activity class under test; the runner passes one entry from screens() to the constructor for
     * each run.
     */
    private final Class<? extends Activity> screen;
    private TestServer server;

    public ScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /**
     * The "{0}" name labels each run with its activity class, so a failure names the screen.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Nine classes in all, each wrapped in a one-element array that matches the single
        // constructor argument.
        for (Class<?> screen : Arrays.asList(Shoutcastradio_Player.class, Shoutcastradio_1579762611_86fd904aeb.class,
                Shoutcastradio_1579762881_aca55efded.class, Shoutcastradio_1579763031_64b5e925a3.class,
                Shoutcastradio_1579763108_63eca27ad6.class, Shoutcastradio_1579763213_b53a9cfedc.class,
                Shoutcastradio_1579763323_764c07a295.class, Shoutcastradio_1579763408_3f2b33e7c1.class,
                Shoutcastradio_1580008068_01629e9006.class)) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // A new server per test, bound to a free port; tests read its URLs from server.base
        // because the port is only known after construction.
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the screen from its launcher entry and runs the services it starts.
     */
    static ActivityController<? extends Activity> launch(Class<? extends Activity> screen) {
        // An explicit launcher intent naming the class, so resolveActivity below only succeeds if
        // the manifest gives this activity a MAIN/LAUNCHER filter.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Host.app(), screen.getName());
        ResolveInfo entry = Host.app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher entry", entry);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        // The title the activity shows must equal the label the launcher entry resolves to.
        assertEquals(entry.loadLabel(Host.app().getPackageManager()), controller.get().getTitle());
        // Services started during creation are run here, so their work is done before the caller
        // inspects the screen.
        Host.runStartedServices();
        return controller;
    }

    static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.station_list);
        // RecyclerView only creates child views after measure and layout; the 1600 height must fit
        // the header and every station row, because assertListsStations counts laid-out children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static String text(View view, int id) {
        // The view must contain a TextView with this id; a missing view or a different type fails
        // the cast or the call.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void assertListsStations(Activity activity) {
        RecyclerView list = list(activity);
        String[] titles = activity.getResources().getStringArray(R.array.station_titles);
        // One header plus one row per title, e.g. 5 titles give 6 children.
        assertEquals(titles.length + 1, list.getChildCount());
        assertEquals(activity.getTitle(), text(list.getChildAt(0), R.id.playlist_title));
        for (int i = 0; i < titles.length; i++) {
            // Row i + 1 holds titles[i], shifted by one for the header at index 0.
            assertEquals(titles[i], text(list.getChildAt(i + 1), R.id.station_title));
        }
        Rect header = new Rect();
        Rect station = new Rect();
        // The first decoration must leave no gap above the header but a positive gap above a
        // station row (index 2), where the divider goes.
        list.getItemDecorationAt(0).getItemOffsets(header, list.getChildAt(0), list, null);
        list.getItemDecorationAt(0).getItemOffsets(station, list.getChildAt(2), list, null);
        assertEquals(0, header.top);
        assertTrue(station.top > 0);
    }

    @Test
    public void listsItsStationsOnTheFirstAndLaterStarts() {
        ActivityController<? extends Activity> first = launch(screen);
        assertListsStations(first.get());
        first.pause().stop().destroy();

        // The second start skips launch, so it uses no launcher intent and makes no title check.
        ActivityController<? extends Activity> second = Robolectric.buildActivity(screen).setup();
        for (Intent started : Host.runStartedServices()) {
            // On a later start, every service started must carry an action ending in
            // "action.LOAD"; the action is also the failure message.
            assertTrue(started.getAction(), started.getAction().endsWith("action.LOAD"));
        }
        assertListsStations(second.get());
    }

    @Test
    public void playsAStationAndShowsItsTrack() throws Exception {
        Playlist saved = new Playlist(screen.getSimpleName(), "Test");
        saved.tracks.add(new AudioItem(server.base + "/station.m3u", "Test Station", "Test", "stream"));
        // Saved under "<SimpleName>.playlist" before launch, so the file exists when the screen
        // starts.
        new Playlist.PlaylistLoader(saved).save(Host.app(), screen.getSimpleName() + ".playlist");
        Activity activity = launch(screen).get();
        // Child 1 is the first station row; child 0 is the header.
        View row = list(activity).getChildAt(1);

        row.performClick();
        // The click may start the service later, so this polls until a started service is queued.
        Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Intent play = shadowOf(Host.app()).getNextStartedService();
        // The expected URL is the /stream entry listed inside station.m3u, not the .m3u URL
        // itself, so the playlist must have been fetched and resolved.
        assertEquals(server.base + "/stream", play.getStringExtra(AudioService.EXTRA_STREAM_URL));

        row.findViewById(R.id.station_info).performClick();
        // Waits until the latest dialog exists and already contains info_artist, meaning its
        // content has been inflated.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.info_artist) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Artist and title come from the server's ICY StreamTitle; the station name comes from the
        // saved AudioItem.
        assertEquals(TestServer.ARTIST, text(info.getWindow().getDecorView(), R.id.info_artist));
        assertEquals(TestServer.TITLE, text(info.getWindow().getDecorView(), R.id.info_title));
        assertEquals("Test Station", text(info.getWindow().getDecorView(), R.id.info_station));
    }
}
