/*
 * Handles the metadata result for a track: it closes dialog 3, clears the pending lookup on
 * Radio93940, fills the track-info fields from the item and the metadata, and shows dialog 2 with
 * an analytics event.
 */
package com.mivorio.dev295341.app391346;

final class Radio93940_MetadataDisplay implements MetadataListener {
    final Radio93940 radio;
    final AudioItem item;

    Radio93940_MetadataDisplay(Radio93940 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metaData) {
        radio.removeDialog(3);
        radio.infoTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (metaData != null) {
            radio.trackInfoArtist = metaData.artist;
            radio.trackInfoAlbum = metaData.album;
            radio.trackInfoYear = metaData.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        // All fields are filled before the scroll offset is reset, and showingTrackInfo is set
        // before showDialog(2).
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.removeDialog(2);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
