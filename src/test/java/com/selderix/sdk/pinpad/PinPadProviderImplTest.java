/*
 * Exercises the PinPadProviderImpl singleton against keys kept in SEManager's static maps,
 * checking results against ciphers computed separately with javax.crypto DESede and BouncyCastle
 * SM4. setUp empties the key maps and resets the key algorithm to 0, because the singleton keeps
 * that setting from one test to the next. The tests load main, transport and work keys with check
 * values and then use them for block encryption, diversification, MACs and DUKPT. For PIN entry,
 * the parameters SEManager records and the listener it captures let the test fire pad events by
 * hand.
 */
package com.selderix.sdk.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.device.SEManager;
import android.os.Build;
import android.os.Bundle;

import com.selderix.sdk.pinpad.listener.PinInputListener;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PinPadProviderImplTest {

    /**
     * Both keys are 16 bytes long, the double-length form that des3 widens and sm4 takes as is.
     */
    static final byte[] MK = BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] WK = BytesUtil.hexString2Bytes("1111111111111111FEDCBA9876543210");
    PinPadProviderImpl pad;

    @Before
    public void setUp() {
        SEManager.keys.clear();
        SEManager.dukptKeys.clear();
        SEManager.dukptKsn.clear();
        pad = PinPadProviderImpl.getInstance();
        // Algorithm 0 is the triple-DES path the des3 checks expect. The SM4 tests switch to 1,
        // and that choice would otherwise carry into later tests through the shared instance.
        pad.setKeyAlgorithm(0);
    }

    /**
     * Turns a 16-byte key K1K2 into the 24-byte K1K2K1 that DESede needs: copyOf pads with zeros
     * to 24 bytes, and the first eight bytes then overwrite the tail. With NoPadding the data must
     * be a multiple of eight bytes; CBC uses the optional IV or else eight zero bytes.
     */
    static byte[] des3(int mode, String alg, byte[] key, byte[] data, byte[]... iv) throws Exception {
        Cipher c = Cipher.getInstance("DESede/" + alg + "/NoPadding");
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        SecretKeySpec spec = new SecretKeySpec(k, "DESede");
        if (alg.equals("CBC")) {
            c.init(mode, spec, new IvParameterSpec(iv.length > 0 ? iv[0] : new byte[8]));
        } else {
            c.init(mode, spec);
        }
        return c.doFinal(data);
    }

    /**
     * The check value is the first four bytes of one zero block encrypted in ECB under the key.
     */
    static byte[] kcv(byte[] key) throws Exception {
        return Arrays.copyOf(des3(Cipher.ENCRYPT_MODE, "ECB", key, new byte[8]), 4);
    }

    /**
     * Encrypts only the first 16-byte block of data with SM4; later bytes are ignored and shorter
     * input makes processBlock throw.
     */
    static byte[] sm4(byte[] key, byte[] data) {
        SM4Engine e = new SM4Engine();
        e.init(true, new KeyParameter(key));
        byte[] out = new byte[16];
        e.processBlock(data, 0, out, 0);
        return out;
    }

    @Test
    public void mainKeyLoadsOnlyWithItsCheckValue() throws Exception {
        assertTrue(pad.loadMainKey(1, MK, kcv(MK)));
        assertTrue(pad.isKeyExist(0, 1));
        // A wrong check value is refused with error -1024, and nothing is stored at index 2.
        assertFalse(pad.loadMainKey(2, MK, new byte[4]));
        assertEquals(-1024, pad.getLastErrorCode());
        assertFalse(pad.isKeyExist(0, 2));
        assertEquals(0, pad.deleteKey(0, 1));
        assertFalse(pad.isKeyExist(0, 1));
    }

    @Test
    public void encryptedKeysLoadUnderTheirKeysAndEncryptLikeJavaxCrypto() throws Exception {
        assertTrue(pad.loadTEK(9, WK, kcv(WK)));
        // Main key 1 arrives encrypted under transport key 9 and is accepted because its
        // decryption matches MK's check value.
        assertTrue(pad.loadEncryptMainKey(9, 1, des3(Cipher.ENCRYPT_MODE, "ECB", WK, MK), kcv(MK)));
        byte[] encPinKey = des3(Cipher.ENCRYPT_MODE, "ECB", MK, WK);
        // The same encrypted work key is refused with a wrong check value and accepted with WK's,
        // landing as type 2 at index 5 under main key 1.
        assertFalse(pad.loadWorkKey(2, 1, 5, encPinKey, new byte[4]));
        assertTrue(pad.loadWorkKey(2, 1, 5, encPinKey, kcv(WK)));
        byte[] data = BytesUtil.hexString2Bytes("00112233445566778899AABBCCDDEEFF");
        byte[] out = new byte[16];
        // As traced from these calls, the first argument 0 encrypts and 1 decrypts, and the second
        // argument 1 means ECB and 2 means CBC with a zero IV. The key type and index follow.
        assertEquals(0, pad.calculateDes(0, 1, 2, 5, data, out));
        assertArrayEquals(des3(Cipher.ENCRYPT_MODE, "ECB", WK, data), out);
        assertEquals(0, pad.calculateDes(0, 2, 2, 5, data, out));
        assertArrayEquals(des3(Cipher.ENCRYPT_MODE, "CBC", WK, data), out);
        // Decrypting the CBC output brings back the plaintext; the clone stops input and output
        // from sharing one array.
        assertEquals(0, pad.calculateDes(1, 2, 2, 5, out.clone(), out));
        assertArrayEquals(data, out);
        // Five bytes are not a whole DES block, so the call fails and its code is kept for
        // getLastErrorCode.
        assertEquals(-1, pad.calculateDes(0, 1, 2, 5, new byte[5], out));
        assertEquals(-1, pad.getLastErrorCode());

        // Key 6 becomes the 16-byte factor encrypted in ECB under key 5, as the derived value
        // computed below confirms.
        assertEquals(0, pad.diversifiedKey(1, 5, 6, "0102030405060708090A0B0C0D0E0F10"));
        assertEquals(0, pad.calculateDes(0, 1, 2, 6, data, out));
        byte[] derived = des3(Cipher.ENCRYPT_MODE, "ECB", WK, BytesUtil.hexString2Bytes("0102030405060708090A0B0C0D0E0F10"));
        assertArrayEquals(des3(Cipher.ENCRYPT_MODE, "ECB", derived, data), out);

        byte[] hash = new byte[32];
        // Only the return code is checked here; the hash bytes themselves are not compared.
        assertEquals(0, pad.genKeyHashValue(2, 5, data, 16, hash, new byte[]{32}));
    }

    @Test
    public void sm4KeysCheckAndEncryptWithSm4() throws Exception {
        // Algorithm 1 moves key checks and decryption to SM4. A check value becomes the first four
        // bytes of a zero block under SM4, and the work key is decrypted with one SM4 block under
        // the main key.
        pad.setKeyAlgorithm(1);
        assertTrue(pad.loadMainKey(1, MK, Arrays.copyOf(sm4(MK, new byte[16]), 4)));
        assertTrue(pad.loadWorkKey(2, 1, 5, sm4(MK, WK), Arrays.copyOf(sm4(WK, new byte[16]), 4)));
        byte[] out = new byte[16];
        // With SM4 chosen, mode 3 encrypts the 16-byte MK as one SM4 block under work key 5.
        assertEquals(0, pad.calculateDes(0, 3, 2, 5, MK, out));
        assertArrayEquals(sm4(WK, MK), out);
    }

    @Test
    public void sm4StaysChosenAcrossGetInstance() throws Exception {
        pad.setKeyAlgorithm(1);
        // Fetching the instance again keeps algorithm 1, so the SM4 check value still matches.
        pad = PinPadProviderImpl.getInstance();
        assertTrue(pad.loadMainKey(1, MK, Arrays.copyOf(sm4(MK, new byte[16]), 4)));
        // A null check value is accepted, storing the key as type 1 at index 140 without any
        // check.
        assertTrue(pad.loadWorkKey(1, 1, 140, sm4(MK, WK), null));
        // Under SM4, MAC mode 2 gives the first eight bytes of the one-block SM4 encryption of the
        // 16-byte data.
        assertArrayEquals(Arrays.copyOf(sm4(WK, MK), 8), pad.calcMAC(140, MK, 2));
    }

    @Test
    public void calcMacModes1And17AreTheSameOnApi35AndApi25() throws Exception {
        pad.loadMainKey(1, MK, kcv(MK));
        // The result of loadMainKey is not asserted; the work-key load that follows depends on
        // main key 1 being present.
        assertTrue(pad.loadWorkKey(1, 1, 140, des3(Cipher.ENCRYPT_MODE, "ECB", MK, WK), null));
        byte[] text = "PAY 20 BYTES OF TEXT".getBytes();
        // Twenty bytes are zero-padded to 24, and the mode 1 MAC is the last CBC block, bytes 16
        // to 23, under a zero IV.
        byte[] cbc = des3(Cipher.ENCRYPT_MODE, "CBC", WK, Arrays.copyOf(text, 24));
        assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), pad.calcMAC(140, text, 1));
        byte[] retail = pad.calcMAC(140, text, 17);
        // Both MACs are repeated with SDK_INT at 25, and the field is set back to 35 before any
        // assertion, so a failure cannot leave it changed for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        byte[] mac25 = pad.calcMAC(140, text, 1);
        byte[] retail25 = pad.calcMAC(140, text, 17);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), mac25);
        // Mode 17 is compared only between the two levels, not against a value computed
        // separately.
        assertArrayEquals(retail25, retail);
        byte[] block = Arrays.copyOf(text, 8);
        // A single block in mode 2 gives its plain ECB encryption under the MAC key.
        assertArrayEquals(des3(Cipher.ENCRYPT_MODE, "ECB", WK, block), pad.calcMAC(140, block, 2));
        // Mode 2 encrypts the data itself: two blocks do not fit the 8-byte MAC.
        assertNull(pad.calcMAC(140, Arrays.copyOf(text, 16), 2));
        assertEquals(-1, pad.getLastErrorCode());
    }

    @Test
    public void padEventsReachTheListener() throws Exception {
        List<String> got = new ArrayList<>();
        PinInputListener listener = new PinInputListener() {
            public void onInput(int result, int type) { got.add("input " + result); }
            public void onConfirm(byte[] pinBlock, boolean isNonePin) { got.add("confirm " + Funs.bytesToHexString(pinBlock) + " " + isNonePin); }
            public void onConfirm_dukpt(byte[] pinBlockAsc, byte[] ksn) { got.add("dukpt " + new String(pinBlockAsc) + " " + Funs.bytesToHexString(ksn)); }
            public void onCancel() { got.add("cancel"); }
            public void onTimeOut() { got.add("timeout"); }
            public void onError(int code) { got.add("error " + code); }
        };
        Bundle pin = new Bundle();
        pin.putByteArray("pinBlock", new byte[]{0x12, 0x34, (byte) 0xAB});
        pin.putByteArray("ksn", new byte[]{0x01, 0x02});
        // Even with an empty Bundle, SEManager receives pinAlgMode 0 and KeyUsage 2 and captures
        // the pad listener used below.
        pad.getPinBlockEx(new Bundle(), listener);
        assertEquals(0, SEManager.pinPadParams.getInt("pinAlgMode"));
        assertEquals(2, SEManager.pinPadParams.getInt("KeyUsage"));
        // The test plays the part of the pad: event 2 passes its second argument on as onInput's
        // result and needs no Bundle.
        SEManager.pinPadListener.onInputChanged(2, 3, null);
        // Event 0 hands over the pinBlock bytes as they are, while event 1 hands over their hex
        // text as ASCII, so 12 34 AB arrives as 313233344142.
        SEManager.pinPadListener.onInputChanged(0, 4, pin);
        SEManager.pinPadListener.onInputChanged(1, 0, pin);
        // Events 16, 17 and 5 become cancel, timeout and an error carrying code 5.
        SEManager.pinPadListener.onInputChanged(16, 0, new Bundle());
        SEManager.pinPadListener.onInputChanged(17, 0, new Bundle());
        SEManager.pinPadListener.onInputChanged(5, 0, new Bundle());
        // The DUKPT request sets pinAlgMode to 10, and event 32 reaches onConfirm_dukpt with the
        // block as ASCII hex and the KSN unchanged.
        pad.GetDukptPinBlock(new Bundle(), listener);
        assertEquals(10, SEManager.pinPadParams.getInt("pinAlgMode"));
        SEManager.pinPadListener.onInputChanged(32, 0, pin);
        // The end event code is stored as given in SEManager.pinPadEndEvent.
        pad.EndPinInputEvent(3);
        assertEquals(3, SEManager.pinPadEndEvent);
        assertEquals(Arrays.asList("input 3", "confirm 1234AB false", "confirm 313233344142 false", "cancel",
                "timeout", "error 5", "dukpt 1234AB 0102"), got);
    }

    @Test
    public void dukptMacAndDataUseTheKeyOfTheNextKsnAndRsaModulusLosesItsLeadingByte() throws Exception {
        // MK is the ANSI X9.24-1 test BDK, 042666B49184CF5C68DE9628D0397B36 its published PIN key of KSN
        // FFFF9876543210E00001 (variant FF at bytes 7 and 15). The same key with the MAC request variant
        // (bytes 6 and 14) gives a one-block X9.19 MAC equal to that block's 3DES; with the data variant
        // (bytes 5 and 13) it is encrypted with itself to give the data key.
        byte[] ksn0 = BytesUtil.hexString2Bytes("FFFF9876543210E00000");
        // Both indexes get the same base key and starting KSN. Each keeps its own counter, since
        // the first use of index 2 also reports counter 1.
        assertEquals(0, pad.downloadKeyDukpt(1, MK, 16, ksn0, 10, null, 0));
        assertEquals(0, pad.downloadKeyDukpt(2, MK, 16, ksn0, 10, null, 0));
        byte[] block = "8 BYTES!".getBytes();
        byte[] mac = new byte[8];
        byte[] ksn = new byte[10];
        // The MAC uses the key of the advanced KSN, and the KSN written back is that one, ending
        // in 00001.
        assertEquals(0, pad.calculateMACOfDUKPTExtend(1, block, 8, mac, new int[1], ksn, new int[1]));
        assertArrayEquals(des3(Cipher.ENCRYPT_MODE, "ECB", BytesUtil.hexString2Bytes("042666B4918430A368DE9628D03984C9"), block), mac);
        assertEquals("FFFF9876543210E00001", Funs.bytesToHexString(ksn));
        byte[] dataKey = BytesUtil.hexString2Bytes("042666B4917BCFA368DE9628D0C67BC9");
        // Finishes the data-key derivation described above by encrypting the variant key with
        // itself in ECB.
        dataKey = des3(Cipher.ENCRYPT_MODE, "ECB", dataKey, dataKey);
        byte[] iv = BytesUtil.hexString2Bytes("1122334455667788");
        byte[] data = "TRACK2 4012345678909D2512".getBytes();
        byte[] out = new byte[32];
        int[] outLen = new int[1];
        // Twenty-five bytes are zero-padded to 32 and encrypted in CBC with the given IV, so
        // outLen reports 32.
        assertEquals(0, pad.DukptEncryptDataIV(0, 2, 2, iv, 8, data, 25, out, outLen, ksn, new int[1]));
        assertArrayEquals(des3(Cipher.ENCRYPT_MODE, "CBC", dataKey, Arrays.copyOf(data, 32), iv), out);
        assertEquals(32, outLen[0]);
        assertEquals("FFFF9876543210E00001", Funs.bytesToHexString(ksn));
        // The call fails with arguments 0 and 3; neither index holds a DUKPT key in this test.
        assertEquals(-1, pad.encryptWithPEK(0, 3, data, 8, out, outLen, ksn, new int[1]));

        byte[] modulus = new byte[257];
        Arrays.fill(modulus, (byte) 0x5A);
        // A 257-byte modulus whose first byte is zero comes back as its last 256 bytes, and the
        // output byte after them is left untouched.
        modulus[0] = 0;
        SEManager.rsaModulus = modulus;
        byte[] got = new byte[300];
        int[] len = new int[2];
        assertTrue(pad.getRSAPublicKeyModel(got, len, new int[2]));
        assertEquals(256, len[0]);
        assertEquals(0x5A, got[0]);
        assertEquals(0x5A, got[255]);
        assertEquals(0, got[256]);
    }
}
