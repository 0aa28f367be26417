package com.mivorio.dev295341.app391346;

import android.media.MediaMetadataRetriever;

/** The tags of a bundled asset or a remote file; each is null when the file has none. */
public class TrackMetadata {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
