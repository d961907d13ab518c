/*
 * Lists a playlist's stations, plays the one tapped and shows its current track, working through a
 * playlist manager service and StreamInfoReader. onCreate registers PlaylistReceiver and starts a
 * load of this screen's file; the receiver either expands a new playlist or gives the manager's
 * current one to StationAdapter. A row tap runs play, then the data listener, then
 * handleStreamInfo; the info button runs showTrackInfo and then readTrackInfo. The shared fields
 * are not private, so the callback objects, each built with this screen, can reach them.
 */
package com.pelridex.tamilradioshub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A station screen: lists the stations of its playlist, plays the one tapped and shows the track
 * its stream is playing. Its playlist manager is Shoutcastradio_Service_PlaylistManager; each
 * Shoutcastradio_&lt;id&gt; screen swaps in its own manager and its own callbacks.
 */
public class Shoutcastradio_Player extends Activity {

    /**
     * Extra keys use this one fixed prefix whatever the manager, while action names use
     * getManagerPrefix(); the filename extra, for example, is always EXTRA_PREFIX + "FILENAME".
     */
    private static final String EXTRA_PREFIX = "com.pelridex.tamilradioshub.PlaylistManager.extra.";

    /**
     * The message of the last stream error that is shown to the user (codes -1 and -3).
     */
    String errorMessage;
    // What dialog 2 shows
    String itemTitle;
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    String trackComment;
    String itemDescription;
    String itemUrl;
    /**
     * True from when the fields above are filled until dialog 2 is dismissed.
     */
    boolean trackInfoReady;

    /**
     * The station whose track info is being read, named by dialog 3.
     */
    private AudioItem loadingItem;
    /**
     * The track-info read in progress, kept so stopTagRefresh can cancel it; null when none is
     * running.
     */
    private StreamInfoReader trackInfoReader;
    /**
     * Inflated by onCreateDialog(2); while it is null, updateTagViews does nothing.
     */
    private View tagView;
    private final StationAdapter adapter = new StationAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    /**
     * The base hooks all name Shoutcastradio_Service_PlaylistManager; a subclass must override
     * them together so the filter, the load, the expand and the playlist reads all meet one
     * service.
     */
    Intent createLoadIntent(String filename) {
        return Shoutcastradio_Service_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The filter in onCreate and PlaylistReceiver build action names from this, e.g. prefix +
     * "broadcast.PLAYLIST_LOADED", so it must match what the manager sends.
     */
    String getManagerPrefix() {
        return Shoutcastradio_Service_PlaylistManager.getKeyPrefix();
    }

    Class<? extends Service> getManagerClass() {
        return Shoutcastradio_Service_PlaylistManager.class;
    }

    Playlist getCurrentPlaylist() {
        return Shoutcastradio_Service_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Shoutcastradio_Service_PlaylistManager.setCurrentPlaylist(playlist);
    }

    StreamInfoReader.DataListener createDataListener(AudioItem item) {
        return new Shoutcastradio_Player$15(this, item);
    }

    /**
     * Passed to readTrackInfo with the two runnables below; at most one of the three is posted per
     * read, and none after cancel.
     */
    ResultCallback createResultCallback(AudioItem item) {
        return new Shoutcastradio_Player$16(this, item);
    }

    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Shoutcastradio_Player$17(this, item);
    }

    Runnable createTrackInfoFailedRunnable() {
        return new Shoutcastradio_Player$18(this);
    }

    /**
     * Uses the runtime class, so each subclass gets its own id: a
     * Shoutcastradio_1579763108_63eca27ad6 screen loads
     * "Shoutcastradio_1579763108_63eca27ad6.playlist", while this class loads
     * "Shoutcastradio_Player.playlist".
     */
    private String playlistId() {
        return getClass().getSimpleName();
    }

    private String playlistFilename() {
        return playlistId() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stations);
        RecyclerView list = findViewById(R.id.station_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(adapter);

        // The receiver is registered before the load is started, so the screen is already
        // listening when the manager answers.
        String prefix = getManagerPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Cancels a running track-info read so its result is not posted to this destroyed screen.
        stopTagRefresh();
        super.onDestroy();
    }

    /**
     * Nothing saved yet: the manager expands an empty playlist of this screen from the station
     * arrays and saves it.
     */
    private void expandPlaylist() {
        // The empty playlist is named with playlistId(), the same id PlaylistReceiver expects in
        // the PLAYLIST_ID extra of PLAYLIST_EXPANDED, and is titled with this screen's title.
        setCurrentPlaylist(new Playlist(playlistId(), getTitle().toString()));
        // FILENAME repeats playlistFilename(), the name onCreate asks to load, and
        // SAVE_AFTER_EXPANDING is set to true.
        startService(new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass())
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.station_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.station_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.station_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.station_track_types)
                .putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename())
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    private void play(AudioItem item) {
        // Cleared so a message from an earlier tap is not shown for this one; the reader is not
        // kept, so stopTagRefresh cannot cancel it.
        errorMessage = null;
        new StreamInfoReader().read(item.url, createDataListener(item));
    }

    /**
     * Plays the resolved stream, or tells why there is none.
     */
    void handleStreamInfo(AudioItem item, StreamInfo streamInfo) {
        // There are three cases: a resolved stream starts AudioService on the current playlist; no
        // stream with errorMessage set shows a toast; no stream and no message does nothing.
        if (streamInfo != null) {
            AudioService.play(this, getCurrentPlaylist(), item, streamInfo);
        } else if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("deprecation")
    private void showTrackInfo(AudioItem item) {
        // Order matters: an older read is cancelled first so its late result is dropped, and
        // loadingItem is set before showDialog(3) because onCreateDialog reads it for the message.
        stopTagRefresh();
        loadingItem = item;
        showDialog(3);
        trackInfoReader = new StreamInfoReader();
        trackInfoReader.readTrackInfo(item.url, createResultCallback(item), createNoTrackInfoRunnable(item),
                createTrackInfoFailedRunnable());
    }

    void clearLoadingState() {
        loadingItem = null;
    }

    void updateTagViews() {
        if (tagView != null) {
            setText(R.id.info_station, itemTitle);
            setText(R.id.info_artist, trackArtist);
            setText(R.id.info_title, trackTitle);
            setText(R.id.info_album, trackAlbum);
            setText(R.id.info_comment, trackComment);
            setText(R.id.info_description, itemDescription);
            setText(R.id.info_url, itemUrl);
        }
    }

    void stopTagRefresh() {
        // cancel() only stops results from being posted, and the worker thread runs to its end;
        // clearing the field makes a second call do nothing.
        if (trackInfoReader != null) {
            trackInfoReader.cancel();
            trackInfoReader = null;
        }
    }

    private void setText(int id, String text) {
        ((TextView) tagView.findViewById(id)).setText(text);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is an indeterminate progress dialog naming loadingItem, or naming an empty
        // string when loadingItem is null.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info,
                    loadingItem != null ? loadingItem.title : ""));
            return dialog;
        }
        if (id == 2) {
            tagView = getLayoutInflater().inflate(R.layout.dialog_track_info, null);
            Dialog dialog = new AlertDialog.Builder(this)
                    .setView(tagView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissing clears trackInfoReady, so a later showDialog(2) leaves its views alone
            // until the fields are filled again.
            dialog.setOnDismissListener(d -> trackInfoReady = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each show; dialog 2's views are refilled only while trackInfoReady is true.
        if (id == 2 && trackInfoReady) {
            updateTagViews();
        }
    }

    /**
     * Only broadcasts about this screen count: NOT_LOADED and LOADED must carry this screen's
     * filename and EXPANDED its playlist id. For the base screen, PLAYLIST_NOT_LOADED with
     * FILENAME "Shoutcastradio_Player.playlist" starts expandPlaylist.
     */
    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = getManagerPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)
                    && playlistFilename().equals(intent.getStringExtra(EXTRA_PREFIX + "FILENAME"))) {
                expandPlaylist();
            } else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    && playlistFilename().equals(intent.getStringExtra(EXTRA_PREFIX + "FILENAME"))
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)
                    && playlistId().equals(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
                // The adapter takes the manager's current playlist, not anything carried in the
                // broadcast.
                adapter.playlist = getCurrentPlaylist();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Position 0 is the playlist's header, then one row per station.
     */
    private class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Playlist playlist;

        @Override
        public int getItemCount() {
            // One header row plus one row per track: 3 tracks give 4 rows; no playlist gives 0, so
            // there is no header either.
            return playlist == null ? 0 : playlist.tracks.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? R.layout.item_playlist_header : R.layout.item_station;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            // Only station rows get StationHolder and so a divider; the header gets an empty
            // anonymous holder, because RecyclerView.ViewHolder is abstract.
            return viewType == R.layout.item_station ? new StationHolder(view) : new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            if (position == 0) {
                ((TextView) view.findViewById(R.id.playlist_title)).setText(playlist.title);
                ((TextView) view.findViewById(R.id.playlist_description)).setText(playlist.description);
                return;
            }
            // Rows are shifted by the header: position 1 is track 0.
            AudioItem item = playlist.tracks.get(position - 1);
            ((TextView) view.findViewById(R.id.station_title)).setText(item.title);
            ((TextView) view.findViewById(R.id.station_description)).setText(item.description);
            // A row tap plays the station; its info view asks for the track now playing.
            view.setOnClickListener(v -> play(item));
            view.findViewById(R.id.station_info).setOnClickListener(v -> showTrackInfo(item));
        }
    }

    private static class StationHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividerHolder {
        StationHolder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }
}
