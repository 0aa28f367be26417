/*
 * Handles the result of a metadata lookup for one audio item. It closes the progress dialog,
 * clears the pending lookup on the activity, and fills the track fields from the item and from the
 * metadata, or with empty strings when the metadata is null. It then reopens the track-info dialog
 * scrolled to the top.
 */
package com.mivorio.dev295341.app391346;

final class Radio93942_MetadataDisplay implements MetadataListener {
    final Radio93942 radio;
    final AudioItem item;

    Radio93942_MetadataDisplay(Radio93942 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.radio.removeDialog(Radio93942.DIALOG_GETTING_TRACK_INFO_ID);
        this.radio.trackInfoTask = null; this.radio.pendingTrack = null;
        this.radio.trackTitle = this.item.title;
       if(metadata != null) {
            this.radio.trackArtist = metadata.artist;
            this.radio.trackAlbum = metadata.album;
            this.radio.trackYear = metadata.year;
        }
        else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }

        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // Removing the dialog first discards the cached instance, so showDialog builds it again
        // from the new fields.
        this.radio.removeDialog(Radio93942.DIALOG_TRACK_INFO_ID);
        this.radio.showDialog(Radio93942.DIALOG_TRACK_INFO_ID);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
