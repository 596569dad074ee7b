package com.selderix.sdk.pinpad.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and triple-DES ECB encryption, used for key check values.
 */
public class _3DES {

    /**
     * 3DES EDE ECB encryption of data. A 16-byte key is K1K2K1, a 24-byte key K1K2K3 and an
     * 8-byte key K1K1K1 (single DES).
     */
    public static byte[] ThreeDes_crypt16(byte[] data, byte[] key) {
        byte[] key24 = new byte[24];
        for (int i = 0; i < key24.length; i++) {
            key24[i] = key[i % key.length];
        }
        return crypt("DESede", key24, data);
    }

    /**
     * Single-DES ECB encryption of data under an 8-byte key. Note the (key, data) order.
     */
    public static byte[] des_Ecrypt(byte[] key, byte[] data) {
        return crypt("DES", key, data);
    }

    private static byte[] crypt(String alg, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(alg + "/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
