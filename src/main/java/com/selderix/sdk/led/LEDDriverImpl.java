package com.selderix.sdk.led;

import android.device.MaxqManager;
import android.os.RemoteException;

import java.io.FileOutputStream;

/**
 * Drives four indicator LEDs through MaxqManager, plus one shared control line written through a
 * sysfs file. Any LED switched on raises the line, and a countdown thread lowers it later.
 */
public class LEDDriverImpl {
    public static LEDDriverImpl ledDriver = null;
    private static MaxqManager mMaxqManager;
    private final static String SYSTEM_LED_CONTROL = "sys/class/leds/ctrl/brightness";
    private static final String TAG = "UROVO_printLog===>" + LEDDriverImpl.class.getSimpleName();
    private String project;

    public static LEDDriverImpl getInstance() {
        if (LEDDriverImpl.ledDriver == null) {
            LEDDriverImpl.ledDriver = new LEDDriverImpl();
        }
        // The MaxqManager is static and created lazily, so any getInstance call makes setLight
        // usable.
        if (LEDDriverImpl.mMaxqManager == null) {
            LEDDriverImpl.mMaxqManager = new MaxqManager();
        }
        return LEDDriverImpl.ledDriver;
    }


    /**
     * Turns the indicator LED off.
     *
     * @param ledIndex LED index, 1 to 4.
     */
    public void turnOff(int ledIndex) throws RemoteException {
        // Indexes outside 1..4 are ignored without error.
        if (ledIndex < 1 || ledIndex > 4) {
            return;
        }
        setLight(ledIndex, false);
    }

    /**
     * Turns the indicator LED on.
     *
     * @param ledIndex LED index, 1 to 4.
     */
    public void turnOn(int ledIndex) throws RemoteException {
        if (ledIndex < 1 || ledIndex > 4) {
            return;
        }
        setLight(ledIndex, true);
    }

    private Thread controlThread = null;
    private int lastControlTime = 0;

    /**
     * Switches the LED control line on and schedules it to be switched off later.
     */
    private void controlLED() {
        setBrightness(SYSTEM_LED_CONTROL, "1".getBytes());
        // The countdown subtracts 2 every 2 s, so the value is in seconds. 600 gives 300 sleeps,
        // about 10 minutes. 20 gives about 20 s.
        controlOffLED(600);
    }

    /**
     * Switches the LED control line off once the given time has run down.
     */
    private void controlOffLED(int controlTime) {
        // Each call resets the remaining time, even while a countdown is running. turnOn extends
        // the countdown to 600 s and turnOff cuts it to 20 s. Only one countdown thread exists at
        // a time.
        lastControlTime = controlTime;
        if (null == controlThread) {
            controlThread = new Thread("ledControl") {
                public void run() {
                    while (lastControlTime > 0) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                        }
                        lastControlTime = lastControlTime - 2;
                    }
                    // The line goes low when time runs out, whether or not an LED is still lit.
                    setBrightness(SYSTEM_LED_CONTROL, "0".getBytes());
                    controlThread = null;
                }
            };
            controlThread.start();
        }
    }

    /**
     * @param light LED index, 1 to 4.
     * @param isOn  turn on for ture;turn off for false.
     */
    private void setLight(int light, boolean isOn) {
            if (isOn) {
                controlLED();
            } else {
                controlOffLED(20);
            }
            // MaxqManager counts from 0, so LED 1 maps to 0.
            mMaxqManager.setIndicatorLED(light-1, isOn ? 1 : 0);
    }

    /**
     * Static and synchronized, so writes to the control file never interleave between threads.
     * Exceptions and Errors are only printed.
     */
    private synchronized static void setBrightness(String dev,
                                                   byte[] value) {
        try {
            FileOutputStream fLed = new FileOutputStream(dev);
            try {
                fLed.write(value);
            } finally {
                fLed.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
}
