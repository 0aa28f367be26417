package com.mivorio.dev295341.app391346;

/**
 * Load callback bound to one Radio93943 and one AudioItem.
 */
final class Radio93943_StreamInfoCallback implements InfoTask.InfoTaskCallback {

	final Radio93943 radio;
	final AudioItem item;

	Radio93943_StreamInfoCallback(Radio93943 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}

	@Override
	public final void onResult(AudioItem lookupItem, MediaResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int responseCode) {
		// Only codes -3 and -1 keep the uri in lastBadHtml; all other errors are ignored.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = uri;
		}
	}
}
