/*
 * Powers up, exchanges APDUs with, probes and powers down smart cards in slot 0 and PSAM slots 1
 * and 2 through IccManager readers. One static reader serves slot 0 and a second is shared by both
 * PSAM slots. powerUp first powers the slot down, then opens, detects and activates a fresh
 * reader, and powerDown closes the reader and sets it to null. The power-up flags record a
 * successful activation and gate exchangeApdu, so callers must run powerUp before exchangeApdu and
 * powerDown afterwards. isCardIn and isPSAMCardExists check for a card, opening short-lived
 * readers when the slot is not powered.
 */
package com.selderix.sdk.insertcard;

import android.device.IccManager;
import android.os.RemoteException;

import com.selderix.file.logfile;
import com.selderix.sdk.utils.Funs;
import com.selderix.sdk.utils.SystemProperties;

import java.util.Arrays;

public class InsertCardHandlerImpl {
    private static final String TAG = "UROVO_printLog===>" + InsertCardHandlerImpl.class.getSimpleName();
    /**
     * Slot, card type and voltage values passed to IccManager.open for slot 0; the PSAM slots pass
     * a literal 1 and 1 for the last two arguments instead.
     */
    public static final byte SLOT_IC = 0;

    public static final byte TYPE_IC = 1;
    public static final byte VOLT_3 = 1;
    /**
     * Created by getInstance on first use; the power-up flags and buffers below live on this
     * single instance.
     */
    public static InsertCardHandlerImpl insertCardHandler = null;

    /**
     * These flags gate exchangeApdu. They are set only after activate succeeds with a non-null
     * buffer, and powerDown clears them. PSAM_POWER_UP_SLOT is the PSAM slot the flag is for.
     */
    private boolean IS_PSAM_POWER_UP = false;
    private boolean IS_USER_POWER_UP = false;
    private byte PSAM_POWER_UP_SLOT = 0;

    /**
     * Static, so shared by every caller. powerDown sets a reader to null, powerUp puts an opened
     * one in its place, and getInstance fills a null one with an unopened IccManager.
     */
    private static IccManager mICReader = null;
    private static IccManager mPSAMRreader = null;
    /**
     * Reused by every exchange on any slot: apduTransmit writes into them, and each successful
     * exchange zeroes both afterwards.
     */
    byte[] dataout = new byte[512];
    byte[] sw = new byte[2];

    public static InsertCardHandlerImpl getInstance() {
        if (insertCardHandler == null) {
            insertCardHandler = new InsertCardHandlerImpl();
        }
        if (mICReader == null) {
            mICReader = new IccManager();
        }
        if (mPSAMRreader == null) {
            mPSAMRreader = new IccManager();
        }
        return insertCardHandler;
    }

    /**
     * powerup card slot
     *
     * @param cardSlot     0 - IC Card，1 - PSAM 1，2 - PSAM 2
     * @param responseData buffer for the ATR
     * @return > 0: length of the response data; otherwise an error code
     * @throws RemoteException
     */
    public int powerUp(byte cardSlot, byte[] responseData) throws RemoteException {
        logfile.printLog(TAG + "===powerUp: " + cardSlot);
        int iRet = -1;

        // Closes the slot's reader and clears its flag first. For slot 1 or 2 this closes the
        // shared PSAM reader even when it was open on the other PSAM slot, so at most one PSAM
        // slot is powered at a time.
        powerDown(cardSlot);
        if (SLOT_IC == cardSlot) {
            mICReader = new IccManager();
            iRet = mICReader.open(cardSlot, TYPE_IC, VOLT_3);
            logfile.printLog(TAG + "===open: " + iRet);
            // A nonzero result from open or detect is returned as it is, with the reader left open
            // and the flag still false.
            if (iRet != 0) {
                return iRet;
            }
            iRet = mICReader.detect();
            logfile.printLog(TAG + "===detect: " + iRet);
            if (iRet != 0) {
                return iRet;
            }
            iRet = mICReader.activate(responseData);
            logfile.printLog(TAG + "===powerUp, activate: " + iRet);
            // A positive activate result is the ATR length, and powerUp returns that length on
            // success.
            if (iRet > 0) {

                if (responseData == null) {
                    return iRet;
                }
                logfile.printLog("===atr: " + Funs.bytesToHexString(responseData));
                IS_USER_POWER_UP = true;
            } else {

                return iRet;
            }
        } else if (0x01 == cardSlot || 0x02 == cardSlot) {
            mPSAMRreader = new IccManager();
            String simConfig = getSIMConfig();
            logfile.printLog(TAG + "===simConfig: " + simConfig);
            iRet = mPSAMRreader.open(cardSlot, (byte) 1, (byte) 1);
            logfile.printLog(TAG + "===open: " + iRet);
            if (iRet != 0) {
                return iRet;
            }
            // The detect result here is only logged; success on a PSAM slot depends on activate
            // alone.
            iRet = mPSAMRreader.detect();
            logfile.printLog(TAG + "===detect: " + iRet);
            int retLen = mPSAMRreader.activate(responseData);
            logfile.printLog(TAG + "===activate: " + retLen);
            // A success also records which PSAM slot the shared reader now serves, which
            // exchangeApdu and isPSAMCardExists compare against.
            if (responseData == null || retLen <= 0) {

                return retLen;
            } else {
                IS_PSAM_POWER_UP = true;
                PSAM_POWER_UP_SLOT = cardSlot;
                logfile.printLog(TAG + "===atr: " + Funs.bytesToHexString(responseData));
            }
            return retLen;
        } else {
            // Any other slot returns the initial -1, because powerDown makes no change for it.
            logfile.printLog(TAG + "===powerUp error mode: " + cardSlot);
        }
        return iRet;
    }

    /**
     * exchangeApdu card slot
     *
     * @param cardSlot 0 - IC Card，1 - PSAM 1，2 - PSAM 2
     * @return response data, or null
     * @throws RemoteException
     */
    public byte[] exchangeApdu(byte cardSlot, byte[] apdu) throws RemoteException {

        // A null or empty APDU returns null before any slot check.
        if (apdu == null || apdu.length == 0) {
            logfile.printLog(TAG + "===exchangeApdu error apdu");
            return null;
        }

        logfile.printLog(TAG + "===cardSlot: " + cardSlot + ", apdu=" + Funs.bytesToHexString(apdu));

        if (cardSlot == SLOT_IC) {
            if (mICReader == null) {
                logfile.printLog(TAG + "===IC card is NULL");
                return null;
            }
            if (!IS_USER_POWER_UP) {

                logfile.printLog(TAG + "===mICReader is not power up");
                return null;
            }

            int ret = mICReader.apduTransmit(apdu, apdu.length, dataout, sw);

            logfile.printLog(TAG + "===exchangeApdu response ret: " + ret);

            // Fewer than 2 bytes back gives null; otherwise the first ret bytes of dataout are
            // copied, so ret 4 yields a 4-byte array.
            if (ret >= 2) {

                logfile.printLog(TAG + "===exchangeApdu sw: " + Funs.bytesToHexString(sw));

                byte[] response = new byte[ret];
                System.arraycopy(dataout, 0, response, 0, ret);
                logfile.printLog(TAG + "===exchangeApdu response: " + Funs.bytesToHexString(response));
                Arrays.fill(dataout, (byte) 0x00);
                Arrays.fill(sw, (byte) 0x00);
                return response;
            } else {
                return null;
            }
        } else if ((cardSlot == 0x01 || cardSlot == 0x02) && mPSAMRreader != null) {
            if (mPSAMRreader == null) {
                logfile.printLog(TAG + "===mPSAMRreader is NULL");
                return null;
            }
            // The request must name the same PSAM slot that was powered up; after powering slot 1,
            // a request for slot 2 returns null.
            if (!IS_PSAM_POWER_UP || cardSlot != PSAM_POWER_UP_SLOT) {

                logfile.printLog(TAG + "===PSAM is not power up");
                return null;
            }

            int ret = mPSAMRreader.apduTransmit(apdu, apdu.length, dataout, sw);

            logfile.printLog(TAG + "===exchangeApdu apduTransmit: " + ret);

            if (ret >= 2) {

                logfile.printLog(TAG + "===exchangeApdu sw: " + Funs.bytesToHexString(sw));

                byte[] response = new byte[ret];
                System.arraycopy(dataout, 0, response, 0, ret);

                logfile.printLog(TAG + "===exchangeApdu response: " + Funs.bytesToHexString(response));
                Arrays.fill(dataout, (byte) 0x00);
                Arrays.fill(sw, (byte) 0x00);
                return response;
            } else {
                return null;
            }
        } else {
            // Unknown slots, and PSAM slots while the shared reader is null, return null.
            return null;
        }
    }

    /**
     * Determine IC card slot card
     *
     * @return true:card in；false:card out
     * @throws RemoteException
     */
    public boolean isCardIn() throws RemoteException {
        logfile.printLog(TAG + "===isCardIn");
        int ret = -1;

        // If slot 0 is not powered up, a temporary reader is opened just for detect and closed
        // again; a reader that a failed powerUp left open is closed first. An already powered
        // reader is reused and left open.
        if (mICReader == null || !IS_USER_POWER_UP) {
            powerDown(SLOT_IC);
            mICReader = new IccManager();
            ret = mICReader.open(SLOT_IC, TYPE_IC, VOLT_3);
            logfile.printLog(TAG + "===open: " + ret);
        }

        ret = mICReader.detect();
        logfile.printLog(TAG + "===detect: " + ret);

        if (mICReader == null || !IS_USER_POWER_UP) {
            powerDown(SLOT_IC);
        }

        // The answer comes from detect alone, where 0 means a card is present; the result of open
        // is only logged and then overwritten.
        return (ret == 0) ? true : false;
    }

    /**
     * Determine PSAM card slot card
     *
     * @param cardSlot 1 - PSAM 1，2 - PSAM 2
     * @return true|false
     * @throws RemoteException
     */
    public boolean isPSAMCardExists(byte cardSlot) throws RemoteException {
        logfile.printLog(TAG + "===isPSAMCardExists, cardSlot: " + cardSlot);
        int ret = -1;

        if (0x01 != cardSlot && 0x02 != cardSlot) {
            return false;
        }

        // With no PSAM powered, the check runs a full powerUp into a 256-byte ATR buffer and then
        // powerDown, so it is true only when activate returned a positive length, and it leaves
        // the shared reader null and the flag false.
        if (mPSAMRreader == null || !IS_PSAM_POWER_UP) {
            byte[] atr = new byte[256];
            ret = powerUp(cardSlot, atr);
            powerDown(cardSlot);
            return (ret > 0) ? true : false;
        }

        // The shared reader is open on the other PSAM slot, so this one is detected on a reader of
        // its own, closed again.
        if (cardSlot != PSAM_POWER_UP_SLOT) {
            IccManager reader = new IccManager();
            reader.open(cardSlot, (byte) 1, (byte) 1);
            ret = reader.detect();
            reader.close();
            logfile.printLog(TAG + "===detect: " + ret);
            return (ret == 0) ? true : false;
        }

        // For the slot that is already powered, detect runs on the open shared reader, which stays
        // powered.
        ret = mPSAMRreader.detect();
        logfile.printLog(TAG + "===detect: " + ret);

        return (ret == 0) ? true : false;
    }

    /**
     * powerDown card slot
     *
     * @param cardSlot 0 - IC Card，1 - PSAM 1，2 - PSAM 2
     * @return true|false
     * @throws RemoteException
     */
    public boolean powerDown(byte cardSlot) throws RemoteException {
        logfile.printLog(TAG + "===powerDown, cardSlot: " + cardSlot);
        int ret = -1;

        // The result of deactivate is only logged; the return value reflects close alone, and the
        // reader is dropped and the flag cleared whatever close returned.
        if (cardSlot == SLOT_IC) {
            logfile.printLog(TAG + "===mICReader is NULL ");
            if (mICReader == null) {
                return false;
            }

            ret = mICReader.deactivate();
            logfile.printLog(TAG + "===deactivate: " + ret);
            ret = mICReader.close();
            logfile.printLog(TAG + "===close: " + ret);
            mICReader = null;
            IS_USER_POWER_UP = false;

            return (ret == 0) ? true : false;
        } else if (cardSlot == 0x01 || cardSlot == 0x02) {
            if (mPSAMRreader == null) {
                return false;
            }
            if (mPSAMRreader == null) {
                logfile.printLog(TAG + "===mPSAMRreader is NULL ");
                return false;
            }

            ret = mPSAMRreader.deactivate();
            logfile.printLog(TAG + "===deactivate: " + ret);
            ret = mPSAMRreader.close();
            logfile.printLog(TAG + "===close: " + ret);
            mPSAMRreader = null;
            IS_PSAM_POWER_UP = false;

            return (ret == 0) ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Acquisition system SIM card configuration
     *
     * @return the upper-case multi-SIM configuration
     */
    public String getSIMConfig() {
        // Reads the multi-SIM system property, which is empty when unset, and returns it
        // upper-cased; powerUp only logs it.
        String simConfig = SystemProperties.getSystemProperty("persist.radio.multisim.config", "").toUpperCase();
        logfile.printLog(TAG + "===getSIMConfig: " + simConfig);
        return simConfig;
    }
}
