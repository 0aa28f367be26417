/*
 * Shows track info without metadata: it closes dialog 3, clears the pending lookup, fills only the
 * item's title and description, shows dialog 2 and logs an error label.
 */
package com.mivorio.dev295341.app391346;

final class Radio93940_TrackInfoFallback implements Runnable {
    final Radio93940 radio;
    final AudioItem item;

    Radio93940_TrackInfoFallback(Radio93940 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null; radio.pendingItem = null;
        // Unlike the metadata path, dialog 2 is removed before the fields are filled.
        radio.removeDialog(2);
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
