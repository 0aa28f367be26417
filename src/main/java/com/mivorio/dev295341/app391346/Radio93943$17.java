package com.mivorio.dev295341.app391346;

final class Radio93943$17 implements Runnable {

	final Radio93943 radio;
	final AudioItem item;

	Radio93943$17(Radio93943 radio93943, AudioItem audioitem) {
		radio = radio93943; item = audioitem;
	}

	@Override
	public final void run() {
		// Fallback with no metadata: only title and description come from the item. Unlike the
		// metadata path, prepareTrackInfo runs before the fields are set.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// The analytics label marks this fallback path.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
