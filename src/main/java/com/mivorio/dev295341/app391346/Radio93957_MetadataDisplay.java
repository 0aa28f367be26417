/*
 * Shows track info once metadata arrives. It closes the progress dialog, clears the activity's
 * pending track-info task, copies the item's title and description and the metadata's artist,
 * album and year into the activity, then reopens the track info dialog and logs an analytics
 * event.
 */
package com.mivorio.dev295341.app391346;

final class Radio93957_MetadataDisplay
implements MetadataListener {
    final AudioItem audioItem;
    final Radio93957 activity;

    Radio93957_MetadataDisplay(Radio93957 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The progress dialog is removed before the track info dialog is shown, so only one of them
        // is visible.
        this.activity.removeDialog(Radio93957.DIALOG_GETTING_TRACK_INFO);
        this.activity.trackInfoTask = null; this.activity.gettingTrackInfo = null;
        this.activity.trackTitle = this.audioItem.title;
        if (metadata != null) {
            this.activity.trackArtist = metadata.artist;
            this.activity.trackAlbum = metadata.album;
            this.activity.trackYear = metadata.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Removing the dialog first makes the activity rebuild it with the new fields instead of
        // reusing the cached one.
        this.activity.removeDialog(Radio93957.DIALOG_TRACK_INFO);
        this.activity.showDialog(Radio93957.DIALOG_TRACK_INFO);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
