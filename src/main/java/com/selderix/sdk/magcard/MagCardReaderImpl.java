/*
 * Reads magnetic-stripe cards on a dedicated handler thread and reports the result to a single
 * MagCardListener. searchCard stores the callback, creates the worker thread and its handler if
 * they are missing, and opens the reader. It then clears any pending timeout, posts a read request
 * and, for a positive timeout, schedules a delayed timeout message. The handler starts a polling
 * thread that waits for checkCard to return 0, reads all strip data into a shared buffer, parses
 * it into a Bundle of tracks, PAN, expiry and service code, and posts success or failure back. The
 * handler delivers that result, or onTimeout. stopSearch drops the callback, stops the worker and
 * closes the reader.
 */
package com.selderix.sdk.magcard;

import android.device.MagManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.selderix.file.logfile;
import com.selderix.sdk.magcard.listener.MagCardListener;

public class MagCardReaderImpl {
    /**
     * Singleton created on the first getInstance call and kept afterwards.
     */
    public static MagCardReaderImpl mMagCardReader = null;
    private final static String TAG = "UROVO_printLog===>" + MagCardReaderImpl.class.getSimpleName();
    /**
     * Read on the worker thread when a result is delivered; stopSearch clears it, so results that
     * arrive later reach no listener.
     */
    private MagCardListener mOnSearchMagCardListener;
    private MagManager MAGReader;
    /**
     * Created by WorkHandlerThread.startThread and nulled by stopSearch; the polling thread checks
     * it before posting.
     */
    private WorkHandler mWorkHandler;
    private WorkHandlerThread mWorkHandlerThread;


    public static MagCardReaderImpl getInstance() {
        if (null == MagCardReaderImpl.mMagCardReader) {
            MagCardReaderImpl.mMagCardReader = new MagCardReaderImpl();
        }
        return MagCardReaderImpl.mMagCardReader;
    }

    /**
     * The MagManager is created lazily on first use and kept; searchCard opens it and stopSearch
     * closes it.
     */
    private void enableCardReader(boolean onOff) {
        if (MAGReader == null) {
            MAGReader = new MagManager();
        }
        if (onOff) {
            MAGReader.open();
        } else {
            MAGReader.close();
        }
    }

    public void searchCard(int timeout, final MagCardListener callback) throws RemoteException {
        // Replaces any earlier callback, so a newer search takes over the result of a read that is
        // still running.
        mOnSearchMagCardListener = callback;
        // The worker thread and its handler are created once and kept until stopSearch;
        // startThread sets mWorkHandler, which the next lines dereference.
        if (mWorkHandlerThread == null) {
            mWorkHandlerThread = new WorkHandlerThread("MAG-CARD");
            mWorkHandlerThread.startThread();
        }
        enableCardReader(true);

        // Drops a timeout left over from an earlier search so it cannot end this one early.
        mWorkHandler.removeMessages(WorkHandler.MESSAGE_READ_TIMEOUT);
        mWorkHandler.sendMessage(Message.obtain(mWorkHandler, WorkHandler.MESSAGE_CARD_READ));

        logfile.printLog(TAG + "===searchCard timeout" + timeout);
        // The timeout is in seconds: 30 becomes 30000 ms, and zero or a negative value schedules
        // no timeout.
        if (timeout > 0) {
            mWorkHandler.sendEmptyMessageDelayed(WorkHandler.MESSAGE_READ_TIMEOUT, timeout * 1000);
        }
    }

    public void stopSearch() throws RemoteException {
        logfile.printLog(TAG + "===stopSearch");
        mOnSearchMagCardListener = null;
        if (mWorkHandlerThread != null) {

            if (mWorkHandler != null) {
                // Posted before quitting because quitSafely still delivers messages that are
                // already due, so STOP_WORK runs, while the delayed timeout message is dropped.
                mWorkHandler.sendMessage(Message.obtain(mWorkHandler, WorkHandler.MESSAGE_STOP_WORK));
            }

            mWorkHandlerThread.getLooper().quitSafely();
            try {
                // Pauses the calling thread to give the worker time to handle STOP_WORK before the
                // handler reference is cleared.
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // With mWorkHandler null, a polling thread that finishes late posts nothing, and the
            // next searchCard builds a new thread and handler.
            mWorkHandler = null;
            mWorkHandlerThread.interrupt();
            mWorkHandlerThread = null;
        }
        enableCardReader(false);
    }

    private class WorkHandlerThread extends HandlerThread {
        private Looper myLooper;

        /**
         * start() comes before getLooper() because getLooper blocks until the new thread has
         * prepared its looper, so myLooper is set when the constructor returns.
         */
        public WorkHandlerThread(String name) {
            super(name);
            this.start();
            myLooper = this.getLooper();
        }

        public void startThread() {
            // Assigns the outer class's handler field; searchCard calls this right after
            // construction.
            mWorkHandler = new WorkHandler(myLooper);
        }
    }

    private class WorkHandler extends Handler {
        public static final int MESSAGE_CARD_READ = 1;
        public static final int MESSAGE_STOP_WORK = 2;
        public static final int MESSAGE_MSRCARD_DATA_OK = 3;
        public static final int MESSAGE_MSRCARD_DATA_FAIL = 4;
        public static final int MESSAGE_SHOW_READ_CARD = 5;
        public static final int MESSAGE_READ_TIMEOUT = 6;
        /**
         * Lock that guards replacing, starting and interrupting CardNotify.
         */
        private final Object cardReadEvent = new Object();
        /**
         * Run flag of the polling loop: written on the handler thread and read on the polling
         * thread, hence volatile.
         */
        private volatile boolean cardReadNotified = false;
        private CardNotifyThread CardNotify = new CardNotifyThread();
        /**
         * Filled by getAllStripInfo and parsed in place; every polling thread this handler starts
         * shares it.
         */
        byte[] stripInfo = new byte[1024];

        public WorkHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            logfile.printLog(TAG + "===handleMessage Sub Thread ID------------>" + Thread.currentThread().getId() + "--msg----------->" + msg.what);
            switch (msg.what) {
                // Each ending case clears the run flag and drops the polling thread. The interrupt
                // alone does not end its loop; the cleared flag does, at the loop's next check.
                case MESSAGE_STOP_WORK:
                    if (mWorkHandler != null) {
                        mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
                    }
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    break;
                // Delivered only when no result cancelled it first; the pending read is abandoned
                // and the listener gets onTimeout.
                case MESSAGE_READ_TIMEOUT:
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    if (mOnSearchMagCardListener != null) {
                        try {
                            mOnSearchMagCardListener.onTimeout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MESSAGE_MSRCARD_DATA_OK:
                    if (mWorkHandler != null) {
                        mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
                    }
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    // The Bundle built by parseStripInfo on the polling thread.
                    Bundle cardInfo = (Bundle) msg.obj;
                    if (mOnSearchMagCardListener != null) {
                        try {
                            mOnSearchMagCardListener.onSuccess(cardInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MESSAGE_CARD_READ:
                    cardFeedback();
                    break;

                case MESSAGE_MSRCARD_DATA_FAIL:
                    if (mWorkHandler != null) {
                        mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
                    }
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    if (mOnSearchMagCardListener != null) {
                        try {
                            // Sent when a read gave no data or the data failed to parse; the
                            // listener gets 90 and an empty message.
                            mOnSearchMagCardListener.onError(90, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

            }
        }

        private class CardNotifyThread extends Thread {
            @Override
            public void run() {
                int ret = 0;
                while (cardReadNotified) {
                    ret = MAGReader.checkCard();
                    // A nonzero result means no card yet, so polling repeats until a swipe arrives
                    // or the flag is cleared.
                    if (ret != 0) {
                        continue;
                    }
                    int allLen = MAGReader.getAllStripInfo(stripInfo);
                    Bundle cardInfo = null;
                    if (allLen > 0) {

                        logfile.printLog(TAG + "===stripInfo length: " + allLen);
                        cardInfo = parseStripInfo();
                    }
                    if (cardInfo != null) {

                        logfile.printLog(TAG + "===onCardSwiped");
                        // Either outcome ends the loop after a single read; polling resumes only
                        // after another MESSAGE_CARD_READ.
                        cardReadNotified = false;
                        if (mWorkHandler != null) {
                            // Posts to the handler that owns this thread; the mWorkHandler check
                            // only suppresses posting after stopSearch.
                            Message msg = WorkHandler.this.obtainMessage(MESSAGE_MSRCARD_DATA_OK);
                            msg.obj = cardInfo;
                            WorkHandler.this.sendMessage(msg);
                        }
                    } else {
                        cardReadNotified = false;
                        if (mWorkHandler != null) {
                            WorkHandler.this.sendEmptyMessage(MESSAGE_MSRCARD_DATA_FAIL);
                        }
                    }
                }
            }

            /**
             * True when len bytes starting at offset lie inside stripInfo. A negative len fails
             * it, which is what a length byte of 0x80 or above becomes as a signed Java byte.
             */
            private boolean fits(int offset, int len) {
                return offset >= 0 && len >= 0 && len <= stripInfo.length - offset;
            }

            private Bundle parseStripInfo() {
                // each track entry is one leading byte, a length byte and the track data
                int j = 1;
                Bundle cardInfo = new Bundle();
                cardInfo.putString("TRACK1", "");
                cardInfo.putString("TRACK2", "");
                cardInfo.putString("TRACK3", "");
                cardInfo.putString("PAN", "");
                cardInfo.putString("EXPIRED_DATE", "");
                cardInfo.putString("SERVICE_CODE", "");
                // Byte 0 is skipped, so index 1 holds track 1's length and its data starts at
                // index 2.
                int len = stripInfo[j++];
                if (!fits(j, len)) {
                    return null;
                }
                if (len != 0) {
                    cardInfo.putString("TRACK1", new String(stripInfo, j, len));
                }
                // Skips the data and the next entry's leading byte: with length 3 at index 1, data
                // spans indexes 2 to 4 and j becomes 6, the track 2 length byte.
                j = j + len + 1;
                if (!fits(j, 1)) {
                    return null;
                }
                len = stripInfo[j++];
                if (!fits(j, len)) {
                    return null;
                }
                String track2 = "";
                if (len != 0) {
                    track2 = new String(stripInfo, j, len);
                }
                // TRACK2 is stored trimmed, but PAN and the dates below are cut from the untrimmed
                // text.
                cardInfo.putString("TRACK2", track2.trim());
                j = j + len + 1;
                // With no track 2 data, the next entry is read straight in as track 3.
                if (TextUtils.isEmpty(track2)) {
                    if (!fits(j, 1)) {
                        return null;
                    }
                    len = stripInfo[j++];
                    if (!fits(j, len)) {
                        return null;
                    }

                    if (len != 0) {
                        cardInfo.putString("TRACK3", new String(stripInfo, j, len).trim());
                    }
                } else {
                    // Example: for "123=45678", location is 3, so PAN is "123". The length 9
                    // reaches 8, so EXPIRED_DATE is "4567". The length 9 is below 11, so
                    // SERVICE_CODE stays empty. Without '=', all three stay empty.
                    int location = track2.indexOf("=");
                    if (location != -1) {
                        cardInfo.putString("PAN", track2.substring(0, location));
                        String validDateAndservice = track2.substring(location + 1);
                        // Empty when '=' is the last character.
                        if (TextUtils.isEmpty(validDateAndservice)) {
                            cardInfo.putString("EXPIRED_DATE", "");
                            cardInfo.putString("SERVICE_CODE", "");
                        } else {
                            if (track2.length() < (location + 5)) {
                                cardInfo.putString("EXPIRED_DATE", "");
                                cardInfo.putString("SERVICE_CODE", "");
                            } else {
                                cardInfo.putString("EXPIRED_DATE", track2.substring(location + 1, location + 5));
                                if (track2.length() < (location + 8)) {
                                    cardInfo.putString("SERVICE_CODE", "");
                                } else {

                                    cardInfo.putString("SERVICE_CODE", track2.substring(location + 5, location + 8));
                                }
                            }
                        }
                    }
                    // Track 3 is read the same way in both branches: a bounds check, then its
                    // length byte, then its data.
                    if (!fits(j, 1)) {
                        return null;
                    }
                    len = stripInfo[j++];
                    if (!fits(j, len)) {
                        return null;
                    }
                    if (len != 0) {
                        cardInfo.putString("TRACK3", new String(stripInfo, j, len).trim());
                    }
                }
                return cardInfo;
            }
        }

        private void cardFeedback() {
            synchronized (cardReadEvent) {
                // A null CardNotify means a previous read ended or was stopped, so a fresh thread
                // is made for this read.
                if (CardNotify == null) {
                    CardNotify = new CardNotifyThread();
                } else if ((cardReadNotified) || (CardNotify.isAlive())) {
                    logfile.printLog(TAG + "===CardNotify is working " + cardReadNotified);
                    return;
                }
                if (CardNotify != null) {
                    cardReadNotified = true;
                    CardNotify.start();
                }
            }
        }

    }
}
