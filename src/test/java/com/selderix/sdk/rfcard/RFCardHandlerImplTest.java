/*
 * Drives RFCardHandlerImpl against a card described by PiccManager's static fields: UID, SAK,
 * ATQA, 256 blocks of 16 bytes, an ATS and canned APDU answers. found sets up the card, runs one
 * asynchronous search and stops it. Every other test calls found first, so the handler holds a
 * detected card before activation, APDUs, authenticated block access or value-block arithmetic.
 */
package com.selderix.sdk.rfcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.device.PiccManager;

import com.selderix.sdk.rfcard.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RFCardHandlerImplTest {

    private static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
    /**
     * Six-byte key that found writes at the start of block 7, where authBlock finds it for blocks
     * 4 and 5.
     */
    private static final byte[] KEY = HexFormat.of().parseHex("A0A1A2A3A4A5");

    /** Puts a card with this SAK in the field and returns {type, uid} from the search. */
    private Object[] found(int sak) throws Exception {
        PiccManager.uid = UID;
        PiccManager.sak = (byte) sak;
        PiccManager.atqa = new byte[]{0x04, 0x00};
        // Fresh blocks on every call keep data written by one test from reaching the next.
        PiccManager.blocks = new byte[256][16];
        System.arraycopy(KEY, 0, PiccManager.blocks[7], 0, 6);
        BlockingQueue<Object[]> cards = new LinkedBlockingQueue<>();
        RFCardHandlerImpl rf = RFCardHandlerImpl.getInstance();
        rf.searchCard((type, uid) -> cards.add(new Object[]{type, uid}));
        // The search callback runs off the test thread; poll waits up to five seconds and yields
        // null if no card is reported.
        Object[] card = cards.poll(5, TimeUnit.SECONDS);
        rf.stopSearch();
        return card;
    }

    @Test
    public void searchReportsS50WithItsUid() throws Exception {
        Object[] card = found(0x08);
        // SAK 0x08 is reported as S50_CARD, and isExist follows whether PiccManager still shows a
        // UID.
        assertEquals(Constant.CardType.S50_CARD, card[0]);
        assertArrayEquals(UID, (byte[]) card[1]);
        assertTrue(RFCardHandlerImpl.getInstance().isExist());
        PiccManager.uid = null;
        assertFalse(RFCardHandlerImpl.getInstance().isExist());
    }

    @Test
    public void cpuCardActivatesAndAnswersApdu() throws Exception {
        PiccManager.ats = HexFormat.of().parseHex("0575778002");
        PiccManager.answers.put("0084000008", HexFormat.of().parseHex("01020304050607089000"));
        // SAK 0x20 is reported as PRO_CARD.
        assertEquals(Constant.CardType.PRO_CARD, found(0x20)[0]);
        RFCardHandlerImpl rf = RFCardHandlerImpl.getInstance();
        byte[] buf = new byte[3];
        // "M1" is refused as a driver name, while CPU activates. The call returns the full ATS
        // length, 5, but copies only as much as the three-byte buffer holds.
        assertEquals(-1, rf.activate("M1", buf));
        assertEquals(5, rf.activate(Constant.CardDriver.CPU, buf));
        assertArrayEquals(new byte[]{0x05, 0x75, 0x77}, buf);
        // The answer is looked up by the command's hex text and comes back with its status bytes,
        // 9000.
        assertArrayEquals(HexFormat.of().parseHex("01020304050607089000"),
                rf.exchangeApdu(new byte[]{0, (byte) 0x84, 0, 0, 8}));
        rf.halt();
        // After halt, the card no longer answers APDUs, while cardReset still returns the ATS.
        assertNull(rf.exchangeApdu(new byte[]{0, (byte) 0x84, 0, 0, 8}));
        assertArrayEquals(PiccManager.ats, rf.cardReset());
    }

    @Test
    public void blockKeepsWhatWasWrittenUnderTheSectorKey() throws Exception {
        found(0x08);
        RFCardHandlerImpl rf = RFCardHandlerImpl.getInstance();
        byte[] data = HexFormat.of().parseHex("00112233445566778899AABBCCDDEEFF");
        byte[] out = new byte[16];
        // Key type 2 is refused, while KEY_A with the matching key succeeds.
        assertEquals(-1, rf.authBlock(4, 2, KEY));
        assertEquals(0, rf.authBlock(4, Constant.KeyType.KEY_A, KEY));
        // Block 256 is past the 256 blocks, numbered from 0, so the write is rejected.
        assertEquals(-1, rf.writeBlock(256, data));
        assertEquals(0, rf.writeBlock(4, data));
        assertEquals(16, rf.readBlock(4, out));
        assertArrayEquals(data, out);
        // A wrong key fails and also ends the earlier authentication, so the following read fails.
        assertNotEquals(0, rf.authBlock(4, Constant.KeyType.KEY_A, new byte[6]));
        assertEquals(-1, rf.readBlock(4, out));
    }

    @Test
    public void valueBlockCounts() throws Exception {
        found(0x08);
        RFCardHandlerImpl rf = RFCardHandlerImpl.getInstance();
        assertEquals(0, rf.authBlock(5, Constant.KeyType.KEY_A, KEY));
        // Negative amounts are refused both when initialising and when increasing.
        assertEquals(-1, rf.m1_amount_init(5, -1));
        assertEquals(0, rf.m1_amount_init(5, 100));
        assertEquals(-1, rf.increaseValue(5, -5));
        assertEquals(0, rf.increaseValue(5, 5));
        // increaseValue only stages the change: the block still reads 100 until transfer writes
        // 105 back.
        assertEquals(100, rf.m1_amount_read(5));
        assertEquals(0, rf.m1_amount_transfer(5));
        assertEquals(105, rf.m1_amount_read(5));
        assertEquals(0, rf.decreaseValue(5, 30));
        assertEquals(0, rf.m1_amount_transfer(5));
        // After 30 is taken off and transferred, block 5 holds 75; restore loads that value, and
        // transfer to block 6 copies it there.
        assertEquals(0, rf.m1_amount_restore(5));
        assertEquals(0, rf.m1_amount_transfer(6));
        assertEquals(75, rf.m1_amount_read(6));
    }
}
