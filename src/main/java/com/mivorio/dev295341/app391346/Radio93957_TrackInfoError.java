/*
 * Ends a failed Radio93957 track info lookup: run closes the getting-track-info dialog and shows a
 * long toast, without touching the track fields, trackInfoTask or gettingTrackInfo.
 */
package com.mivorio.dev295341.app391346;

import android.widget.Toast;

final class Radio93957_TrackInfoError
implements Runnable {
    final Radio93957 activity;

    Radio93957_TrackInfoError(Radio93957 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Radio93957.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
