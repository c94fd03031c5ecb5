/*
 * Part of the local replacement for the app's servers (mtconn, tc cloud service, mtc update/logo
 * pages, NTP), which cannot be reached here; the real server's console is not rebuilt.
 * This file holds the derived values both ends must compute alike.
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

final class ServerCrypto {

    /** The app hashes the secretKey with this literal as HMAC key (AsyncTaskService.buildSecretKeyHash). */
    static final byte[] SECRET_KEY_HASH_HMAC_KEY = "SECRET_KEY_HASH_HMAC_KEY".getBytes(StandardCharsets.UTF_8);

    private static final SecureRandom RANDOM = new SecureRandom();

    private ServerCrypto() {
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String hex(byte[] b) {
        return Hex.toHexString(b);
    }

    /** Hex to bytes; throws IllegalArgumentException on odd length or non-hex text. */
    static byte[] unhex(String s) {
        if (s == null || s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*")) {
            throw new IllegalArgumentException("not a hex string");
        }
        return Hex.decode(s);
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] hmacSha1(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Token digest as util.Common.calDigest: hex(HMAC-SHA1(seed, serviceId + serial)). */
    static String tokenDigest(byte[] seed, String serviceId, String serial) {
        return hex(hmacSha1(seed, utf8((serviceId == null ? "" : serviceId) + (serial == null ? "" : serial))));
    }

    /** Base64(HMAC-SHA1(key="SECRET_KEY_HASH_HMAC_KEY", secretKey)), standard alphabet, padded. */
    static String secretKeyHash(String secretKey) {
        return Base64.getEncoder().encodeToString(hmacSha1(SECRET_KEY_HASH_HMAC_KEY, utf8(secretKey)));
    }

    /** hex(AES/ECB/PKCS5Padding(key = secretKey bytes, seed)), undone by ActivateResult.getSeed. */
    static String encryptSeed(String secretKey, byte[] seed) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(utf8(secretKey), "AES"));
            return hex(cipher.doFinal(seed));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Symmetric ticket check: otk == hex(HMAC-SHA1(seed, Long.toString(ts) + nonce)). */
    static boolean ticketMatches(byte[] seed, String otk, long ts, String nonce) {
        return otk != null && nonce != null
                && hex(hmacSha1(seed, utf8(Long.toString(ts) + nonce))).equalsIgnoreCase(otk);
    }

    static byte[] sm3(byte[] data) {
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return out;
    }

    /** SM4-ECB without padding; data must be whole 16-byte blocks. */
    static byte[] sm4Ecb(boolean encrypt, byte[] key, byte[] data) {
        if (data.length % 16 != 0) {
            throw new IllegalArgumentException("SM4 data is not whole blocks");
        }
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }

    /** PIN-derived wrapping key: SM3(pin)[0:16]. */
    static byte[] pinKey(String pin) {
        return Arrays.copyOf(sm3(utf8(pin)), 16);
    }

    /** MkInfo.digest: hex(SM3(MK)[0:8]). */
    static String mkDigest(byte[] mk) {
        return hex(Arrays.copyOf(sm3(mk), 8));
    }

    /** MkInfo.encryptedMK: hex(SM4-ECB-NoPadding(SM3(pin)[0:16], MK)). */
    static String wrapMk(String pin, byte[] mk) {
        return hex(sm4Ecb(true, pinKey(pin), mk));
    }

    /** The check Common.verifyUserPinWithMkInfo makes: unwrap with the PIN and compare digests. */
    static byte[] unwrapMk(String pin, String encryptedMK, String digest) {
        if (pin == null || pin.isEmpty() || encryptedMK == null) {
            return null;
        }
        byte[] mk = sm4Ecb(false, pinKey(pin), unhex(encryptedMK));
        return mkDigest(mk).equalsIgnoreCase(digest) ? mk : null;
    }

    /** Seeds are kept at rest as SM4-ECB(MK) with PKCS#7 padding. */
    static byte[] sealSeed(byte[] mk, byte[] seed) {
        int pad = 16 - seed.length % 16;
        byte[] padded = Arrays.copyOf(seed, seed.length + pad);
        Arrays.fill(padded, seed.length, padded.length, (byte) pad);
        return sm4Ecb(true, mk, padded);
    }

    static byte[] openSeed(byte[] mk, byte[] sealed) {
        byte[] padded = sm4Ecb(false, mk, sealed);
        int pad = padded.length == 0 ? 0 : padded[padded.length - 1] & 0xff;
        if (pad < 1 || pad > 16 || pad > padded.length) {
            throw new IllegalStateException("bad seed padding");
        }
        return Arrays.copyOf(padded, padded.length - pad);
    }
}
