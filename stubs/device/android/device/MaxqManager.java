/*
 * Stand-in for the terminal's android.device.MaxqManager (indicator LEDs).
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * Public static state a run can read:
 *   leds - the state of the four LEDs by index 0..3, 1 = on, 0 = off.
 */
package android.device;

public class MaxqManager {

    public static int[] leds = new int[4];

    public MaxqManager() {
    }

    public int setIndicatorLED(int index, int on) {
        leds[index] = on;
        return 0;
    }
}
