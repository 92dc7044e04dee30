/*
 * Pairs a response code with an optional data object, null when the one-argument constructor is
 * used. The success and cancellation checks defer to the code's number range and return false when
 * the code itself is null.
 */
package eu.symevia.sds.rest;

public class SdsResponse {
    private final SdsResponseCode mCode;
    private final Object mData;

    public SdsResponse(final SdsResponseCode code) {
        mCode = code;
        mData = null;
    }

    public SdsResponse(final SdsResponseCode code, final Object data) {
        mCode = code;
        mData = data;
    }

    public boolean wasSuccessful() {
        return mCode != null && mCode.isSuccess();
    }

    public boolean wasCanceled() {
        return mCode != null && mCode.isCancellation();
    }

    public SdsResponseCode getCode() {
        return mCode;
    }

    public Object getData() {
        return mData;
    }
}
