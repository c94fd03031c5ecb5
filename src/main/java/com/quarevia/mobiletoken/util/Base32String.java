package com.quarevia.mobiletoken.util;

import java.util.Locale;

/**
 * Base32 decoding (RFC 4648 alphabet A-Z, 2-7) for the secret of otpauth:// URIs. Case is
 * ignored, trailing '=' padding is optional, and spaces and hyphens (as users type secrets in
 * groups) are skipped.
 */
public class Base32String {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Thrown when the text contains a character outside the alphabet or misplaced padding.
     */
    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }

    public static byte[] decode(String encoded) throws DecodingException {
        if (encoded == null) {
            throw new DecodingException("null input");
        }
        String text = encoded.replaceAll("[\\s-]", "").toUpperCase(Locale.US);
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '=') {
            end--;
        }

        byte[] result = new byte[end * 5 / 8];
        int buffer = 0;
        int bitsLeft = 0;
        int next = 0;
        for (int i = 0; i < end; i++) {
            int value = ALPHABET.indexOf(text.charAt(i));
            if (value < 0) {
                throw new DecodingException("Illegal character: " + text.charAt(i));
            }
            buffer = (buffer << 5) | value;
            bitsLeft += 5;
            if (bitsLeft >= 8) {
                result[next++] = (byte) (buffer >> (bitsLeft - 8));
                bitsLeft -= 8;
                buffer &= (1 << bitsLeft) - 1;
            }
        }
        // fewer than 8 bits may be left over; they belong to no whole byte and are dropped
        return result;
    }
}
