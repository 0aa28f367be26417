package com.mivorio.dev295341.app391346;

/** Hears a tag lookup (MetaDataTask, AssetInfoTask), on the main thread. */
public interface MetadataListener {
    /** The file's tags, or null when the file can't be read. */
    void onMetadata(TrackMetadata metadata);
}
