/*
 * Fallback that shows the item with no track details: it closes dialog 3, stops tag refresh, fills
 * the player's fields from the item with empty track fields, refreshes the tag views and opens
 * dialog 2.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_Player$17 implements
		Runnable {

	final Shoutcastradio_Player outer;
	final AudioItem item;

	Shoutcastradio_Player$17(
			Shoutcastradio_Player outer,
			AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearLoadingState();
		outer.stopTagRefresh();
		outer.itemTitle = item.title;
		outer.trackArtist = "";
		outer.trackTitle = "";
		outer.trackAlbum = "";
		outer.trackComment = "";
		outer.itemDescription = item.description;

		outer.updateTagViews();

		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

}
