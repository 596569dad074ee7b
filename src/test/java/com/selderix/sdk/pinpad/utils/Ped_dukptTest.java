/*
 * Checks that Ped_dukpt's format empties SEManager.keys, that its DUKPT PIN encryption matches the
 * vector described below, and how it reads the RSA modulus. A KSN can be read only after a key is
 * loaded, and each PIN encryption moves the counter on before using it.
 */
package com.selderix.sdk.pinpad.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.device.SEManager;

import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ped_dukptTest {

    @Test
    public void formatDeletesEveryKeyAndDukptPinKeysFollowTheAnsiVector() {
        SEManager.keys.clear();
        SEManager.dukptKeys.clear();
        SEManager.dukptKsn.clear();
        // Keys under three different prefixes show that format removes every entry, not one
        // family.
        SEManager.keys.put("4/151", new byte[16]);
        SEManager.keys.put("17/150", new byte[16]);
        SEManager.keys.put("2/20", new byte[16]);
        Ped_dukpt ped = Ped_dukpt.getInstance();
        assertTrue(ped.format());
        assertTrue(SEManager.keys.isEmpty());

        // ANSI X9.24-1 test vector: IPEK of BDK 0123456789ABCDEFFEDCBA9876543210, KSN FFFF9876543210E00000;
        // PIN 1234 of PAN 4012345678909 encrypts to the published blocks of counters 1 and 2.
        byte[] ksn = new byte[10];
        byte[] out = new byte[8];
        // Index 3 holds no DUKPT key yet, so reading its KSN fails.
        assertEquals(-1, ped.DukptGetKsn(3, ksn));
        // No base key is passed: the 16-byte IPEK is loaded directly, together with the starting
        // KSN.
        assertEquals(0, ped.downloadKeyDukpt(3, null, 0, BytesUtil.hexString2Bytes("FFFF9876543210E00000"), 10,
                BytesUtil.hexString2Bytes("6AC292FAA1315B4D858AB3A3D7D5933A"), 16));
        byte[] pinBlock = BytesUtil.hexString2Bytes("041274EDCBA9876F");
        assertEquals(0, ped.encryptWithPEK(3, 3, pinBlock, 8, out, new int[1], ksn, new int[1]));
        assertEquals("1B9C1845EB993A7A FFFF9876543210E00001", Funs.bytesToHexString(out) + " " + Funs.bytesToHexString(ksn));
        assertEquals(0, ped.encryptWithPEK(3, 3, pinBlock, 8, out, new int[1], ksn, new int[1]));
        assertEquals("10A01C8D02C69107", Funs.bytesToHexString(out));
        // Reading the KSN does not advance it; it returns the counter of the last encryption, 2.
        assertEquals(0, ped.DukptGetKsn(3, ksn));
        assertEquals("FFFF9876543210E00002", Funs.bytesToHexString(ksn));

        SEManager.rsaModulus = new byte[257];
        // Only byte 1 is set, and once the leading byte is dropped it lands at index 0 with a
        // length of 256.
        SEManager.rsaModulus[1] = 0x11;
        byte[] modulus = new byte[257];
        int[] len = new int[2];
        assertTrue(ped.getRSAPublicKeyModel(modulus, len, new int[2]));
        assertEquals(256, len[0]);
        assertEquals(0x11, modulus[0]);
    }
}
