/*
 * Stand-in for the terminal's android.device.KeyMaster, a persistent store addressed by byte offset.
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * Kept in memory: writeKey keeps the bytes at their offset, readKey copies back what is stored from
 * its offset (never-written bytes read as 0). init, release and writeKey answer 0.
 * Public static state a run can read or reset:
 *   store - every byte written, indexed by offset (grows as writes reach further).
 *   writeCount - how many writeKey calls there were.
 */
package android.device;

import java.util.Arrays;

public class KeyMaster {

    public static byte[] store = new byte[0];
    public static int writeCount;

    public static int init() {
        return 0;
    }

    public static int readKey(int offset, byte[] buf) {
        int len = Math.max(0, Math.min(buf.length, store.length - offset));
        if (len > 0) {
            System.arraycopy(store, offset, buf, 0, len);
        }
        return len;
    }

    public static int writeKey(int offset, byte[] data, int len) {
        if (store.length < offset + len) {
            store = Arrays.copyOf(store, offset + len);
        }
        System.arraycopy(data, 0, store, offset, len);
        writeCount++;
        return 0;
    }

    public static int release() {
        return 0;
    }
}
