// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer.upstream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Not in the library: the shared part of the stand-in's data sources, which read an InputStream
 * and tell their TransferListener (may be null) of the start, each read and the end.
 */
abstract class StreamDataSource implements UriDataSource {

    private final TransferListener mListener;
    private InputStream mStream;
    private String mUri;

    StreamDataSource(TransferListener listener) {
        mListener = listener;
    }

    /** Opens the data at dataSpec.position. */
    abstract InputStream openStream(DataSpec dataSpec) throws IOException;

    /** The bytes from dataSpec.position to the end, or -1; called after openStream. */
    long getLength(DataSpec dataSpec) {
        return -1;
    }

    static InputStream skip(InputStream stream, long bytes) throws IOException {
        while (bytes > 0) {
            long skipped = stream.skip(bytes);
            if (skipped <= 0) {
                stream.close();
                throw new EOFException();
            }
            bytes -= skipped;
        }
        return stream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        mStream = openStream(dataSpec);
        mUri = dataSpec.uri.toString();
        if (mListener != null) {
            mListener.onTransferStart();
        }
        return getLength(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = mStream.read(buffer, offset, readLength);
        if (read > 0 && mListener != null) {
            mListener.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public void close() throws IOException {
        if (mStream != null) {
            try {
                mStream.close();
            } finally {
                mStream = null;
                mUri = null;
                if (mListener != null) {
                    mListener.onTransferEnd();
                }
            }
        }
    }
}
