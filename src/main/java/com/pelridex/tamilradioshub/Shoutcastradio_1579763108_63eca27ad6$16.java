/*
 * Handles the track-info result for one item. It removes dialog 3, clears the loading state,
 * copies the item and track fields into the owner, refreshes the tag views, marks the info ready,
 * stops the tag refresh and shows dialog 2.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579763108_63eca27ad6$16 implements ResultCallback {

	final Shoutcastradio_1579763108_63eca27ad6 owner;
	final AudioItem item;

	Shoutcastradio_1579763108_63eca27ad6$16(Shoutcastradio_1579763108_63eca27ad6 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo result) {
		owner.removeDialog(3);

		owner.clearLoadingState();

		owner.itemTitle = item.title;
		// A null result still shows dialog 2, with the three track fields blanked.
		if (result != null) {
			owner.trackTitle = result.title;
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
		} else {
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
		}
		owner.trackComment = "";
		owner.itemDescription = item.description;

		owner.updateTagViews();

		owner.trackInfoReady = true;

		owner.stopTagRefresh();
		owner.showDialog(2);
	}

}
