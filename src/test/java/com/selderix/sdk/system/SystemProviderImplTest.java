/*
 * Checks that SystemProviderImpl passes each setting through to DeviceManager's static fields, and
 * how it formats a Locale for the language setting.
 */
package com.selderix.sdk.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.device.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SystemProviderImplTest {

    @Test
    public void settingsReachTheDeviceManager() {
        SystemProviderImpl system = SystemProviderImpl.getInstance(RuntimeEnvironment.getApplication());
        // Each setter stores its value in a matching DeviceManager field, which the test reads
        // right after the call.
        system.setDefaultDataSubId(2);
        assertEquals(2, DeviceManager.preferDataSubId);
        system.setForceLockScreen(true);
        assertTrue(DeviceManager.forceLockScreen);
        system.setLockScreenNon();
        assertTrue(DeviceManager.lockScreenNone);
    }

    @Test
    public void languageJoinsLanguageAndCountry() {
        SystemProviderImpl system = SystemProviderImpl.getInstance(RuntimeEnvironment.getApplication());
        system.setLanguage(Locale.CHINA);
        // The language is written as language, a hyphen and country, so zh with no country keeps
        // the hyphen as "zh-".
        assertEquals("zh-CN", DeviceManager.language);
        system.setLanguage(new Locale("zh"));
        assertEquals("zh-", DeviceManager.language);
    }
}
