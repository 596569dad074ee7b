/*
 * Stand-in for the native UART library (libICBC_UART) behind com.android.device.serial.
 * The port is the file at the path given to open: open answers a handle (0 and up) when that file
 * exists, else -1. The line is a loopback: bytes written come back to read, and a run puts the
 * peer's bytes on it too. As the native calls take them: the parity arrives as its char code
 * ('N', 'E' or 'O'; any other fails open), the read timeout in whole seconds, and isempty's second
 * argument is a flag, not a timeout (not used here); isempty answers the bytes waiting (0 = empty).
 * Public members a run uses:
 *   putOnLine(bytes) - bytes the UART peer sends, waiting for read
 *   reset()          - closes the port and empties the line
 */
package com.selderix.shadows;

import com.android.device.serial;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;

@Implements(serial.class)
public class ShadowSerial {
    private static final ArrayDeque<Byte> line = new ArrayDeque<>();
    private static int openHandle = -1;
    private static int lastHandle = -1;

    public static void putOnLine(byte[] bytes) {
        synchronized (line) {
            for (byte b : bytes) {
                line.add(b);
            }
            line.notifyAll();
        }
    }

    public static void reset() {
        synchronized (line) {
            line.clear();
            openHandle = -1;
        }
    }

    private static boolean isOpen(int fd) {
        return fd >= 0 && fd == openHandle;
    }

    @Implementation
    protected static int icbc_uartopen(String port, int baud, int flow, int databits, int stopbits, int parity) {
        if (!new File(port).exists() || "NEO".indexOf(parity) < 0) {
            return -1;
        }
        openHandle = ++lastHandle;
        return openHandle;
    }

    @Implementation
    protected static int icbc_uartclose(int fd) {
        if (!isOpen(fd)) {
            return -1;
        }
        openHandle = -1;
        return 0;
    }

    @Implementation
    protected static int icbc_uartflush_io(int fd) {
        synchronized (line) {
            if (!isOpen(fd)) {
                return -1;
            }
            line.clear();
            return 0;
        }
    }

    @Implementation
    protected static int icbc_uartread(int fd, byte[] buf, int len, int timeoutSeconds) {
        synchronized (line) {
            if (!isOpen(fd)) {
                return -1;
            }
            long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
            long left;
            while (line.isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    line.wait(left);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            int n = 0;
            while (n < len && !line.isEmpty()) {
                buf[n++] = line.poll();
            }
            return n;
        }
    }

    @Implementation
    protected static int icbc_uartwrite(int fd, byte[] buf, int len) {
        if (!isOpen(fd)) {
            return -1;
        }
        putOnLine(Arrays.copyOf(buf, len));
        return len;
    }

    @Implementation
    protected static int icbc_uartisempty(int fd, int flag) {
        synchronized (line) {
            return isOpen(fd) ? line.size() : -1;
        }
    }
}
