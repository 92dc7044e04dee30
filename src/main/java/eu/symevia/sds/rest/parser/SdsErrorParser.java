/*
 * Turns failed Retrofit responses from the SDS REST API into SdsResponseCode values. Each endpoint
 * parser reads the error body through getErrorResponse, takes the HTTP status from the response
 * and the numeric errorCode from the parsed body, and switches on the status. Statuses that an
 * endpoint switch does not list go to the private parseStandardError(int, int), which holds the
 * precondition, forbidden, unauthorized and gone mappings shared by all endpoints. A missing or
 * unreadable body returns SERVER_UNKNOWN_ERROR before the status is examined. The only shared
 * state is a static GsonBuilder, from which a fresh Gson is built for each read.
 */
package eu.symevia.sds.rest.parser;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import eu.symevia.sds.rest.HttpStatus;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.model.ErrorResponse;

import java.io.IOException;

import retrofit2.Response;

/**
 * All members are static and no instance state is kept, so callers use the parsers directly
 * without creating an object.
 */
public class SdsErrorParser {

    /**
     * Tag for the Log.e call in getErrorResponse; it resolves to the simple class name.
     */
    private static final String LOG_TAG = SdsErrorParser.class.getSimpleName();
    /**
     * No options are set on this builder, so each Gson that getErrorResponse creates from it has
     * Gson's default configuration.
     */
    private static final GsonBuilder gsonBuilder = new GsonBuilder();

    /**
     * Used for endpoints with no codes of their own: after the body is read, the status goes
     * straight to the shared mapping. For example, a 401 with a parseable body gives
     * AUTH_UNAUTHORIZED, and a 500 gives SERVER_UNKNOWN_ERROR through the shared default branch.
     */
    public static SdsResponseCode parseStandardError(Response<?> response) {
        SdsResponseCode sdsResponseCode;
        // The body must be read before the status is examined, because a null result ends parsing
        // here whatever the status is.
        ErrorResponse errorResponse = getErrorResponse(response);
        // With no parseable body even a 401 or 410 maps to SERVER_UNKNOWN_ERROR, because the
        // status is never looked at on this path.
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            // Zero stands in for a body without errorCode. Every code compared in this class is
            // negative, so 0 never matches and always lands in the fallback branch of whichever
            // status case is taken.
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            sdsResponseCode = parseStandardError(status, errorCode);
            // Keeps the result non-null for callers whatever the shared mapping returns.
            if (sdsResponseCode == null) {
                sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
            }
        }
        return sdsResponseCode;
    }

    //
    //  AUTHENTICATION
    //
    public static SdsResponseCode parseLoginError(Response<?> response) {
        // Login errors: a 400 is mapped by error code, with AUTH_UNKNOWN_ERROR as the fallback
        // rather than a validation or server code, and every other status goes to the shared
        // mapping. For example, 400 with -10100 gives AUTH_INVALID_METHOD, and 403 with -10005
        // gives AUTH_USER_TEMPORARY_LOCKED through the shared FORBIDDEN case.
        SdsResponseCode sdsResponseCode;
        // Same body handling as the other parsers; without a parseable body the result is
        // SERVER_UNKNOWN_ERROR, not AUTH_UNKNOWN_ERROR.
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            // Only BAD_REQUEST has a login-specific meaning; 401, 403, 410 and 412 reach
            // parseStandardError unchanged.
            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    if (errorCode == -10010) {
                        sdsResponseCode = SdsResponseCode.AUTH_INVALID_LANGUAGE;
                    } else if (errorCode == -10100) {
                        sdsResponseCode = SdsResponseCode.AUTH_INVALID_METHOD;
                    } else if (errorCode == -90057) {
                        sdsResponseCode = SdsResponseCode.AUTH_AD_DOMAIN_MISSING;
                    } else {
                        sdsResponseCode = SdsResponseCode.AUTH_UNKNOWN_ERROR;
                    }
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    //
    //  USER ACCOUNT
    //
    public static SdsResponseCode parseUserAccountError(Response<?> response) {
        // User account errors map 400, 412 and 409 by error code. Because 412 is handled here, the
        // shared 412 mapping is not used: 412 with -10104 gives SERVER_UNKNOWN_ERROR here, while
        // the shared mapping would give PRECONDITION_MUST_CHANGE_PASSWORD.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    // Unlisted 400 codes fall back to SERVER_UNKNOWN_ERROR here, where most other
                    // parsers use VALIDATION_UNKNOWN_ERROR.
                    if (errorCode == -70104) {
                        sdsResponseCode = SdsResponseCode.SERVER_USER_ALREADY_APPROVED_EULA;
                    } else if (errorCode == -70105) {
                        sdsResponseCode = SdsResponseCode.SERVER_USER_CAN_NOT_CHANGE_NAME;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                // Only the EULA and user-name preconditions are recognised for this endpoint; any
                // other 412 code becomes SERVER_UNKNOWN_ERROR, not PRECONDITION_UNKNOWN_ERROR.
                case PRECONDITION_FAILED:
                    if (errorCode == -10103) {
                        sdsResponseCode = SdsResponseCode.PRECONDITION_MUST_ACCEPT_EULA;
                    } else if (errorCode == -10106) {
                        sdsResponseCode = SdsResponseCode.PRECONDITION_MUST_CHANGE_USER_NAME;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                // 409 with -70560 means the user already exists; a 409 with any other or missing
                // code becomes SERVER_UNKNOWN_ERROR.
                case CONFLICT:
                    if (errorCode == -70560) {
                        sdsResponseCode = SdsResponseCode.SERVER_USER_ALREADY_EXISTS;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    //
    //  USER KEY PAIR
    //
    public static SdsResponseCode parseCreateUserKeyPairError(Response<?> response) {
        // Errors from creating a user key pair: 400 separates the two invalid-key-pair codes from
        // other validation failures, and 409 with -70021 reports an already stored key pair.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    // Both -70022 and -70023 collapse into the one
                    // VALIDATION_INVALID_USER_KEY_PAIR result, so callers cannot tell them apart.
                    if (errorCode == -70022 || errorCode == -70023) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_INVALID_USER_KEY_PAIR;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                // 409 without -70021 becomes SERVER_UNKNOWN_ERROR, unlike the 400 branch above,
                // which falls back to VALIDATION_UNKNOWN_ERROR.
                case CONFLICT:
                    if (errorCode == -70021) {
                        sdsResponseCode = SdsResponseCode.SERVER_USER_KEY_PAIR_ALREADY_SET;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    /**
     * Errors from reading the user's key pair: any 404 means the key pair is not found, whatever
     * the error code; all other statuses use the shared mapping.
     */
    public static SdsResponseCode parseUserKeyPairQueryError(Response<?> response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                // The error code is not checked here, so a 404 with no errorCode still gives
                // SERVER_USER_KEY_PAIR_NOT_FOUND.
                case NOT_FOUND:
                    sdsResponseCode = SdsResponseCode.SERVER_USER_KEY_PAIR_NOT_FOUND;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    //
    //  RESET PASSWORD
    //
    public static SdsResponseCode parseResetPasswordError(Response<?> response) {
        // Password reset errors: 400 is split by error code and 404 always means the user was not
        // found.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    if (errorCode == -10105) {
                        sdsResponseCode = SdsResponseCode.SERVER_USER_CAN_NOT_RESET_PASSWORD;
                    } else if (errorCode == -10107) {
                        sdsResponseCode = SdsResponseCode.SERVER_USER_RESET_PASSWORD_EVERY_5_MINUTES;
                    } else if (errorCode == -70501) {
                        sdsResponseCode = SdsResponseCode.SERVER_USER_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                // Any 404 maps to SERVER_USER_NOT_FOUND without looking at the error code.
                case NOT_FOUND:
                    sdsResponseCode = SdsResponseCode.SERVER_USER_NOT_FOUND;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    //
    //  NODE
    //
    public static SdsResponseCode parseNodesQueryError(Response<?> response) {
        // Node query errors: 404 needs code -40000 to mean the node is missing, and every 403 is
        // reported as a read-permission error.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case NOT_FOUND:
                    // A 404 with any other code, including a missing one, gives
                    // SERVER_UNKNOWN_ERROR rather than SERVER_NODE_NOT_FOUND.
                    if (errorCode == -40000) {
                        sdsResponseCode = SdsResponseCode.SERVER_NODE_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                // Handling 403 here means the shared locked and expired user codes (-10003,
                // -10004, -10005, -10007) are not distinguished for this endpoint; all become
                // PERMISSION_READ_ERROR.
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_READ_ERROR;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    /**
     * File key query errors: only 404 is endpoint-specific, and there the code tells a missing
     * file (-40751) from a missing file key (-40761).
     */
    public static SdsResponseCode parseFileKeyQueryError(Response<?> response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case NOT_FOUND:
                    if (errorCode == -40751) {
                        sdsResponseCode = SdsResponseCode.SERVER_FILE_NOT_FOUND;
                    } else if (errorCode == -40761) {
                        sdsResponseCode = SdsResponseCode.SERVER_FILE_KEY_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    /**
     * Errors from querying missing file keys: 400 with -40001 reports an unencrypted room, and 404
     * is split by which entity is missing, a room, a file or a user.
     */
    public static SdsResponseCode parseMissingFileKeysQueryError(Response<?> response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    if (errorCode == -40001) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_ROOM_NOT_ENCRYPTED;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                case NOT_FOUND:
                    // -40000 is read as a missing room here; in the folder creation parser the
                    // same code under 400 means a missing target node, so the meaning of a code
                    // depends on the parser that reads it.
                    if (errorCode == -40000) {
                        sdsResponseCode = SdsResponseCode.SERVER_ROOM_NOT_FOUND;
                    } else if (errorCode == -40751) {
                        sdsResponseCode = SdsResponseCode.SERVER_FILE_NOT_FOUND;
                    } else if (errorCode == -70501) {
                        sdsResponseCode = SdsResponseCode.SERVER_USER_NOT_FOUND;
                    } else {
                        // Any other 404 code, including 0 for a missing code, gives
                        // SERVER_UNKNOWN_ERROR.
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    /**
     * Errors from storing file keys: 400 checks for an unencrypted room, 404 for a missing file or
     * user, and 403 for a missing file key or user key pair, so missing-key conditions arrive
     * under 403 here.
     */
    public static SdsResponseCode parseSetFileKeysError(Response<?> response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    if (errorCode == -40001) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_ROOM_NOT_ENCRYPTED;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                case NOT_FOUND:
                    if (errorCode == -40751) {
                        sdsResponseCode = SdsResponseCode.SERVER_FILE_NOT_FOUND;
                    } else if (errorCode == -70501) {
                        sdsResponseCode = SdsResponseCode.SERVER_USER_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                // Because 403 is handled here, the shared locked and expired user mapping is not
                // used. For example, 403 with -10003 gives SERVER_UNKNOWN_ERROR here instead of
                // AUTH_USER_LOCKED.
                case FORBIDDEN:
                    // -40761 is the same code that parseFileKeyQueryError reads under 404; here it
                    // is read under 403 and gives the same SERVER_FILE_KEY_NOT_FOUND.
                    if (errorCode == -40761) {
                        sdsResponseCode = SdsResponseCode.SERVER_FILE_KEY_NOT_FOUND;
                    } else if (errorCode == -70020) {
                        sdsResponseCode = SdsResponseCode.SERVER_USER_KEY_PAIR_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    //
    //  FILE
    //
    public static SdsResponseCode parseFileDownloadError(Response<?> response) {
        // File download errors are chosen by status alone: the error code is only passed on to the
        // shared mapping for statuses not listed here.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                // Any 404 is reported as a missing file, whatever the code.
                case NOT_FOUND:
                    sdsResponseCode = SdsResponseCode.SERVER_FILE_NOT_FOUND;
                    break;

                // Any 403 is a read-permission error, so locked or expired user codes are not
                // distinguished during a download.
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_READ_ERROR;
                    break;

                // HTTP 416 is reported as a missing file segment, tying a range request past what
                // the server holds to that result.
                case REQUESTED_RANGE_NOT_SATISFIABLE:
                    sdsResponseCode = SdsResponseCode.SERVER_FILE_SEGMENT_NOT_FOUND;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    public static SdsResponseCode parseCreateFileUploadError(Response<?> response) {
        // Errors from creating an upload: 400 covers target node, file name, classification and
        // expiration date checks, 404 a missing target node, 403 a create-permission failure and
        // 507 lack of server storage.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    // Codes are checked in order, but they are distinct values, so at most one
                    // branch can match. For example, 400 with -80008 gives
                    // VALIDATION_EXPIRATION_DATE_TOO_LATE.
                    if (errorCode == -80001) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_INVALID_TARGET_NODE;
                    } else if (errorCode == -40755) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_BAD_FILE_NAME;
                    } else if (errorCode == -40756) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_INVALID_FILE_CLASSIFICATION;
                    } else if (errorCode == -80006) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_EXPIRATION_DATE_IN_PAST;
                    } else if (errorCode == -80008) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_EXPIRATION_DATE_TOO_LATE;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                // Any 404 means the target node was not found, whatever the code.
                case NOT_FOUND:
                    sdsResponseCode = SdsResponseCode.SERVER_TARGET_NODE_NOT_FOUND;
                    break;

                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_CREATE_ERROR;
                    break;

                // 507 is also handled by parseFileUploadError, so lack of storage is reported the
                // same way whether it arrives at upload creation or during the upload.
                case INSUFFICIENT_STORAGE:
                    sdsResponseCode = SdsResponseCode.SERVER_INSUFFICIENT_STORAGE;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    public static SdsResponseCode parseFileUploadError(Response<?> response) {
        // Errors while sending upload data: 400 with -80021 reports an invalid segment, and 507
        // reports lack of storage.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    // Other 400 codes, including a missing one, become VALIDATION_UNKNOWN_ERROR.
                    if (errorCode == -80021) {
                        sdsResponseCode = SdsResponseCode.SERVER_FILE_SEGMENT_INVALID;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                case INSUFFICIENT_STORAGE:
                    sdsResponseCode = SdsResponseCode.SERVER_INSUFFICIENT_STORAGE;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    public static SdsResponseCode parseCompleteFileUploadError(Response<?> response) {
        // Errors from completing an upload: 400 with -40763 reports a missing file key, and 409 is
        // split between a container node that cannot be overwritten and a file that already
        // exists.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    if (errorCode == -40763) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_FILE_KEY_MISSING;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                case CONFLICT:
                    // Any 409 other than -40010, including one with no error code, is reported as
                    // VALIDATION_FILE_ALREADY_EXISTS; this is the only 409 branch in these parsers
                    // whose fallback is not an unknown-error code.
                    if (errorCode == -40010) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_CAN_NOT_OVERWRITE_CONTAINER_NODE;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_FILE_ALREADY_EXISTS;
                    }
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    //
    //  FOLDER
    //
    public static SdsResponseCode parseRoomCreationError(Response<?> response) {
        // Room creation errors: 400 checks file name and path length, any 409 means the room
        // exists, 404 separates a missing room from a missing user, and 403 is a create-permission
        // failure.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    if (errorCode == -40755) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_BAD_FILE_NAME;
                    } else if (errorCode == -41200) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_PATH_TOO_LONG;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                // Any 409 maps to VALIDATION_ROOM_ALREADY_EXISTS without checking the code.
                case CONFLICT:
                    sdsResponseCode = SdsResponseCode.VALIDATION_ROOM_ALREADY_EXISTS;
                    break;

                case NOT_FOUND:
                    // -40000 means a missing room here, while -70501 means a missing user, the
                    // same user code read by the key and password parsers.
                    if (errorCode == -40000) {
                        sdsResponseCode = SdsResponseCode.SERVER_ROOM_NOT_FOUND;
                    } else if (errorCode == -70501) {
                        sdsResponseCode = SdsResponseCode.SERVER_USER_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_CREATE_ERROR;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    public static SdsResponseCode parseFolderCreationError(Response<?> response) {
        // Folder creation errors: 400 may carry a missing target node or an overlong path, any 409
        // means the folder exists, and 403 is a create-permission failure.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    // Here -40000 arrives under 400 and maps to SERVER_TARGET_NODE_NOT_FOUND,
                    // while parseRoomCreationError reads the same code under 404 as a missing
                    // room; the status decides the meaning.
                    if (errorCode == -40000) {
                        sdsResponseCode = SdsResponseCode.SERVER_TARGET_NODE_NOT_FOUND;
                    } else if (errorCode == -41200) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_PATH_TOO_LONG;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                // No 404 case exists for folder creation, so a 404 falls to the shared default and
                // gives SERVER_UNKNOWN_ERROR.
                case CONFLICT:
                    sdsResponseCode = SdsResponseCode.VALIDATION_FOLDER_ALREADY_EXISTS;
                    break;

                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_CREATE_ERROR;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    public static SdsResponseCode parseUpdateRoomError(Response<?> response) {
        // Room update errors use the same 400 and 409 mappings as room creation, but 404
        // recognises only a missing room and 403 becomes an update-permission error.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    if (errorCode == -40755) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_BAD_FILE_NAME;
                    } else if (errorCode == -41200) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_PATH_TOO_LONG;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                case CONFLICT:
                    sdsResponseCode = SdsResponseCode.VALIDATION_ROOM_ALREADY_EXISTS;
                    break;

                case NOT_FOUND:
                    // Without -40000 a 404 gives SERVER_UNKNOWN_ERROR; a missing user is not
                    // recognised here, unlike in room creation.
                    if (errorCode == -40000) {
                        sdsResponseCode = SdsResponseCode.SERVER_ROOM_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_UPDATE_ERROR;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    public static SdsResponseCode parseUpdateFolderError(Response<?> response) {
        // Folder update errors: 400 checks only path length, any 409 means the folder exists, 404
        // with -40000 means a missing folder, and 403 is an update-permission error.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    // A bad file name (-40755) is not listed here, so it becomes
                    // VALIDATION_UNKNOWN_ERROR, whereas the room parsers map it to
                    // VALIDATION_BAD_FILE_NAME.
                    if (errorCode == -41200) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_PATH_TOO_LONG;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                case CONFLICT:
                    sdsResponseCode = SdsResponseCode.VALIDATION_FOLDER_ALREADY_EXISTS;
                    break;

                case NOT_FOUND:
                    // The same -40000 that the room parsers read as a missing room is reported
                    // here as SERVER_FOLDER_NOT_FOUND.
                    if (errorCode == -40000) {
                        sdsResponseCode = SdsResponseCode.SERVER_FOLDER_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_UPDATE_ERROR;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    public static SdsResponseCode parseUpdateFileError(Response<?> response) {
        // File update errors reuse the name, classification and expiration checks of upload
        // creation under 400, treat any 409 as an existing file, need -40751 on a 404, and map 403
        // to an update-permission error.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    if (errorCode == -40755) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_BAD_FILE_NAME;
                    } else if (errorCode == -40756) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_INVALID_FILE_CLASSIFICATION;
                    } else if (errorCode == -80006) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_EXPIRATION_DATE_IN_PAST;
                    } else if (errorCode == -80008) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_EXPIRATION_DATE_TOO_LATE;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                case CONFLICT:
                    sdsResponseCode = SdsResponseCode.VALIDATION_FILE_ALREADY_EXISTS;
                    break;

                case NOT_FOUND:
                    // A 404 with any other code, or none, becomes SERVER_UNKNOWN_ERROR instead of
                    // SERVER_FILE_NOT_FOUND.
                    if (errorCode == -40751) {
                        sdsResponseCode = SdsResponseCode.SERVER_FILE_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_UPDATE_ERROR;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    public static SdsResponseCode parseNodeCopyError(Response<?> response) {
        // Copy errors: 400 tells whether the source (-40001) or target (-40002) room is not
        // encrypted, any 409 is a name clash, 404 separates a missing source (-41050) from a
        // missing target (-41051), and 403 is a create-permission failure.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    // -40001 is read as the source room here, while the file key parsers read it
                    // as just "room not encrypted"; the copy and move parsers split it from
                    // -40002.
                    if (errorCode == -40001) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_SOURCE_ROOM_NOT_ENCRYPTED;
                    } else if (errorCode == -40002) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_TARGET_ROOM_NOT_ENCRYPTED;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                case CONFLICT:
                    sdsResponseCode = SdsResponseCode.VALIDATION_FOLDER_FILE_ALREADY_EXISTS;
                    break;

                case NOT_FOUND:
                    if (errorCode == -41050) {
                        sdsResponseCode = SdsResponseCode.SERVER_FOLDER_FILE_NOT_FOUND;
                    } else if (errorCode == -41051) {
                        sdsResponseCode = SdsResponseCode.SERVER_TARGET_NODE_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                // Copy reports 403 as PERMISSION_CREATE_ERROR, while move below reports
                // PERMISSION_ERROR; the mappings are otherwise identical.
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_CREATE_ERROR;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    public static SdsResponseCode parseNodeMoveError(Response<?> response) {
        // Move errors use the same 400, 409 and 404 mappings as copy, so a given status and code
        // pair gives the same result in both, except under 403.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    if (errorCode == -40001) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_SOURCE_ROOM_NOT_ENCRYPTED;
                    } else if (errorCode == -40002) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_TARGET_ROOM_NOT_ENCRYPTED;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                case CONFLICT:
                    sdsResponseCode = SdsResponseCode.VALIDATION_FOLDER_FILE_ALREADY_EXISTS;
                    break;

                case NOT_FOUND:
                    if (errorCode == -41050) {
                        sdsResponseCode = SdsResponseCode.SERVER_FOLDER_FILE_NOT_FOUND;
                    } else if (errorCode == -41051) {
                        sdsResponseCode = SdsResponseCode.SERVER_TARGET_NODE_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                // Any 403 becomes the general PERMISSION_ERROR, the same value the shared mapping
                // gives for a 403 without a user-lock code, but without that mapping's locked or
                // expired checks.
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_ERROR;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    public static SdsResponseCode parseShareFileError(Response<?> response) {
        // Sharing errors: any 400 is a validation error without looking at the code, 404 with
        // -40000 means the node to share is missing, and 403 is a share-permission error.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    break;

                case NOT_FOUND:
                    // -40000 becomes SERVER_FOLDER_FILE_NOT_FOUND here, one of four results that
                    // code gives across these parsers depending on status and endpoint.
                    if (errorCode == -40000) {
                        sdsResponseCode = SdsResponseCode.SERVER_FOLDER_FILE_NOT_FOUND;
                    } else {
                        sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                    }
                    break;

                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_SHARE_ERROR;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    //
    //  DELETE
    //
    public static SdsResponseCode parseNodeDeletionError(Response<?> response) {
        // Deletion errors: 400 with -41054 reports nodes that do not share one parent, any 404
        // means a missing node, and 403 is reported as an update-permission error.
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int status = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }

            switch (HttpStatus.valueOf(status)) {
                case BAD_REQUEST:
                    if (errorCode == -41054) {
                        sdsResponseCode = SdsResponseCode.VALIDATION_NODES_NOT_IN_SAME_PARENT;
                    } else {
                        sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    }
                    break;

                // Any 404 maps to SERVER_NODE_NOT_FOUND, unlike parseNodesQueryError, which also
                // requires -40000.
                case NOT_FOUND:
                    sdsResponseCode = SdsResponseCode.SERVER_NODE_NOT_FOUND;
                    break;

                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_UPDATE_ERROR;
                    break;

                default:
                    sdsResponseCode = parseStandardError(status, errorCode);
                    break;

            }
        }
        return sdsResponseCode;
    }

    /**
     * Shared mapping used directly by parseStandardError(Response) and as the default branch of
     * every endpoint parser. Its cases are reached only for statuses the calling parser does not
     * handle itself, so a parser that lists 403 or 412 hides the matching case here.
     */
    private static SdsResponseCode parseStandardError(int status, int errorCode) {
        SdsResponseCode sdsResponseCode;
        switch (HttpStatus.valueOf(status)) {
            case PRECONDITION_FAILED:
                // For example, 412 with -10104 gives PRECONDITION_MUST_CHANGE_PASSWORD, and 412
                // with no code (0) gives PRECONDITION_UNKNOWN_ERROR.
                if (errorCode == -10103) {
                    sdsResponseCode = SdsResponseCode.PRECONDITION_MUST_ACCEPT_EULA;
                } else if (errorCode == -10104) {
                    sdsResponseCode = SdsResponseCode.PRECONDITION_MUST_CHANGE_PASSWORD;
                } else if (errorCode == -10106) {
                    sdsResponseCode = SdsResponseCode.PRECONDITION_MUST_CHANGE_USER_NAME;
                } else {
                    sdsResponseCode = SdsResponseCode.PRECONDITION_UNKNOWN_ERROR;
                }
                break;

            case FORBIDDEN:
                // Two codes, -10003 and -10007, both report a locked user, so callers cannot tell
                // them apart; -10005 separately reports a temporary lock.
                if (errorCode == -10003 || errorCode == -10007) {
                    sdsResponseCode = SdsResponseCode.AUTH_USER_LOCKED;
                } else if (errorCode == -10004) {
                    sdsResponseCode = SdsResponseCode.AUTH_USER_EXPIRED;
                } else if (errorCode == -10005) {
                    sdsResponseCode = SdsResponseCode.AUTH_USER_TEMPORARY_LOCKED;
                } else {
                    sdsResponseCode = SdsResponseCode.PERMISSION_ERROR;
                }
                break;


            // Any 401 gives AUTH_UNAUTHORIZED whatever the code, but only when a body was parsed,
            // since every public caller stops earlier when getErrorResponse returns null.
            case UNAUTHORIZED:
                sdsResponseCode = SdsResponseCode.AUTH_UNAUTHORIZED;
                break;

            // HTTP 410 is reported as SERVER_UPDATED, with no check of the error code.
            case GONE:
                sdsResponseCode = SdsResponseCode.SERVER_UPDATED;
                break;

            // Every status not listed above, including 5xx responses, becomes
            // SERVER_UNKNOWN_ERROR.
            default:
                sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                break;

        }
        return sdsResponseCode;
    }

    /**
     * Reads and parses the error body. It returns null when there is no body, when the subtype is
     * neither json nor octet-stream, or when reading or parsing the body fails. Reading consumes an
     * OkHttp body, so a second parser run on the same response cannot read it again.
     */
    private static ErrorResponse getErrorResponse(Response<?> response) {
        ErrorResponse errorResponse = null;
        if (response.errorBody() != null) {
            // A new Gson is built from the shared builder on every call rather than kept in a
            // field.
            Gson gson = gsonBuilder.create();
            try {
                // The subtype comes from the body's media type, so "application/json;
                // charset=utf-8" gives "json"; a body without a content type gives null and
                // matches neither branch.
                String subtype = response.errorBody().contentType() != null
                        ? response.errorBody().contentType().subtype() : null;
                if ("json".equals(subtype)) {
                    // JSON bodies are read fully into a String before parsing.
                    errorResponse = gson.fromJson(response.errorBody().string(), ErrorResponse.class);
                } else if ("octet-stream".equals(subtype)) {
                    // Octet-stream bodies are parsed from a character stream instead of a String,
                    // but the result is the same ErrorResponse shape.
                    errorResponse = gson.fromJson(response.errorBody().charStream(), ErrorResponse.class);
                }
                // Gson returns null for an empty JSON input, so this check also skips logging in
                // that case.
                if (errorResponse != null) {
                    // Logs the whole parsed body at error level, so any text the server puts in
                    // the error response appears in the device log.
                    Log.e(LOG_TAG, errorResponse.toString());
                }
            } catch (IOException | JsonParseException e) {
                // errorResponse stays null
            }
        }
        return errorResponse;
    }
}
