/*
 * Receives the result of a stream info lookup: a result goes to the activity's showTrackInfo, and
 * some error codes record the failing uri in lastBadHtml.
 */
package com.mivorio.dev295341.app391346;

final class Radio93957_StreamInfoCallback
implements InfoTask.InfoTaskCallback {
    final AudioItem audioItem;
    final Radio93957 activity;

    Radio93957_StreamInfoCallback(Radio93957 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioItem item, MediaResult result) {
        // Uses the item given at construction and ignores the item argument.
        this.activity.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -1 and -3 store the uri. Every other code is ignored.
        switch (code) {
            case -1: 
            case -3: {
                this.activity.lastBadHtml = uri;
                return;
            }
        }
    }
}
