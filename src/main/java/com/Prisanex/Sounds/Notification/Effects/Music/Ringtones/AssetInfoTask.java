package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's own tags, its title and bitrate, with MediaMetadataRetriever and closes
 * the file descriptor when done.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {
    public AssetInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // The descriptor is closed on every path, also when the metadata read fails.
        try (AssetFileDescriptor afd = files[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The offset and length pick the asset out of the larger file that the descriptor
                // opens.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

                // Only both tags missing counts as no metadata; one alone is kept, e.g. a bitrate
                // of "128000" with no title gives 128 and a null title.
                if ((title == null) && (bitrate == null)) {
                    return TrackMetadata.empty();
                }
                // The tag gives bits per second, the dialog shows kbps
                return new TrackMetadata(title, 0, 0, 0, 0, 0,
                    (bitrate != null) ? Integer.parseInt(bitrate) / 1000 : 0);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // A bitrate that isn't a number throws NumberFormatException, a RuntimeException, so
            // it too yields empty metadata.
            return TrackMetadata.empty();
        }
    }
}
