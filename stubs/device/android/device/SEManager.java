/*
 * Stand-in for the terminal's android.device.SEManager (secure element: beeper, keys, PIN pad).
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * Public static state a run can read:
 *   beeper - the last setBeeper arguments {count, p2, durationMs}; {0, 0, 0} means stopped.
 */
package android.device;

public class SEManager {

    public static int[] beeper = new int[3];

    public SEManager() {
    }

    public int setBeeper(int count, int p2, int durationMs) {
        beeper = new int[]{count, p2, durationMs};
        return 0;
    }
}
