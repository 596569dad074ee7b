/*
 * Stand-in for the terminal's android.device.SEManager (secure element: beeper, keys, PIN pad).
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * Keys are kept in plain per type and index (types: 1 data, 2 PIN, 3 MAC, 4 master, 17 encrypted
 * master); a key downloaded under a master key (type 4) is decrypted under it first. encryptData
 * and decryptData use the stored key: mode 1 ECB, 2 CBC (DES for an 8-byte key, else 3DES),
 * 3 SM4 ECB; other modes, missing keys, data that is not a whole number of blocks and results
 * longer than the output answer -1. pciGetMac uses the MAC key (type 3), its index byte read
 * unsigned: mode 0 is the CBC-MAC over zero-padded data, mode 1 (and calculateMAC) the ANSI X9.19
 * retail MAC.
 * genKeyHashValue writes the SHA-256 of the key followed by the input.
 *
 * DUKPT is ANSI X9.24-1 TDES DUKPT. downloadKeyDukpt keeps per slot the initial key (the IPEK
 * given, else derived from the BDK and the KSN) and the KSN as given; it answers -1 without a KSN
 * or without both keys. Each transaction call advances the slot's KSN counter by one (counters
 * with more than ten 1-bits are not skipped), derives the current key from the initial key and
 * writes its result and the KSN: calculateMACOfDUKPTExtend the X9.19 retail MAC of the zero-padded
 * data under the MAC request variant; encryptWithPEK the TDES CBC (zero IV, so ECB for one PIN
 * block) of the zero-padded data under the PIN variant; DukptEncryptDataIV the zero-padded data
 * under the data request variant encrypted with itself, blockMode 1 ECB, 2 CBC from the IV (other
 * modes -1). keyType is not read. loadDukptBlob answers 0 but loads no key: no caller shows the
 * blob's format, so the slot stays as it was. Calls on an unloaded slot answer -1.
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
 *   dukptKeys - the DUKPT initial key (IPEK) per slot.
 *   dukptKsn - the current KSN per slot: as loaded, its counter advanced by each transaction call.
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

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SEManager {

    public static int[] beeper = new int[3];
    public static Map<String, byte[]> keys = new HashMap<>();
    public static Bundle pinPadParams;
    public static IInputActionListener pinPadListener;
    public static PedInputListener pedInputListener;
    public static int pinPadEndEvent;
    public static Map<Integer, byte[]> dukptKeys = new HashMap<>();
    public static Map<Integer, byte[]> dukptKsn = new HashMap<>();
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
        return mac(keys.get("3/" + (keyNo & 0xFF)), mode == 1, data, len, macOut);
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
        if (ksn == null || (bdk == null && ipek == null)) {
            return -1;
        }
        byte[] reg = Arrays.copyOf(ksn, 8);
        reg[7] &= 0xE0;
        bdk = bdk == null ? null : Arrays.copyOf(bdk, bdkLen);
        dukptKeys.put(keyIndex, ipek != null ? Arrays.copyOf(ipek, ipekLen)
                : concat(cipher(true, false, null, bdk, reg, 8), cipher(true, false, null, c0(bdk), reg, 8)));
        dukptKsn.put(keyIndex, Arrays.copyOf(ksn, ksnLen));
        return 0;
    }

    public int loadDukptBlob(int keySlot, byte[] blob, int blobLen) {
        return 0;
    }

    public int calculateMACOfDUKPTExtend(int keySet, byte[] in, int inLen, byte[] mac, int[] macLen, byte[] ksnOut, int[] ksnLen) {
        byte[] res = new byte[8];
        return mac(nextKey(keySet, 6), true, in, inLen, res) != 0 ? -1 : dukpt(keySet, res, mac, macLen, ksnOut, ksnLen);
    }

    public int encryptWithPEK(int keyType, int keySet, byte[] in, int inLen, byte[] out, int[] outLen, byte[] ksnOut, int[] ksnLen) {
        byte[] key = nextKey(keySet, 7);
        return key == null ? -1 : dukpt(keySet, encrypt(key, new byte[8], in, inLen), out, outLen, ksnOut, ksnLen);
    }

    public int DukptGetKsn(int keySet, byte[] ksnOut) {
        return dukpt(keySet, dukptKsn.get(keySet), ksnOut, null, null, null);
    }

    public int DukptEncryptDataIV(int keyType, int keySet, int blockMode, byte[] iv, int ivLen, byte[] in, int inLen,
                                  byte[] out, int[] outLen, byte[] ksnOut, int[] ksnLen) {
        byte[] key = blockMode == 1 || blockMode == 2 ? nextKey(keySet, 5) : null;
        return key == null ? -1 : dukpt(keySet, encrypt(cipher(true, false, null, key, key, 16), blockMode == 2 ? iv : null, in, inLen),
                out, outLen, ksnOut, ksnLen);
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
        if (key == null || mode < 1 || mode > 3 || inLen % (mode == 3 ? 16 : 8) != 0 || inLen > out.length) {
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
        if (!dukptKsn.containsKey(keySet)) {
            return -1;
        }
        copy(src, out, outLen);
        copy(dukptKsn.get(keySet), ksnOut, ksnLen);
        return 0;
    }

    // Advances the slot's KSN counter and derives its current key (non-reversible key generation
    // for each set counter bit, high to low), then applies the variant at bytes p and p + 8 (7 PIN,
    // 6 MAC request, 5 data request). Null for an unloaded slot.
    private static byte[] nextKey(int keySet, int p) {
        byte[] key = dukptKeys.get(keySet);
        if (key == null) {
            return null;
        }
        long reg = ByteBuffer.wrap(dukptKsn.get(keySet)).getLong(2) + 1;
        ByteBuffer.wrap(dukptKsn.get(keySet)).putLong(2, reg);
        long shift = reg & ~0x1FFFFFL;
        for (long bit = 1 << 20; bit > 0; bit >>= 1) {
            if ((reg & bit) != 0) {
                shift |= bit;
                byte[] r = ByteBuffer.allocate(8).putLong(shift).array();
                key = concat(nrkgp(c0(key), r), nrkgp(key, r));
            }
        }
        key = key.clone();
        key[p] ^= (byte) 0xFF;
        key[p + 8] ^= (byte) 0xFF;
        return key;
    }

    private static byte[] nrkgp(byte[] key, byte[] reg) {
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        return xor(cipher(true, false, null, Arrays.copyOf(key, 8), xor(reg, right), 8), right);
    }

    private static byte[] c0(byte[] key) {
        byte[] r = key.clone();
        for (int i = 0; i < 4; i++) {
            r[i] ^= (byte) 0xC0;
            r[i + 8] ^= (byte) 0xC0;
        }
        return r;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = a.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= b[i];
        }
        return r;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] encrypt(byte[] key, byte[] iv, byte[] in, int inLen) {
        byte[] padded = Arrays.copyOf(in, (inLen + 7) / 8 * 8);
        return cipher(true, false, iv, key, padded, padded.length);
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
