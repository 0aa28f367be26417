package com.mivorio.dev295341.app391346;

final class Radio93940$16 implements MetadataListener {
    final Radio93940 radio;
    final AudioItem item;

    Radio93940$16(Radio93940 radio, AudioItem i) {
        this.radio = radio;
        this.item = i;
    }

    @Override
    public final void onMetadata(TrackMetadata metaData) {
        // Dialog 3 is removed before dialog 2 is shown. Null metadata leaves artist, album and
        // year blank.
        radio.removeDialog(3);
        radio.infoTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = this.item.title;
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
        // All fields are filled before prepareTrackInfo, and showingTrackInfo is set before
        // showDialog(2).
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.removeDialog(2);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
