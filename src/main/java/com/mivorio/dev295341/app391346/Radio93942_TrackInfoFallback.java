/*
 * Shows the track-info dialog with only the item's title and description after a lookup failed. It
 * closes the progress dialog, clears the pending lookup and sets the other track fields to empty
 * strings.
 */
package com.mivorio.dev295341.app391346;

final class Radio93942_TrackInfoFallback implements Runnable {
    final Radio93942 radio;
    final AudioItem item;

    Radio93942_TrackInfoFallback(Radio93942 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio93942.DIALOG_GETTING_TRACK_INFO_ID);
        this.radio.trackInfoTask = null; this.radio.pendingTrack = null;
        // The cached dialog is removed before the fields change, so showDialog rebuilds it with
        // the new values.
        this.radio.removeDialog(Radio93942.DIALOG_TRACK_INFO_ID);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio93942.DIALOG_TRACK_INFO_ID);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
