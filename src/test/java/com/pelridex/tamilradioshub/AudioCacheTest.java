/*
 * Exercises AudioCacheService bound through its ServiceBinder, calling startDownload,
 * cancelDownload and onStartCommand directly and letting Host run the FileDownloader and other
 * services they start against a local TestServer. The recorder collects the service's downloading,
 * downloaded, already-in-cache, deleted and error broadcasts, plus FileDownloader's progress
 * broadcast, and actions() reduces each to the part of its action after the last dot. Tests then
 * compare those names, the item's status and flag, the files at getFilePath and getPartialPath,
 * and whether the service has left the foreground.
 */
package com.pelridex.tamilradioshub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads into the audio cache, their cancels and errors, deletes and evictions, through
 * AudioCacheService as a bound client and by intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the extras written out by hand below: AUTOPLAY, AUTOPLAY_INTENT, OVERWRITE and the
     * progress byte counts.
     */
    private static final String EXTRA = "com.pelridex.tamilradioshub.extra.";

    private TestServer server;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        Host.reset();
        server = new TestServer();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns the service's ServiceBinder, whose getService hands back the instance;
        // the generic cast is unchecked, hence the suppression on setUp.
        cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // FileDownloader's progress action is recorded too, so download tests see progress in
        // order with the service's own broadcasts.
        broadcasts = Host.record(AudioCacheService.BROADCAST_ACTION_DOWNLOADING,
                AudioCacheService.BROADCAST_ACTION_DOWNLOADED, AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_ACTION_DELETED, AudioCacheService.BROADCAST_ACTION_ERROR,
                "com.pelridex.tamilradioshub.FileDownloader.broadcast.PROGRESS");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Unlike the files test, this does not empty the list; tests call broadcasts.clear() between
     * phases.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private void download(String url) {
        // A plain download: no overwrite, no second flag, null last argument; it must be accepted.
        assertTrue(cache.startDownload(url, false, false, null));
        Host.runStartedServices();
    }

    @Test
    public void aDownloadIsCachedThenFoundInTheCache() throws Exception {
        String url = server.base + "/file.mp3";
        // Immutable broadcast PendingIntent that the service is expected to send when the download
        // is done.
        PendingIntent autoPlay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // Started by intent rather than startDownload, so the autoplay extras can be passed.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay), 0, 1);
        // The item is QUEUED as soon as onStartCommand returns, before any service runs.
        assertEquals(CacheItem.ItemStatus.QUEUED, cache.getItem(url).status);
        // The partial file sits next to the final one with ".part" added.
        assertEquals(cache.getFilePath(url) + ".part", cache.getPartialPath(url));
        Host.runStartedServices();

        // FileDownloader's PROGRESS arrives before the service's DOWNLOADING, then DOWNLOADED.
        assertEquals(List.of("PROGRESS", "DOWNLOADING", "DOWNLOADED"), actions());
        // The progress broadcast reports the full size of TestServer.AUDIO as total and some bytes
        // done.
        assertEquals(TestServer.AUDIO.length, broadcasts.get(0).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(broadcasts.get(0).getLongExtra(EXTRA + "PROGRESS_BYTES", 0) > 0);
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(cache.getItem(url).flag);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(url).status);
        // The autoplay PendingIntent fired as the app's first global broadcast.
        assertEquals("test.AUTOPLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        broadcasts.clear();
        // A second request for the cached URL is answered on the main looper, so idling it is
        // enough.
        assertTrue(cache.startDownload(url, false, false, null));
        Host.idle();
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
        // The answer is ALREADY_IN_CACHE and the status moves from DOWNLOADED to READY.
        assertEquals(CacheItem.ItemStatus.READY, cache.getItem(url).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // An empty URL is refused with false and the service stays out of the foreground.
        assertFalse(cache.startDownload("", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(cache.startDownload(url, true, false, null));
        // With overwrite true, the intent started for the download carries OVERWRITE.
        assertTrue(shadowOf(Host.app()).getNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        String url = server.base + "/slow.mp3";
        assertTrue(cache.startDownload(url, false, false, null));
        Intent request = shadowOf(Host.app()).getNextStartedService();
        // Built here rather than by Host.start, so the test holds the downloader and can send the
        // cancel to the same instance.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // On an IntentService this only queues the work on its looper; nothing is fetched until
        // Host.deliver idles that looper below.
        downloader.onStartCommand(request, 0, 1);
        cache.cancelDownload(url);
        // The cancel intent is delivered to that same downloader, whose looper then runs the
        // queued download and the cancel.
        Host.deliver(downloader, shadowOf(Host.app()).getNextStartedService());

        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the final file nor the ".part" file is left behind.
        assertFalse(new File(cache.getPartialPath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aPageOrAMissingFileIsAnError() {
        // A URL serving a page and a URL with no file are both expected to fail the same way.
        for (String url : new String[]{server.base + "/page", server.base + "/missing.mp3"}) {
            broadcasts.clear();
            download(url);
            // No PROGRESS: the failure comes right after DOWNLOADING.
            assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
            // The error broadcast's EXTRA_FILE names the URL.
            assertTrue(broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_FILE).contains(url));
            assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(url).status);
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void aDeleteRemovesTheFile() {
        String url = server.base + "/file.mp3";
        download(url);
        broadcasts.clear();
        // The delete is asked for by intent, as another component would.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        // The DELETED broadcast is waited for with waitFor rather than expected straight after the
        // call.
        Host.waitFor(() -> !broadcasts.isEmpty());
        assertEquals(List.of("DELETED"), actions());
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.hasCachedFile(url));
    }

    @Test
    public void theOldestItemPastTheSizeIsEvictedWithItsFile() {
        String url = server.base + "/file.mp3";
        download(url);
        broadcasts.clear();
        // After the download, defaultCacheSize new keys put the map one item past its size. With a
        // size of N there are N + 1 items, and the oldest, the downloaded URL, is the one evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setItemProgress("key" + i, 0);
        }
        // Idling the main looper delivers the deletion's broadcast.
        Host.idle();
        assertEquals(List.of("DELETED"), actions());
        assertEquals(url, broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.isItemPresent(url));
        // key0, the oldest of the new keys, stays.
        assertTrue(cache.isItemPresent("key0"));
    }
}
