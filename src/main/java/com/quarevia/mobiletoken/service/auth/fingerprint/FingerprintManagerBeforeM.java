/*
 * Runs the same fingerprint flow as the platform variant, but through the AndroidX
 * FingerprintManagerCompat, with the check bound to a CryptoObject built by CipherHelper. Results
 * reach IAuthCallback the same way, and help events go to the base callback. cancel stops the
 * request started by the latest authenticate call. Any exception during setup, such as a failure
 * building the crypto object, is logged and reported as an error instead of being thrown.
 */
package com.quarevia.mobiletoken.service.auth.fingerprint;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.quarevia.mobiletoken.helper.CipherHelper;
import com.quarevia.mobiletoken.helper.LogHelper;

public class FingerprintManagerBeforeM implements IFingerprintManager {

	private CancellationSignal cancellationSignalCompat;
	private FingerprintManagerCompat mFingerManagerCompat;
	private Context mContext;

	public FingerprintManagerBeforeM(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public void authenticate(final IAuthCallback callback) {
		try {
			cancellationSignalCompat = new CancellationSignal();
			mFingerManagerCompat = FingerprintManagerCompat.from(mContext);

			CipherHelper cipherHelper = new CipherHelper();
			FingerprintManagerCompat.AuthenticationCallback fingerprintCallback = new FingerprintManagerCompat.AuthenticationCallback() {
				@Override
				public void onAuthenticationError(int errorCode, CharSequence errString) {
					if (callback != null) {
						callback.onVerifyError(errorCode, errString);
					}
				}
				@Override
				public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
					super.onAuthenticationHelp(helpCode, helpString);
				}
				@Override
				public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
					if (callback != null) {
						callback.onVerifySuccess();
					}
				}
				@Override
				public void onAuthenticationFailed() {
					if (callback != null) {
						callback.onVerifyFailed();
					}
				}
			};
			// The compat method takes the flags before the cancellation signal, the reverse of the
			// platform call's order.
			mFingerManagerCompat.authenticate(cipherHelper.buildCryptoObject(), 0, cancellationSignalCompat,
					fingerprintCallback, null);
		} catch (Exception e) {
			LogHelper.e(e);
			if (callback != null) {
				// A fixed code 999 with the exception text lets the caller handle setup failures
				// through the same error path as sensor errors.
				callback.onVerifyError(999, e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void cancel() {
		if (cancellationSignalCompat != null) {
			cancellationSignalCompat.cancel();
		}
	}
}
