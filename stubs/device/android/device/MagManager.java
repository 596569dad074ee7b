/*
 * Stand-in for the terminal's android.device.MagManager (magnetic stripe reader).
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * Public static members a run uses:
 *   swipe  - set it to a swipe's record to swipe a card; the next getAllStripInfo reads it and clears
 *            it. Layout: [b0][len1][track 1][b][len2][track 2][b][len3][track 3], one length byte per
 *            track, the b bytes unused.
 *   opened - read: true between open() and close().
 */
package android.device;

public class MagManager {

    public static volatile byte[] swipe;
    public static volatile boolean opened;

    public MagManager() {
    }

    public int open() {
        opened = true;
        return 0;
    }

    public int close() {
        opened = false;
        return 0;
    }

    /** 0 when a swipe is ready; callers poll it in a loop, so it waits a little when there is none. */
    public int checkCard() {
        if (opened && swipe != null) {
            return 0;
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    public int getAllStripInfo(byte[] buf) {
        byte[] record = swipe;
        swipe = null;
        if (record == null) {
            return 0;
        }
        System.arraycopy(record, 0, buf, 0, Math.min(record.length, buf.length));
        return record.length;
    }
}
