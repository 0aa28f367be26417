/*
 * Closes Radio93940's dialog 3 and shows a long toast when track info cannot be fetched, leaving
 * the track fields unchanged.
 */
package com.mivorio.dev295341.app391346;

import android.widget.Toast;

final class Radio93940_TrackInfoError implements Runnable {
    final Radio93940 radio;

    Radio93940_TrackInfoError(Radio93940 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
