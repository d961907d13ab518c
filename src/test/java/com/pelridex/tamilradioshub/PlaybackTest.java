/*
 * Launches the Shoutcastradio_Player screen over a playlist saved beforehand, taps its rows and
 * checks the toasts, dialogs and started services that follow. setUp writes four stations,
 * pointing at the TestServer or at a closed local port, into Shoutcastradio_Player.playlist before
 * launch, so the list rows come from that file. Rows sit one past their track's index: row 1 is
 * the first station and row 4 the closed one. The last test starts the AudioService through Host,
 * gives Robolectric's MediaPlayer the stream's media info, then passes the service a reloaded and
 * then an expanded playlist to see which title it announces.
 */
package com.pelridex.tamilradioshub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Playing a station and reading its track info when a stream or playlist is not as it should be,
 * and the AudioService's hold on the playlist it plays from.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private TestServer server;
    private RecyclerView list;
    private Playlist saved;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = new TestServer();
        // Id and title are reused by the reloaded playlist in the last test, so the service takes
        // it as the one it plays from.
        saved = new Playlist("Shoutcastradio_Player", "Test");
        saved.tracks.add(new AudioItem(server.base + "/station.m3u", "Icy Station", "With a title", "stream"));
        saved.tracks.add(new AudioItem(server.base + "/plain.pls", "Plain Station", "No title", "stream"));
        saved.tracks.add(new AudioItem(server.base + "/rtsp.m3u", "Rtsp Station", "No http", "stream"));
        // Port 1 on the loopback address, where the connection is refused; tapping this row gives
        // the "Unable to connect" toast.
        saved.tracks.add(new AudioItem("http://127.0.0.1:1/closed.m3u", "Closed Station", "Refused", "stream"));
        // Saved before the screen launches, so the list is built from this file.
        new Playlist.PlaylistLoader(saved).save(Host.app(), "Shoutcastradio_Player.playlist");
        Activity activity = ScreensTest.launch(Shoutcastradio_Player.class).get();
        list = ScreensTest.list(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String toastAfterTapping(int row) {
        // Reset first, so waitFor sees only a toast that comes from this tap.
        ShadowToast.reset();
        list.getChildAt(row).performClick();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aStreamWithoutMetadataShowsTheStationOnly() {
        // Row 2 is the .pls station; its info button opens the dialog after the stream's track
        // info has been read.
        list.getChildAt(2).findViewById(R.id.station_info).performClick();
        // Waits for a dialog that has the artist view, not just any dialog.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.info_artist) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Plain Station", ScreensTest.text(info.getWindow().getDecorView(), R.id.info_station));
        assertEquals("No title", ScreensTest.text(info.getWindow().getDecorView(), R.id.info_description));
        // Artist and title stay empty when the stream sends no metadata.
        assertEquals("", ScreensTest.text(info.getWindow().getDecorView(), R.id.info_artist));
        assertEquals("", ScreensTest.text(info.getWindow().getDecorView(), R.id.info_title));
    }

    @Test
    public void aTrackInfoReadThatFailsSaysSo() {
        ShadowToast.reset();
        // Row 4 is the refused port, so the track info read fails and a toast reports it.
        list.getChildAt(4).findViewById(R.id.station_info).performClick();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Host.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStationThatCannotBePlayedIsToldInAToast() {
        assertTrue(toastAfterTapping(4).startsWith("Unable to connect to http://127.0.0.1:1/closed.m3u"));
        // The rtsp playlist gives no http stream, so nothing can be played.
        assertEquals("No playable stream in " + server.base + "/rtsp.m3u", toastAfterTapping(3));
        // Neither failed tap started a service.
        assertTrue(shadowOf(Host.app()).peekNextStartedService() == null);
    }

    @Test
    public void theServicePlaysTheStreamAndKeepsItsPlaylistCurrent() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are collected in creation order: index 0 is the first player, index 1 the one
        // made after the reload.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        list.getChildAt(1).performClick();
        // The tap starts the play intent once the playlist has been read, so the test waits for
        // it.
        Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Intent play = shadowOf(Host.app()).getNextStartedService();
        // The host's part: tell Robolectric's MediaPlayer what the stream is
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.base + "/stream"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowToast.reset();
        // Host.start creates the AudioService from the intent's component and delivers the intent.
        AudioService service = (AudioService) Host.start(play);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals("Playing Icy Station", ShadowToast.getTextOfLatestToast());

        Playlist reloaded = new Playlist(saved.id, saved.title);
        reloaded.tracks.add(new AudioItem(server.base + "/station.m3u", "Reloaded Station", "", "stream"));
        // Same id and title, same first URL, new station name; the service is handed this
        // playlist.
        AudioService.onPlaylistLoaded(reloaded);
        // Delivering play again ends the first player and starts a second one with the reloaded
        // name.
        Host.deliver(service, play);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertEquals("Playing Reloaded Station", ShadowToast.getTextOfLatestToast());

        // After an expansion the service announces the stream URL instead of the station name.
        AudioService.onPlaylistExpanded(reloaded);
        Host.deliver(service, play);
        assertEquals("Playing " + server.base + "/stream", ShadowToast.getTextOfLatestToast());
    }
}
