/*
 * Receives a StreamInfoTask's outcome for one Radio93940 screen and one AudioItem: results become
 * that item's track info, and a bad status page's address is kept in lastInvalidHtml.
 */
package com.mivorio.dev295341.app391346;

final class Radio93940_StreamInfoCallback implements InfoTask.InfoTaskCallback {
    final Radio93940 radio;
    final AudioItem item;

    Radio93940_StreamInfoCallback(Radio93940 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItem item, MediaResult result) {
        // StreamInfoTask passes null as the item, so the item captured at construction is the one
        // shown.
        radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int resultCode) {
        // Only result codes -3 and -1 keep the returned uri; every other code is ignored.
        switch (resultCode) {
            case -3:
            case -1:
                radio.lastInvalidHtml = uri;
                return;
        }
    }
}
