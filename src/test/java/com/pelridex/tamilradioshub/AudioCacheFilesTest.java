/*
 * Drives AudioCacheService's file handling through onStartCommand, setCurrentFile and queueMerge,
 * then has Host run the services those calls start and checks the local broadcasts and files that
 * result. Before each test, setUp resets LocalBroadcastManager, starts a TestServer, creates one
 * service and registers a recorder for the saved, loaded, downloaded and error actions. actions()
 * turns what was recorded into short "ACTION filename" strings and empties the list, so each
 * assertion sees only what came after the previous call. savedFile writes a file on disk through a
 * second service, then puts null for that name in the static cache, so the test's own service has
 * to read the file.
 */
package com.pelridex.tamilradioshub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache's files: saving, loading, switching, merging, and recording a download in a file
 * that is not current, through AudioCacheService with the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Local HTTP server that the download test fetches from; tearDown stops it after each test.
     */
    private TestServer server;
    /**
     * Created but not bound; the tests call its methods and onStartCommand directly.
     */
    private AudioCacheService cache;
    /**
     * Live list that the registered receiver appends to; actions() and savedFile empty it.
     */
    private List<Intent> broadcasts;
    /**
     * Cache maps outlive a service in AudioCacheService's static caches, so each test names its own.
     */
    private final String name = "cache" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        // Clears receivers that earlier tests registered, so the recorder made below is the only
        // one adding to broadcasts.
        Host.reset();
        server = new TestServer();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Only these four actions reach the list; broadcasts of other actions are not recorded.
        broadcasts = Host.record(AudioCacheService.BROADCAST_ACTION_CACHE_SAVED,
                AudioCacheService.BROADCAST_ACTION_CACHE_LOADED, AudioCacheService.BROADCAST_ACTION_DOWNLOADED,
                AudioCacheService.BROADCAST_ACTION_ERROR);
    }

    @After
    public void tearDown() {
        // Stops the server so the next test can start its own.
        server.stop();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the part of the action after its last dot and adds the filename extra. A
            // broadcast with no filename extra gives getStringExtra null, which string
            // concatenation writes as "null", as in "ERROR null".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + " " + intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        }
        // Clearing here means two calls in a row report only new broadcasts, which the check that
        // a second save is skipped depends on.
        broadcasts.clear();
        return actions;
    }

    private void save(String filename) {
        // EXTRA_ONLY_IF_CHANGED is true, so a save asked for when nothing has changed since the
        // last one broadcasts nothing.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        // Idles the main looper and runs the services the command queued before the caller reads
        // any broadcasts.
        Host.runStartedServices();
    }

    /**
     * A file saved by the cache before, holding one item.
     */
    private void savedFile(String filename, String key) {
        // A separate service writes the file, so the test's own service has never held the item in
        // memory.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.setItemProgressStatus(key, 42, CacheItem.ItemStatus.DOWNLOADING);
        other.setItemFlag(key, true);
        // No only-if-changed extra, so this save goes ahead unconditionally.
        other.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename), 0, 1);
        Host.runStartedServices();
        // With null in the static cache for this name, a later load has to read the file rather
        // than reuse a map from memory.
        AudioCacheService.putCache(filename, null);
        // Drops the SAVED broadcast from this preparation, so the test counts only its own
        // broadcasts.
        broadcasts.clear();
    }

    @Test
    public void aChangeIsSavedOnlyOnceAndLoadsBack() throws Exception {
        // Progress 42 and the flag are checked again after the reload at the end; the status there
        // is expected to be READY, from the change made during the second save.
        cache.setItemProgressStatus("key", 42, CacheItem.ItemStatus.DOWNLOADING);
        cache.setItemFlag("key", true);
        save(name);
        // The first save writes the file and broadcasts SAVED with its name.
        assertEquals(List.of("SAVED " + name), actions());
        assertTrue(cache.getFileStreamPath(name).exists());
        save(name);
        // Nothing changed since that save, so the only-if-changed save is skipped and nothing is
        // broadcast.
        assertEquals(List.of(), actions());
        // A change made while a save runs is still unsaved once that save ends
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name), 0, 1);
        // Gives the save started by the command above a moment to begin before the status change
        // below, so the change lands while that save runs.
        Thread.sleep(2);
        cache.setItemStatus("key", CacheItem.ItemStatus.READY);
        Host.runStartedServices();
        save(name);
        // Two SAVED broadcasts: the unconditional save, then the only-if-changed save, which still
        // sees READY as unsaved and writes it.
        assertEquals(List.of("SAVED " + name, "SAVED " + name), actions());

        // Drops the map from memory so the new service below has to read the file.
        AudioCacheService.putCache(name, null);
        AudioCacheService loading = Robolectric.buildService(AudioCacheService.class).create().get();
        // Making the file current starts the load that Host then runs.
        loading.setCurrentFile(name);
        Host.runStartedServices();
        assertEquals(List.of("LOADED " + name), actions());
        CacheItem item = loading.getItem("key");
        // READY could only come from the later only-if-changed save, so the file holds the change
        // made during the earlier save.
        assertEquals(CacheItem.ItemStatus.READY, item.status);
        assertEquals(42, item.progress);
        assertTrue(item.flag);
    }

    @Test
    public void loadingAMissingFileIsAnError() {
        // No file with this test's unique name was ever written, so the load has nothing to read.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name), 0, 1);
        Host.runStartedServices();
        // The error broadcast carries no filename extra, so the line reads "ERROR null".
        assertEquals(List.of("ERROR null"), actions());
    }

    @Test
    public void switchingFilesSavesTheOldAndKeepsWhatCameMeanwhile() throws Exception {
        // File b is on disk holding fromB and is not in the static cache.
        savedFile(name + "b", "fromB");
        cache.setCurrentFile(name + "a");
        Host.runStartedServices();
        // Drops the broadcasts from making a current, so only the switch below is counted.
        broadcasts.clear();
        cache.setItemStatus("fromA", CacheItem.ItemStatus.QUEUED);

        cache.setCurrentFile(name + "b");
        // Added after the switch is asked for but before any started service runs.
        cache.setItemStatus("meanwhile", CacheItem.ItemStatus.QUEUED);
        Host.runStartedServices();
        // The order matters: a is saved before b is loaded.
        assertEquals(List.of("SAVED " + name + "a", "LOADED " + name + "b"), actions());
        assertTrue(cache.isItemPresent("fromB"));
        // The item added between the request and the load is kept alongside what b's file held.
        assertTrue(cache.isItemPresent("meanwhile"));
        // fromA left with a's file and is not part of b's items.
        assertFalse(cache.isItemPresent("fromA"));
        // Reads a's file straight from disk to show the switch saved fromA there.
        AudioCacheMap saved = AudioCacheMap.load(cache.getFileStreamPath(name + "a"), 10);
        assertEquals(CacheItem.ItemStatus.QUEUED, saved.getStatus("fromA"));
    }

    @Test
    public void aMergedFileJoinsTheCurrentOneAndIsDeleted() {
        // The file to merge is on disk holding fromOld; the current file is this test's name.
        savedFile(name + "old", "fromOld");
        cache.setCurrentFile(name);
        Host.runStartedServices();
        broadcasts.clear();
        cache.setItemStatus("current", CacheItem.ItemStatus.QUEUED);

        cache.queueMerge(name + "old");
        Host.runStartedServices();
        // The merge broadcasts LOADED for the merged file and no SAVED.
        assertEquals(List.of("LOADED " + name + "old"), actions());
        assertTrue(cache.isItemPresent("fromOld"));
        // Items already current stay next to those merged in.
        assertTrue(cache.isItemPresent("current"));
        // The deletion of the merged file is polled for with waitFor rather than checked at once.
        Host.waitFor(() -> !cache.getFileStreamPath(name + "old").exists());

        cache.queueMerge(name + "old");
        // With the file gone, queueing the same merge again starts no service.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedThere() throws Exception {
        String url = server.base + "/file.mp3";
        cache.setCurrentFile(name + "a");
        Host.runStartedServices();
        // Queues the download and returns true; nothing runs until the started services do.
        assertTrue(cache.startDownload(url, false, false, null));
        // The switch to b is queued before any started service runs, so the download finishes
        // after a stopped being the requested file.
        cache.setCurrentFile(name + "b");
        Host.runStartedServices();

        // The downloaded broadcast carries no filename extra, hence "DOWNLOADED null".
        assertTrue(actions().contains("DOWNLOADED null"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Reads a's file from disk: the download is recorded there as DOWNLOADED with a cached
        // file.
        AudioCacheMap recorded = AudioCacheMap.load(cache.getFileStreamPath(name + "a"), 10);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, recorded.getStatus(url));
        assertTrue(recorded.hasCachedFile(url));
        // b, now current, does not hold the URL.
        assertFalse(cache.isItemPresent(url));
    }
}
