package com.selderix.sdk.pinpad.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.device.SEManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ped_dukptTest {

    @Test
    public void formatDeletesEveryKeyAndDukptCallsReachTheLoadedSlot() {
        SEManager.keys.clear();
        SEManager.dukptSlots.clear();
        SEManager.keys.put("4/151", new byte[16]);
        SEManager.keys.put("17/150", new byte[16]);
        SEManager.keys.put("2/20", new byte[16]);
        Ped_dukpt ped = Ped_dukpt.getInstance();
        assertTrue(ped.format());
        assertTrue(SEManager.keys.isEmpty());

        SEManager.dukptKsn = new byte[]{1, 2, 3};
        SEManager.dukptResult = new byte[]{9, 8};
        byte[] ksn = new byte[3];
        assertEquals(0, ped.loadDukptBlob(4, new byte[]{7}, 1));
        assertEquals(0, ped.DukptGetKsn(4, ksn));
        assertArrayEquals(SEManager.dukptKsn, ksn);
        byte[] out = new byte[2];
        assertEquals(0, ped.encryptWithPEK(3, 4, new byte[8], 8, out, new int[1], ksn, new int[1]));
        assertArrayEquals(SEManager.dukptResult, out);

        SEManager.rsaModulus = new byte[257];
        SEManager.rsaModulus[1] = 0x11;
        byte[] modulus = new byte[257];
        int[] len = new int[2];
        assertTrue(ped.getRSAPublicKeyModel(modulus, len, new int[2]));
        assertEquals(256, len[0]);
        assertEquals(0x11, modulus[0]);
    }
}
