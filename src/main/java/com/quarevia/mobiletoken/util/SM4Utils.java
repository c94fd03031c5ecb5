package com.quarevia.mobiletoken.util;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (GB/T 32907) block cipher in ECB mode.
 */
public class SM4Utils {

    private static final int BLOCK_SIZE = 16;

    /**
     * Decrypts data block by block under a 16-byte key.
     *
     * @param isPadding true if the plain text carries PKCS#7 padding that must be removed; false if
     *                  it is whole blocks (as the encrypted master key of MkInfo is)
     * @throws IllegalArgumentException if the key or the data length is wrong, or the padding is bad
     */
    public static byte[] decryptECB(byte[] data, byte[] key, boolean isPadding) {
        if (key == null || key.length != BLOCK_SIZE) {
            throw new IllegalArgumentException("SM4 key must be 16 bytes");
        }
        if (data == null || data.length % BLOCK_SIZE != 0) {
            throw new IllegalArgumentException("SM4/ECB data must be whole 16-byte blocks");
        }
        BlockCipher engine = new SM4Engine();
        engine.init(false, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += BLOCK_SIZE) {
            engine.processBlock(data, i, out, i);
        }
        if (!isPadding) {
            return out;
        }
        int pad = out.length == 0 ? 0 : out[out.length - 1] & 0xff;
        if (pad < 1 || pad > BLOCK_SIZE) {
            throw new IllegalArgumentException("bad PKCS#7 padding");
        }
        for (int i = out.length - pad; i < out.length; i++) {
            if ((out[i] & 0xff) != pad) {
                throw new IllegalArgumentException("bad PKCS#7 padding");
            }
        }
        return Arrays.copyOf(out, out.length - pad);
    }
}
