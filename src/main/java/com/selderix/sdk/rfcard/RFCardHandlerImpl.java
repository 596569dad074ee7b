/*
 * Drives a contactless card reader through a PiccManager held by a lazily created singleton,
 * offering activation, APDU exchange, block and value operations on the card, and a background
 * card search. searchCard opens the reader, builds a HandlerThread with its WorkHandler and posts
 * a read message. The handler starts a polling thread that repeats request and antisel until a
 * card answers, stores a CardInfo in the shared field and posts the card type and uid back to the
 * handler, which calls the registered listener. authBlock needs that stored CardInfo, so a search
 * must have found a card first. stopSearch drops the listener, ends polling, quits the looper and
 * closes the reader.
 */
package com.selderix.sdk.rfcard;

import android.device.PiccManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.selderix.file.logfile;
import com.selderix.sdk.rfcard.listener.RFSearchListener;
import com.selderix.sdk.rfcard.utils.Constant;
import com.selderix.sdk.rfcard.utils.RFCardType;
import com.selderix.sdk.utils.Funs;

import java.util.Arrays;

public class RFCardHandlerImpl {

    private static final String TAG = "SELDERIX_" + "printLog===>" + RFCardHandlerImpl.class.getSimpleName();
    private RFSearchListener mOnPassListener;
    private WorkHandlerThread mWorkHandlerThread;
    private WorkHandler mWorkHandler;
    /**
     * Static, so every caller of getInstance shares one reader object; it is created by
     * getInstance or enableCardReader when still null.
     */
    private static PiccManager RFReader;
    /**
     * Scratch buffers owned by the instance and reused by every exchangeApdu call: up to 256
     * response bytes plus the two status-word bytes.
     */
    byte[] dataout = new byte[256];
    byte[] sw = new byte[2];
    public static RFCardHandlerImpl reRfCardHandler = null;
    // info of the last card found by the search thread
    private CardInfo cardInfo;

    /**
     * The null check is not synchronized, so the singleton is only created once if the first calls
     * do not race. The reader is re-created here if it is still null.
     */
    public static RFCardHandlerImpl getInstance() {
        if (null == reRfCardHandler) {
            reRfCardHandler = new RFCardHandlerImpl();
        }
        if (RFReader == null)
            RFReader = new PiccManager();
        return reRfCardHandler;
    }

    /**
     * Creates the reader if needed, then opens or closes it. searchCard opens it and stopSearch
     * closes it.
     */
    private void enableCardReader(boolean enable) {
        if (RFReader == null)
            RFReader = new PiccManager();
        if (enable) {
            RFReader.open();
        } else {
            RFReader.close();
        }
    }

    //save current card info
    class CardInfo {
        public byte SAK;
        public byte ATQA0;
        public byte ATQA1;
        /**
         * Sized to the length antisel returned, so it is empty when antisel reported an error.
         */
        public byte[] uid;
        public byte[] art;
    }


    /**
     * Only the four listed driver names are accepted; any other name, or a null name, returns -1
     * before the reader is touched.
     */
    public int activate(String driver, byte[] responseData) throws RemoteException {
        logfile.printLog(TAG + "===activate: driver=" + driver);
        if (null == driver || !(Constant.CardDriver.CPU.equals(driver) || Constant.CardDriver.PRO.equals(driver) || Constant.CardDriver.S50.equals(driver) || Constant.CardDriver.S70.equals(driver))) {
            logfile.printLog(TAG + "===activate error driver: " + driver);
            return -1;
        }

        if (null == responseData) {
            logfile.printLog(TAG + "===activate error responseData ");
            return -1;
        }

        if (null != RFReader) {
            byte[] responsetemp = new byte[128];
            // The reader writes into a 128-byte temporary. Only min(ret, responseData.length)
            // bytes are copied, so a short caller buffer is filled without overflow. For example,
            // ret 20 with a 16-byte buffer copies 16 bytes and still returns 20.
            int ret = RFReader.activateEx(responsetemp);
            if (ret > 0) {
                // When ret is zero or negative nothing is copied, and the caller's buffer keeps
                // its old contents although ret is still returned.
                System.arraycopy(responsetemp, 0, responseData, 0, Math.min(ret, responseData.length));
            }
            logfile.printLog(TAG + "===activate  ret = " + ret + ", " + Funs.bytesToHexString(responseData));
            return ret;
        } else {
            return -1;
        }
    }

    public byte[] exchangeApdu(byte[] apdu) throws RemoteException {
        logfile.printLog(TAG + "===exchangeApdu, apdu=" + Funs.bytesToHexString(apdu));
        if (null == apdu || 0 == apdu.length) {
            logfile.printLog(TAG + "===exchangeApdu error apdu ");
            return null;
        }

        if (null != RFReader) {
            // Writes response data into dataout and the status word into sw; ret is the number of
            // data bytes.
            int ret = RFReader.apduTransmit(apdu, apdu.length, dataout, sw);
            logfile.printLog(TAG + "===exchangeApdu ret: " + ret);
            if (ret >= 0) {
                logfile.printLog(TAG + "===exchangeApdu sw: " + Funs.bytesToHexString(sw));
                // Appends the two status bytes after the data. For example, ret 3 gives a 5-byte
                // array with the data at indexes 0 to 2 and the status word at 3 and 4.
                byte[] response = new byte[ret + 2];
                System.arraycopy(dataout, 0, response, 0, ret);
                System.arraycopy(sw, 0, response, ret, 2);
                logfile.printLog(TAG + "===exchangeApdu response: " + Funs.bytesToHexString(response));
                // Zeroing the shared buffers keeps one exchange's data from showing up in the next
                // response. This only happens on success; a negative ret returns null and leaves
                // both buffers as they are.
                Arrays.fill(dataout, (byte) 0);
                Arrays.fill(sw, (byte) 0);
                return response;
            }
        }
        return null;
    }


    /**
     * Activates the card again the way activate does, but returns the response trimmed to ret
     * bytes. A negative ret gives an empty array, as does a missing reader.
     */
    public byte[] cardReset() throws RemoteException {
        if (null != RFReader) {
            byte[] responsetemp = new byte[128];
            int ret = RFReader.activateEx(responsetemp);
            byte[] responseData = new byte[Math.max(ret, 0)];
            System.arraycopy(responsetemp, 0, responseData, 0, responseData.length);
            logfile.printLog(TAG + "===cardReset  ret = " + ret + " " + Funs.bytesToHexString(responseData));
            return responseData;
        } else {
            return new byte[0];
        }
    }

    public void halt() throws RemoteException {
        if (null != RFReader) {
            // Deactivates the card and then closes the reader, so a new searchCard, which reopens
            // it, is needed before further card operations.
            RFReader.deactivate((byte) 1);
            RFReader.close();
        }
    }

    public int authBlock(int blockNo, int keyType, byte[] key) throws RemoteException {
        logfile.printLog(TAG + "===authBlock: blockNo=" + blockNo + ", keyType=" + keyType + "，key=" + Funs.bytesToHexString(key));
        if (blockNo < 0 || blockNo > 255) {
            logfile.printLog(TAG + "===authBlock error blockNo: " + blockNo);
            return -1;
        }
        // Only KEY_A and KEY_B are accepted. Other values return -1 before the card check.
        if (Constant.KeyType.KEY_A != keyType && Constant.KeyType.KEY_B != keyType) {
            logfile.printLog(TAG + "===authBlock error keyType: " + keyType);
            return -1;
        }

        if (null == cardInfo) {
            logfile.printLog(TAG + "===authBlock no check card ");
            return -1;
        }

        if (null != RFReader) {
            // Authenticates with the uid from the last search, passing the key and uid lengths
            // along with their bytes.
            int ret = RFReader.m1_keyAuth(keyType, blockNo, key.length, key, cardInfo.uid.length, cardInfo.uid);
            logfile.printLog(TAG + "===authBlock ret: " + ret);
            return ret;
        } else {
            return -1;
        }
    }


    public int readBlock(int blkNo, byte[] blkValue) throws RemoteException {
        logfile.printLog(TAG + "===readBlock: blkNo=" + blkNo + ", blkValue=" + Funs.bytesToHexString(blkValue));
        if (blkNo < 0 || blkNo > 255) {
            logfile.printLog(TAG + "===readBlock error blockNo: " + blkNo);
            return -1;
        }

        if (null == blkValue || 0 == blkValue.length) {
            logfile.printLog(TAG + "===readBlock error blkValue: " + blkNo);
            return -1;
        }

        if (null != RFReader) {
            // The driver's result is returned unchanged, so its success and error values reach the
            // caller as they are.
            int ret = RFReader.m1_readBlock(blkNo, blkValue);
            logfile.printLog(TAG + "===readBlock------------ret =>" + ret);
            return ret;
        } else {
            return -1;
        }
    }

    public int writeBlock(int blkNo, byte[] blkValue) throws RemoteException {
        logfile.printLog(TAG + "===writeBlock: blkNo=" + blkNo + ", blkValue=" + Funs.bytesToHexString(blkValue));
        if (blkNo < 0 || blkNo > 255) {
            logfile.printLog(TAG + "===writeBlock error blockNo: " + blkNo);
            return -1;
        }

        if (null == blkValue || 0 == blkValue.length) {
            logfile.printLog(TAG + "===writeBlock error blkValue: " + blkNo);
            return -1;
        }

        if (null != RFReader) {
            int ret = RFReader.m1_writeBlock(blkNo, blkValue.length, blkValue);
            logfile.printLog(TAG + "===m1_writeBlock------------ret =>" + ret);
            // Every non-negative driver result becomes 0, so callers see 0 for success and the
            // driver's negative code for failure.
            return ret < 0 ? ret : 0;
        } else {
            return -1;
        }
    }


    public int m1_amount_init(int blockNo, int value) throws RemoteException {
        logfile.printLog(TAG + "===m1_amount_init: blockNo=" + blockNo + "，value=" + value);
        if (blockNo < 0 || blockNo > 255) {
            logfile.printLog(TAG + "===blockNo error blockNo: " + blockNo);
            return -1;
        }

        // Negative start values are rejected here; zero is allowed.
        if (value < 0) {
            logfile.printLog(TAG + "===blockNo error value: " + value);
            return -1;
        }

        if (null != RFReader) {
            int ret = RFReader.m1_init(blockNo, value);
            logfile.printLog(TAG + "===m1_init  ------------ret =>" + ret);
            return ret;
        } else {
            return -1;
        }
    }


    public int m1_amount_read(int blockNo) throws RemoteException {
        logfile.printLog(TAG + "===m1_amount_read: blockNo=" + blockNo);
        if (blockNo < 0 || blockNo > 255) {
            logfile.printLog(TAG + "===blockNo error blockNo: " + blockNo);
            return -1;
        }

        if (null != RFReader) {
            // The driver's return value is passed through unchanged as the result.
            int ret = RFReader.m1_amount(blockNo);
            logfile.printLog(TAG + "===m1_amount  ------------ret: " + ret);
            return ret;
        } else {
            return -1;
        }
    }

    public int m1_amount_restore(int blockNo) throws RemoteException {
        logfile.printLog(TAG + "===m1_amount_restore: blockNo=" + blockNo);
        if (blockNo < 0 || blockNo > 255) {
            logfile.printLog(TAG + "===blockNo error blockNo: " + blockNo);
            return -1;
        }

        if (null != RFReader) {
            // Passes the block number straight to the driver and returns its result; the only
            // check made here is the 0 to 255 range.
            int ret = RFReader.m1_restore(blockNo);
            logfile.printLog(TAG + "===m1_restore  ------------ret: " + ret);
            return ret;
        } else {
            return -1;
        }
    }

    public int m1_amount_transfer(int blockNo) throws RemoteException {
        logfile.printLog(TAG + "===m1_amount_transfer: blockNo=" + blockNo);
        if (blockNo < 0 || blockNo > 255) {
            logfile.printLog(TAG + "===blockNo error blockNo: " + blockNo);
            return -1;
        }

        if (null != RFReader) {
            // Passes the block number straight to the driver and returns its result, after the
            // same range check as restore.
            int ret = RFReader.m1_transfer(blockNo);
            logfile.printLog(TAG + "===m1_increment  ------------ret: " + ret);
            return ret;
        } else {
            return -1;
        }
    }

    public int increaseValue(int blockNo, int value) throws RemoteException {
        logfile.printLog(TAG + "===increaseValue: blockNo=" + blockNo + ", value=" + value);
        if (blockNo < 0 || blockNo > 255) {
            logfile.printLog(TAG + "===blockNo error blockNo: " + blockNo);
            return -1;
        }

        // Only a negative amount is rejected, so an increment of 0 reaches the driver.
        if (value < 0) {
            logfile.printLog(TAG + "===blockNo error value: " + value);
            return -1;
        }

        if (null != RFReader) {
            int ret = RFReader.m1_increment(blockNo, value);
            logfile.printLog(TAG + "===m1_increment  ------------ret: " + ret);
            return ret;
        } else {
            return -1;
        }
    }


    public int decreaseValue(int blockNo, int value) throws RemoteException {
        logfile.printLog(TAG + "===decreaseValue: blockNo=" + blockNo + ", value=" + value);
        if (blockNo < 0 || blockNo > 255) {
            logfile.printLog(TAG + "===authBlock error blockNo: " + blockNo);
            return -1;
        }

        // Only a negative amount is rejected, as in increaseValue.
        if (0 > value) {
            logfile.printLog(TAG + "===authBlock error value: " + value);
            return -1;
        }

        if (null != RFReader) {
            int ret = RFReader.m1_decrement(blockNo, value);
            logfile.printLog(TAG + "===decreaseValue, ret: " + ret);
            return ret;
        } else {
            return -1;
        }
    }


    public boolean isExist() throws RemoteException {
        logfile.printLog(TAG + ": isExist");
        if (null != RFReader) {
            byte[] cardType = new byte[32];
            byte[] Atq = new byte[32];
            // Sends a single request with throwaway buffers. It does not run antisel and does not
            // update cardInfo, so it only reports whether a card answers now.
            int ret = RFReader.request(cardType, Atq);
            logfile.printLog(TAG + "===request:" + ret);
            return ret > 0;
        } else {
            return false;
        }
    }


    public void stopSearch() throws RemoteException {
        logfile.printLog(TAG + "===stopSearch");
        // Clearing the listener first means a card result already queued on the handler is dropped
        // instead of delivered after the stop.
        mOnPassListener = null;
        if (null != mWorkHandlerThread) {
            logfile.printLog(TAG + "===stopSearch release");
            if (mWorkHandler != null) {
                // STOP_WORK clears the polling flag and interrupts the polling thread on the
                // handler thread.
                mWorkHandler.sendMessage(Message.obtain(mWorkHandler, WorkHandler.MESSAGE_STOP_WORK));
            }
            // quitSafely still runs messages that are already due, so STOP_WORK, queued just
            // before, is handled before the loop ends; the 100 ms sleep gives it time to run.
            mWorkHandlerThread.getLooper().quitSafely();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Nulling the handler also stops a polling thread that finds a card later from posting
            // its result, because it checks mWorkHandler first.
            mWorkHandler = null;
            mWorkHandlerThread.interrupt();
            mWorkHandlerThread = null;
            logfile.printLog(TAG + "===stopSearch release end");
        }
        // The reader is closed even when no search was running.
        enableCardReader(false);
    }


    public void searchCard(RFSearchListener callback) throws RemoteException {
        logfile.printLog(TAG + "===searchCard");
        mOnPassListener = callback;
        // The worker thread and handler are created once and reused by later searches until
        // stopSearch discards them.
        if (null == mWorkHandlerThread) {
            logfile.printLog(TAG + ": searchCard mWorkHandlerThread");
            mWorkHandlerThread = new WorkHandlerThread("RFCARD");
            mWorkHandlerThread.startThread();
        }
        enableCardReader(true);
        // Drops any pending timeout before the new read request, so an earlier timeout cannot end
        // this search.
        mWorkHandler.removeMessages(WorkHandler.MESSAGE_READ_TIMEOUT);
        mWorkHandler.sendMessage(Message.obtain(mWorkHandler, WorkHandler.MESSAGE_CARD_READ));
    }


    private class WorkHandlerThread extends HandlerThread {
        private Looper myLooper;

        /**
         * start() runs the thread and getLooper() waits until its looper exists, so myLooper is
         * ready when the constructor returns.
         */
        public WorkHandlerThread(String name) {
            super(name);
            start();
            myLooper = getLooper();
        }

        /**
         * Builds the handler on the worker looper and stores it in the outer field. searchCard
         * calls this right after the constructor and uses mWorkHandler at once.
         */
        public void startThread() {
            mWorkHandler = new WorkHandler(myLooper);
        }
    }

    private class WorkHandler extends Handler {

        public static final int MESSAGE_CARD_READ = 1;
        public static final int MESSAGE_STOP_WORK = 2;
        public static final int MESSAGE_MSRCARD_DATA_OK = 3;
        public static final int MESSAGE_READ_RFCARD = 4;
        public static final int MESSAGE_STOP_RFCARD = 5;
        public static final int MESSAGE_READ_TIMEOUT = 6;
        public static final int MESSAGE_RFREAD_TIMEOUT = 7;
        public static final int MESSAGE_READ_ERROR = 8;
        /**
         * The lock guards CardNotify. The volatile flag is both the polling thread's loop
         * condition and the sign that a search is running.
         */
        private final Object cardReadEvent = new Object();
        private volatile boolean cardReadNotified = false;
        /**
         * Created but not started; the first cardFeedback starts this instance.
         */
        private CardNotifyThread CardNotify = new CardNotifyThread();


        /**
         * Buffers reused by every poll; sn receives the uid and sak its single byte.
         */
        byte[] atrBcd = new byte[128];
        byte[] cardType = new byte[32];
        byte[] Atq = new byte[32];
        byte[] sak = {1};
        byte[] sn = new byte[32];


        public WorkHandler(Looper loop) {
            super(loop);
        }


        // polls the reader until a card is found, then posts its type and uid
        private class CardNotifyThread extends Thread {
            public void run() {
                int ret = 0;
                // Loops until the flag is cleared, either here when a card answers or by the
                // handler on stop, timeout or result.
                while (cardReadNotified) {
                    ret = RFReader.request(cardType, Atq);
                    logfile.printLog(TAG + "===request:" + ret);
                    if (ret > 0) {
                        // Clearing the flag before anything else makes this the last iteration, so
                        // one search reports at most one card.
                        cardReadNotified = false;
                        int snLen = RFReader.antisel(sn, sak);
                        if (snLen < 0) {
                            snLen = 0;
                        }
                        cardInfo = new CardInfo();
                        cardInfo.SAK = sak[0];
                        cardInfo.ATQA0 = Atq[0];
                        cardInfo.ATQA1 = Atq[1];
                        cardInfo.uid = new byte[snLen];
                        System.arraycopy(sn, 0, cardInfo.uid, 0, snLen);
                        // The card type comes from SAK, both ATQA bytes and the first byte request
                        // returned.
                        int pCardType = RFCardType.getCardType(cardInfo.SAK, cardInfo.ATQA0, cardInfo.ATQA1, cardType[0]);
                        logfile.printLog(TAG + "===CardNotifyThread()->pCardType " + pCardType);
                        if (mWorkHandler != null) {
                            // The result goes back through the handler, so the listener is called
                            // on the worker thread and not on this polling thread.
                            Message msg = WorkHandler.this.obtainMessage(WorkHandler.MESSAGE_MSRCARD_DATA_OK);
                            msg.arg1 = pCardType;
                            msg.obj = cardInfo.uid;
                            WorkHandler.this.sendMessage(msg);
                        }
                    }
                }
            }
        }


        public void handleMessage(Message msg) {

            logfile.printLog(TAG + "===handleMessage Sub Thread ID------------>" + Thread.currentThread().getId()
                    + " pid " + Binder.getCallingPid() + " Uid " + Binder.getCallingUid()
                    + "--msg----------->" + msg.what);
            switch (msg.what) {
                case MESSAGE_CARD_READ:
                    cardFeedback();
                    break;
                // A card was found: stop polling and drop the thread object so the next
                // cardFeedback creates a new one, since a finished Thread cannot be started again.
                case MESSAGE_MSRCARD_DATA_OK: {//Search RF callback
                    mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    int type = msg.arg1;
                    byte[] uidBuff = (byte[]) msg.obj;
                    if (null != mOnPassListener) {
                        try {
                            // Listener exceptions are caught so a failing callback does not stop
                            // the worker looper.
                            mOnPassListener.onCardPass(type, uidBuff);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                // Same teardown as a found card, but the listener is not called.
                case MESSAGE_STOP_WORK: {
                    if (null != mWorkHandler) {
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
                }
                case MESSAGE_READ_TIMEOUT: {
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }


        /**
         * Starts polling unless a search is already running. On the first call the pre-built
         * thread is neither alive nor flagged, so it is started. A second call while polling sees
         * the flag set and returns. After a result cleared CardNotify, a new thread is built and
         * started.
         */
        private void cardFeedback() {
            synchronized (cardReadEvent) {
                if (CardNotify == null) {
                    CardNotify = new CardNotifyThread();
                } else if (cardReadNotified || CardNotify.isAlive()) {
                    logfile.printLog(TAG + "===CardNotify is working " + cardReadNotified);
                    return;
                }
                if (CardNotify != null) {
                    // The flag must be set before start(); run() checks it first and would
                    // otherwise end at once.
                    cardReadNotified = true;
                    CardNotify.start();
                }
                return;
            }
        }


    }

}
