/*
 * Checks what BeeperImpl passes to SEManager. Each call leaves {count, 0xFF, duration} in
 * SEManager.beeper, and stopBeep leaves all zeros.
 */
package com.selderix.sdk.beeper;

import static org.junit.Assert.assertArrayEquals;

import android.device.SEManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeeperImplTest {

    @Test
    public void startAndStopReachTheBeeper() {
        BeeperImpl beeper = BeeperImpl.getInstance();
        beeper.startBeep(2, 300);
        assertArrayEquals(new int[]{2, 0xFF, 300}, SEManager.beeper);
        beeper.stopBeep();
        assertArrayEquals(new int[]{0, 0, 0}, SEManager.beeper);
    }

    @Test
    public void beeperSetBeepsOnceThroughReflection() {
        // beeperSet beeps once (count 1) for the given duration.
        new BeeperImpl().beeperSet(150);
        assertArrayEquals(new int[]{1, 0xFF, 150}, SEManager.beeper);
    }
}
