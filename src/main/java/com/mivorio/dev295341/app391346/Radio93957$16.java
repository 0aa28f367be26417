package com.mivorio.dev295341.app391346;

final class Radio93957$16
implements MetadataListener {
    final AudioItem audioItem;
    final Radio93957 activity;

    Radio93957$16(Radio93957 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is visible.
        this.activity.removeDialog(3);
        Radio93957.access$5200(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        if (metadata != null) {
            this.activity.trackArtist = metadata.artist;
            this.activity.trackAlbum = metadata.album;
            this.activity.trackGenre = metadata.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackDetails = "";
        this.activity.trackSource = this.audioItem.source;
        Radio93957.access$5000(this.activity);
        // Set before showDialog so the dialog is built with the new track fields.
        this.activity.trackInfoShown = true;
        Radio93957.access$5400(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
