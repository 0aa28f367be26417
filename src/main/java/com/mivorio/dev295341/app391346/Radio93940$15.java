package com.mivorio.dev295341.app391346;

final class Radio93940$15 implements InfoTask.InfoTaskCallback {
    final Radio93940 radio;
    final AudioItem item;

    Radio93940$15(Radio93940 radio, AudioItem i) {
        this.radio = radio;
        this.item = i;
    }

    @Override
    public final void onResult(AudioItem i, MediaResult lr) {
        radio.showTrackInfo(this.item, lr);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only result codes -3 and -1 keep the returned html; every other code is ignored.
        switch (resultCode) {
            case -3:
            case -1:
                radio.lastInvalidHtml = html;
                return;
        }
    }
}
