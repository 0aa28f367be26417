/*
 * Shows Radio93957's track info dialog without metadata: run clears trackInfoTask and
 * gettingTrackInfo, fills only title and description from the captured AudioItem, and blanks
 * artist, album, year and shoutcast.
 */
package com.mivorio.dev295341.app391346;

final class Radio93957_TrackInfoFallback
implements Runnable {
    final AudioItem audioItem;
    final Radio93957 activity;

    Radio93957_TrackInfoFallback(Radio93957 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Radio93957.DIALOG_GETTING_TRACK_INFO);
        this.activity.trackInfoTask = null; this.activity.gettingTrackInfo = null;
        // Removing the managed dialog before showDialog makes Android build it again from the new
        // fields instead of reusing the old instance.
        this.activity.removeDialog(Radio93957.DIALOG_TRACK_INFO);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Radio93957.DIALOG_TRACK_INFO);
        // The label tells this path apart from the metadata path in analytics.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
