// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer.upstream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the file at the URI's path. */
public final class FileDataSource extends StreamDataSource {

    public FileDataSource(TransferListener listener) {
        super(listener);
    }

    @Override
    InputStream openStream(DataSpec dataSpec) throws IOException {
        return skip(new FileInputStream(dataSpec.uri.getPath()), dataSpec.position);
    }

    @Override
    long getLength(DataSpec dataSpec) {
        return new File(dataSpec.uri.getPath()).length() - dataSpec.position;
    }
}
