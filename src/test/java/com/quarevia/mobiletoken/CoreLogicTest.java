/*
 * Checks the app's core logic without screens: the HMAC-SHA1 and SM3 TOTP generators against fixed
 * expected passwords, the code parser on otpauth URIs, short codes and long codes, refusal of
 * malformed or expired codes, AES decryption of an activated seed, and PIN checking against master
 * key info. Robolectric runs the class so that Android-dependent code works on a plain JVM. The
 * tests share no state. Two helpers build a calendar at a given second and a token wrapper from
 * the shared seed, and assertCurrentPassword compares the wrapper's live password with one
 * computed directly by the matching generator.
 */
package com.quarevia.mobiletoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quarevia.mobiletoken.api.data.response.ActivateResult;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.bean.CommonActivatedCode;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.TOTPToken;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.service.codeparser.CodeParser;
import com.quarevia.mobiletoken.util.Common;
import com.quarevia.mobiletoken.util.Oath;
import com.quarevia.mobiletoken.util.Sm3Otp;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CoreLogicTest {

    /**
     * The seconds are multiplied by 1000 because Calendar holds milliseconds, so at(59) sits 59
     * 000 ms after the epoch.
     */
    private static Calendar at(long seconds) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(seconds * 1000L);
        return calendar;
    }

    /**
     * The token gets the shared seed plus the given crypto type, step in seconds and digit count,
     * so its wrapper's password can be checked against a direct generator call with the same
     * values.
     */
    private static MobileTokenWrapper token(int crypto, int step, int digits) {
        MobileToken token = new MobileToken();
        token.setSeedInHexStr(TestCodes.RFC_SEED_HEX);
        token.setCrypto(crypto);
        token.setTimeStep(step);
        token.setPasswordLength(digits);
        return new MobileTokenWrapper(token);
    }

    /** The token's password is the one of the current step; retried if the step changes meanwhile. */
    private static void assertCurrentPassword(MobileTokenWrapper wrapper, boolean sm3, int step, int digits) {
        byte[] seed = Hex.decode(TestCodes.RFC_SEED_HEX);
        // The expected value is computed before the wrapper is asked. A step boundary crossed
        // between the two makes one pass differ, so only three failed passes in a row count as a
        // real mismatch.
        for (int i = 0; i < 3; i++) {
            // The sm3 flag picks Sm3Otp, called here with 0 and null as its extra arguments, or
            // else Oath with a start time of 0. Both read the current calendar.
            String expected = sm3 ? Sm3Otp.generateTOTP(seed, Calendar.getInstance(), step, 0, null, digits)
                    : Oath.generateTOTP(seed, Calendar.getInstance(), step, 0L, digits);
            if (expected.equals(wrapper.getNewPassword())) {
                return;
            }
        }
        throw new AssertionError("token password differs from the algorithm's");
    }

    @Test
    public void hmacSha1TokenGivesRfc6238Passwords() {
        byte[] seed = Hex.decode(TestCodes.RFC_SEED_HEX);
        // At 59 s with a 30 s step the counter is 59 / 30 = 1, the RFC 6238 SHA-1 vector for 8
        // digits.
        assertEquals("94287082", Oath.generateTOTP(seed, at(59), 30, 0L, 8));
        assertEquals("921300", Oath.generateTOTP(seed, at(1700000000L), 30, 0L, 6));
        // a stored length past 10^18 keeps the whole truncated value, padded
        assertEquals("00000000001094287082", Oath.generateTOTP(seed, at(59), 30, 0L, 20));
        assertCurrentPassword(token(TOTPToken.CRYPTO_TYPE_OATH, 30, 8), false, 30, 8);
    }

    @Test
    public void sm3TokenGivesSm3Passwords() {
        byte[] seed = Hex.decode(TestCodes.RFC_SEED_HEX);
        // At the same instant, step 60 gives counter 28333333 and step 30 gives 56666666, so the
        // two cases cover different counters and lengths.
        assertEquals("284554", Sm3Otp.generateTOTP(seed, at(1700000000L), 60, 0, null, 6));
        assertEquals("63040012", Sm3Otp.generateTOTP(seed, at(1700000000L), 30, 0, null, 8));
        assertCurrentPassword(token(TOTPToken.CRYPTO_TYPE_SM3, 60, 6), true, 60, 6);
    }

    @Test
    public void parsesOtpauthUri() {
        // The test expects the Base32 secret to become the shared seed, and expects service
        // "Standard", a 30 s step and 6 digits when the URI sets none of them.
        CommonActivatedCode code = CodeParser.getInstance()
                .parse("otpauth://totp/alice@example.com?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Example");
        assertEquals("Standard", code.getServiceId());
        assertEquals("alice@example.com", code.getAccountName());
        assertEquals(TestCodes.RFC_SEED_HEX, Hex.toHexString(code.getToken().getSeed()));
        assertEquals(30, code.getToken().getTimeStep());
        assertEquals(6, code.getToken().getPasswordLength());
        // An hotp URI is refused, and so is a secret holding "1" and "!", which lie outside the
        // Base32 alphabet.
        assertThrows(IllegalArgumentException.class,
                () -> CodeParser.getInstance().parse("otpauth://hotp/alice?secret=GEZDGNBV"));
        assertThrows(IllegalArgumentException.class,
                () -> CodeParser.getInstance().parse("otpauth://totp/alice?secret=GE1!"));
    }

    @Test
    public void parsesShortCode() {
        // As the asserts show, crypto "2" yields SM3, followed by service, serial, step 60 and 8
        // digits. The sixth argument, 30 here, is not checked; a -2 there makes the code refused
        // in refusesBadAndExpiredCodes.
        CommonActivatedCode code = CodeParser.getInstance()
                .parse(TestCodes.shortCode("2", "svc1", "SN001", 60, 8, 30, TestCodes.RFC_SEED_HEX));
        assertEquals("svc1", code.getServiceId());
        assertEquals("SN001", code.getToken().getSerial());
        assertEquals(TOTPToken.CRYPTO_TYPE_SM3, code.getToken().getCrypto());
        assertEquals(60, code.getToken().getTimeStep());
        assertEquals(8, code.getToken().getPasswordLength());
        assertEquals(TestCodes.RFC_SEED_HEX, Hex.toHexString(code.getToken().getSeed()));
    }

    @Test
    public void parsesLongCode() {
        // The JSON has no crypto key, so the token is expected to fall back to OATH. The
        // accountName nested under token is expected to come back as the code's account name.
        String json = "{\"activationMethod\":0,\"serviceId\":\"svc2\",\"tenantId\":\"t1\",\"companyName\":\"Co\","
                + "\"token\":{\"seed\":\"" + TestCodes.RFC_SEED_HEX + "\",\"serial\":\"SN002\",\"timeStep\":30,"
                + "\"passwordLength\":6,\"accountName\":\"bob\"}}";
        CommonActivatedCode code = CodeParser.getInstance().parse("dkey#" + TestCodes.longCode(json));
        assertEquals("svc2", code.getServiceId());
        assertEquals("t1", code.getTenantId());
        assertEquals("bob", code.getAccountName());
        assertEquals("SN002", code.getToken().getSerial());
        assertEquals(TOTPToken.CRYPTO_TYPE_OATH, code.getToken().getCrypto());
    }

    @Test
    public void refusesBadAndExpiredCodes() {
        CodeParser parser = CodeParser.getInstance();
        // Each input fails a different way: it is empty, is a percent-wrapped code with only two
        // comma-separated fields, is not Base64 JSON, has two '#' separators, or is a short code
        // whose sixth argument is negative.
        assertThrows(IllegalArgumentException.class, () -> parser.parse(""));
        assertThrows(IllegalArgumentException.class, () -> parser.parse("%1,svc1%"));
        assertThrows(IllegalArgumentException.class, () -> parser.parse("not-base64-json"));
        assertThrows(IllegalArgumentException.class, () -> parser.parse("a#b#c"));
        assertThrows(IllegalArgumentException.class,
                () -> parser.parse(TestCodes.shortCode("1", "svc1", "SN1", 30, 6, -2, TestCodes.RFC_SEED_HEX)));
    }

    @Test
    public void decryptsActivatedSeed() throws Exception {
        // The 16-character string gives a 16-byte AES key. The seed is encrypted with
        // AES/ECB/PKCS5Padding and hex-encoded, and getSeed must undo both steps; with a different
        // key the test expects null rather than an exception.
        String secretKey = "0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey.getBytes(), "AES"));
        ActivateResult result = new ActivateResult();
        result.setEncryptedSeed(Hex.toHexString(cipher.doFinal(Hex.decode(TestCodes.RFC_SEED_HEX))));
        assertArrayEquals(Hex.decode(TestCodes.RFC_SEED_HEX), result.getSeed(secretKey));
        assertNull(result.getSeed("fedcba9876543210"));
    }

    @Test
    public void verifiesPinAgainstMasterKeyInfo() {
        // The encrypted master key and the digest are fixed values that match PIN "123456".
        // Another PIN must give false, and an empty PIN must throw IllegalArgumentException.
        MkInfo mkInfo = new MkInfo();
        mkInfo.setPinType(MkInfo.PIN_TYPE_USER_INPUT);
        mkInfo.setEncryptedMK("3e2bc1e6cbdf32305433d8c3200fd0f1");
        mkInfo.setDigest("8d89d2bceb53fc0f");
        assertTrue(Common.verifyUserPinWithMkInfo(mkInfo, "123456"));
        assertFalse(Common.verifyUserPinWithMkInfo(mkInfo, "654321"));
        assertThrows(IllegalArgumentException.class, () -> Common.verifyUserPinWithMkInfo(mkInfo, ""));
    }
}
