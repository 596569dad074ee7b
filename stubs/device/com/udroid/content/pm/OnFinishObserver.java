/*
 * Stand-in for the terminal's com.udroid.content.pm.OnFinishObserver, the result callback of
 * ApplicationManager (the installer up to API 23).
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * No static state: ApplicationManager calls it with the result.
 */
package com.udroid.content.pm;

public interface OnFinishObserver {

    void packageInstalled(String packageName, int returnCode);

    void packageDeleted(String packageName, int returnCode);
}
