package com.mivorio.dev295341.app391346;

import android.os.AsyncTask;

/**
 * A track-info lookup, run off the main thread: the live station's status lookup
 * (StreamInfoTask) or the tag lookup of a file (MetaDataTask, AssetInfoTask). The screen keeps the
 * running one to cancel it; a cancelled lookup delivers nothing.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Hears the live station's status lookup, on the main thread. */
    public interface InfoTaskCallback {
        /**
         * The figures of the station's status page, or MediaResult.empty() after onError. The
         * lookup knows the stream's address only, so item is null: the callback shows its own.
         */
        void onResult(AudioItem item, MediaResult result);

        /**
         * The page could not be had; onResult follows. uri is the stream's address the lookup
         * was given. resultCode -1: the page is no status page; -3: the server has no page there
         * (an HTTP error); -2: the host can't be reached (-1 and -3 mark a bad page).
         */
        default void onError(String uri, int resultCode) {
        }
    }
}
