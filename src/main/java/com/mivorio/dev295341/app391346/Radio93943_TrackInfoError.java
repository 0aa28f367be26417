/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev295341.app391346;

import android.widget.Toast;

final class Radio93943_TrackInfoError implements Runnable {

	final Radio93943 radio;

	Radio93943_TrackInfoError(Radio93943 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
