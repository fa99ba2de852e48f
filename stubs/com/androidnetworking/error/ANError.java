// Stand-in for Fast Android Networking (com.androidnetworking): the error this app reads.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int errorCode;
    private final String errorDetail;
    private final String errorBody;

    /** errorCode is the HTTP status, or 0 when no response came. */
    public ANError(int errorCode, String errorDetail, String errorBody) {
        super(errorCode + ": " + errorDetail);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
