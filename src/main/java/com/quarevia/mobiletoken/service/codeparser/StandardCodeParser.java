package com.quarevia.mobiletoken.service.codeparser;

import android.net.Uri;
import android.text.TextUtils;

import com.quarevia.mobiletoken.bean.CommonActivatedCode;
import com.quarevia.mobiletoken.bean.TOTPToken;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.util.Base32String;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * 标准激活码otpauth://totp 解析.
 */
final class StandardCodeParser implements ICodeParser {

    private static final String OTP_SCHEME = "otpauth";
    private static final String TOTP = "totp";
    private static final String HOTP = "hotp";
    private static final String SECRET_PARAM = "secret";
    private static final String ISSUER_PARAM = "issuer";

    @Override
    public CommonActivatedCode parse(String uriStr) throws IllegalArgumentException {
        // A URI with no scheme makes getScheme() return null, which parseSecret refuses with
        // IllegalArgumentException.
        CommonActivatedCode code = parseSecret(Uri.parse(uriStr));

        if(code==null || code.getToken()==null){
            throw new IllegalArgumentException("activation code is illegal.");
        }

        // A hashing failure is only printed; the code is still returned, with no serial set.
        try {
            String serial = generateTokenSerial(uriStr);
            LogHelper.d("StandardCodeParser, parse, token serial: " + serial);

            code.getToken().setSerial(serial);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return code;
    }

    /**
     * MD5 gives 16 bytes, so the result is 32 lowercase hex characters. The buffer is sized by
     * getByteLength (MD5's 64-byte block), but only getDigestSize bytes are encoded; the input
     * bytes use the platform default charset.
     */
    public String generateTokenSerial(String activationCode) {
        MD5Digest digest = new MD5Digest();
        byte[] codeBytes = activationCode.getBytes();
        digest.update(codeBytes, 0, codeBytes.length);
        byte[] out = new byte[digest.getByteLength()];
        digest.doFinal(out, 0);
        return Hex.toHexString(out, 0, digest.getDigestSize()).toLowerCase();
    }

    private CommonActivatedCode parseSecret(Uri uri) throws IllegalArgumentException {
        String scheme = uri.getScheme();
        String path = uri.getPath();
        String authority = uri.getAuthority();

        if (!OTP_SCHEME.equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Scheme is " + scheme + ", but need " + OTP_SCHEME);
        }

        if (!TOTP.equalsIgnoreCase(authority)) {
            throw new IllegalArgumentException("Authority is " + authority + ", but need " + TOTP);
        }

        String user = validateAndGetUserInPath(path);
        if (user == null) {
            throw new IllegalArgumentException("User is required ");
        }

        // issuer is optional and may be null; the secret must be present and non-empty.
        String issuer = uri.getQueryParameter(ISSUER_PARAM);
        String secret = uri.getQueryParameter(SECRET_PARAM);
        if (TextUtils.isEmpty(secret)) {
            throw new IllegalArgumentException("Secret is required ");
        }

        byte[] key = null;
        try {
            key = Base32String.decode(secret);
        } catch (Base32String.DecodingException e) {
            e.printStackTrace();
        }
        // A Base32 decoding error is printed and leaves key null, so it ends here as an
        // IllegalArgumentException with no message.
        if (key == null) {
            throw new IllegalArgumentException();
        }
        // Period and digits are fixed at 30 s and 6, so any such parameters in the URI are not
        // read; expiry is stored as 0.
        int timeStep = 30;
        int passwordLength = 6;

        TOTPToken token = new TOTPToken();
        token.setExpireTime(0L);
        token.setTimeStep(timeStep);
        token.setPasswordLength(passwordLength);
        token.setSeed(key);

        CommonActivatedCode code = (new CommonActivatedCode(token));
        code.setAccountName(user);
        code.setAccountIssuer(issuer);
        // Standard codes get fixed labels, version "1" and cloud sync on, whereas Dkey codes
        // default cloud sync to off.
        code.setServiceId("Standard");
        code.setTenantId("Standard");
        code.setCompanyName("Standard");
        code.setVersion("1");
        code.setCloudSyncEnabled(1);

        return code;
    }

    /**
     * Drops the leading '/' and trims, so "/ alice " gives "alice"; a null path, a path without a
     * leading '/', or "/" alone gives null.
     */
    private String validateAndGetUserInPath(String path) {
        if (path == null || !path.startsWith("/")) {
            return null;
        }

        // Trim leading '/'
        String user = path.substring(1).trim();
        if (user.length() == 0) {
            return null;
        }

        return user;
    }
}
