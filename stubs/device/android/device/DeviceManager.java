/*
 * Stand-in for the terminal's android.device.DeviceManager (system settings).
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * Public static state a run can read, each the last value it was told:
 *   preferDataSubId, forceLockScreen, lockScreenNone (set by setLockSreenNon), language.
 */
package android.device;

public class DeviceManager {

    public static int preferDataSubId = -1;
    public static boolean forceLockScreen;
    public static boolean lockScreenNone;
    public static String language;

    public DeviceManager() {
    }

    public void setPreferData(int subId) {
        preferDataSubId = subId;
    }

    public void setForceLockScreen(boolean lock) {
        forceLockScreen = lock;
    }

    public void setLockSreenNon() {
        lockScreenNone = true;
    }

    public void setlanguage(String tag) {
        language = tag;
    }
}
