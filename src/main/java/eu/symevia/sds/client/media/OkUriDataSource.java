/*
 * Opens a URI through a file, asset, content or HTTP source chosen by scheme. When built with a
 * real node id, it also keeps an in-memory copy of the bytes so a complete read can be written to
 * the cache. open picks the source and sizes the copy, read forwards each block and appends it to
 * the copy, and close writes it through CacheWriter only when the bytes counted equal the opened
 * length. Calls must follow open, read, close; open fails its state check while a source is still
 * open. One static OkHttpClient is shared by all instances.
 */
package eu.symevia.sds.client.media;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer.upstream.AssetDataSource;
import com.google.android.exoplayer.upstream.ContentDataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.Assertions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

/**
 * A {@link UriDataSource} that supports multiple URI schemes. The following schemes are supported:
 * <ul>
 * <li>http: and https: - For fetching data over HTTP and HTTPS, as defined by RFC 2616.</li>
 * <li>asset: - For fetching data from an asset in the application's APK.</li>
 * <li>content: - For fetching data from a content URI.</li>
 * <li>file: - For fetching data from a file on the device.</li>
 * </ul>
 * <p/>
 * Data that is read completely is written to the cache under its node id.
 */


public final class OkUriDataSource implements UriDataSource {


    private static final String TAG = "OkUriDataSource";
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_ASSET = "asset";
    private static final String SCHEME_CONTENT = "content";
    /**
     * Largest length in bytes (20,000,000) that is copied for the cache; a longer length, or one
     * of 0 or less, is streamed without a copy.
     */
    private static final long MAX_FILE_SIZE = 20000000;
    private static OkHttpClient sOkHttpClient = null;


    private final UriDataSource httpDataSource;
    private final UriDataSource fileDataSource;
    private final UriDataSource assetDataSource;
    private final UriDataSource contentDataSource;
    /**
     * Copy of the whole file indexed from byte 0; null whenever nothing is being copied.
     */
    private byte[] storage;
    private long nodeId;
    private Context mContext;
    /**
     * Set only in the constructor and only ever cleared by open, so after one too-large or
     * unknown-length open, no later open on this instance copies.
     */
    private boolean storeCache = false;
    private UriDataSource dataSource;
    /**
     * Length returned by the open that sized storage; close compares it with totalRead.
     */
    private long targetLength;
    /**
     * Absolute file position: starts at the open position and grows with each copied block, so it
     * is also the write offset into storage.
     */
    private long totalRead = 0;


    public OkUriDataSource(Context context, String userAgent, long nodeId) {
        this(context, null, userAgent, true, nodeId);
    }

    public OkUriDataSource(Context context, TransferListener listener, String userAgent, long nodeId) {
        this(context, listener, userAgent, true, nodeId);
        Log.i("OkUri", "call constructor");

    }

    public OkUriDataSource(Context context, TransferListener listener, String userAgent,
                           boolean allowCrossProtocolRedirects, long nodeId) {
        // The CacheControl (max-age 60 seconds, max-stale 365 days) is passed to OkHttpDataSource
        // for its HTTP requests.
        this(context, listener, new OkHttpDataSource(getDefaultOkHttpClient(allowCrossProtocolRedirects), userAgent, null, listener, new CacheControl.Builder()
                .maxAge(60, TimeUnit.SECONDS)
                .maxStale(365, TimeUnit.DAYS)
                .build()), nodeId);
    }

    /**
     * @param context An application context.
     * @param httpDataSource A {@link UriDataSource} to use for non
     *     file / asset / content URI schemes (e.g. http://).
     */
    public OkUriDataSource(Context context, TransferListener listener, UriDataSource httpDataSource, long nodeId) {
        mContext = context;
        this.nodeId = nodeId;
        // The two marker ids mean the file is already cached or must not be stored, so no copy is
        // made.
        if (nodeId != ExtractorRendererBuilder.IS_CACHED && nodeId != ExtractorRendererBuilder.DO_NOT_CACHE) {
            storeCache = true;
        }

        this.httpDataSource = Assertions.checkNotNull(httpDataSource);
        fileDataSource = new FileDataSource(listener);
        assetDataSource = new AssetDataSource(context, listener);
        contentDataSource = new ContentDataSource(context, listener);
    }

    private void initialise(long length) {

        targetLength = length;
        // Java arrays are indexed by int, so a length of Integer.MAX_VALUE or more leaves storage
        // unallocated; open never gets here with more than MAX_FILE_SIZE.
        if (length < Integer.MAX_VALUE) {
            this.storage = new byte[(int) length];
            Log.i(TAG, "initialised with length " + (int) length);
        } else {
            Log.e(TAG, "initialise failed");
        }

    }


    private static OkHttpClient getDefaultOkHttpClient(boolean allowCrossProtocolRedirects) {
        Log.i(TAG, "call get default client");
        // allowCrossProtocolRedirects only takes effect on the first call; later calls get the
        // same client whatever they pass.
        if (sOkHttpClient != null) {
            return sOkHttpClient;
        } else {
            sOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(8000, TimeUnit.MILLISECONDS)
                    .readTimeout(8000, TimeUnit.MILLISECONDS)
                    .followSslRedirects(allowCrossProtocolRedirects)
                    .build();
            return sOkHttpClient;
        }

    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Assertions.checkState(dataSource == null);
        // Choose the correct source for the scheme.
        String scheme = dataSpec.uri.getScheme();
        // A missing scheme is treated as a file path, except that paths under /android_asset/ go
        // to the asset source; any scheme not matched below, such as http or https, goes to the
        // HTTP source.
        if (SCHEME_FILE.equals(scheme) || TextUtils.isEmpty(scheme)) {
            if (dataSpec.uri.getPath().startsWith("/android_asset/")) {
                dataSource = assetDataSource;
            } else {
                dataSource = fileDataSource;
            }
        } else if (SCHEME_ASSET.equals(scheme)) {
            dataSource = assetDataSource;
        } else if (SCHEME_CONTENT.equals(scheme)) {
            dataSource = contentDataSource;
        } else {
            dataSource = httpDataSource;
        }
        long length = dataSource.open(dataSpec);
        // Example: an open at position 0 returning 3,500,000 allocates a 3,500,000-byte storage,
        // while a length of 25,000,000 or -1 clears storeCache.
        if (length <= 0 || length > MAX_FILE_SIZE) {
            storeCache = false;
        }
        totalRead = dataSpec.position;

        // The copy holds the whole file from byte 0, so a reopen past the start (a seek) copies
        // nothing.
        storage = null;
        if (storeCache && totalRead == 0) {
            Log.d(TAG, "bytesToRead " + length);
            initialise(length);
        }

        return length;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        int bytesRead = dataSource.read(target, offset, length);
        if (bytesRead > 0 && storage != null) {
            // Each block lands at its file offset, and storage is filled from 0, so the copy is
            // complete exactly when totalRead reaches targetLength.
            System.arraycopy(target, offset, storage, (int) totalRead, bytesRead);
            totalRead += bytesRead;
        }


        return bytesRead;
    }

    @Override
    public String getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        Log.d(TAG, "total Read " + totalRead);
        // A partial read or a reopen past the start leaves the counts unequal, so nothing is
        // written; the next open drops the buffer.
        if (totalRead == targetLength && storage != null) {
            Log.d(TAG, "write output to cache");
            CacheWriter writer = new CacheWriter(mContext);
            writer.writeToCache(nodeId, storage);
            storage = null;
        }
        if (dataSource != null) {
            // The finally clears dataSource even if close throws, so the next open passes its
            // state check.
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }

}
