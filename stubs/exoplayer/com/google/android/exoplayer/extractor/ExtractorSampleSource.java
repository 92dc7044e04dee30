// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/**
 * load() opens the data source at position 0, reads it to its end (read returns -1) and closes
 * it. A load error (a RuntimeException wrapped in an IOException) also goes to the EventListener on the event handler.
 */
public final class ExtractorSampleSource implements SampleSource {

    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    public static final class UnrecognizedInputFormatException extends ParserException {

        public UnrecognizedInputFormatException(String message) {
            super(message);
        }
    }

    private final Uri mUri;
    private final DataSource mDataSource;
    private final int mBufferLength;
    private final Handler mEventHandler;
    private final EventListener mEventListener;
    private final int mEventSourceId;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
                                 Handler eventHandler, EventListener eventListener, int eventSourceId) {
        mUri = uri;
        mDataSource = dataSource;
        // requestedBufferSize is ignored, and one allocation's length sizes the read buffer. The
        // bytes are only counted and not parsed, so no format is detected, unlike ExoPlayer's
        // extractors.
        mBufferLength = allocator.getIndividualAllocationLength();
        mEventHandler = eventHandler;
        mEventListener = eventListener;
        mEventSourceId = eventSourceId;
    }

    @Override
    public long load() throws IOException {
        IOException error = null;
        long total = 0;
        try {
            mDataSource.open(new DataSpec(mUri));
            byte[] buffer = new byte[mBufferLength];
            int read;
            while (!Thread.currentThread().isInterrupted()
                    && (read = mDataSource.read(buffer, 0, buffer.length)) != -1) {
                total += read;
            }
        } catch (IOException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new IOException(e);
        }
        try {
            mDataSource.close();
        } catch (IOException e) {
            if (error == null) {
                error = e;
            }
        }
        if (error != null) {
            final IOException loadError = error;
            if (mEventHandler != null && mEventListener != null) {
                mEventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mEventListener.onLoadError(mEventSourceId, loadError);
                    }
                });
            }
            throw error;
        }
        return total;
    }
}
