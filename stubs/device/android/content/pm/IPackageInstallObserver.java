/*
 * Stand-in for the terminal's android.content.pm.IPackageInstallObserver, the install result
 * callback that DeviceManager.installApplication takes (android-all has only IPackageDeleteObserver).
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * No static state: DeviceManager calls packageInstalled with the result.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    public static abstract class Stub extends Binder implements IPackageInstallObserver {

        public Stub() {
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
