/*
 * Streams an HTTP resource to the player through OkHttp. open builds and runs a blocking GET,
 * rejects bad status codes and content types, skips to the requested position when the server
 * ignored the range, and reports the transfer start. read then pulls from the body stream until
 * close reports the end and releases the response. The spec, response and stream are shared by
 * these three methods, so open must come before read. open closes the response itself on each
 * failure it throws.
 */
package eu.symevia.sds.client.media;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import eu.symevia.sds.rest.HttpStatus;

/**
 * Reads an http(s) URI with OkHttp: a GET with the User-Agent and, from a position past 0 or for a
 * given length, a Range header. An answer outside 2xx throws InvalidResponseCodeException.
 */
public class OkHttpDataSource implements HttpDataSource {

    /**
     * Accepts or rejects the content type of an answer (null when it has none).
     */
    public interface ContentTypeFilter {
        boolean accept(String contentType);
    }

    private final OkHttpClient mClient;
    private final String mUserAgent;
    private final ContentTypeFilter mContentTypeFilter;
    private final TransferListener mListener;
    private final CacheControl mCacheControl;
    /**
     * Kept so that read can attach the spec to the exceptions it throws.
     */
    private DataSpec mDataSpec;
    /**
     * Non-null from a completed call until closeResponse; getUri reads it, so it gives null before
     * open and after close.
     */
    private Response mResponse;
    /**
     * Non-null only while a transfer is open; close uses it to decide whether onTransferEnd is
     * owed.
     */
    private InputStream mStream;

    /**
     * @param contentTypeFilter may be null to accept every content type
     * @param listener          may be null
     * @param cacheControl      may be null
     */
    public OkHttpDataSource(OkHttpClient client, String userAgent, ContentTypeFilter contentTypeFilter,
                            TransferListener listener, CacheControl cacheControl) {
        mClient = client;
        mUserAgent = userAgent;
        mContentTypeFilter = contentTypeFilter;
        mListener = listener;
        mCacheControl = cacheControl;
    }

    /**
     * @return the bytes from the position to the end (or the given length), -1 if unknown
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        mDataSpec = dataSpec;
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString()).header("User-Agent", mUserAgent);
        if (mCacheControl != null) {
            builder.cacheControl(mCacheControl);
        }
        // Range is sent only when needed: position 100 with length 50 gives "bytes=100-149",
        // position 100 with length -1 gives the open-ended "bytes=100-", and position 0 with
        // length -1 sends none.
        if (dataSpec.position != 0 || dataSpec.length != -1) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != -1) {
                range += dataSpec.position + dataSpec.length - 1;
            }
            builder.header("Range", range);
        }
        try {
            mResponse = mClient.newCall(builder.build()).execute();
        } catch (IOException e) {
            // Network failures are wrapped with the spec so the caller sees them as data source
            // errors.
            throw new HttpDataSourceException(e, dataSpec);
        }

        int responseCode = mResponse.code();
        if (responseCode < 200 || responseCode > 299) {
            // The exception copies the headers before closeResponse drops the response.
            InvalidResponseCodeException exception = new InvalidResponseCodeException(responseCode,
                    mResponse.headers().toMultimap(), dataSpec);
            closeResponse();
            throw exception;
        }
        MediaType contentType = mResponse.body().contentType();
        // The filter receives null when the answer has no content type.
        if (mContentTypeFilter != null && !mContentTypeFilter.accept(contentType == null ? null : contentType.toString())) {
            closeResponse();
            throw new HttpDataSourceException("Invalid content type: " + contentType, dataSpec);
        }

        mStream = mResponse.body().byteStream();
        // A 200 means the server sent the whole body despite any Range, so the position is skipped
        // by reading; a 206 already starts there. For example, position 1000 with a 200 discards
        // 1000 bytes.
        long bytesToSkip = responseCode == HttpStatus.OK.value() ? dataSpec.position : 0;
        try {
            skipFully(bytesToSkip);
        } catch (IOException e) {
            // Cleared first so a later close doesn't report the end of a transfer whose start was
            // never reported.
            mStream = null;
            closeResponse();
            throw new HttpDataSourceException(e, dataSpec);
        }
        if (mListener != null) {
            mListener.onTransferStart();
        }
        long contentLength = mResponse.body().contentLength();
        // With length -1, a 200 of content length 5000 at position 1000 returns 4000, and a 206 of
        // content length 4000 also returns 4000 because nothing was skipped; an unknown content
        // length gives -1.
        return dataSpec.length != -1 ? dataSpec.length : (contentLength != -1 ? contentLength - bytesToSkip : -1);
    }

    /**
     * Discards bytes in chunks of up to 4096 and throws EOFException if the body ends before the
     * count is reached.
     */
    private void skipFully(long bytesToSkip) throws IOException {
        byte[] skipBuffer = new byte[4096];
        while (bytesToSkip > 0) {
            // The cast cannot overflow because the minimum is at most 4096.
            int read = mStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
            if (read == -1) {
                throw new EOFException();
            }
            bytesToSkip -= read;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read;
        try {
            read = mStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, mDataSpec);
        }
        // End of stream gives -1 and a zero-length read gives 0; neither is counted.
        if (read > 0 && mListener != null) {
            mListener.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public String getUri() {
        return mResponse == null ? null : mResponse.request().url().toString();
    }

    @Override
    public void close() throws IOException {
        // A non-null stream means onTransferStart already ran, so start and end stay paired.
        if (mStream != null) {
            mStream = null;
            if (mListener != null) {
                mListener.onTransferEnd();
            }
        }
        closeResponse();
    }

    /**
     * Can be called repeatedly; after the first call it does nothing.
     */
    private void closeResponse() {
        if (mResponse != null) {
            mResponse.close();
            mResponse = null;
        }
    }
}
