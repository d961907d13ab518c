package com.pelridex.tamilradioshub;

/**
 * An inner callback implementation class of Shoutcastradio_1579763213_b53a9cfedc
 */
final class Shoutcastradio_1579763213_b53a9cfedc$16 implements ResultCallback {
	/**
	 * Fills the tag fields from the lookup result and opens dialog 2.
	 */
	final Shoutcastradio_1579763213_b53a9cfedc outer;
	final AudioItem item;
	
	Shoutcastradio_1579763213_b53a9cfedc$16(Shoutcastradio_1579763213_b53a9cfedc activity, final AudioItem audioItem) {
		super();
		
		outer = activity;
		item = audioItem;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void onResult(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearLoadingState();
		outer.tagUrl = item.url;
		
		// A null result blanks artist, title and album. The dialog still opens, with only the URL
		// and name filled.
		if (trackInfo != null) {
			outer.tagArtist = trackInfo.artist;
			outer.tagTitle = trackInfo.title;
			outer.tagAlbum = trackInfo.album;
		} else {
			outer.tagArtist = "";
			outer.tagTitle = "";
			outer.tagAlbum = "";
		}
		
		outer.tagComment = "";
		outer.tagName = item.name;
		// Views are refreshed before showDialog, so the dialog opens with the new values.
		outer.updateTagViews();
		outer.showingTagDialog = true;
		outer.stopTagRefresh();
		outer.showDialog(2);
	}
}
