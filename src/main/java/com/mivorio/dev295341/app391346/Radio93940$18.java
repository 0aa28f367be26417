package com.mivorio.dev295341.app391346;

import android.widget.Toast;

final class Radio93940$18 implements Runnable {
    final Radio93940 radio;

    Radio93940$18(Radio93940 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
