/*
 * Turns numeric error codes and server error-id strings into user-facing messages from the app's
 * string resources, using the application-wide context. Client codes (99xx) are raised inside the
 * app. Server codes are mostly zero or negative. The shorter overloads pass empty strings down to
 * the fullest ones, so each caller gets the same fallback rules. The fullest server-code overload
 * can append a translated error id after a "|" separator. getErrorCodeByServerErrorCodeWithErrorId
 * turns a server error id into one of the client codes instead of a message.
 */
package com.quarevia.mobiletoken.util;

import android.content.Context;
import android.text.TextUtils;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;

public class DkError {

    /**
     * Shared by both lookups: the server-code lookup maps 0 to the success text, but the
     * client-code lookup has no case for it, so 0 falls to that lookup's default branch.
     */
    public static final int SUCCESS = 0;

    /**
     * The empty server response (HTTP Status:200 with empty response!!!)
     */
    public static final int ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE = 9901;

    /**
     * Can't access server, pls ensure your network environment is working perfect
     */
    public static final int ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER = 9902;

    /**
     * Can not get activation info by server, maybe activation code is invalid!
     */
    public static final int ERROR_CODE_WITH_INVALID_ACTIVATION_CODE = 9903;

    /**
     * Can not save token data!
     */
    public static final int ERROR_CODE_WITH_CAN_NOT_SAVE_TOKEN_DATA = 9904;

    /**
     * Can not parse token data!
     */
    public static final int ERROR_CODE_WITH_CAN_NOT_PARSE_TOKEN_DATA = 9905;

    /**
     * Server return empty seed token data
     */
    public static final int ERROR_CODE_WITH_EMPTY_SEED = 9906;

    /**
     * Biometric authorization failed or was cancelled
     */
    public static final int ERROR_CODE_WITH_BIOMETRIC_AUTH_FAILED = 9907;

    /**
     * WeChat session expired
     */
    public static final int ERROR_CODE_WITH_WECHAT_SESSION_EXPIRED = 9908;

    /**
     * User's pass code is incorrect
     */
    public static final int ERROR_CODE_WITH_INCORRECT_PIN = 9909;

    /**
     * The server error id for incorrect pin(d3e48516-f393-4cdc-b0c0-e99b84cf6a41)
     */
    public static final String SERVER_ERROR_ID_FOR_INCORRECT_PIN = "d3e48516-f393-4cdc-b0c0-e99b84cf6a41";

    /**
     * The server error id for wechat session expired(342d6a74-b3cf-4201-b1bc-468afe979ec6)
     */
    public static final String SERVER_ERROR_ID_FOR_WECHAT_SESSION_EXPIRED = "342d6a74-b3cf-4201-b1bc-468afe979ec6";

    /**
     * Unknown server error id
     */
    public static final int ERROR_CODE_WITH_UNKNOWN_ERROR_ID = 9999;

    /**
     * Username and password are needed to activate
     */
    public static final int ERROR_CODE_WITH_NEED_USERNAME_PASSWORD_TO_ACTIVATE = 9910;

    /**
     * 根据客户端错误码返回错误信息
     */
    public static String getErrorMsgByClientErrorCode(int errorCode){
        // Passing an empty default means any client code without a case here yields the generic
        // unknown-error resource text.
        return getErrorMsgByClientErrorCode(errorCode, "");
    }

    /**
     * Known client codes always replace the caller's msg. Codes 9908, 9909, 9910 and 9999 have no
     * case here and reach the default branch. For example, (9909, "") yields the unknown-error
     * text, while (9909, "Wrong") returns "Wrong" unchanged.
     */
    public static String getErrorMsgByClientErrorCode(int errorCode, String msg){

        // Resources come from the application singleton rather than a caller-supplied context, so
        // this needs the application object to be initialised first.
        Context ctx = AppContext.getInstance();
        switch (errorCode){
            case DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE:
                msg = ctx.getString(R.string.dk_error_msg_empty_server_response);
                break;
            case DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER:
                msg = ctx.getString(R.string.dk_error_msg_can_not_access_server);
                break;
            case DkError.ERROR_CODE_WITH_INVALID_ACTIVATION_CODE:
                msg = ctx.getString(R.string.dk_error_msg_invalid_token_code);
                break;
            case DkError.ERROR_CODE_WITH_CAN_NOT_SAVE_TOKEN_DATA:
                msg = ctx.getString(R.string.dk_error_msg_can_not_save_token_data);
                break;
            case DkError.ERROR_CODE_WITH_CAN_NOT_PARSE_TOKEN_DATA:
                msg = ctx.getString(R.string.dk_error_msg_can_not_parse_token_data);
                break;
            case DkError.ERROR_CODE_WITH_EMPTY_SEED:
                msg = ctx.getString(R.string.dk_error_msg_empty_seed_data);
                break;
            case DkError.ERROR_CODE_WITH_BIOMETRIC_AUTH_FAILED:
                msg = ctx.getString(R.string.dk_error_msg_security_authorization_failed_or_cancel);
                break;
            default:
                // The caller's text is kept for unmapped codes; only a null or empty msg is
                // replaced.
                if(TextUtils.isEmpty(msg))
                    msg = ctx.getString(R.string.dk_error_msg_unknown_error);
                break;
        }
        return msg;
    }

    /**
     * 根据服务器的错误码返回错误信息
     */
    public static String getErrorMsgByServerErrorCode(int errorCode){
        // With an empty msg, an unmapped server code comes back as the literal "Unknown
        // error(<code>)", for example "Unknown error(42)".
        return getErrorMsgByServerErrorCode(errorCode, "");
    }

    /**
     * The errorId must be non-null, since a Java switch on a null String throws
     * NullPointerException. Any id other than the two known ones is echoed back as "Unknown(<id>)"
     * rather than being looked up.
     */
    public static String getErrorMsgByServerErrorId(Context ctx, String errorId){
        String msg;
        switch (errorId){
            case DkError.SERVER_ERROR_ID_FOR_INCORRECT_PIN:
                msg = ctx.getString(R.string.alert_msg_your_pin_code_wrong);
                break;
            case DkError.SERVER_ERROR_ID_FOR_WECHAT_SESSION_EXPIRED:
                msg = ctx.getString(R.string.alert_msg_session_expired_for_wechat);
                break;
            default:
                msg = "Unknown(" + errorId + ")";
                break;
        }
        return msg;
    }

    /**
     * When errorId is null or empty, the server errorCode is passed through unchanged. Otherwise
     * errorCode is ignored and the id alone decides: the incorrect-PIN id gives 9909, the
     * session-expired id gives 9908, and any other id gives 9999.
     */
    public static int getErrorCodeByServerErrorCodeWithErrorId(int errorCode, String errorId){
        if(TextUtils.isEmpty(errorId)) return errorCode;
        int error = 0;
        switch (errorId){
            case DkError.SERVER_ERROR_ID_FOR_INCORRECT_PIN:
                error = DkError.ERROR_CODE_WITH_INCORRECT_PIN;
                break;
            case DkError.SERVER_ERROR_ID_FOR_WECHAT_SESSION_EXPIRED:
                error = DkError.ERROR_CODE_WITH_WECHAT_SESSION_EXPIRED;
                break;
            default:
                error = DkError.ERROR_CODE_WITH_UNKNOWN_ERROR_ID;
                break;
        }
        return error;
    }

    /**
     * 根据服务器的错误码返回错误信息
     */
    public static String getErrorMsgByServerErrorCode(int errorCode, String msg){
        // An empty errorId means the result never carries the "|"-separated id suffix.
        return getErrorMsgByServerErrorCode(errorCode, msg, "");
    }

    /**
     * First picks a message for the numeric code, then optionally appends the id translation. For
     * example, (-17, "x", "") gives the user-locked text, and (42, "", incorrect-PIN id) gives
     * "Unknown error(42)|" followed by the wrong-PIN text. Mapped codes always discard the
     * caller's msg.
     */
    public static String getErrorMsgByServerErrorCode(int errorCode, String msg, String errorId){

        Context ctx = AppContext.getInstance();

        switch (errorCode){
            case SUCCESS:
                msg = ctx.getString(R.string.dk_error_msg_success);
                break;
            case -1:
                msg = ctx.getString(R.string.dk_error_msg_not_exist);
                break;
            case -2:
                msg = ctx.getString(R.string.dk_error_msg_duplicate);
                break;
            case -3:
                msg = ctx.getString(R.string.dk_error_msg_invalid_argument);
                break;
            case 1:
                msg = ctx.getString(R.string.dk_error_msg_out_of_sync);
                break;
            case -4001:
                msg = ctx.getString(R.string.msg_token_has_been_removed);
                break;
            case -5:
                msg = ctx.getString(R.string.dk_error_msg_cannot_complete_operation);
                break;
            case -6:
                msg = ctx.getString(R.string.dk_error_msg_system_error);
                break;
            case -7:
                msg = ctx.getString(R.string.dk_error_msg_version_not_supported);
                break;
            case -8:
                msg = ctx.getString(R.string.dk_error_msg_bad_request);
                break;
            case -9:
                msg = ctx.getString(R.string.dk_error_msg_connection_error);
                break;
            case -10:
                msg = ctx.getString(R.string.dk_error_msg_illegal_state);
                break;
            case -11:
                msg = ctx.getString(R.string.dk_error_msg_invalid_binding);
                break;
            case -12:
                msg = ctx.getString(R.string.dk_error_msg_operation_not_supported);
                break;
            case -13:
                msg = ctx.getString(R.string.dk_error_msg_license_error);
                break;
            case -14:
                msg = ctx.getString(R.string.dk_error_msg_illegal_identity);
                break;
            case -15:
                msg = ctx.getString(R.string.dk_error_msg_invalid_symmetric_ticket);
                break;
            case -16:
                msg = ctx.getString(R.string.dk_error_msg_incorrect_login_name_or_password);
                break;
            case -17:
                msg = ctx.getString(R.string.dk_error_msg_user_locked);
                break;
            case -18:
                msg = ctx.getString(R.string.dk_error_msg_account_out_of_service);
                break;
            case -30:
                msg = ctx.getString(R.string.dk_error_msg_can_not_repeat_activation);
                break;
            default:
                // Like the client lookup, the caller's own message survives for unmapped codes
                // unless it is null or empty.
                if(TextUtils.isEmpty(msg))
                    msg = "Unknown error(" + errorCode + ")";
                break;
        }
        // TextUtils.isEmpty treats null as empty, so a null errorId skips the id lookup. That
        // lookup therefore only ever receives a non-empty id from here.
        if(TextUtils.isEmpty(errorId))
            return msg;
        else {
            msg += "|" + getErrorMsgByServerErrorId(ctx, errorId);
            return msg;
        }

    }

    /**
     * For the scan-code flow, only -1 gets a different text (asking the unregistered user to
     * contact an administrator) instead of the generic not-exist message. Every other code goes
     * through the two-argument server lookup, so no error-id suffix is ever added.
     */
    public static String getErrorMsgByServerErrorCodeInScanCodeScence(int errorCode, String msg){
        Context ctx = AppContext.getInstance();
        switch (errorCode){
            case -1:
                msg = ctx.getString(R.string.dk_error_msg_no_register_contact_admin);
                break;
            default:
                msg = getErrorMsgByServerErrorCode(errorCode, msg);
                break;
        }
        return msg;
    }
}
