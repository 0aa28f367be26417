package com.mivorio.dev295341.app391346;

final class Radio93957$17
implements Runnable {
    final AudioItem audioItem;
    final Radio93957 activity;

    Radio93957$17(Radio93957 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio93957.access$5200(this.activity);
        Radio93957.access$5400(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackDetails = "";
        this.activity.trackSource = this.audioItem.source;
        Radio93957.access$5000(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
        // The label tells this path apart from the metadata path in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
