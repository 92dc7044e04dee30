// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a content: URI through the ContentResolver. */
public final class ContentDataSource extends StreamDataSource {

    private final Context mContext;

    public ContentDataSource(Context context, TransferListener listener) {
        super(listener);
        mContext = context;
    }

    @Override
    InputStream openStream(DataSpec dataSpec) throws IOException {
        InputStream stream = mContext.getContentResolver().openInputStream(dataSpec.uri);
        if (stream == null) {
            throw new FileNotFoundException(dataSpec.uri.toString());
        }
        return skip(stream, dataSpec.position);
    }
}
