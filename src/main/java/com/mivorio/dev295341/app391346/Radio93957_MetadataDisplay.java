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
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is visible.
        this.activity.removeDialog(3);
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
        // Set before showDialog so the dialog is built with the new track fields.
        this.activity.showingTrackInfo = true;
        this.activity.removeDialog(2);
        this.activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
