/*
 * Runs a fingerprint check through the platform FingerprintManager and relays the outcome to an
 * IAuthCallback. A match goes to onVerifySuccess, a rejected finger to onVerifyFailed and an error
 * to onVerifyError, while help messages are dropped. Each authenticate call replaces the stored
 * cancellation signal, so cancel stops only the most recent request.
 */
package com.quarevia.mobiletoken.service.auth.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintManagerAfterM implements IFingerprintManager {

	private CancellationSignal cancellationSignal;

	private FingerprintManager mFingerManger;

	private Context mContext;

	public FingerprintManagerAfterM(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public void authenticate(final IAuthCallback callback) {
		// A new signal is made on each call; cancel() before the first authenticate finds the
		// field null and does nothing.
		cancellationSignal = new CancellationSignal();
		mFingerManger = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);

		FingerprintManager.AuthenticationCallback fingerprintCallback = new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				if (callback != null) {
					callback.onVerifyError(errorCode, errString);
				}
			}
			@Override
			public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
			}
			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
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
		// No crypto object, flags 0 and no handler are passed, so success is not tied to unlocking
		// any key.
		mFingerManger.authenticate(null, cancellationSignal, 0, fingerprintCallback, null);
	}

	@Override
	public void cancel() {
		if (cancellationSignal != null) {
			cancellationSignal.cancel();
		}
	}
}
