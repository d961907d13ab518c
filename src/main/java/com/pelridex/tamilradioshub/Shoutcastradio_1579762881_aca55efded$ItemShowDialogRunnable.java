/*
 * Shows item info without any track lookup. When run, it removes dialog 3, clears the loading
 * state and stops tag refresh first. It then fills the activity's fields from the AudioItem alone
 * and shows dialog 2.
 */
package com.pelridex.tamilradioshub;

final class Shoutcastradio_1579762881_aca55efded$ItemShowDialogRunnable implements Runnable {
    final Shoutcastradio_1579762881_aca55efded activity;
    final AudioItem item;

    Shoutcastradio_1579762881_aca55efded$ItemShowDialogRunnable(final Shoutcastradio_1579762881_aca55efded activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearLoadingState();
        activity.stopTagRefresh();
        activity.itemTitle = this.item.title;
        // Track fields are blanked so nothing from an earlier item is shown.
        activity.trackArtist = "";
        activity.trackTitle = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.itemDescription = this.item.description;
        activity.updateTagViews();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
