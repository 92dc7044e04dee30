// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/** Reads an asset named by the URI's path (with or without a leading /android_asset/). */
public final class AssetDataSource extends StreamDataSource {

    private final Context mContext;

    public AssetDataSource(Context context, TransferListener listener) {
        super(listener);
        mContext = context;
    }

    @Override
    InputStream openStream(DataSpec dataSpec) throws IOException {
        String path = dataSpec.uri.getPath();
        if (path.startsWith("/android_asset/")) {
            path = path.substring("/android_asset/".length());
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return skip(mContext.getAssets().open(path), dataSpec.position);
    }
}
