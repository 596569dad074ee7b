/*
 * Stand-in for the terminal's android.device.SEManager (secure element: beeper, keys, PIN pad).
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * Keys are kept in plain per type and index (types: 1 data, 2 PIN, 3 MAC, 4 master, 17 encrypted
 * master); a key downloaded under a master key (type 4) is decrypted under it first. encryptData
 * and decryptData use the stored key: mode 1 ECB, 2 CBC (DES for an 8-byte key, else 3DES),
 * 3 SM4 ECB; other modes and missing keys answer -1. pciGetMac uses the MAC key (type 3): mode 0
 * is the CBC-MAC over zero-padded data, mode 1 (and calculateMAC) the ANSI X9.19 retail MAC.
 * genKeyHashValue writes the SHA-256 of the key followed by the input.
 *
 * Public static state a run can read or set:
 *   beeper - the last setBeeper arguments {count, p2, durationMs}; {0, 0, 0} means stopped.
 *   keys - the loaded keys in plain, by "type/index", e.g. "4/1" is master key 1.
 *   pinPadParams - the Bundle of the last getPinBlockEx call.
 *   pinPadListener - the IInputActionListener of the last getPinBlockEx; a run fires the pad's
 *       events (key press, confirm with "pinBlock", cancel, timeout, DUKPT "pinBlock"/"ksn")
 *       by calling its onInputChanged(type, result, bundle).
 *   pedInputListener - the PedInputListener of the last getPinBlockEx; a run calls its onChanged.
 *   pinPadEndEvent - the event of the last endPinInputEvent call.
 *   dukptSlots - the DUKPT key slots loaded by downloadKeyDukpt or loadDukptBlob.
 *   dukptKsn - set by a run: the KSN the DUKPT calls report.
 *   dukptResult - set by a run: the MAC or cipher text the DUKPT MAC and encrypt calls write.
 *   rsaModulus, rsaExponent - set by a run: the RSA public key getRSAPublicKeyModel reports
 *       (none while rsaModulus is null).
 */
package android.device;

import android.os.Bundle;
import android.os.IInputActionListener;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SEManager {

    public static int[] beeper = new int[3];
    public static Map<String, byte[]> keys = new HashMap<>();
    public static Bundle pinPadParams;
    public static IInputActionListener pinPadListener;
    public static PedInputListener pedInputListener;
    public static int pinPadEndEvent;
    public static Set<Integer> dukptSlots = new HashSet<>();
    public static byte[] dukptKsn = new byte[0];
    public static byte[] dukptResult = new byte[0];
    public static byte[] rsaModulus;
    public static int rsaExponent;

    public interface PedInputListener {
        void onChanged(int result, int length, byte[] pinBlock);
    }

    public SEManager() {
    }

    public int setBeeper(int count, int p2, int durationMs) {
        beeper = new int[]{count, p2, durationMs};
        return 0;
    }

    public int open() {
        return 0;
    }

    public int close() {
        return 0;
    }

    public int deleteKey(int keyType, int keyNo, byte[] resp, byte[] respLen) {
        keys.remove(keyType + "/" + keyNo);
        return 0;
    }

    public int downloadKey(int keyType, int keyNo, int decKeyNo, byte[] keyData, int keyLen, byte[] resp, byte[] respLen) {
        return store(keyType, keyNo, 4, decKeyNo, false, keyData, keyLen);
    }

    public int downloadKeyEx(int keyType, int keyNo, int decKeyType, int decKeyNo, int alg, byte[] keyData, int keyLen,
                             int mode, byte[] iv, int ivLen, byte[] resp, byte[] respLen) {
        return store(keyType, keyNo, decKeyType, decKeyNo, alg == 3, keyData, keyLen);
    }

    public int encryptData(int keyType, int keyNo, int mode, byte[] iv, int ivLen, int p6, byte[] in, int inLen, byte[] out, byte[] outLen) {
        return crypt(true, keyType, keyNo, mode, iv, in, inLen, out, outLen);
    }

    public int decryptData(int keyType, int keyNo, int mode, byte[] iv, int ivLen, int p6, byte[] in, int inLen, byte[] out, byte[] outLen) {
        return crypt(false, keyType, keyNo, mode, iv, in, inLen, out, outLen);
    }

    public int pciGetMac(byte keyNo, int len, byte[] data, byte[] macOut, byte mode) {
        return mac(keys.get("3/" + keyNo), mode == 1, data, len, macOut);
    }

    public int calculateMAC(int keyType, int keyNo, int p3, int p4, byte[] data, int len, byte[] macOut, byte[] outLen) {
        outLen[0] = 8;
        return mac(keys.get(keyType + "/" + keyNo), true, data, len, macOut);
    }

    public void getPinBlockEx(Bundle params, IInputActionListener listener) {
        pinPadParams = params;
        pinPadListener = listener;
    }

    public void getPinBlockEx(Bundle params, PedInputListener listener) {
        pinPadParams = params;
        pedInputListener = listener;
    }

    public void endPinInputEvent(int event) {
        pinPadEndEvent = event;
    }

    public int genKeyHashValue(int keyUsage, int keyNo, byte[] in, int inLen, byte[] resp, byte[] respLen) {
        byte[] key = keys.get(keyUsage + "/" + keyNo);
        if (key == null) {
            return -1;
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(key);
            sha.update(in, 0, inLen);
            byte[] hash = sha.digest();
            System.arraycopy(hash, 0, resp, 0, hash.length);
            respLen[0] = (byte) hash.length;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int downloadKeyDukpt(int keyIndex, byte[] bdk, int bdkLen, byte[] ksn, int ksnLen, byte[] ipek, int ipekLen) {
        dukptSlots.add(keyIndex);
        return 0;
    }

    public int loadDukptBlob(int keySlot, byte[] blob, int blobLen) {
        dukptSlots.add(keySlot);
        return 0;
    }

    public int calculateMACOfDUKPTExtend(int keySet, byte[] in, int inLen, byte[] mac, int[] macLen, byte[] ksnOut, int[] ksnLen) {
        return dukpt(keySet, dukptResult, mac, macLen, ksnOut, ksnLen);
    }

    public int encryptWithPEK(int keyType, int keySet, byte[] in, int inLen, byte[] out, int[] outLen, byte[] ksnOut, int[] ksnLen) {
        return dukpt(keySet, dukptResult, out, outLen, ksnOut, ksnLen);
    }

    public int DukptGetKsn(int keySet, byte[] ksnOut) {
        return dukpt(keySet, dukptKsn, ksnOut, null, null, null);
    }

    public int DukptEncryptDataIV(int keyType, int keySet, int blockMode, byte[] iv, int ivLen, byte[] in, int inLen,
                                  byte[] out, int[] outLen, byte[] ksnOut, int[] ksnLen) {
        return dukpt(keySet, dukptResult, out, outLen, ksnOut, ksnLen);
    }

    public boolean getRSAPublicKeyModel(byte[] modulus, int[] modulusLen, int[] exponent) {
        if (rsaModulus == null) {
            return false;
        }
        System.arraycopy(rsaModulus, 0, modulus, 0, rsaModulus.length);
        modulusLen[0] = rsaModulus.length;
        exponent[0] = rsaExponent;
        return true;
    }

    private static int store(int keyType, int keyNo, int decKeyType, int decKeyNo, boolean sm4, byte[] keyData, int keyLen) {
        byte[] key = Arrays.copyOf(keyData, keyLen);
        if (decKeyNo != 0) {
            byte[] master = keys.get(decKeyType + "/" + decKeyNo);
            if (master == null) {
                return -1;
            }
            key = cipher(false, sm4, null, master, key, keyLen);
        }
        keys.put(keyType + "/" + keyNo, key);
        return 0;
    }

    private static int crypt(boolean enc, int keyType, int keyNo, int mode, byte[] iv, byte[] in, int inLen, byte[] out, byte[] outLen) {
        byte[] key = keys.get(keyType + "/" + keyNo);
        if (key == null || mode < 1 || mode > 3) {
            return -1;
        }
        byte[] res = cipher(enc, mode == 3, mode == 2 ? iv : null, key, in, inLen);
        System.arraycopy(res, 0, out, 0, res.length);
        outLen[0] = (byte) res.length;
        return 0;
    }

    private static int mac(byte[] key, boolean retail, byte[] data, int len, byte[] macOut) {
        if (key == null) {
            return -1;
        }
        byte[] padded = new byte[(len + 7) / 8 * 8];
        System.arraycopy(data, 0, padded, 0, len);
        byte[] k1 = retail ? Arrays.copyOf(key, 8) : key;
        byte[] chain = cipher(true, false, new byte[8], k1, padded, padded.length);
        byte[] mac = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        if (retail && key.length > 8) {
            mac = cipher(true, false, null, k1, cipher(false, false, null, Arrays.copyOfRange(key, 8, 16), mac, 8), 8);
        }
        System.arraycopy(mac, 0, macOut, 0, 8);
        return 0;
    }

    private static int dukpt(int keySet, byte[] src, byte[] out, int[] outLen, byte[] ksnOut, int[] ksnLen) {
        if (!dukptSlots.contains(keySet)) {
            return -1;
        }
        copy(src, out, outLen);
        copy(dukptKsn, ksnOut, ksnLen);
        return 0;
    }

    private static void copy(byte[] src, byte[] dst, int[] len) {
        if (dst != null) {
            System.arraycopy(src, 0, dst, 0, src.length);
        }
        if (len != null) {
            len[0] = src.length;
        }
    }

    private static byte[] cipher(boolean enc, boolean sm4, byte[] iv, byte[] key, byte[] in, int len) {
        BlockCipher engine = sm4 ? new SM4Engine() : key.length == 8 ? new DESEngine() : new DESedeEngine();
        CipherParameters params = new KeyParameter(key);
        if (iv != null) {
            engine = CBCBlockCipher.newInstance(engine);
            params = new ParametersWithIV(params, iv, 0, engine.getBlockSize());
        }
        engine.init(enc, params);
        byte[] out = new byte[len];
        for (int i = 0; i < len; i += engine.getBlockSize()) {
            engine.processBlock(in, i, out, i);
        }
        return out;
    }
}
