/*
 * Stand-in for the terminal's android.device.PiccManager (contactless reader, MIFARE Classic commands).
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * Public static members a run uses to put a card in the field:
 *   uid      - the card's UID; null = no card in the field.
 *   atqa     - its two ATQA bytes; sak - its SAK; cardType - the byte request reports in cardType[0].
 *   ats      - its answer to activation (ATS); null = the card does not activate.
 *   answers  - its APDU answers: command APDU as upper-case hex -> answer (data, then SW1 SW2).
 *              A command the run gave no answer for fails the transmission.
 *   blocks   - its 256 MIFARE blocks of 16 bytes; they keep what is written. Each sector's keys are
 *              in its trailer block, as on the card: key A in bytes 0-5, key B in bytes 10-15.
 *              Sectors 0-31 have 4 blocks, 32-39 have 16.
 */
package android.device;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class PiccManager {

    public static volatile byte[] uid;
    public static byte[] atqa = new byte[2];
    public static byte sak;
    public static byte cardType;
    public static byte[] ats;
    public static Map<String, byte[]> answers = new HashMap<>();
    public static byte[][] blocks = new byte[256][16];

    private boolean mActive;
    private int mAuthSector = -1;
    /** The MIFARE transfer buffer, filled by increment, decrement and restore. */
    private Integer mTransfer;

    public PiccManager() {
    }

    public int open() {
        return 0;
    }

    public int close() {
        mActive = false;
        mAuthSector = -1;
        return 0;
    }

    /** More than 0 when a card answered; callers poll it in a loop, so it waits a little when none does. */
    public int request(byte[] type, byte[] atq) {
        if (uid == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        type[0] = cardType;
        System.arraycopy(atqa, 0, atq, 0, 2);
        return 2;
    }

    public int antisel(byte[] uidOut, byte[] sakOut) {
        byte[] cardUid = uid;
        if (cardUid == null) {
            return -1;
        }
        System.arraycopy(cardUid, 0, uidOut, 0, cardUid.length);
        sakOut[0] = sak;
        return cardUid.length;
    }

    public int activateEx(byte[] out) {
        if (uid == null || ats == null) {
            return -1;
        }
        System.arraycopy(ats, 0, out, 0, ats.length);
        mActive = true;
        return ats.length;
    }

    /** Returns the length of the answer's data in rsp; SW1 SW2 go to sw. */
    public int apduTransmit(byte[] apdu, int len, byte[] rsp, byte[] sw) {
        if (!mActive || uid == null) {
            return -1;
        }
        byte[] answer = answers.get(HexFormat.of().withUpperCase().formatHex(apdu, 0, len));
        if (answer == null || answer.length < 2) {
            return -1;
        }
        System.arraycopy(answer, 0, rsp, 0, answer.length - 2);
        System.arraycopy(answer, answer.length - 2, sw, 0, 2);
        return answer.length - 2;
    }

    public int deactivate(byte mode) {
        mActive = false;
        mAuthSector = -1;
        return 0;
    }

    private static int sector(int blockNo) {
        return blockNo < 128 ? blockNo / 4 : 32 + (blockNo - 128) / 16;
    }

    private static int trailer(int blockNo) {
        return blockNo < 128 ? blockNo | 3 : blockNo | 15;
    }

    /** keyType 0 = key A, 1 = key B; a wrong key ends the authentication, as on the card. */
    public int m1_keyAuth(int keyType, int blockNo, int keyLen, byte[] key, int uidLen, byte[] uidIn) {
        mAuthSector = -1;
        byte[] cardUid = uid;
        if (cardUid == null || !Arrays.equals(cardUid, 0, cardUid.length, uidIn, 0, uidLen) || keyLen != 6) {
            return -1;
        }
        int from = keyType == 0 ? 0 : 10;
        if (!Arrays.equals(blocks[trailer(blockNo)], from, from + 6, key, 0, 6)) {
            return -1;
        }
        mAuthSector = sector(blockNo);
        return 0;
    }

    private boolean authed(int blockNo) {
        return uid != null && mAuthSector == sector(blockNo);
    }

    public int m1_readBlock(int blockNo, byte[] out) {
        if (!authed(blockNo)) {
            return -1;
        }
        System.arraycopy(blocks[blockNo], 0, out, 0, Math.min(16, out.length));
        return 16;
    }

    public int m1_writeBlock(int blockNo, int len, byte[] data) {
        if (!authed(blockNo) || len != 16) {
            return -1;
        }
        System.arraycopy(data, 0, blocks[blockNo], 0, 16);
        return 0;
    }

    /** The value held by a value block, or null when the block is not in the value block format. */
    private static Integer value(int blockNo) {
        byte[] b = blocks[blockNo];
        int v = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
        for (int i = 0; i < 4; i++) {
            if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4]) {
                return null;
            }
        }
        return v;
    }

    /** Value block format: value, ~value, value (4 bytes each, LSB first), addr, ~addr, addr, ~addr. */
    private static void putValue(int blockNo, int v) {
        byte[] b = blocks[blockNo];
        for (int i = 0; i < 4; i++) {
            b[i] = b[i + 8] = (byte) (v >> (8 * i));
            b[i + 4] = (byte) ~b[i];
        }
        b[12] = b[14] = (byte) blockNo;
        b[13] = b[15] = (byte) ~blockNo;
    }

    public int m1_init(int blockNo, int v) {
        if (!authed(blockNo)) {
            return -1;
        }
        putValue(blockNo, v);
        return 0;
    }

    public int m1_amount(int blockNo) {
        Integer v = authed(blockNo) ? value(blockNo) : null;
        return v == null ? -1 : v;
    }

    private int load(int blockNo, int delta) {
        Integer v = authed(blockNo) ? value(blockNo) : null;
        if (v == null) {
            return -1;
        }
        mTransfer = v + delta;
        return 0;
    }

    public int m1_increment(int blockNo, int v) {
        return load(blockNo, v);
    }

    public int m1_decrement(int blockNo, int v) {
        return load(blockNo, -v);
    }

    public int m1_restore(int blockNo) {
        return load(blockNo, 0);
    }

    public int m1_transfer(int blockNo) {
        if (!authed(blockNo) || mTransfer == null) {
            return -1;
        }
        putValue(blockNo, mTransfer);
        return 0;
    }
}
