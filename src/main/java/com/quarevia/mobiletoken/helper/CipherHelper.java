package com.quarevia.mobiletoken.helper;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.annotation.RequiresApi;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Builds the crypto object that binds a fingerprint match to a key in the Android keystore. The
 * key can only be used after the user authenticated, so a match unlocks the cipher.
 */
public class CipherHelper {

    private static final String KEYSTORE_NAME = "AndroidKeyStore";
    private static final String KEY_ALIAS = "com.quarevia.mobiletoken.fingerprint";
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    /**
     * Throws when the keystore is unavailable, no secure lock screen or fingerprint is set up, or
     * the platform is older than Android 6.0.
     */
    public FingerprintManagerCompat.CryptoObject buildCryptoObject() throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new GeneralSecurityException("Keystore-backed fingerprint keys need Android 6.0 or later");
        }
        return new FingerprintManagerCompat.CryptoObject(createCipher(true));
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private Cipher createCipher(boolean retry) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_NAME);
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (key == null) {
            key = generateKey();
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (KeyPermanentlyInvalidatedException e) {
            // The key dies when the lock screen is removed or fingerprints change; it is replaced
            // once.
            keyStore.deleteEntry(KEY_ALIAS);
            if (retry) {
                return createCipher(false);
            }
            throw e;
        }
        return cipher;
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private SecretKey generateKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_NAME);
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build());
        return keyGenerator.generateKey();
    }
}
