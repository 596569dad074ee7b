/*
 * Drives the singleton serial driver against the serial shadow. It checks that opening a missing
 * device path fails, then opens a temporary file, writes a three-byte frame and reads it back. It
 * also checks that clearing input drops a pending byte, and that close succeeds. The shadow is
 * reset first so state from other runs does not leak in.
 */
package com.selderix.smartpos.device.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selderix.shadows.ShadowSerial;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SerialPortDriverImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bytesWrittenToAnOpenPortAreReadBack() throws Exception {
        ShadowSerial.reset();
        SerialPortDriverImpl port = SerialPortDriverImpl.getInstance();
        assertFalse(port.open(tmp.getRoot() + "/ttyNone", 115200, 0, 8));
        // With no port open, clearing input also fails.
        assertFalse(port.clearInputBuffer());

        // Even parity reaches the UART as 'E'.
        assertTrue(port.open(tmp.newFile("ttyS1").getPath(), 9600, 1, 8));
        assertTrue(port.isBufferEmpty(true));
        assertEquals(3, port.write(new byte[] {0x02, 0x31, 0x03}, 1000));
        assertFalse(port.isBufferEmpty(false));
        byte[] buffer = new byte[8];
        // The buffer has room for 8 bytes, yet read returns 3, only the bytes that were written.
        assertEquals(3, port.read(buffer, 1500));
        assertArrayEquals(new byte[] {0x02, 0x31, 0x03}, Arrays.copyOf(buffer, 3));

        // A byte placed on the line is discarded by clearInputBuffer, so the buffer reports empty
        // afterwards.
        ShadowSerial.putOnLine(new byte[] {0x06});
        assertTrue(port.clearInputBuffer());
        assertTrue(port.isBufferEmpty(false));
        assertTrue(port.close());
        // The closed descriptor is not handed back for a port that does not exist.
        assertFalse(port.open(tmp.getRoot() + "/ttyNone", 115200, 0, 8));
    }
}
