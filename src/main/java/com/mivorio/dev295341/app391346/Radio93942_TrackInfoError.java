/*
 * Closes the progress dialog for a track-info lookup and shows a long toast saying the info could
 * not be fetched.
 */
package com.mivorio.dev295341.app391346;

import android.widget.Toast;

final class Radio93942_TrackInfoError implements Runnable {
    final Radio93942 radio;

    Radio93942_TrackInfoError(Radio93942 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio93942.DIALOG_GETTING_TRACK_INFO_ID);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
