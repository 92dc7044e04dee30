/*
 * Maps standard HTTP status numbers to enum constants, each carrying its number in mValue. Callers
 * go from a number to a constant through valueOf(int), a linear scan over values(), and back
 * through value(). This int overload sits beside the compiler-generated valueOf(String), which
 * looks a constant up by its name instead, so valueOf("404") and valueOf(404) are different calls.
 */
package eu.symevia.sds.rest;

/**
 * HTTP status codes, as the error parsers switch on them.
 */
public enum HttpStatus {

    /**
     * Numbers with no constant here, such as 306, 419 or 499, cannot be mapped and make valueOf
     * throw.
     */
    CONTINUE(100),
    SWITCHING_PROTOCOLS(101),
    PROCESSING(102),
    EARLY_HINTS(103),
    OK(200),
    CREATED(201),
    ACCEPTED(202),
    NON_AUTHORITATIVE_INFORMATION(203),
    NO_CONTENT(204),
    RESET_CONTENT(205),
    PARTIAL_CONTENT(206),
    MULTI_STATUS(207),
    ALREADY_REPORTED(208),
    IM_USED(226),
    MULTIPLE_CHOICES(300),
    MOVED_PERMANENTLY(301),
    FOUND(302),
    SEE_OTHER(303),
    NOT_MODIFIED(304),
    USE_PROXY(305),
    TEMPORARY_REDIRECT(307),
    PERMANENT_REDIRECT(308),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    PAYMENT_REQUIRED(402),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    NOT_ACCEPTABLE(406),
    PROXY_AUTHENTICATION_REQUIRED(407),
    REQUEST_TIMEOUT(408),
    CONFLICT(409),
    GONE(410),
    LENGTH_REQUIRED(411),
    PRECONDITION_FAILED(412),
    PAYLOAD_TOO_LARGE(413),
    URI_TOO_LONG(414),
    UNSUPPORTED_MEDIA_TYPE(415),
    REQUESTED_RANGE_NOT_SATISFIABLE(416),
    EXPECTATION_FAILED(417),
    I_AM_A_TEAPOT(418),
    MISDIRECTED_REQUEST(421),
    UNPROCESSABLE_ENTITY(422),
    LOCKED(423),
    FAILED_DEPENDENCY(424),
    TOO_EARLY(425),
    UPGRADE_REQUIRED(426),
    PRECONDITION_REQUIRED(428),
    TOO_MANY_REQUESTS(429),
    REQUEST_HEADER_FIELDS_TOO_LARGE(431),
    UNAVAILABLE_FOR_LEGAL_REASONS(451),
    INTERNAL_SERVER_ERROR(500),
    NOT_IMPLEMENTED(501),
    BAD_GATEWAY(502),
    SERVICE_UNAVAILABLE(503),
    GATEWAY_TIMEOUT(504),
    HTTP_VERSION_NOT_SUPPORTED(505),
    VARIANT_ALSO_NEGOTIATES(506),
    INSUFFICIENT_STORAGE(507),
    LOOP_DETECTED(508),
    NOT_EXTENDED(510),
    NETWORK_AUTHENTICATION_REQUIRED(511);

    private final int mValue;

    HttpStatus(int value) {
        mValue = value;
    }

    /**
     * Returns the number fixed at construction; NOT_FOUND.value() gives 404.
     */
    public int value() {
        return mValue;
    }

    /**
     * Returns the constant of a standard status code.
     *
     * @throws IllegalArgumentException if the code is no standard status
     */
    public static HttpStatus valueOf(int statusCode) {
        // values() builds a fresh array on each call and the scan runs in declaration order over
        // all 62 constants; since every number is unique, the first match is the only one, so
        // valueOf(404) returns NOT_FOUND, the 27th constant checked.
        for (HttpStatus status : values()) {
            if (status.mValue == statusCode) {
                return status;
            }
        }
        // A code outside the list reaches the caller as an unchecked exception rather than a null.
        throw new IllegalArgumentException("No matching constant for [" + statusCode + "]");
    }

}
