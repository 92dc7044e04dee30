// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Reads file: (or scheme-less paths; /android_asset/ paths as assets), asset:, content: and
 * other URIs, the last over HTTP(S) with HttpURLConnection: a GET with the User-Agent and, past
 * position 0, a Range header. A response code outside 2xx throws InvalidResponseCodeException.
 */
public final class DefaultUriDataSource implements UriDataSource {

    private final UriDataSource mFileSource;
    private final UriDataSource mAssetSource;
    private final UriDataSource mContentSource;
    private final UriDataSource mHttpSource;
    private UriDataSource mSource;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        mFileSource = new FileDataSource(listener);
        mAssetSource = new AssetDataSource(context, listener);
        mContentSource = new ContentDataSource(context, listener);
        mHttpSource = new HttpSource(listener, userAgent);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if (scheme == null || scheme.isEmpty() || "file".equals(scheme)) {
            mSource = dataSpec.uri.getPath().startsWith("/android_asset/") ? mAssetSource : mFileSource;
        } else if ("asset".equals(scheme)) {
            mSource = mAssetSource;
        } else if ("content".equals(scheme)) {
            mSource = mContentSource;
        } else {
            mSource = mHttpSource;
        }
        return mSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return mSource.read(buffer, offset, readLength);
    }

    @Override
    public String getUri() {
        return mSource == null ? null : mSource.getUri();
    }

    @Override
    public void close() throws IOException {
        if (mSource != null) {
            try {
                mSource.close();
            } finally {
                mSource = null;
            }
        }
    }

    private static final class HttpSource extends StreamDataSource {

        private final String mUserAgent;
        private HttpURLConnection mConnection;

        HttpSource(TransferListener listener, String userAgent) {
            super(listener);
            mUserAgent = userAgent;
        }

        @Override
        InputStream openStream(DataSpec dataSpec) throws IOException {
            int responseCode;
            try {
                mConnection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
                mConnection.setConnectTimeout(8000);
                mConnection.setReadTimeout(8000);
                mConnection.setRequestProperty("User-Agent", mUserAgent);
                // Only position goes into the Range header, and dataSpec.length is ignored.
                // ExoPlayer's HTTP source also asks for a bounded range when a length is given.
                if (dataSpec.position != 0) {
                    mConnection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-");
                }
                responseCode = mConnection.getResponseCode();
            } catch (IOException e) {
                disconnect();
                throw new HttpDataSource.HttpDataSourceException(e, dataSpec);
            }
            if (responseCode < 200 || responseCode > 299) {
                Map<String, List<String>> headers = mConnection.getHeaderFields();
                disconnect();
                throw new HttpDataSource.InvalidResponseCodeException(responseCode, headers, dataSpec);
            }
            return mConnection.getInputStream();
        }

        @Override
        long getLength(DataSpec dataSpec) {
            return mConnection.getContentLengthLong();
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                disconnect();
            }
        }

        private void disconnect() {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }
}
