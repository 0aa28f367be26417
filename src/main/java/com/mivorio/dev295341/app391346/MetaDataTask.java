package com.mivorio.dev295341.app391346;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tag lookup of a remote file that is not live: executed with the file's address, it hands
 * the file's tags to the listener.
 */
public class MetaDataTask extends InfoTask<Object, TrackMetadata> {
    private final MetadataListener listener;

    public MetaDataTask(MetadataListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the file the task was executed with. */
    void setDataSource(MediaMetadataRetriever retriever, Object file) {
        retriever.setDataSource((String) file, new HashMap<String, String>());
    }

    @Override
    protected TrackMetadata doInBackground(Object... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, files[0]);
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // The retriever can't read the file.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
