package com.welmevik.wsu_abookn;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The cipher of every request field and reply: KISA SEED-128 in CBC mode with PKCS#7 padding over
 * UTF-8 text, carried as Base64 text. Plain Java, so the stand-in server uses it as well.
 */
public class kisa {
    private static final byte[] KEY = {
            (byte) 0x58, (byte) 0x49, (byte) 0x44, (byte) 0x53, (byte) 0x74, (byte) 0x6F, (byte) 0x72, (byte) 0x79,
            (byte) 0x2D, (byte) 0x53, (byte) 0x45, (byte) 0x45, (byte) 0x44, (byte) 0x31, (byte) 0x32, (byte) 0x38};
    private static final byte[] IV = {
            (byte) 0x26, (byte) 0x8D, (byte) 0x66, (byte) 0xA7, (byte) 0x35, (byte) 0xA8, (byte) 0x1A, (byte) 0x81,
            (byte) 0x6F, (byte) 0xBA, (byte) 0xD9, (byte) 0xFA, (byte) 0x36, (byte) 0x16, (byte) 0x25, (byte) 0x01};

    private static byte[] run(boolean encrypt, byte[] in) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(KEY), IV));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int len = cipher.processBytes(in, 0, in.length, out, 0);
        len += cipher.doFinal(out, len);
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }

    public String sencrypt(String str) throws UnsupportedEncodingException {
        byte[] in = str.getBytes("UTF-8");
        try {
            return Base64.getEncoder().encodeToString(run(true, in));
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Text that is not this cipher's output gives "", which the callers treat as a failed reply.
     */
    public String sdecrypt(String str) throws UnsupportedEncodingException {
        byte[] out;
        try {
            out = run(false, Base64.getDecoder().decode(str.trim()));
        } catch (InvalidCipherTextException | RuntimeException e) {
            return "";
        }
        return new String(out, "UTF-8");
    }
}
