/*
 * Checks InsertCardHandlerImpl against IccManager's static per-slot state. An ATR array, indexed
 * by slot 0 to 2, decides card presence, and per-slot answer tables map an APDU's hex to its
 * reply. A slot answers APDUs only after powerUp with an ATR buffer and until powerDown, and only
 * for itself. Unknown APDUs get null. powerUp returns the ATR length whether or not a buffer is
 * given.
 */
package com.selderix.sdk.insertcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.device.IccManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class InsertCardHandlerImplTest {

    private static final byte[] SELECT = HexFormat.of().parseHex("00A404000E315041592E5359532E4444463031");
    /**
     * The reply ends in status bytes 9000.
     */
    private static final byte[] FCI = HexFormat.of().parseHex("6F0A840E315041599000");

    @Test
    public void apduReachesThePoweredCardOnly() throws Exception {
        IccManager.atr = new byte[][]{HexFormat.of().parseHex("3B6800000073C84013009000"), null, null};
        IccManager.answers.get(0).put("00A404000E315041592E5359532E4444463031", FCI);
        InsertCardHandlerImpl ic = InsertCardHandlerImpl.getInstance();
        // Powers the slot down first, so the singleton starts unpowered whatever an earlier test
        // left.
        ic.powerDown((byte) 0);
        // Presence follows the ATR, so a card counts as in even while unpowered, yet exchangeApdu
        // still returns null.
        assertTrue(ic.isCardIn());
        assertNull(ic.exchangeApdu((byte) 0, SELECT));

        byte[] atr = new byte[64];
        assertEquals(12, ic.powerUp((byte) 0, atr));
        assertArrayEquals(FCI, ic.exchangeApdu((byte) 0, SELECT));
        // An APDU missing from the slot's answer table returns null even when powered.
        assertNull(ic.exchangeApdu((byte) 0, new byte[]{0, (byte) 0x84, 0, 0, 8}));
        assertTrue(ic.powerDown((byte) 0));
        assertNull(ic.exchangeApdu((byte) 0, SELECT));
        // Removing the ATR makes isCardIn false.
        IccManager.atr[0] = null;
        assertFalse(ic.isCardIn());
    }

    @Test
    public void psamSlotsAnswerByPresence() throws Exception {
        IccManager.atr = new byte[][]{null, null, HexFormat.of().parseHex("3B0212")};
        IccManager.answers.get(2).put("0084000008", HexFormat.of().parseHex("11223344556677889000"));
        byte[] challenge = {0, (byte) 0x84, 0, 0, 8};
        InsertCardHandlerImpl ic = InsertCardHandlerImpl.getInstance();
        assertFalse(ic.isPSAMCardExists((byte) 1));
        assertTrue(ic.isPSAMCardExists((byte) 2));
        // Without an ATR buffer the length comes back but the slot does not count as powered.
        assertEquals(3, ic.powerUp((byte) 2, null));
        assertNull(ic.exchangeApdu((byte) 2, challenge));
        assertEquals(3, ic.powerUp((byte) 2, new byte[8]));
        // The reply is 8 data bytes plus the two-byte status 9000, 10 in all.
        assertEquals(10, ic.exchangeApdu((byte) 2, challenge).length);
        assertTrue(ic.powerDown((byte) 2));
        ShadowSystemProperties.override("persist.radio.multisim.config", "dsds");
        // getSIMConfig returns the system property upper-cased, "dsds" becoming "DSDS".
        assertEquals("DSDS", ic.getSIMConfig());
    }

    /**
     * Powering slot 1 makes neither presence nor APDU answers leak to slot 2.
     */
    @Test
    public void poweredPsamSlotDoesNotAnswerForTheOther() throws Exception {
        IccManager.atr = new byte[][]{null, HexFormat.of().parseHex("3B0212"), null};
        IccManager.answers.get(1).put("0084000008", HexFormat.of().parseHex("11223344556677889000"));
        byte[] challenge = {0, (byte) 0x84, 0, 0, 8};
        InsertCardHandlerImpl ic = InsertCardHandlerImpl.getInstance();
        assertEquals(3, ic.powerUp((byte) 1, new byte[8]));
        assertFalse(ic.isPSAMCardExists((byte) 2));
        assertNull(ic.exchangeApdu((byte) 2, challenge));
        assertTrue(ic.isPSAMCardExists((byte) 1));
        assertEquals(10, ic.exchangeApdu((byte) 1, challenge).length);
        assertTrue(ic.powerDown((byte) 1));
    }
}
