package eu.symevia.sds.client.util;

import android.util.Log;

import eu.symevia.sds.client.SdsConstants;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit2.Call;
import retrofit2.Response;

public class HttpUtils {

    /**
     * Executes a request and retries if it fails. It delays the retry depending on the retries so far.
     *
     * @param logTag String to identify the log messages.
     * @param call   The Retrofit {@link Call} for the request.
     * @return The Retrofit {@link Response} of the request response.
     * @throws IOException          When a request fails and the retries are exhausted.
     * @throws InterruptedException When the request is interrupted by the calling thread.
     */
    public static <T> Response<T> executeHttpRequest(String logTag, Call<T> call)
            throws IOException, InterruptedException {
        // Up to four attempts in total. A failure at retryCount 3 rethrows the IOException.
        int retryCount = 0;

        while (true) {
            try {
                return call.execute();
            } catch (IOException exception) {
                // Only the exact InterruptedIOException class becomes an InterruptedException.
                // Subclasses are retried like any other IOException.
                if (exception.getClass().equals(InterruptedIOException.class)) {
                    throw new InterruptedException();
                }
                Log.d(logTag, String.format("Server communication failed! (Retry=%d)", retryCount));

                if (retryCount > 2) {
                    throw exception;
                }
                Log.d(logTag, String.format("Next retry in %d seconds.", retryCount));

                // The waits are 0, 1 and 2 seconds before the second, third and fourth attempts.
                // An interrupt during the wait stops the retries with an InterruptedException.
                long delay = retryCount * SdsConstants.SECOND;
                Thread.sleep(delay);

                // A Retrofit Call can only be executed once, so each retry needs a fresh clone.
                call = call.clone();
                retryCount++;
            }
        }
    }

    /**
     * Escapes a query value to keep the full value as one query parameter value, e.g. when the value
     * contains an '&amp;'.
     *
     * @param logTag String to identify the log messages.
     * @param value  Value to escape.
     * @return The escaped value as {@link String}.
     */
    public static String escapeQueryValue(String logTag, String value) {
        String escapedValue = null;

        try {
            // URLEncoder form-encodes the value, so a space becomes '+' and '&' becomes "%26".
            escapedValue = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(logTag, String.format("Encoding query value '%s' failed!", value), e);
        }

        // Returns null when the encoding fails.
        return escapedValue;
    }

}
