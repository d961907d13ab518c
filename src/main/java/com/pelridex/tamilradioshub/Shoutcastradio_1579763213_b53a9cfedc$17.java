/*
 * Finishes the track-info step for one AudioItem without any tags. It closes dialog 3, clears
 * loading and stops tag refreshing, then sets the item's URL and title with all four tag fields
 * empty, refreshes the views, marks the info ready and shows dialog 2.
 */
package com.pelridex.tamilradioshub;

/**
 * An inner callback implementation class of Shoutcastradio_1579763213_b53a9cfedc
 */
final class Shoutcastradio_1579763213_b53a9cfedc$17 implements Runnable {
	final Shoutcastradio_1579763213_b53a9cfedc outer;
	final AudioItem item;
	
	Shoutcastradio_1579763213_b53a9cfedc$17(Shoutcastradio_1579763213_b53a9cfedc activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		outer.removeDialog(3);
		outer.clearLoadingState();
		outer.stopTagRefresh();
		outer.itemUrl = item.url;
		outer.trackArtist = "";
		outer.trackTitle = "";
		outer.trackAlbum = "";
		outer.trackComment = "";
		outer.itemTitle = item.title;
		outer.updateTagViews();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
