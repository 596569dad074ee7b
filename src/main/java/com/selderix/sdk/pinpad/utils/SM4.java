package com.selderix.sdk.pinpad.utils;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 ECB encryption, used for key check values.
 */
public class SM4 {

    /**
     * SM4 ECB encryption of the first inLen bytes of in (a multiple of 16) under a 16-byte key.
     */
    public static byte[] SM4EncryptECB(byte[] in, int inLen, byte[] key) {
        SM4Engine engine = new SM4Engine();
        engine.init(true, new KeyParameter(key));
        byte[] out = new byte[inLen];
        for (int i = 0; i < inLen; i += 16) {
            engine.processBlock(in, i, out, i);
        }
        return out;
    }
}
