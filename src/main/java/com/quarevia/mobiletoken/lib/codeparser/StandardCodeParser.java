package com.quarevia.mobiletoken.lib.codeparser;

import android.net.Uri;
import android.text.TextUtils;

import com.quarevia.mobiletoken.bean.CommonActivatedCode;
import com.quarevia.mobiletoken.bean.TOTPToken;
import com.quarevia.mobiletoken.util.Base32String;


import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

final class StandardCodeParser implements ICodeParser {
    private static final String OTP_SCHEME = "otpauth";
    private static final String TOTP = "totp"; //time-based OTP
    private static final String HOTP = "hotp"; //counter-based OTP
    private static final String SECRET_PARAM = "secret";
    private static final String ISSUER_PARAM = "issuer";


    @Override
    public CommonActivatedCode parse(String code, String deviceId) throws IllegalArgumentException {
        CommonActivatedCode commonActivatedCode = parseSecret(Uri.parse(code));
        // parseSecret either throws or returns a result with a token, so this check only guards
        // against a null outcome.
        if (commonActivatedCode == null || commonActivatedCode.getToken() == null) {
            throw new IllegalArgumentException("activation code is illegal.");
        }

        // A hashing failure is only printed, and the code is returned without a serial being set
        // here.
        try {
            String serialName = generateTokenSerial(code);
            commonActivatedCode.getToken().setSerial(serialName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return commonActivatedCode;
    }

    @Override
    public CommonActivatedCode parse(String code) throws IllegalArgumentException {
        return parse(code, "");
    }


    /**
     * Hashes the URL bytes in the platform default charset. The buffer is sized by
     * getByteLength(), which is 64 for MD5, but only the first getDigestSize() bytes, 16, are
     * hex-encoded, giving 32 characters.
     */
    public String generateTokenSerial(String url) {
        MD5Digest md5Digest = new MD5Digest();
        byte[] urlBytes = url.getBytes();
        md5Digest.update(urlBytes, 0, urlBytes.length);
        byte[] bytes = new byte[md5Digest.getByteLength()];
        md5Digest.doFinal(bytes, 0);

        return Hex.toHexString(bytes, 0, md5Digest.getDigestSize()).toLowerCase();
    }

    private CommonActivatedCode parseSecret(Uri uri) throws IllegalArgumentException {
        // A URI without a scheme gives null here, which the check below refuses.
        String scheme = uri.getScheme();
        String path = uri.getPath();
        String authority = uri.getAuthority();
        // Scheme and authority compare ignoring case, and an hotp authority fails the second
        // check.
        if (!OTP_SCHEME.equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Scheme is " + scheme + ", but need " + OTP_SCHEME);
        }
        if (!TOTP.equalsIgnoreCase(authority)) {
            throw new IllegalArgumentException("Authority is " + authority + ", but need " + TOTP);
        }

        final String user = validateAndGetUserInPath(path);
        if (user == null) {
            throw new IllegalArgumentException("User is required ");
        }

        // The issuer is optional and may be stored as null; getQueryParameter returns
        // percent-decoded values.
        String issuer = uri.getQueryParameter(ISSUER_PARAM);
        String secret = uri.getQueryParameter(SECRET_PARAM);
        if (TextUtils.isEmpty(secret))
            throw new IllegalArgumentException("Secret is required ");

        byte[] secretBytes = null;
        try {
            // A decoding error is only printed and leaves secretBytes null, which the next line
            // rejects with an IllegalArgumentException that has no message.
            secretBytes = Base32String.decode(secret);
        } catch (Base32String.DecodingException e) {
            e.printStackTrace();
        }
        if (secretBytes == null) throw new IllegalArgumentException();

        TOTPToken totpToken = new TOTPToken();
        totpToken.setExpireTime(0);
        totpToken.setTimeStep(30);
        totpToken.setPasswordLength(6);
        totpToken.setSeed(secretBytes);

        CommonActivatedCode commonActivatedCode = new CommonActivatedCode(totpToken);
        commonActivatedCode.setAccountName(user);
        commonActivatedCode.setAccountIssuer(issuer);
        commonActivatedCode.setServiceId("Standard");
        commonActivatedCode.setTenantId("Standard");
        commonActivatedCode.setCompanyName("Standard");
        commonActivatedCode.setVersion("1");
        // Standard codes always enable cloud sync, while Dkey codes default it to 0.
        commonActivatedCode.setCloudSyncEnabled(1);

        return commonActivatedCode;
    }

    /**
     * "/user1" gives "user1", while null, a path without a leading '/', and "/ " all give null and
     * are rejected as a missing user.
     */
    private String validateAndGetUserInPath(String path) {
        if (path == null || !path.startsWith("/")) {
            return null;
        }

        String accountName = path.substring(1).trim();
        if (accountName.length() == 0) {
            return null;
        }
        return accountName;
    }
}
