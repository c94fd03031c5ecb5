package com.quarevia.mobiletoken.api.data.response;

/**
 * Envelope of every server answer:
 * {"success":bool, "errorCode":int, "message":String, "errorId":String, "data":T}.
 * errorCode 0 is success, negative codes are server errors; errorId names a server error case
 * (see DkError.SERVER_ERROR_ID_*).
 */
public class NDResponse<T> {

    private boolean success;

    /**
     * Public because PushServiceCenter reads it directly.
     */
    public int errorCode;

    private String message;

    private String errorId;

    private T data;

    /**
     * Decided by errorCode alone; the success flag of the wire form is not consulted.
     */
    public boolean isSuccess() {
        return errorCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorId() {
        return errorId;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "{" +
                "\"success\":" + success +
                ", \"errorCode\":" + errorCode +
                ", \"message\":'" + message + '\'' +
                ", \"errorId\":'" + errorId + '\'' +
                ", \"data\":" + data +
                '}';
    }
}
