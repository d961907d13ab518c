/*
 * Result callback for a track-info request on one AudioItem: it closes dialog 3, copies the item's
 * title and description and the track's artist, title and album into the player, refreshes the tag
 * views and opens dialog 2.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_Player$16 implements
		ResultCallback {

	final Shoutcastradio_Player outer;
	final AudioItem item;

	Shoutcastradio_Player$16(
			Shoutcastradio_Player outer,
			AudioItem audioitem) {
		this.outer = outer;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.clearLoadingState();
		outer.itemTitle = item.title;

		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackTitle = trackinfo.title;
			outer.trackAlbum = trackinfo.album;
			
		} else {
			outer.trackArtist = "";
			outer.trackTitle = "";
			outer.trackAlbum = "";
			
		}
		outer.trackComment = "";
		outer.itemDescription = item.description;

		outer.updateTagViews();

		// Set after the fields are filled and before stopTagRefresh and showDialog(2) run.
		outer.trackInfoReady = true;
		outer.stopTagRefresh();
		outer.showDialog(2);
	}

}
