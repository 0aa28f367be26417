package com.mivorio.dev295341.app391346;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tag lookup of a bundled asset: executed with the asset's AssetFileDescriptor, it hands the
 * asset's tags to the listener and closes the descriptor.
 */
public class AssetInfoTask extends MetaDataTask {

    public AssetInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object file) {
        AssetFileDescriptor asset = (AssetFileDescriptor) file;
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // The retriever keeps its own copy of the descriptor.
            try {
                asset.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
