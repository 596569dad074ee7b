/*
 * Drives the MagCardReaderImpl singleton through a swipe, a bad record and a timeout, and collects
 * whatever its listener reports. Each test starts a search and then sets MagManager.swipe to the
 * raw record the reader will pick up. Callbacks arrive off the test thread, so the test waits on a
 * blocking queue. After every test, stopSearch must leave MagManager.opened false.
 */
package com.selderix.sdk.magcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.device.MagManager;
import android.os.Bundle;

import com.selderix.sdk.magcard.listener.MagCardListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MagCardReaderImplTest {

    /**
     * Holds one object per callback: the Bundle on success, or a text line for errors and
     * timeouts, so a single poll result can be compared directly.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final MagCardListener listener = new MagCardListener() {
        public void onSuccess(Bundle cardInfo) {
            events.add(cardInfo);
        }

        public void onError(int errorCode, String errorMsg) {
            events.add("error " + errorCode + " " + errorMsg);
        }

        public void onTimeout() {
            events.add("timeout");
        }
    };

    @Before
    public void noSwipe() {
        // Clears the record an earlier test left, so a new search does not find it straight away.
        MagManager.swipe = null;
    }

    @After
    public void stop() throws Exception {
        MagCardReaderImpl.getInstance().stopSearch();
        assertFalse(MagManager.opened);
    }

    private Object search(int timeoutSec, byte[] swipe) throws Exception {
        MagCardReaderImpl.getInstance().searchCard(timeoutSec, listener);
        // The record is set only after searchCard returns, so the reader must still be polling
        // when it appears; poll gives null if no callback comes within five seconds.
        MagManager.swipe = swipe;
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void swipeGivesTracksAndTrack2Fields() throws Exception {
        String t2 = "6222000011112222=25121010000";
        // Traced layout: byte 3 holds the track 2 length, 28, and its text starts at byte 4. Every
        // other byte stays zero, which yields an empty TRACK1.
        byte[] rec = new byte[5 + t2.length()];
        rec[3] = (byte) t2.length();
        System.arraycopy(t2.getBytes(), 0, rec, 4, t2.length());
        Bundle info = (Bundle) search(30, rec);
        assertEquals(t2, info.getString("TRACK2"));
        // PAN is the text before '=', and the next four digits, 2512, and the three after them,
        // 101, become EXPIRED_DATE and SERVICE_CODE.
        assertEquals("6222000011112222", info.getString("PAN"));
        assertEquals("2512", info.getString("EXPIRED_DATE"));
        assertEquals("101", info.getString("SERVICE_CODE"));
        assertEquals("", info.getString("TRACK1"));
    }

    @Test
    public void lengthPastTheBufferGivesError90() throws Exception {
        // Byte 1 claims a length of 0x90 while the record is only three bytes long, so the
        // listener gets code 90 with an empty message.
        assertEquals("error 90 ", search(30, new byte[]{0, (byte) 0x90, 0x31}));
    }

    @Test
    public void noSwipeTimesOut() throws Exception {
        MagCardReaderImpl.getInstance().searchCard(1, listener);
        // Moves the clock on by the full one-second limit, so the search expires without any
        // swipe.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals("timeout", events.poll(5, TimeUnit.SECONDS));
    }
}
