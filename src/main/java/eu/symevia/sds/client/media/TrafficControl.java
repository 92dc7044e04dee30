package eu.symevia.sds.client.media;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.upstream.TransferListener;

/**
 * Measures a data source's transfers: the bytes, time and bitrate of each transfer are reported
 * to the listener (if any) on the handler.
 */
public class TrafficControl implements TransferListener {

    public interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    private final Handler mEventHandler;
    private final EventListener mEventListener;
    private long mStartMs;
    private long mBytes;

    public TrafficControl(Handler eventHandler, EventListener eventListener) {
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    @Override
    public synchronized void onTransferStart() {
        mStartMs = SystemClock.elapsedRealtime();
        mBytes = 0;
    }

    @Override
    public synchronized void onBytesTransferred(int bytes) {
        mBytes += bytes;
    }

    @Override
    public synchronized void onTransferEnd() {
        final int elapsedMs = (int) (SystemClock.elapsedRealtime() - mStartMs);
        final long bytes = mBytes;
        // bits per second, or -1 when no time passed
        final long bitrate = elapsedMs > 0 ? bytes * 8000 / elapsedMs : -1;
        if (mEventHandler != null && mEventListener != null) {
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
                }
            });
        }
    }
}
