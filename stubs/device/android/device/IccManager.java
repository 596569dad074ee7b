/*
 * Stand-in for the terminal's android.device.IccManager (contact IC slot 0, PSAM slots 1 and 2).
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * Public static members a run uses to put a card in a slot (index = slot 0, 1 or 2):
 *   atr     - the card's ATR; null = the slot is empty.
 *   answers - the card's answers: command APDU as upper-case hex -> answer (data, then SW1 SW2).
 *             A command the run gave no answer for fails the transmission.
 */
package android.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class IccManager {

    public static byte[][] atr = new byte[3][];
    public static List<Map<String, byte[]>> answers = new ArrayList<>();

    static {
        for (int i = 0; i < 3; i++) {
            answers.add(new HashMap<>());
        }
    }

    private int mSlot = -1;
    private boolean mActive;

    public IccManager() {
    }

    public int open(byte slot, byte cardType, byte volt) {
        mSlot = slot;
        return 0;
    }

    public int detect() {
        return mSlot >= 0 && atr[mSlot] != null ? 0 : -1;
    }

    /** Powers the card up; atr may be null, the ATR's length is returned all the same. */
    public int activate(byte[] atrOut) {
        if (detect() != 0) {
            return -1;
        }
        byte[] cardAtr = atr[mSlot];
        if (atrOut != null) {
            System.arraycopy(cardAtr, 0, atrOut, 0, Math.min(cardAtr.length, atrOut.length));
        }
        mActive = true;
        return cardAtr.length;
    }

    /** Returns the whole answer's length: data then SW1 SW2 in rsp, and SW1 SW2 also in sw. */
    public int apduTransmit(byte[] apdu, int len, byte[] rsp, byte[] sw) {
        if (!mActive || detect() != 0) {
            return -1;
        }
        byte[] cmd = new byte[len];
        System.arraycopy(apdu, 0, cmd, 0, len);
        byte[] answer = answers.get(mSlot).get(HexFormat.of().withUpperCase().formatHex(cmd));
        if (answer == null || answer.length < 2) {
            return -1;
        }
        System.arraycopy(answer, 0, rsp, 0, answer.length);
        System.arraycopy(answer, answer.length - 2, sw, 0, 2);
        return answer.length;
    }

    public int deactivate() {
        mActive = false;
        return 0;
    }

    public int close() {
        mActive = false;
        mSlot = -1;
        return 0;
    }
}
