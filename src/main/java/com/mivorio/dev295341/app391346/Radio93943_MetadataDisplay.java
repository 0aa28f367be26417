/*
 * Fills radio's track-info fields from the item and the received metadata, then replaces dialog 3
 * with a new dialog 2 and logs the event; null metadata leaves artist, album and year empty.
 */
package com.mivorio.dev295341.app391346;

final class Radio93943_MetadataDisplay implements MetadataListener {

	final Radio93943 radio;
	final AudioItem item;

	Radio93943_MetadataDisplay(Radio93943 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}

	@Override
	public final void onMetadata(com.mivorio.dev295341.app391346.TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.currentTask = null; radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Removing dialog 2 first makes showDialog build it anew instead of reusing a stale
		// instance.
		radio.removeDialog(2);
		// The flag is set before showDialog runs onPrepareDialog.
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
