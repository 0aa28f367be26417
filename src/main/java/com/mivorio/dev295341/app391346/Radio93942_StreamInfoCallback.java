package com.mivorio.dev295341.app391346;

/**
 * Forwards metadata results for the AudioItem captured when this listener was created.
 */
final class Radio93942_StreamInfoCallback implements InfoTask.InfoTaskCallback {
    final Radio93942 radio;
    final AudioItem item;

    Radio93942_StreamInfoCallback(Radio93942 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItem ignoredItem, MediaResult result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 (a bad page) record the stream's URL. All other failures are ignored.
        if(errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = this.item.uri;
        }
    }
}
