package com.mivorio.dev295341.app391346;

final class Radio93943_TrackInfoFallback implements Runnable {

	final Radio93943 radio;
	final AudioItem item;

	Radio93943_TrackInfoFallback(Radio93943 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}

	@Override
	public final void run() {
		// Fallback with no metadata: only title and description come from the item. Unlike the
		// metadata path, the scroll offset is reset before the fields are set.
		radio.removeDialog(3);
		radio.currentTask = null; radio.pendingTrackItem = null;
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.removeDialog(2);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// The analytics label marks this fallback path.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
