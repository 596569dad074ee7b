/*
 * Stand-in for the terminal's android.os.IInputActionListener, the PIN pad's event callback that
 * SEManager.getPinBlockEx(Bundle, IInputActionListener) takes.
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * No static state: a run fires pad events by calling onInputChanged on the listener that
 * SEManager.pinPadListener holds.
 */
package android.os;

public interface IInputActionListener {

    void onInputChanged(int type, int result, Bundle data) throws RemoteException;

    public static abstract class Stub extends Binder implements IInputActionListener {

        public Stub() {
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
