/*
 * Wraps the outcome of an asynchronous call as an integer error code, a message and an optional
 * typed result, where 0 means success. Every constructor ends in the four-argument one. That
 * constructor sends negative codes through the DkError server mappings and positive codes through
 * its client mapping, so the stored code and message may differ from those passed in. The is...
 * checks compare the stored code with DkError constants, and the two message getters format it for
 * display.
 */
package com.quarevia.mobiletoken.api;

import com.quarevia.mobiletoken.util.DkError;

public class AsyncTaskResult<T> {

    /**
     * Only scene id handled by getReadableMsgByScene; any other value leaves the message
     * unchanged.
     */
    public static final int SCENE_TYPE_SCAN_CODE = 0;

    private int errorCode;
    private String errorMsg;
    private T result;

    public AsyncTaskResult(int errorCode) {
        this(errorCode, "", null);
    }

    public AsyncTaskResult(int errorCode, String errorMsg) {
        this(errorCode, errorMsg, null);
    }

    public AsyncTaskResult(int errorCode, T result) {
        this(errorCode, "", result);
    }

    public AsyncTaskResult(int errorCode, String errorMsg, T result) {
        this(errorCode, errorMsg, result, "");
    }

    /**
     * A negative code is treated as a server code: both message and code are remapped, with
     * errorId taken into account. A positive code keeps its value and only its message is
     * remapped. For 0 neither branch runs, so errorMsg stays null whatever message was passed.
     */
    public AsyncTaskResult(int errorCode, String errorMsg, T result, String errorId) {//transform server error code to client error code
        if (errorCode < 0) {
            this.errorMsg = DkError.getErrorMsgByServerErrorCode(errorCode, errorMsg, errorId);

            this.errorCode = DkError.getErrorCodeByServerErrorCodeWithErrorId(errorCode, errorId);
        } else if (errorCode > 0) {// error code from Client side
            this.errorMsg = DkError.getErrorMsgByClientErrorCode(errorCode, errorMsg);

            this.errorCode = errorCode;
        }

        this.result = result;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public boolean isNeedUsernameAndPasswordToActivate() {
        return errorCode == DkError.ERROR_CODE_WITH_NEED_USERNAME_PASSWORD_TO_ACTIVATE;
    }

    public boolean isWeChatSessionExpired() {
        return DkError.ERROR_CODE_WITH_WECHAT_SESSION_EXPIRED == errorCode;
    }

    public boolean isIncorrectPin() {
        return DkError.ERROR_CODE_WITH_INCORRECT_PIN == errorCode;
    }

    public boolean isNetworkDisabled() {
        return errorCode == DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    /**
     * Puts the message first and the code in brackets: errorMsg "Timeout" with code 5 gives
     * "Timeout[5]".
     */
    public String getReadableMsg() {
        final String format = "%s[%s]";
        return String.format(format, errorMsg, errorCode);
    }

    /**
     * For the scan-code scene this overwrites the stored errorMsg, so getErrorMsg and later calls
     * also return the remapped text.
     */
    public String getReadableMsgByScene(int scene) {
        switch (scene) {
            case SCENE_TYPE_SCAN_CODE:
                errorMsg = DkError.getErrorMsgByServerErrorCodeInScanCodeScence(errorCode, errorMsg);
                break;
        }
        return getReadableMsg();
    }

    @Override
    public String toString() {
        return "{" +
                "\"errorCode\":" + errorCode +
                ", \"errorMsg\":'" + errorMsg + '\'' +
                ", \"result\":" + result +
                '}';
    }
}
