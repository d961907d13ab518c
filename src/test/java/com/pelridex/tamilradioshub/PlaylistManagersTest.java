/*
 * Runs one set of tests against each of eight playlist-manager services through
 * ParameterizedRobolectricTestRunner; each row of managers() gives a display name, the service
 * class, its action prefix and method references for getting and setting the manager's static
 * playlist, reading its LoadStatus and its three busy queries. Intents are built as prefix +
 * "action." + a verb and delivered to one created manager with Host.deliver, which idles the
 * IntentService looper when the manager is one. Results come back as local broadcasts named prefix
 * + "broadcast." + an event, which last() searches. setUp clears the static playlist, and tests
 * check broadcast extras, the reported status and the playlist read back from the file.
 */
package com.pelridex.tamilradioshub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Each of the eight playlist managers, driven by intents as the screens drive them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names are the same for all eight managers; only the action and broadcast names vary
     * with the prefix.
     */
    private static final String EXTRA = "com.pelridex.tamilradioshub.PlaylistManager.extra.";
    /**
     * Name of the playlist file in the app's private files directory.
     */
    private static final String FILE = "test.playlist";

    private final Class<? extends Service> type;
    private final String prefix;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    /**
     * Reads the manager's LoadStatus; the managers name this method differently, and the rows line
     * them up.
     */
    private final Function<ContextWrapper, LoadStatus> status;
    /**
     * The loading, saving and expanding queries in that order; tests index them as 0, 1 and 2.
     */
    private final List<Predicate<ContextWrapper>> loadingSavingExpanding;
    private Service manager;
    private List<Intent> broadcasts;

    /**
     * name is not stored; the runner uses it only for the "{0}" label of each run.
     */
    public PlaylistManagersTest(String name, Class<? extends Service> type, String prefix,
                                Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                                Function<ContextWrapper, LoadStatus> status,
                                List<Predicate<ContextWrapper>> loadingSavingExpanding) {
        this.type = type;
        this.prefix = prefix;
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
        this.loadingSavingExpanding = loadingSavingExpanding;
    }

    /**
     * "{0}" makes each run's label the first element of its row, such as "Service".
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Method references are cast to the functional types so they can sit in Object[]. The
        // managers differ in accessor names (getStatus, readStatus, loadStatus; getCurrentPlaylist
        // or getLoadedPlaylist; isLoading or isLoadingOrExpanding), and these rows map each onto
        // the same constructor arguments.
        return Arrays.asList(
                new Object[]{"Service", Shoutcastradio_Service_PlaylistManager.class,
                        Shoutcastradio_Service_PlaylistManager.getKeyPrefix(),
                        (Supplier<Playlist>) Shoutcastradio_Service_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Shoutcastradio_Service_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, LoadStatus>) Shoutcastradio_Service_PlaylistManager::getStatus,
                        queries(Shoutcastradio_Service_PlaylistManager::isLoadingOrExpanding,
                                Shoutcastradio_Service_PlaylistManager::isSavingOrExpanding,
                                Shoutcastradio_Service_PlaylistManager::isExpanding)},
                new Object[]{"1579762611", Shoutcastradio_1579762611_86fd904aeb_PlaylistManager.class,
                        Shoutcastradio_1579762611_86fd904aeb_PlaylistManager.getPrefix(),
                        (Supplier<Playlist>) Shoutcastradio_1579762611_86fd904aeb_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Shoutcastradio_1579762611_86fd904aeb_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, LoadStatus>) Shoutcastradio_1579762611_86fd904aeb_PlaylistManager::readStatus,
                        queries(Shoutcastradio_1579762611_86fd904aeb_PlaylistManager::isLoadingOrExpanding,
                                Shoutcastradio_1579762611_86fd904aeb_PlaylistManager::isSavingOrExpanding,
                                Shoutcastradio_1579762611_86fd904aeb_PlaylistManager::isExpanding)},
                new Object[]{"1579762881", Shoutcastradio_1579762881_aca55efded_PlaylistManager.class,
                        Shoutcastradio_1579762881_aca55efded_PlaylistManager.getActionPrefix(),
                        (Supplier<Playlist>) Shoutcastradio_1579762881_aca55efded_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Shoutcastradio_1579762881_aca55efded_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, LoadStatus>) Shoutcastradio_1579762881_aca55efded_PlaylistManager::loadStatus,
                        queries(Shoutcastradio_1579762881_aca55efded_PlaylistManager::isLoading,
                                Shoutcastradio_1579762881_aca55efded_PlaylistManager::isSaving,
                                Shoutcastradio_1579762881_aca55efded_PlaylistManager::isExpanding)},
                new Object[]{"1579763031", Shoutcastradio_1579763031_64b5e925a3_PlaylistManager.class,
                        Shoutcastradio_1579763031_64b5e925a3_PlaylistManager.getActionPrefix(),
                        (Supplier<Playlist>) Shoutcastradio_1579763031_64b5e925a3_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Shoutcastradio_1579763031_64b5e925a3_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, LoadStatus>) Shoutcastradio_1579763031_64b5e925a3_PlaylistManager::readStatus,
                        queries(Shoutcastradio_1579763031_64b5e925a3_PlaylistManager::isLoading,
                                Shoutcastradio_1579763031_64b5e925a3_PlaylistManager::isSaving,
                                Shoutcastradio_1579763031_64b5e925a3_PlaylistManager::isExpanding)},
                new Object[]{"1579763108", Shoutcastradio_1579763108_63eca27ad6_PlaylistManager.class,
                        Shoutcastradio_1579763108_63eca27ad6_PlaylistManager.getActionPrefix(),
                        (Supplier<Playlist>) Shoutcastradio_1579763108_63eca27ad6_PlaylistManager::getLoadedPlaylist,
                        (Consumer<Playlist>) Shoutcastradio_1579763108_63eca27ad6_PlaylistManager::setLoadedPlaylist,
                        (Function<ContextWrapper, LoadStatus>) Shoutcastradio_1579763108_63eca27ad6_PlaylistManager::getStatus,
                        queries(Shoutcastradio_1579763108_63eca27ad6_PlaylistManager::isLoading,
                                Shoutcastradio_1579763108_63eca27ad6_PlaylistManager::isSaving,
                                Shoutcastradio_1579763108_63eca27ad6_PlaylistManager::isExpanding)},
                new Object[]{"1579763213", Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager.class,
                        Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager.getPackagePrefix(),
                        (Supplier<Playlist>) Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, LoadStatus>) Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager::readStatus,
                        queries(Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager::isLoadingOrExpanding,
                                Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager::isSavingOrExpanding,
                                Shoutcastradio_1579763213_b53a9cfedc_PlaylistManager::isExpanding)},
                new Object[]{"1579763323", Shoutcastradio_1579763323_764c07a295_PlaylistManager.class,
                        Shoutcastradio_1579763323_764c07a295_PlaylistManager.getPackagePrefix(),
                        (Supplier<Playlist>) Shoutcastradio_1579763323_764c07a295_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Shoutcastradio_1579763323_764c07a295_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, LoadStatus>) Shoutcastradio_1579763323_764c07a295_PlaylistManager::getStatus,
                        queries(Shoutcastradio_1579763323_764c07a295_PlaylistManager::isLoadingOrExpanding,
                                Shoutcastradio_1579763323_764c07a295_PlaylistManager::isSavingOrExpanding,
                                Shoutcastradio_1579763323_764c07a295_PlaylistManager::isExpanding)},
                new Object[]{"1579763408", Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager.class,
                        Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager.getActionPrefix(),
                        (Supplier<Playlist>) Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, LoadStatus>) Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager::readStatus,
                        queries(Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager::isLoadingOrExpanding,
                                Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager::isSavingOrExpanding,
                                Shoutcastradio_1579763408_3f2b33e7c1_PlaylistManager::isExpanding)});
    }

    /**
     * Fixes the order the tests index: loading, saving, expanding.
     */
    private static List<Predicate<ContextWrapper>> queries(Predicate<ContextWrapper> loading,
                                                           Predicate<ContextWrapper> saving,
                                                           Predicate<ContextWrapper> expanding) {
        // Arrays.asList gives a fixed-size list, which is enough as the tests only read it.
        return Arrays.asList(loading, saving, expanding);
    }

    @Before
    public void setUp() {
        Host.reset();
        // Created once per test and not bound; intents reach it through Host.deliver.
        manager = Robolectric.buildService(type).create().get();
        // The five broadcasts that tests look up with last() or by position.
        broadcasts = Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.ERROR");
        // The playlist holder is static, so a playlist left by an earlier test would otherwise
        // still be current.
        setCurrent.accept(null);
    }

    private Intent intent(String action) {
        // The action is prefix + "action." + the verb, for example prefix + "action.LOAD"; the
        // manager class is set as the intent's component.
        return new Intent(prefix + "action." + action, null, Host.app(), type);
    }

    private Intent expandIntent() {
        // Expands the station resource arrays into the current playlist, and with
        // SAVE_AFTER_EXPANDING true, one delivery gives both EXPANDED and SAVED broadcasts.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.station_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.station_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.station_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.station_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Returns the latest matching broadcast, so a later one replaces an earlier one; null when
     * none matched.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((prefix + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * MODE_PRIVATE writes the file anew, so its whole content is the given text.
     */
    private void writeFile(String text) throws Exception {
        try (FileOutputStream out = Host.app().openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandWithSaveThenLoadGivesTheSameStations() {
        // A playlist with metadata and no tracks, so every track after the expansion comes from
        // the resource arrays.
        Playlist empty = new Playlist("screen", "Screen");
        empty.description = "About";
        empty.author = "Author";
        empty.category = "Category";
        empty.artwork = "Artwork";
        setCurrent.accept(empty);
        Host.deliver(manager, expandIntent());
        // The expanded broadcast carries the current playlist's id.
        assertEquals("screen", last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // After the expansion and its save the status is SAVED.
        assertEquals(LoadStatus.SAVED, status.apply(manager));

        // Clearing the current playlist makes the load below take everything from the file.
        setCurrent.accept(null);
        Host.deliver(manager, intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("screen", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A load of a file just written is FRESH.
        assertEquals(LoadStatus.FRESH, status.apply(manager));
        Playlist loaded = current.get();
        // Title, description, author, category and artwork survive the save and load.
        assertEquals(Arrays.asList("Screen", "About", "Author", "Category", "Artwork"), Arrays.asList(
                loaded.title, loaded.description, loaded.author, loaded.category, loaded.artwork));
        String[] titles = Host.app().getResources().getStringArray(R.array.station_titles);
        // Tracks match station_titles one for one and in order.
        assertEquals(titles.length, loaded.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], loaded.tracks.get(i).title);
        }
        // The first URL is read from the station_files resource.
        assertEquals("http://localhost:8000/station1.m3u", loaded.tracks.get(0).url);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // Makes sure no file is left from an earlier run.
        Host.app().deleteFile(FILE);
        Host.deliver(manager, intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // A failed load reports its status by name in the STATUS extra, and the current playlist
        // stays null.
        assertEquals(LoadStatus.NOT_FOUND.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(current.get());
    }

    @Test
    public void loadOlderThanTheMaxAgeIsStale() throws Exception {
        setCurrent.accept(new Playlist("screen", "Screen"));
        // Saves a playlist so the file exists with a known write time.
        Host.deliver(manager, intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Thread.sleep(20);
        // The file is at least 20 ms old and the max age is 10 ms, so 20 > 10 makes the load
        // STALE.
        Host.deliver(manager, intent("LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(LoadStatus.STALE.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileThatIsNoPlaylistIsAnErrorLoading() throws Exception {
        // Text that does not parse as a playlist.
        writeFile("no playlist");
        Host.deliver(manager, intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(LoadStatus.ERROR_LOADING.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The manager keeps ERROR_LOADING as its status, and none of the three busy queries is
        // true afterwards.
        assertEquals(LoadStatus.ERROR_LOADING, status.apply(manager));
        assertFalse(loadingSavingExpanding.get(0).test(manager));
        assertFalse(loadingSavingExpanding.get(1).test(manager));
        assertFalse(loadingSavingExpanding.get(2).test(manager));
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        // Writes EXPANDING straight into the manager's preferences, named by the prefix without
        // its last character (a prefix "x.y." gives "x.y"); commit writes before returning.
        manager.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", LoadStatus.EXPANDING.name()).commit();
        // EXPANDING makes all three queries true, including the plain isLoading and isSaving
        // forms.
        for (Predicate<ContextWrapper> query : loadingSavingExpanding) {
            assertTrue(query.test(manager));
        }
    }

    @Test
    public void saveWithoutACurrentPlaylistIsAnError() {
        // setUp left no current playlist, so the save fails with ERROR_SAVING in an ERROR
        // broadcast.
        Host.deliver(manager, intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(LoadStatus.ERROR_SAVING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheLoadsAndExpansionsThatFollow() {
        setCurrent.accept(new Playlist("screen", "Screen"));
        // A save first, so the load below has a file and fails only because of the cancel.
        Host.deliver(manager, intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Host.deliver(manager, intent("CANCEL"));
        Host.deliver(manager, intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // The load after the cancel reports CANCELLED_LOADING and loads nothing.
        assertEquals(LoadStatus.CANCELLED_LOADING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(last("PLAYLIST_LOADED"));
        broadcasts.clear();
        Host.deliver(manager, expandIntent());
        // Exactly one broadcast: the expansion is cancelled, and no save follows even though
        // SAVE_AFTER_EXPANDING is set.
        assertEquals(1, broadcasts.size());
        assertEquals(LoadStatus.CANCELLED_EXPANDING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The manager keeps CANCELLED_EXPANDING as its status.
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status.apply(manager));
    }
}
