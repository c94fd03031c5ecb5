/*
 * Contract for a fingerprint check: authenticate starts it and reports success, a rejected finger,
 * or an error with code and message; cancel aborts it.
 */
package com.quarevia.mobiletoken.service.auth.fingerprint;

public interface IFingerprintManager {

	/**
	 * 认证
	 */
	public void authenticate(IAuthCallback authCb);

	/**
	 * 取消认证
	 */
	public void cancel();

	/**
	 * 认证回调
	 */
	public interface IAuthCallback {
		/**
		 * 认证成功
		 */
        void onVerifySuccess();

		/**
		 * 认证失败
		 */
        void onVerifyFailed();

		/**
		 * 认证错误
		 */
        void onVerifyError(int errMsgId, CharSequence errString);
	}
}
