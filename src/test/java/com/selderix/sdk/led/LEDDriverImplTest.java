/*
 * Checks that LEDDriverImpl switches numbered lights on and off in MaxqManager.leds, with light
 * numbers counting from one and numbers outside the array ignored.
 */
package com.selderix.sdk.led;

import static org.junit.Assert.assertArrayEquals;

import android.device.MaxqManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LEDDriverImplTest {

    @Test
    public void turnOnAndOffMapToIndexFromZeroAndIgnoreOthers() throws Exception {
        MaxqManager.leds = new int[4];
        LEDDriverImpl led = LEDDriverImpl.getInstance();
        led.turnOn(3);
        led.turnOn(5);
        led.turnOn(0);
        // Light 3 sets index 2, while 5 and 0 fall outside the four slots and leave the array
        // untouched.
        assertArrayEquals(new int[]{0, 0, 1, 0}, MaxqManager.leds);
        led.turnOff(3);
        assertArrayEquals(new int[]{0, 0, 0, 0}, MaxqManager.leds);
    }
}
