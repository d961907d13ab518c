/*
 * Handles a track-info result for one AudioItem. It removes dialog 3, clears the loading state,
 * copies the item's URL and title and the result's artist, title and album onto the activity,
 * refreshes the tag views, marks the info ready, stops tag refreshing and shows dialog 2.
 */
package com.pelridex.tamilradioshub;

/**
 * An inner callback implementation class of Shoutcastradio_1579763213_b53a9cfedc
 */
final class Shoutcastradio_1579763213_b53a9cfedc$16 implements ResultCallback {
	final Shoutcastradio_1579763213_b53a9cfedc outer;
	final AudioItem item;
	
	Shoutcastradio_1579763213_b53a9cfedc$16(Shoutcastradio_1579763213_b53a9cfedc activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void onResult(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearLoadingState();
		outer.itemUrl = item.url;
		
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackTitle = trackInfo.title;
			outer.trackAlbum = trackInfo.album;
		} else {
			// A null result blanks the tags, so updateTagViews shows empty tags instead of
			// whatever the fields held before.
			outer.trackArtist = "";
			outer.trackTitle = "";
			outer.trackAlbum = "";
		}
		
		outer.trackComment = "";
		outer.itemTitle = item.title;
		outer.updateTagViews();
		outer.trackInfoReady = true;
		outer.stopTagRefresh();
		outer.showDialog(2);
	}
}
