/*
 * Error body with code, message, debugInfo and errorCode. toString prints all four, quotes the two
 * strings, and shows the word null for any field that is unset.
 */
package eu.symevia.sds.rest.model;

public class ErrorResponse {

    public Integer code;

    public String message;

    public String debugInfo;

    public Integer errorCode;

    @Override
    public String toString() {
        return "ErrorResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", debugInfo='" + debugInfo + '\'' +
                ", errorCode=" + errorCode +
                '}';
    }

}
