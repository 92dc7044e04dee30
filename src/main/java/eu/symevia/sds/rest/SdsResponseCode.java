/*
 * Enumerates response codes, each with a distinct integer number and a text resource id. Every
 * category test works only on the number, so a code's group comes from the range it sits in, not
 * from its constant name or the comment above it. Positive numbers mean success, zero means
 * unknown, minus one means cancellation and anything lower is an error, split into numeric bands.
 * getErrorCode maps a raw number back to a constant and falls back by sign when no constant
 * matches. SdsResponse relies on isSuccess and isCancellation for its own checks.
 */
package eu.symevia.sds.rest;

/**
 * Description of available response codes. The group of each code is expressed by its number range.
 */
public enum SdsResponseCode {
    /* INTERNAL - UNKNOWN */
    UNKNOWN(0, R.string.R0),

    /* INTERNAL - SUCCESS */
    SUCCESS(1, R.string.S1),
    /**
     * Any positive number counts as success, so 200 and 201 pass isSuccess just like SUCCESS, and
     * all three share the same text resource.
     */
    AUTH_TOKEN_CREATED(200, R.string.S1),
    AUTH_TOKEN_STILL_VALID(201, R.string.S1),

    /* INTERNAL - CANCELLATION */
    CANCELLATION(-1, R.string.C1),

    /* INTERNAL - ERROR */
    ERROR(-2, R.string.E1),

    /* NETWORK */
    NETWORK_UNKNOWN_ERROR(-100, R.string.E100),
    NETWORK_NO_ACCESS(-101, R.string.E101),
    NETWORK_HOST_NOT_FOUND(-102, R.string.E102),
    NETWORK_COMMUNICATION_ERROR(-103, R.string.E103),
    NETWORK_COMMUNICATION_INSECURE(-104, R.string.E104),

    /* DATABASE */
    DATABASE_UNKNOWN_ERROR(-120, R.string.E120),

    /* PROVIDER */
    PROVIDER_UNKNOWN_ERROR(-130, R.string.E130),
    /**
     * The provider numbers -130 to -134 lie inside the -120 to -149 band tested by
     * isDatabaseError, so they report as database errors.
     */
    PROVIDER_NODE_NOT_FOUND(-131, R.string.E131),
    PROVIDER_ROOM_NOT_FOUND(-132, R.string.E132),
    PROVIDER_FOLDER_NOT_FOUND(-133, R.string.E133),
    PROVIDER_FILE_NOT_FOUND(-134, R.string.E134),

    /* FILE SYSTEM */
    FS_UNKNOWN_ERROR(-150, R.string.E150),
    FS_FOLDER_NOT_FOUND(-151, R.string.E151),
    FS_FILE_NOT_FOUND(-152, R.string.E152),
    FS_FILE_READ_FAILED(-153, R.string.E153),
    FS_FILE_WRITE_FAILED(-154, R.string.E154),
    FS_FILE_CORRUPT(-155, R.string.E155),
    FS_NOT_ENOUGH_FREE_SPACE(-156, R.string.E156),

    /* PERMISSIONS */
    PERMISSION_NO_READ_EXTERNAL(-170, R.string.E170),
    /**
     * Only -170 to -189 pass isPermissionError; the PERMISSION_ constants numbered -360 and below
     * fall outside that band.
     */
    PERMISSION_NO_WRITE_EXTERNAL(-171, R.string.E171),

    /* CRYPTOGRAPHY */
    CRYPTO_UNKNOWN_ERROR(-190, R.string.E190),
    CRYPTO_KEY_PAIR_NOT_SET(-191, R.string.E191),
    CRYPTO_KEY_PAIR_GENERATION_FAILED(-192, R.string.E192),
    CRYPTO_PASSWORD_NOT_SET(-193, R.string.E193),
    CRYPTO_PASSWORD_INVALID(-194, R.string.E194),
    CRYPTO_ENCRYPTION_FAILED(-195, R.string.E195),
    CRYPTO_DECRYPTION_FAILED(-196, R.string.E196),
    CRYPTO_BAD_MAC(-197, R.string.E197),
    CRYPTO_COPY_MOVE_NOT_ALLOWED(-198, R.string.E198),
    CRYPTO_SHARE_LINK_NOT_SUPPORTED(-199, R.string.E199),

    /* CONFIG */
    OAUTH_UNKNOWN_ERROR(-210, R.string.E210),
    /**
     * isConfigError covers -210 to -219, which holds every OAUTH_ constant here.
     */
    OAUTH_CLIENT_UNAUTHORIZED(-211, R.string.E211),
    OAUTH_GRANT_TYPE_NOT_SUPPORTED(-212, R.string.E212),
    OAUTH_AUTHORIZATION_FAILED(-213, R.string.E213),
    OAUTH_AUTHORIZATION_INVALID(-214, R.string.E214),
    OAUTH_AUTHORIZATION_CODE_INVALID(-215, R.string.E215),
    OAUTH_REFRESH_TOKEN_INVALID(-216, R.string.E216),

    /* AUTH */
    AUTH_UNKNOWN_ERROR(-300, R.string.E300),
    AUTH_UNAUTHORIZED(-301, R.string.E301),
    AUTH_INVALID_METHOD(-302, R.string.E302),
    AUTH_INVALID_LANGUAGE(-303, R.string.E303),
    AUTH_AD_DOMAIN_MISSING(-304, R.string.E304),
    AUTH_USER_TEMPORARY_LOCKED(-305, R.string.E305),
    AUTH_USER_LOCKED(-306, R.string.E306),
    AUTH_USER_EXPIRED(-307, R.string.E307),

    /* PRECONDITION */
    PRECONDITION_UNKNOWN_ERROR(-320, R.string.E320),
    /**
     * The precondition numbers -320 to -323 fall inside the -300 to -329 band of isAuthError.
     */
    PRECONDITION_MUST_ACCEPT_EULA(-321, R.string.E321),
    PRECONDITION_MUST_CHANGE_USER_NAME(-322, R.string.E322),
    PRECONDITION_MUST_CHANGE_PASSWORD(-323, R.string.E323),

    /* VALIDATION */
    VALIDATION_UNKNOWN_ERROR(-330, R.string.E330),
    VALIDATION_NOT_A_ROOM(-331, R.string.E331),
    VALIDATION_NOT_A_FOLDER(-332, R.string.E332),
    VALIDATION_NOT_A_FILE(-333, R.string.E333),
    VALIDATION_INVALID_TARGET_NODE(-334, R.string.E334),
    VALIDATION_BAD_FILE_NAME(-335, R.string.E335),
    VALIDATION_INVALID_FILE_CLASSIFICATION(-336, R.string.E336),
    VALIDATION_EXPIRATION_DATE_IN_PAST(-337, R.string.E337),
    VALIDATION_EXPIRATION_DATE_TOO_LATE(-338, R.string.E338),
    VALIDATION_FILE_KEY_MISSING(-339, R.string.E339),
    VALIDATION_FOLDER_FILE_ALREADY_EXISTS(-340, R.string.E340),
    VALIDATION_ROOM_ALREADY_EXISTS(-341, R.string.E341),
    VALIDATION_FOLDER_ALREADY_EXISTS(-342, R.string.E342),
    VALIDATION_FILE_ALREADY_EXISTS(-343, R.string.E343),
    VALIDATION_CAN_NOT_OVERWRITE_CONTAINER_NODE(-344, R.string.E344),
    VALIDATION_NODES_NOT_IN_SAME_PARENT(-345, R.string.E345),
    VALIDATION_PATH_TOO_LONG(-346, R.string.E346),
    VALIDATION_INVALID_USER_KEY_PAIR(-347, R.string.E347),
    VALIDATION_ROOM_NOT_ENCRYPTED(-348, R.string.E348),
    VALIDATION_SOURCE_ROOM_NOT_ENCRYPTED(-349, R.string.E349),
    VALIDATION_TARGET_ROOM_NOT_ENCRYPTED(-350, R.string.E350),

    /* PERMISSIONS */
    PERMISSION_ERROR(-360, R.string.E360),
    /**
     * Numbers -360 to -364 sit in the -330 to -399 band, so isValidationError, not
     * isPermissionError, returns true for them.
     */
    PERMISSION_SHARE_ERROR(-361, R.string.E361),
    PERMISSION_READ_ERROR(-362, R.string.E362),
    PERMISSION_CREATE_ERROR(-363, R.string.E363),
    PERMISSION_UPDATE_ERROR(-364, R.string.E364),

    /* SERVER */
    SERVER_UNKNOWN_ERROR(-400, R.string.E400),
    SERVER_NODE_NOT_FOUND(-401, R.string.E401),
    SERVER_FOLDER_FILE_NOT_FOUND(-402, R.string.E402),
    SERVER_ROOM_NOT_FOUND(-403, R.string.E403),
    SERVER_FOLDER_NOT_FOUND(-404, R.string.E404),
    SERVER_FILE_NOT_FOUND(-405, R.string.E405),
    SERVER_TARGET_NODE_NOT_FOUND(-406, R.string.E406),
    SERVER_TARGET_ROOM_NOT_FOUND(-407, R.string.E407),
    SERVER_TARGET_FOLDER_NOT_FOUND(-408, R.string.E408),
    SERVER_FILE_SEGMENT_NOT_FOUND(-409, R.string.E409),
    SERVER_FILE_SEGMENT_INVALID(-410, R.string.E410),
    SERVER_FILE_KEY_NOT_FOUND(-411, R.string.E411),
    SERVER_INSUFFICIENT_STORAGE(-412, R.string.E412),
    SERVER_USER_NOT_FOUND(-413, R.string.E413),
    SERVER_USER_ALREADY_APPROVED_EULA(-414, R.string.E414),
    SERVER_USER_CAN_NOT_CHANGE_NAME(-415, R.string.E415),
    SERVER_USER_ALREADY_EXISTS(-416, R.string.E416),
    SERVER_USER_CAN_NOT_CHANGE_PASSWORD(-417, R.string.E417),
    SERVER_USER_CAN_NOT_RESET_PASSWORD(-418, R.string.E418),
    SERVER_USER_RESET_PASSWORD_EVERY_5_MINUTES(-419, R.string.E419),
    SERVER_USER_KEY_PAIR_ALREADY_SET(-420, R.string.E420),
    SERVER_USER_KEY_PAIR_NOT_FOUND(-421, R.string.E421),
    SERVER_UPDATED(-422, R.string.E422),

    /* MEDIA */
    MEDIA_PLAYBACK_ERROR(-500, R.string.E500),
    /**
     * -501 and -502 have no constant, so getErrorCode maps them to ERROR, though isMediaError
     * would still accept those numbers.
     */
    MEDIA_UNSUPPORTED_DRM(-503, R.string.E503),
    MEDIA_DECODER_QUERY_FAILED(-504, R.string.E504),
    MEDIA_NO_SECURE_DECODER(-505, R.string.E505),
    MEDIA_NO_DECODER(-506, R.string.E506),
    MEDIA_DECODER_INSTANTIATING_FAILURE(-507, R.string.E507),
    MEDIA_FILE_DELETED(-508, R.string.E508),
    MEDIA_NOT_SUPPORTED(-509, R.string.E509);

    /**
     * Set only by the constructor; every category test below reads this value and nothing else.
     */
    private int mNumber;
    /**
     * Returned unchanged by getTextResId; several constants can share one value, as the three
     * success codes do.
     */
    private int mTextResId;

    SdsResponseCode(final int number, int textResId) {
        mNumber = number;
        mTextResId = textResId;
    }

    public int getNumber() {
        return mNumber;
    }

    public int getTextResId() {
        return mTextResId;
    }

    /**
     * True only for UNKNOWN, the one constant numbered zero.
     */
    public boolean isUnknown() {
        return mNumber == 0;
    }

    public boolean isSuccess() {
        return mNumber > 0;
    }

    /**
     * Only CANCELLATION is numbered -1, so this matches exactly that constant.
     */
    public boolean isCancellation() {
        return mNumber == -1;
    }

    /**
     * Excludes cancellation: -1 fails the test, while ERROR at -2 and every banded code pass.
     */
    public boolean isError() {
        return mNumber < -1;
    }

    /**
     * Upper bound inclusive, lower exclusive: -100 to -109 qualify, -110 does not.
     */
    public boolean isNetworkError() {
        return mNumber <= -100 && mNumber > -110;
    }

    /**
     * The band is -120 to -149; the file system band starts at -150, so the two never overlap.
     */
    public boolean isDatabaseError() {
        return mNumber <= -120 && mNumber > -150;
    }

    public boolean isFileSystemError() {
        return mNumber <= -150 && mNumber > -170;
    }

    public boolean isPermissionError() {
        return mNumber <= -170 && mNumber > -190;
    }

    public boolean isCryptoError() {
        return mNumber <= -190 && mNumber > -210;
    }

    /**
     * No band covers -220 to -299, so a code numbered there would pass isError but no category
     * test.
     */
    public boolean isConfigError() {
        return mNumber <= -210 && mNumber > -220;
    }

    public boolean isAuthError() {
        return mNumber <= -300 && mNumber > -330;
    }

    /**
     * The band spans -330 to -399 and so also takes in the PERMISSION_ constants from -360 to
     * -364.
     */
    public boolean isValidationError() {
        return mNumber <= -330 && mNumber > -400;
    }

    public boolean isServerError() {
        // The band is -400 to -499; the server constants stop at -422, leaving the rest of the
        // band free.
        return mNumber <= -400 && mNumber > -500;
    }

    /**
     * The band ends at -519; any lower number belongs to no category.
     */
    public boolean isMediaError() {
        return mNumber <= -500 && mNumber > -520;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose number equals the
     * argument. For example, 201 returns AUTH_TOKEN_STILL_VALID, 250 returns SUCCESS through the
     * fallback, -111 returns ERROR, and 0 finds UNKNOWN during the scan, so it never reaches the
     * fallback.
     */
    public static SdsResponseCode getErrorCode(Integer number) {
        if(number != null) {
            // If an error code is found, return it
            for(SdsResponseCode code: SdsResponseCode.values()) {
                if(code.mNumber == number.intValue()) {
                    return code;
                }
            }

            // No error code found. Return a success (positive) or a generic error (negative)
            return number.intValue() > 0 ? SdsResponseCode.SUCCESS : SdsResponseCode.ERROR;
        }

        // A null argument yields UNKNOWN rather than throwing.
        return SdsResponseCode.UNKNOWN;
    }
}
