/*
 * Handles the case where no track info is available. It removes dialog 3, clears the loading
 * state, stops the tag refresh, fills the owner's fields with the item's title and description and
 * blank track fields, then marks the info ready and shows dialog 2.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579763108_63eca27ad6$17 implements Runnable {

	final Shoutcastradio_1579763108_63eca27ad6 owner;
	final AudioItem item;

	Shoutcastradio_1579763108_63eca27ad6$17(Shoutcastradio_1579763108_63eca27ad6 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.clearLoadingState();

		owner.stopTagRefresh();

		owner.itemTitle = item.title;
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackComment = "";
		owner.itemDescription = item.description;

		owner.updateTagViews();

		owner.trackInfoReady = true;

		owner.showDialog(2);
	}

}
