/*
 * Runs EMV card transactions on the terminal by driving the native UROPElibJni kernel, plus
 * PayPassApiJni or MirApiJni for some contactless reads, and reports each stage to an EmvListener.
 * A transaction is a chain of hand-offs. checkCard detects the card, startEmv builds the candidate
 * list, selectApplication reads records, StartCardAuth runs card authentication and cardholder
 * verification, emv_proc_afterEnterPin runs risk and action analysis, and sendOnlineProcessResult
 * completes an online transaction. Between stages the class calls the listener and waits for the
 * host to call the matching send*, select* or set* method. State passes through fields, several of
 * them static: g_iret (a cancel and waiting flag polled by the detection loops), isQpboc,
 * g_CardInterfaceType, the amounts, and the CVM and PIN type of the current step. Helpers encode
 * AIDs, CAPKs and terminal settings as TLV for the native tables, and calcMac builds MACs from DES
 * operations done by SEManager.
 */
package com.selderix.i9000s.api.emv;

import android.app.Activity;
import android.content.Context;
import android.device.MagManager;
import android.device.SEManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jniexport.UROPElibJni;
import com.selderix.mirApi.MirApiJni;
import com.selderix.paypassApi.PayPassApiJni;
import com.selderix.sdk.pinpad.PinPadProviderImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Per-transaction values such as amounts and CVM type are instance fields, but the flags g_iret,
 * isQpboc, g_CardInterfaceType and isRuningCheckCard are static, so every EmvApi object in the
 * process shares one transaction state.
 */
public class EmvApi {
    /**
     * Transaction type byte handed to initTrans. startEmv and setAmount parse it from the first
     * two characters of transactionType as hex, so "20" gives 0x20. A missing key gives 0.
     */
    public byte T9C = 0;
    /**
     * Amount given to initTrans or SetAmt. startEmv forces it to 0 when isEnterAmtAfterReadRecord
     * is set, and setAmountEx supplies the real value later.
     */
    public long TransAmount = 0;
    /**
     * Cashback amount, filled and zeroed under the same rules as TransAmount.
     */
    public long backamt;
    /**
     * When true, selectApplication asks the listener for the amount (onRequestSetAmount) instead
     * of a card-number confirmation. The setAmountEx overloads only act while it is true.
     */
    public static volatile boolean isEnterAmtAfterReadRecord = false;
    /**
     * Currency code in packed form. Only the first two bytes are written, from the four characters
     * "0" plus the three-character code, so "978" is packed from "0978".
     */
    public byte[] TransCurrCode = new byte[6];
    /**
     * Multipurpose shared flag. Value 1 cancels the polling loops and marks that the class is
     * waiting for a listener reply. 0 resumes a flow. selectApplication also stores the raw AppSel
     * result here, so any nonzero value counts as set.
     */
    public static volatile int g_iret = 0;
    /**
     * CVM code of the current verification step, compared with _NEED_SIGNED when the outcome is
     * known so that a signature prompt can be shown. StartCardAuth resets it to 0 before CVMStart.
     */
    public int g_CVMTYPE = 0;
    /**
     * Outcome of the last PIN step (BYPASS, CANCEL or ENTERED), written by the PIN callbacks and
     * cancel methods.
     */
    public ContantPara.PinEntryResult g_PinEntryPro;
    /**
     * Reset to 0 when a detection starts and set to 1 only when an inserted chip card passes the
     * ATR check.
     */
    public static int g_checkCardRun = 0;
    /**
     * Chooses which native source getValByTag, SetTLV and the field 55 builders read. checkCard
     * sets 0 for an accepted chip and 1 for any tap. startEmv resets it to 0 on the contact path.
     */
    public static int g_CardInterfaceType = 0;//0:contact  1:paypass wave  2:MIR
    public static final int BUILD_INDIA = 0;
    public static final int BUILD_NORMAL = 1;
    public static final int BUILD_TYPE = BUILD_NORMAL;
    /**
     * Chooses how offline PIN is collected. 0 drives the SEManager keypad from this class. 1 asks
     * the listener via onRequestOfflinePinEntry and expects the digits back through
     * sendPinEntryResult. 2 asks the listener via onRequestOfflinePINVerify and expects
     * sendOfflinePINVerifyResult. The constructors only ever choose 0 or 2.
     */
    public int PIN_PROCESS_ON_APP = 0;
    private static final String ACTIVITY_TAG = "";
    /**
     * These byte codes are compared with the int results of CVMStart and CVMContinue, so a native
     * return equal to one of these values selects the matching CVM branch.
     */
    public byte _NEED_SIGNED = 0x30;                /* EMV_NEED_SIGNED                  '0' */
    public byte _NEED_SHOW_CERT = 0x31;            /* EMV_NEED_SHOW_CERT               '1' */
    public byte _NEED_INPUT_ONLINE_PIN = 0x32;            /* EMV_NEED_INPUT_ONLINE_PIN        '2' */
    public byte _NEED_INPUT_OFFPLAIN_PIN = 0x33;            /* EMV_NEED_INPUT_OFFPLAIN_PIN      '3' */
    public byte _NEED_INPUT_OFFENCRY_PIN = 0x34;            /* EMV_NEED_INPUT_OFFENCRY_PIN      '4' */
    /**
     * Must be an Activity, set through emv_setContext, before any keypad PIN entry.
     * emv_proc_offplain and emv_proc_offencryp cast it to post the keypad onto the UI thread.
     */
    public Context mContext;
    /**
     * Set by each startEmv from its input. When true, the contactless card is processed by the
     * UROPElibJni kernel rather than PayPassApiJni or MirApiJni, and results go to the onNFC*
     * callbacks.
     */
    public static volatile boolean isQpboc = false;
    /**
     * isContainSupportByPass records whether startEmv received a supportBypass key at all.
     * isSupportByPass holds its value, and only "1" makes it true. An empty or cancelled keypad
     * PIN is bypassed only when isSupportByPass is true.
     */
    public static volatile boolean isSupportByPass = false;
    public static volatile boolean isContainSupportByPass = false;
    /**
     * Busy flag for the detection loops. checkCard refuses to start while it is set, and
     * cancelCheckCard only raises g_iret while it is set.
     */
    public static volatile boolean isRuningCheckCard = false;
    /**
     * May be null. Every forwarding method below checks it, so events are dropped while no
     * listener is attached.
     */
    private EmvListener mEmvListener;
    private volatile Hashtable<String, Object> mTransParams;

    /**
     * Initialises the native kernel from the default directory. initEmv reloads default AIDs,
     * CAPKs and terminal configuration only when that directory does not exist yet.
     */
    public EmvApi(EmvListener listener) {
        this.mEmvListener = listener;
        initEmv("/sdcard/UROPE/");
        isRuningCheckCard = false;
        // Before API level 26 offline PIN is taken on the SEManager keypad here (mode 0). From
        // level 26 the application verifies it (mode 2).
        if (Build.VERSION.SDK_INT < 26) {
            PIN_PROCESS_ON_APP = 0;
        } else {
            PIN_PROCESS_ON_APP = 2;
        }
        LOG.d(ACTIVITY_TAG, "PIN_PROCESS_ON_APP=" + PIN_PROCESS_ON_APP);

    }

    /**
     * Same setup without a listener. Events are lost until SetListener is called.
     */
    public EmvApi() {
        initEmv("/sdcard/UROPE/");
        isRuningCheckCard = false;
        if (Build.VERSION.SDK_INT < 26) {
            PIN_PROCESS_ON_APP = 0;
        } else {
            PIN_PROCESS_ON_APP = 2;
        }
        LOG.d(ACTIVITY_TAG, "PIN_PROCESS_ON_APP=" + PIN_PROCESS_ON_APP);
    }
    public void SetListener(EmvListener listener) {
        this.mEmvListener = listener;
    }
    /**
     * Same setup with a caller-chosen configuration directory, which receives its own default AID
     * and CAPK load when it is first created.
     */
    public EmvApi(EmvListener listener, String strConfigFilePath) {
        this.mEmvListener = listener;
        initEmv(strConfigFilePath);
        isRuningCheckCard = false;
        if (Build.VERSION.SDK_INT < 26) {
            PIN_PROCESS_ON_APP = 0;
        } else {
            PIN_PROCESS_ON_APP = 2;
        }
        LOG.d(ACTIVITY_TAG, "PIN_PROCESS_ON_APP=" + PIN_PROCESS_ON_APP);
    }

    //checkCardNo
    private void checkMaginEMVfallBack() {


        // Swipe-only detection loop. It polls MagManager until it reads a usable track, g_iret
        // becomes 1, or a fixed 30 s timer runs out. A bad swipe is reported as BAD_SWIPE and
        // polling continues, so the holder can try again within the same timer.
        MagManager mMagManager = new MagManager();

        Hashtable<String, String> dataout = new Hashtable<String, String>();

        // Counters and the cancel flag are cleared so that a cancel left over from an earlier flow
        // does not end this loop at once.
        icoutMG = 0;
        g_iret = 0;
        g_checkCardRun = 0;
        boolean bGetCardNo = false;


        byte buf[] = new byte[100];
        mMagManager.open();
        long lcheckCardTimeout = 30 * 1000;
        int iret = 0;
        // Funs.checkTimer returns 0 once this period has passed. The timer is polled at the bottom
        // of every loop pass.
        Funs.startTimer(lcheckCardTimeout);
        while (true) {
            isRuningCheckCard = true;
            byte StripInfo[] = new byte[1024];
            byte CardNo[] = new byte[25];
            byte KSN[] = new byte[11];
            byte chipTag[] = new byte[2];

            // A cancel through cancelCheckCard ends the loop without reporting any result.
            if (g_iret == 1) {
                isRuningCheckCard = false;
                break;
            }
            iret = mMagManager.checkCard(); //judge card
            if (iret == 0) {
                int allLen = mMagManager.getAllStripInfo(StripInfo);
                // StripInfo[1] is the length of a leading field, and the card number starts at
                // offset 4 + len. The bound check keeps the 23-byte scan plus the 5-byte
                // look-ahead inside the 1024-byte buffer, so with len = 10 the highest index read
                // is 4 + 10 + 23 + 5 = 42.
                if (allLen > 8 && StripInfo[1] >= 0 && 4 + StripInfo[1] + 24 + 5 < StripInfo.length) {
                    int len = StripInfo[1];
                    int i = 1;
                    // Finds the '=' separator within the first 23 characters. The number is
                    // accepted only if more than 11 characters precede it. A 16-digit number puts
                    // '=' at i = 16, so 16 bytes are copied to CardNo.
                    for (i = 1; i < 24; i++) {
                        if (StripInfo[4 + len + i] == '=') {
                            if (i > 11) {
                                bGetCardNo = true;
                            }
                            break;
                        }
                    }
                    // Reads the first service-code digit, which follows the separator and four
                    // expiry digits, so it sits 5 bytes past '='.
                    chipTag[0] = StripInfo[4 + len + i + 5];
                    System.arraycopy(StripInfo, 4 + len, CardNo, 0, i);
                }

                // A read under 16 bytes or with no accepted number counts as a bad swipe, and the
                // loop keeps waiting.
                if (allLen < 16 || false == bGetCardNo) {
                    dataout = new Hashtable<String, String>();
                    //bad swipe, next event
                    onReturnCheckCardResult(ContantPara.CheckCardResult.BAD_SWIPE, dataout);
                } else {
                    dataout = new Hashtable<String, String>();
                    dataout.put("StripInfo", Funs.bytes2HexString(StripInfo, allLen));
                    // String.trim drops the zero bytes left after the copied digits in the 25-byte
                    // buffer.
                    dataout.put("CardNo", new String(CardNo).trim());
                    onReturnCheckCardResult(ContantPara.CheckCardResult.MSR, dataout);
                    isRuningCheckCard = false;
                    break;
                }

            }

            // Timeout is reported together with whatever dataout holds at this point.
            if (0 == Funs.checkTimer()) {
                LOG.d(ACTIVITY_TAG, "time out");
                onReturnCheckCardResult(ContantPara.CheckCardResult.TIMEOUT, dataout);
                isRuningCheckCard = false;
                break;
            }

        }
    }

    /* handle the result of application selection */
    private void process_selectAppRet(int retcode) {
        // Maps an application-selection failure code to a result event. For -216 (no supported
        // AID) it sets POS entry mode "80", and then either requests fallback (when
        // PayPassApi.G_FallbackSwitch is 1) or reports NO_EMV_APPS. Unknown codes report
        // SELECT_APP_FAIL.
        switch (retcode) {
            case -230:
                onReturnTransactionResult(ContantPara.TransactionResult.SELECT_APP_FAIL);
                break;
            case -214:
                onReturnTransactionResult(ContantPara.TransactionResult.CARD_BLOCKED_APP_FAIL);
                break;
            case -217:
                onReturnTransactionResult(ContantPara.TransactionResult.APPLICATION_BLOCKED_APP_FAIL);
                break;
            case -216: //no support aid
                PayPassApi.G_POSEntryMode = "80";
                if (PayPassApi.G_FallbackSwitch == 1) {
                    Hashtable<String, String> data = new Hashtable<String, String>();
                    data.put("POSEntryMode", PayPassApi.G_POSEntryMode);
                    data.put("FallbackType", "NOT_SUPPORT_AID");
                    LOG.d(ACTIVITY_TAG, "Empty Candidate List Need Fallback!!!!");

                    onReturnCheckCardResult(ContantPara.CheckCardResult.NEED_FALLBACK, data);
                } else {
                    onReturnTransactionResult(ContantPara.TransactionResult.NO_EMV_APPS);
                }

                break;
            default:
                onReturnTransactionResult(ContantPara.TransactionResult.SELECT_APP_FAIL);
                break;
        }
    }


    /**
     * Points the native kernel at dirPath, opens the device and initialises its data. The AID and
     * CAPK tables are cleared and refilled, and the terminal configuration written, only when the
     * directory was just created, so a later start keeps what was stored there. The return value
     * is 0 for an existing directory, otherwise the result of the last updateAID call.
     */
    private int initEmv(String dirPath) {
        int ret = 0;
        int iDirExisted = 0;
        // Each entry is ASCII hex. The loops below pack every two characters into one byte, so
        // each native buffer is half the string length.
        String[] CapkList = {
                "",
        };
        String[] AIDList = {
                "", "", "",
        };

        File dir = new File(dirPath);
        // A missing directory is created and treated as new, which triggers the default table load
        // below.
        if (!dir.exists()) {  //mkdir file path
            dir.mkdirs();
        } else {
            iDirExisted = 1;
        }

        // The path bytes are passed with their length, without a terminator.
        UROPElibJni.SETPath(dirPath.getBytes(), dirPath.getBytes().length);

        byte[] bvers = new byte[100];
        int len = UROPElibJni.GetVers(bvers);
        UROPElibJni.GMax3250Open();

        UROPElibJni.PEDatasInit();


        // an existing config directory keeps its stored AIDs and CAPKs
        if (1 == iDirExisted) return 0;
        ret = UROPElibJni.ClearAID();
        ret = UROPElibJni.ClearCAPK();


        byte[] ASC = null;
        byte[] BCD = null;
        int i = 0;

        len = CapkList.length;
        for (i = 0; i < len; i++) {
            ASC = CapkList[i].getBytes();
            BCD = new byte[ASC.length / 2];
            Funs.AscToBcd(BCD, ASC, ASC.length);
            ret = UROPElibJni.updateCAPK(BCD, BCD.length);
        }

        len = AIDList.length;
        for (i = 0; i < len; i++) {
            ASC = AIDList[i].getBytes();
            BCD = new byte[ASC.length / 2];
            Funs.AscToBcd(BCD, ASC, ASC.length);
            ret = UROPElibJni.updateAID(BCD, BCD.length);
        }
        byte[] IFD = {0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38};
        byte[] termID = {0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38};
        // Writes the terminal configuration with the IFD serial bytes and their length, the
        // terminal ID bytes and fixed option bytes.
        UROPElibJni.initTermConfig(
                new byte[]{},
                new byte[]{},
                IFD,
                IFD.length,
                new byte[]{},
                termID,
                (byte) 0x22,
                new byte[]{},
                (byte) 0x02,
                (byte) 0x01,
                (byte) 1,
                (byte) 0x01,
                (byte) 0x01,
                (byte) 0x00
        );
        return ret;
    }

    /**
     * Reached when AppSel returns -240. It powers the contactless field off, asks the holder to
     * remove and present the card again, waits 2 s, and reopens the field. It then polls every 200
     * ms for up to 30 s and, on detection, rebuilds the candidate list and selects index 0.
     * Because selectApplication can return here again, a card that keeps answering -240 repeats
     * this loop.
     */
    private void UPI_SeePhoneFlow() {

        int ret = -1;
        g_iret = 0;
        isRuningCheckCard = true;
        UROPElibJni.PIccClose();
        //POWEROFF CARD
        onNFCrequestTipsConfirm(ContantPara.NfcTipMessageID.SEE_PHONE_REMOVE_AND_PRESENT_CARD, "SEE_PHONE_REMOVE_AND_PRESENT_CARD");
        try {
            // The pause gives the holder time to take the card away before the field is reopened.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        UROPElibJni.PIccOpen();
        //POWERUP CARD
        long lcheckCardTimeout = 30 * 1000;
        Funs.startTimer(lcheckCardTimeout);
        while (true) {
            // A timeout is reported as CARD_REMOVED and the field is closed.
            if (0 == Funs.checkTimer()) {
                onNFCTransResult(ContantPara.NfcTransResult.CARD_REMOVED);
                UROPElibJni.PIccClose();
                isRuningCheckCard = false;
                break;
            }
            ret = UROPElibJni.PIccCheck();
            if (ret == 0) {
                isRuningCheckCard = false;

                ret = UROPElibJni.CreateAppLists();
                LOG.d(ACTIVITY_TAG, "UROPElibJni.CreateAppLists ret=" + ret);
                // Error handling mirrors startEmv. -201 and -202 mean the card is gone, and any
                // other code goes through process_selectAppRet.
                if (ret != 0) {
                    if (ret == -201 || ret == -202) {
                        if (false == isQpboc) {
                            onRequestDisplayText(ContantPara.DisplayText.USE_MAG_STRIPE);
                            onReturnTransactionResult(ContantPara.TransactionResult.ICC_CARD_REMOVED);
                        } else {
                            onNFCrequestTipsConfirm(ContantPara.NfcTipMessageID.USE_MAG_STRIPE, "USE_MAG_STRIPE");
                            onNFCTransResult(ContantPara.NfcTransResult.CARD_REMOVED);
                        }
                    } else {
                        process_selectAppRet(ret);
                    }
                    break;
                } else {
                    // No list is offered here. The first candidate is selected directly.
                    selectApplication(0);
                }
                break;
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Cancel is checked only after each sleep, so it takes effect within about 200 ms.
            if (g_iret == 1) {
                onNFCTransResult(ContantPara.NfcTransResult.TERMINATE);
                UROPElibJni.PIccClose();
                isRuningCheckCard = false;
                break;
            }

        }


    }


    /**
     * Splits a concatenated list of BER tag bytes into one int per tag. When a byte has its low
     * five bits all set, following bytes are folded in while their top bit is set. The last byte
     * goes in the low byte, so 9F 02 becomes 0x9F02 and 84 stays 0x84. Returns the tag count, or
     * -1 when four bytes are marked as continuing. iOutPut needs one slot per tag, and callers
     * size it to the byte count, which is never smaller.
     */
    private static int byteToInt(byte[] bInPut, int[] iOutPut) {
        int i, j, iTagLen, iTagName;
        iTagLen = 0;

        for (i = 0; i < bInPut.length; i++) {
            iTagName = 0;
            if ((bInPut[i] & 0x1F) == 0x1F) {
                j = 0;
                do {
                    iTagName |= ((bInPut[i++]) & 0xFF) << 8;
                    if (++j == 4) {
                        return -1;
                    }
                }
                while ((bInPut[i] & 0x80) == 0x80);
            }

            iTagName |= (bInPut[i]) & 0xFF;

            iOutPut[iTagLen] = iTagName;
            iTagLen++;
        }

        return iTagLen;
    }

    /**
     * Builds field 55 as uppercase ASCII hex TLV for the contactless kernels. Each tag from bsTags
     * is read from PayPassApiJni (interface 1) or MirApiJni (interface 2). Values with length 0 or
     * 256 and above are skipped. A 6-byte value for 0x9F02 yields "9F0206" followed by 12 hex
     * characters. The IFD serial is then appended as tag 9F1E from UROPElibJni. Returns an empty
     * string if nothing was written.
     */
    private String getNfcField55() {
        byte[] bsTags = {};
        Log.i(ACTIVITY_TAG, "getNfcField55----");
        int i, len = 0, iTagsLen = 0;
        byte[] bsTlvs = new byte[1024];
        byte[] tmptag = new byte[10];
        byte[] tmptag2 = new byte[10];
        byte[] tmplen = new byte[10];
        byte[] tlvDataBcd = new byte[256];
        byte[] tlvDataAsc = new byte[512];


        int[] iTags = new int[bsTags.length];
        iTagsLen = byteToInt(bsTags, iTags);

        int iBufferLen = 0;
        byte[] bVal;

        for (i = 0; i < iTagsLen; i++) {
            bVal = new byte[256];
            if (g_CardInterfaceType == 1) {//1:PAYPASS
                len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
            } else if (g_CardInterfaceType == 2) {// 2: MIR
                len = MirApiJni.NativeGetTagValue(iTags[i], bVal);
            }

            if (len <= 0 || len >= 256) continue;


            // Tags above 0xFF are written as four hex characters and one-byte tags as two, so the
            // encoding follows the numeric value returned by byteToInt.
            if (iTags[i] > 0xFF) {
                tmptag[0] = (byte) ((iTags[i] >> (8 * 1)) & 0xFF);
                tmptag[1] = (byte) ((iTags[i] >> (8 * 0)) & 0xFF);
                Funs.BcdToAsc(tmptag2, tmptag, 4);
                System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 4);
                iBufferLen += 4;
            } else {
                tmptag[0] = (byte) (iTags[i] & 0xFF);
                Funs.BcdToAsc(tmptag2, tmptag, 2);
                System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
                iBufferLen += 2;
            }

            // The length is one byte written as two hex characters, so 6 becomes "06".
            tmplen[0] = (byte) (len & 0xFF);
            Funs.BcdToAsc(tmptag2, tmplen, 2);
            System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
            iBufferLen += 2;

            System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0XFF);
            Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0XFF) * 2);
            System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0XFF) * 2);
            iBufferLen += (len & 0XFF) * 2;
        }
        // IFD is appended whenever CCgetIFD returns a length from 1 to 255, whichever kernel
        // supplied the other tags.
        bVal = new byte[256];
        len = UROPElibJni.CCgetIFD(bVal);
        if (len > 0 && len < 256) {
            tmptag[0] = (byte) 0x9F;
            tmptag[1] = (byte) (0x1E);
            tmptag[2] = (byte) (len);
            Funs.BcdToAsc(tmptag2, tmptag, 6);
            System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 6);
            iBufferLen += 6;

            System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0XFF);
            Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0XFF) * 2);
            System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0XFF) * 2);
            iBufferLen += (len & 0XFF) * 2;
        }

        if (0 == iBufferLen) {
            return "";
        } else {
            String strdata = new String(bsTlvs).substring(0, iBufferLen);
            return strdata.toUpperCase();
        }
    }

    /**
     * Contactless transactions outside the isQpboc path are built locally by getNfcField55.
     * Contact and isQpboc transactions use the native builder, hex-encoded and uppercased. A
     * native failure returns an empty string.
     */
    public String GetField55ForSAMA() {

        if (0 != g_CardInterfaceType && !isQpboc) {
            return getNfcField55();
        }

        byte[] ICdatas = new byte[1024];
        int[] IClen = new int[2];
        int ret = 0;
        ret = UROPElibJni.GetF55ForOnlineTxForSAMA(ICdatas, IClen);
        if (ret == 0) {
            return Funs.bytes2HexString(ICdatas, IClen[0]).toUpperCase();
        } else {
            return "";
        }
    }

    /**
     * Sets a PayPassApiJni mode flag according to Build.MODEL, then calls
     * EnableRefundCVMForVisa(0) on every call.
     */
    public void SetModelName() {
        String model = "";
        if (!TextUtils.isEmpty(Build.MODEL)) {
            model = Build.MODEL;
        }

        if (model.contains("")) {
            PayPassApiJni.IsI9100Mode(1);
        }
        PayPassApiJni.EnableRefundCVMForVisa(0);
    }

    /**
     * Starts the contact or isQpboc EMV flow from an option table. It clears the shared flags,
     * reads amounts, type, currency and options, calls initTrans, and builds the candidate list.
     * It then reports a failure, selects a sole candidate (or any candidate under isQpboc)
     * directly, or sends the list to the listener and returns. The listener answers later through
     * selectApplication or cancelSelectApplication.
     */
    public void startEmv(Hashtable<String, Object> data) {
        byte isForceOnline = 0;
        g_iret = 0;
        isQpboc = false;
        isRuningCheckCard = false;
        isSupportByPass = false;
        isContainSupportByPass = false;
        isEnterAmtAfterReadRecord = false;

        // Only START and START_WITH_FORCE_ONLINE are recognised. Any other value, including a
        // missing key, leaves force-online at 0.
        ContantPara.EmvOption value = (ContantPara.EmvOption) data.get("emvOption");
        if (value == ContantPara.EmvOption.START) {
            isForceOnline = 0;
        } else if (value == ContantPara.EmvOption.START_WITH_FORCE_ONLINE) {
            isForceOnline = 1;
        }

        if (data.containsKey("isEnterAmtAfterReadRecord")) {
            // The value must be a Boolean. Anything else throws ClassCastException, and a null
            // throws on unboxing.
            isEnterAmtAfterReadRecord = (boolean) data.get("isEnterAmtAfterReadRecord");
        } else {
            isEnterAmtAfterReadRecord = false;
        }
        if (data.containsKey("supportBypass")) {
            isContainSupportByPass = true;
            // Parsed as an integer, so a non-numeric value throws NumberFormatException. Only 1
            // enables bypass.
            String text = data.get("supportBypass").toString();
            int bypassflag = Integer.parseInt(text);
            if (bypassflag == 1) {
                isSupportByPass = true;
            } else {
                isSupportByPass = false;
            }
        } else {
            isContainSupportByPass = false;
        }
        // cashbackAmount is a formatted amount converted by Funs.StrAmtToLong. cashbackAmountEx is
        // parsed as a plain long. Either one is zeroed when the amount comes after record reading,
        // and setAmountEx then supplies it.
        if (data.containsKey("cashbackAmount")) {
            String back_AmtText = data.get("cashbackAmount").toString();
            backamt = Funs.StrAmtToLong(back_AmtText);
            if (isEnterAmtAfterReadRecord) backamt = 0;

        } else if (data.containsKey("cashbackAmountEx")) {
            String back_AmtText = data.get("cashbackAmountEx").toString();
            backamt = Long.parseLong(back_AmtText);
            if (isEnterAmtAfterReadRecord) backamt = 0;
        } else {
            backamt = 0;
        }
        if (data.containsKey("transactionType")) {
            String T9C_text = data.get("transactionType").toString();
            // Needs at least two characters, which are read as hex.
            T9C = (byte) Integer.parseInt(T9C_text.substring(0, 2), 16);
        } else {
            T9C = 0;
        }
        long lcheckCardTimeout = 30;
        if (data.containsKey("checkCardTimeout")) {
            String timeout_text = data.get("checkCardTimeout").toString();
            Double x = Double.parseDouble(timeout_text);
            lcheckCardTimeout = (long) (x * 100.0f);
        }
        if (data.containsKey("currencyCode")) {
            // Must be a String of at least three characters, or this throws. A leading "0" is
            // added, so "643" is packed from "0643" before setCurrencyCode sends it to the kernel.
            String currencytxt = (String) data.get("currencyCode");
            byte[] srtbyte = currencytxt.getBytes();
            int i = 0;
            byte[] tmpCode = new byte[6];
            tmpCode[0] = 0x30;
            for (i = 0; i < 3; i++) {
                tmpCode[i + 1] = srtbyte[i];
            }
            Funs.AscToBcd(TransCurrCode, tmpCode, 4);
            UROPElibJni.setCurrencyCode(TransCurrCode);
        }
        LOG.d(ACTIVITY_TAG, "isEnterAmtAfterReadRecord=" + isEnterAmtAfterReadRecord);
        // Same conversion and zeroing rules as the cashback keys above.
        if (data.containsKey("amount")) {
            String text = data.get("amount").toString();
            TransAmount = Funs.StrAmtToLong(text);
            if (isEnterAmtAfterReadRecord) TransAmount = 0;
        } else if (data.containsKey("amountEx")) {
            String amt_txt = data.get("amountEx").toString();
            TransAmount = Long.parseLong(amt_txt);
            if (isEnterAmtAfterReadRecord) TransAmount = 0;
        } else {
            TransAmount = 0;
        }

        LOG.d(ACTIVITY_TAG, "g_checkCardRun=" + g_checkCardRun);


        if (data.containsKey("")) {
            isQpboc = (boolean) data.get("");
        }

        LOG.d(ACTIVITY_TAG, "" + isQpboc);
        // The first initTrans argument is 1 for isQpboc and 0 for contact. The rest of the call is
        // the same in both branches.
        if (isQpboc) {//QPBOC
            LOG.d(ACTIVITY_TAG, "");
            UROPElibJni.initTrans((byte) 1, (byte) 1, (byte) 0x00, (byte) 0x01, T9C, isForceOnline, TransAmount,
                    backamt);
        } else {
            UROPElibJni.initTrans((byte) 0, (byte) 1, (byte) 0x00, (byte) 0x01, T9C, isForceOnline, TransAmount,
                    backamt);
        }

        // -201 and -202 mean the card is no longer there. The contact path also asks for the
        // magnetic stripe to be used, while isQpboc sends the NFC tip and a CARD_REMOVED result.
        int ret = UROPElibJni.CreateAppLists();
        LOG.d(ACTIVITY_TAG, "UROPElibJni.CreateAppLists ret=" + ret);
        if (ret != 0) {
            if (ret == -201 || ret == -202) {
                if (false == isQpboc) {
                    onRequestDisplayText(ContantPara.DisplayText.USE_MAG_STRIPE);
                    onReturnTransactionResult(ContantPara.TransactionResult.ICC_CARD_REMOVED);
                } else {
                    onNFCrequestTipsConfirm(ContantPara.NfcTipMessageID.USE_MAG_STRIPE, "USE_MAG_STRIPE");
                    onNFCTransResult(ContantPara.NfcTransResult.CARD_REMOVED);
                }
            } else {
                process_selectAppRet(ret);
            }
            return;
        }

        byte[] retByte = new byte[256];
        byte[] subByte = new byte[5];
        byte[] tmpByte = new byte[50];
        int index_start = 0;
        int index_end = 0;
        int appnamelen = 0;
        ArrayList<String> list = new ArrayList<String>();
        subByte[0] = 0x0D;
        subByte[1] = 0x0A;

        // GetManyApps returns the number of candidates and writes their names into retByte,
        // separated by CR LF.
        ret = UROPElibJni.GetManyApps(retByte);
        LOG.d(ACTIVITY_TAG, "UROPElibJni.GetManyApps ret=" + ret);
        if (ret == -201 || ret == -202) {
            if (false == isQpboc) {
                onReturnTransactionResult(ContantPara.TransactionResult.ICC_CARD_REMOVED);
            } else {
                onNFCTransResult(ContantPara.NfcTransResult.CARD_REMOVED);
            }
            return;
        }
        // The contact path forces interface type 0. Under isQpboc the type set by checkCard stays,
        // but getValByTag and SetTLV still use UROPElibJni because they check isQpboc first.
        if (false == isQpboc) {//QPBOC
            g_CardInterfaceType = 0;
        }
        // An empty candidate list follows the same fallback or NO_EMV_APPS rule as error -216.
        if (0 == ret) {
            PayPassApi.G_POSEntryMode = "80";
            if (PayPassApi.G_FallbackSwitch == 1) {
                Hashtable<String, String> data2 = new Hashtable<String, String>();
                data2.put("POSEntryMode", PayPassApi.G_POSEntryMode);
                data2.put("FallbackType", "NOT_SUPPORT_AID");
                LOG.d(ACTIVITY_TAG, "Empty Candidate List Need Fallback!!!!");
                onReturnCheckCardResult(ContantPara.CheckCardResult.NEED_FALLBACK, data2);
            } else {
                onReturnTransactionResult(ContantPara.TransactionResult.NO_EMV_APPS);
            }
            return;
        } else if (1 == ret) {
            selectApplication(0);
            return;
        } else if (ret > 1 && isQpboc) {//QPBOC
            selectApplication(0);
            return;
        }
        int i = 0;

        // Parses up to seven CR LF-terminated names. With "APP A\r\nAPP B\r\n", the first pass
        // finds the separator at 5, takes "APP A" and moves the start to 7. i ends as the number
        // of names taken, so 0 means nothing could be parsed.
        for (i = 0; i < 7; i++) {
            index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
            if (index_end != -1) {
                appnamelen = index_end - index_start;
                Arrays.fill(tmpByte, (byte) 0);
                System.arraycopy(retByte, index_start, tmpByte, 0, appnamelen);
                byte[] appByte = new byte[appnamelen];
                System.arraycopy(tmpByte, 0, appByte, 0, appnamelen);
                String appName = new String(appByte);

                index_start += appnamelen + 2;
                index_end = index_end + 2;
                list.add(appName);
                if (isQpboc) {//QPBOC
                    i++;
                    break;
                }
            } else {
                break;
            }
        }


        // No parsable name gives the same fallback or NO_EMV_APPS result as an empty list.
        if (0 == i) {
            PayPassApi.G_POSEntryMode = "80";
            if (PayPassApi.G_FallbackSwitch == 1) {
                Hashtable<String, String> data2 = new Hashtable<String, String>();
                data2.put("POSEntryMode", PayPassApi.G_POSEntryMode);
                data2.put("FallbackType", "NOT_SUPPORT_AID");
                LOG.d(ACTIVITY_TAG, "Empty Candidate List Need Fallback!!!!");
                onReturnCheckCardResult(ContantPara.CheckCardResult.NEED_FALLBACK, data2);
            } else {
                onReturnTransactionResult(ContantPara.TransactionResult.NO_EMV_APPS);
            }
            return;
        } else {
            // g_iret is set to 1 to mark that the flow is waiting for the listener's choice.
            g_iret = 1;
            onRequestSelectApplication(list);
        }
        return;

    }

    /**
     * Mode-2 continuation after the application has verified an offline PIN. 1 means bypass (CVR
     * set to 2 and CVMContinue). -202 reports card removal. -199 reports cancel or timeout. Any
     * other value goes to CVMContinueOfflinePIN. The next CVM code is dispatched as in
     * StartCardAuth, except that mode-1 plaintext PIN requests pass the try count from
     * CheckPinCnt. The return value is always 0.
     */
    public int sendOfflinePINVerifyResult(int iResult) {
        int ret = 0;
        LOG.i(ACTIVITY_TAG, "sendOfflinePINVerifyResult iResult=" + iResult);
        if (iResult == 1) {
            LOG.i(ACTIVITY_TAG, "sendOfflinePINVerifyResult bypass");
            UROPElibJni.SetPinCVR(2);
        }
        if (iResult == -202) {
            onReturnTransactionResult(ContantPara.TransactionResult.ICC_CARD_REMOVED);
            return 0;
        } else if (iResult == -199) {
            onReturnTransactionResult(ContantPara.TransactionResult.CANCELED_OR_TIMEOUT);
            return 0;
        }

        if (iResult == 1) {
            ret = UROPElibJni.CVMContinue();//bypass
        } else {
            ret = UROPElibJni.CVMContinueOfflinePIN(iResult);//input pin successful
        }
        LOG.i(ACTIVITY_TAG, "procCVMcontinue:" + ret);
        // Signature, a zero result and unrecognised codes all fall through to the final
        // confirmation request below.
        if (ret != 0) {
            g_CVMTYPE = ret;
            if (ret == _NEED_INPUT_ONLINE_PIN) {
                onRequestPinEntry(ContantPara.PinEntrySource.KEYPAD);
                return 0;
            } else if (ret == _NEED_INPUT_OFFPLAIN_PIN) {
                if (PIN_PROCESS_ON_APP == 1) {
                    pinType = 1;
                    int PinTryCount = UROPElibJni.CheckPinCnt();
                    LOG.d(ACTIVITY_TAG, "PinTryCount:" + PinTryCount);
                    onRequestOfflinePinEntry(ContantPara.PinEntrySource.KEYPAD, PinTryCount);
                } else if (PIN_PROCESS_ON_APP == 2) {
                    //Initiate Input offline PIN
                    Bundle data = new Bundle();
                    onRequestOfflinePINVerify(ContantPara.PinEntrySource.KEYPAD, 0, data);
                } else {
                    emv_proc_offplain(0);
                }
                return 0;
            } else if (ret == _NEED_INPUT_OFFENCRY_PIN) {
                if (PIN_PROCESS_ON_APP == 1) {
                    pinType = 2;
                    onRequestOfflinePinEntry(ContantPara.PinEntrySource.KEYPAD, 0);
                } else if (PIN_PROCESS_ON_APP == 2) {
                    //Initiate Input offline PIN
                    LOG.i(ACTIVITY_TAG, "Encryp Offline PIN:");
                    byte[] byModul = new byte[256];
                    int[] iModulLen = new int[2];
                    byte[] byExponent = new byte[8];
                    int[] iExponentLen = new int[2];
                    int retGetKey = 0;
                    Bundle data = new Bundle();
                    retGetKey = UROPElibJni.GetPublicKey(byModul, iModulLen, byExponent, iExponentLen);
                    LOG.i(ACTIVITY_TAG, "UROPElibJni.GetPublicKey = " + retGetKey);
                    data.putByteArray("", byModul);
                    data.putIntArray("publen", iModulLen);
                    data.putByteArray("exp", byExponent);
                    data.putIntArray("explen", iExponentLen);
                    LOG.i(ACTIVITY_TAG, "put array end!!!");
                    onRequestOfflinePINVerify(ContantPara.PinEntrySource.KEYPAD, 1, data);
                } else {
                    emv_proc_offencryp(0);
                }
                return 0;
            } else if (ret == _NEED_SIGNED) {
                //sign
            } else if (ret == -201 || ret == -202) {
                onReturnTransactionResult(ContantPara.TransactionResult.ICC_CARD_REMOVED);
                return 0;
            } else {
            }
        } else {//ret=0
            //sign
        }
        g_iret = 1;
        onRequestFinalConfirm();
        return 0;
    }

    /**
     * Loads the PPSE answer, whose byte count is half the hex length, then starts the normal flow.
     * startEmv still takes the isQpboc choice from data.
     */
    public void startQpboc(String ppseHex, Hashtable<String, Object> data) {
        UROPElibJni.CCsetQpbocPPSE(Funs.StrToHexByte(ppseHex), ppseHex.length() / 2);
        startEmv(data);
    }

    /**
     * Continues the CVM list after a PIN step or bypass and dispatches the next code. Here only
     * mode 1 hands offline PIN to the listener. Every other mode, including 2, uses the in-class
     * keypad through emv_proc_offplain or emv_proc_offencryp. A signature or finished list ends in
     * the final confirmation request, with g_iret set to 1.
     */
    public int procCVMcontinue() {
        int ret = 0;
        ret = UROPElibJni.CVMContinue();
        LOG.i(ACTIVITY_TAG, "procCVMcontinue:" + ret);
        if (ret != 0) {
            g_CVMTYPE = ret;
            if (ret == _NEED_INPUT_ONLINE_PIN) {
                // pinType 0 tells sendPinEntryResult that the next PIN is an online one.
                pinType = 0;
                onRequestPinEntry(ContantPara.PinEntrySource.KEYPAD);
                return 0;
            } else if (ret == _NEED_INPUT_OFFPLAIN_PIN) {
                if (PIN_PROCESS_ON_APP == 1) {
                    pinType = 1;
                    onRequestOfflinePinEntry(ContantPara.PinEntrySource.KEYPAD, 0);
                } else {
                    emv_proc_offplain(0);
                }
                return 0;
            } else if (ret == _NEED_INPUT_OFFENCRY_PIN) {
                if (PIN_PROCESS_ON_APP == 1) {
                    pinType = 2;
                    onRequestOfflinePinEntry(ContantPara.PinEntrySource.KEYPAD, 0);
                } else {
                    emv_proc_offencryp(0);
                }
                return 0;
            } else if (ret == _NEED_SIGNED) {
                //sign
            }

        } else {//ret=0
            //sign
        }
        g_iret = 1;
        onRequestFinalConfirm();
        return 0;
    }

    /**
     * Shows the SEManager keypad for a plaintext offline PIN. The result arrives in
     * mPedInputListenerOFP. tryAgainFlag selects the message: 0 for the first prompt, 2 for the
     * last try, above 2 for a repeat. Value 1 sets no message. mContext must be an Activity or the
     * cast throws.
     */
    public void emv_proc_offplain(int tryAgainFlag) {

        mSEManager = new SEManager();
        param = new Bundle();
        param.putInt("KeyUsage", 3);
        param.putInt("", 1);
        param.putInt("pinAlgMode", 1);
        param.putString("cardNo", "");
        param.putBoolean("sound", true);
        param.putBoolean("onlinePin", false);
        param.putBoolean("FullScreen", true);
        // The keypad gives up after 60 s, and mPedInputListenerOFP receives that outcome.
        param.putLong("timeOutMS", 60 * 1000);
        if (isContainSupportByPass) {
            if (isSupportByPass) {
                param.putString("supportPinLen", "");
            } else if (!isSupportByPass) {
                param.putString("supportPinLen", "");
            }
        } else {
            param.putString("supportPinLen", "");
        }
        param.putString("title", "Security Keyboard");

        if (0 == tryAgainFlag) param.putString("message", "Please Enter PIN ");
        else if (2 == tryAgainFlag)
            param.putString("message", "INCORRECT PIN(Last PIN Try)\n Please Enter PIN ");
        else if (tryAgainFlag > 2)
            param.putString("message", "INCORRECT PIN\n Please Enter PIN ");


        // Set before the keypad opens, so the callback sends the PIN to ProcOfflinePlantPin.
        pinType = 1;

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable uses its own SEManager but reads the shared param field when it
                // runs, on the UI thread.
                SEManager mSEManager = new SEManager();
                mSEManager.getPinBlockEx(param, mPedInputListenerOFP);
            }
        });
    }

    public void emv_setContext(Context context) {
        this.mContext = context;
    }

    /**
     * PIN kind of the pending entry: 0 online, 1 plaintext offline, 2 enciphered offline. It is
     * read by mPedInputListenerOFP and sendPinEntryResult.
     */
    int pinType = 0;
    SEManager mSEManager;
    /**
     * Keypad parameters shared with the posted runnable. A second prompt started before the
     * runnable executes replaces the bundle it will read.
     */
    Bundle param;
    /**
     * Handles the keypad result. Result 0 with digits sends them to the kernel. A native answer
     * from 2 to 15 reopens the keypad with that value as tryAgainFlag, so 2 shows the last-try
     * message. Any other answer continues the CVM list. Result 1 bypasses when allowed and
     * otherwise reports cancel or timeout. Result 2 does nothing. Every other result reports
     * cancel or timeout.
     */
    private SEManager.PedInputListener mPedInputListenerOFP = new SEManager.PedInputListener() {
        @Override
        public void onChanged(int result, int length, byte[] pinBlock) {
            int iret = 0;
            LOG.i(ACTIVITY_TAG, "pinType = " + pinType + ", result：" + result);
            if (result == 0) {
                if (pinType == 1) {
                    if (length > 0) {
                        iret = UROPElibJni.ProcOfflinePlantPin(pinBlock, length);
                    } else {
                        // An empty entry without bypass support leaves iret at 0, so the CVM list
                        // simply continues.
                        if (!isSupportByPass) {
                        } else {
                            LOG.i("ContentValues", "onChanged: do bypass");
                            g_PinEntryPro = ContantPara.PinEntryResult.BYPASS;//bypass
                            UROPElibJni.SetPinCVR(2);
                            procCVMcontinue();
                            return;
                        }
                    }
                    if (iret > 1 && iret <= 15) {
                        emv_proc_offplain(iret);
                    } else {
                        procCVMcontinue();
                    }
                } else if (pinType == 2) {
                    if (length > 0) {
                        iret = UROPElibJni.ProcEncryptPin(pinBlock, length);
                    } else {
                        if (!isSupportByPass) {
                        } else {
                            LOG.i("ContentValues", "onChanged: do bypass");
                            g_PinEntryPro = ContantPara.PinEntryResult.BYPASS;//bypass
                            UROPElibJni.SetPinCVR(2);
                            procCVMcontinue();
                            return;
                        }
                    }
                    if (iret > 1 && iret <= 15) {
                        emv_proc_offencryp(iret);
                    } else {
                        procCVMcontinue();
                    }
                }
            } else if (result == 1) {
                if (isSupportByPass) {
                    LOG.i("ContentValues", "onChanged: do bypass");
                    g_PinEntryPro = ContantPara.PinEntryResult.BYPASS;//bypass
                    UROPElibJni.SetPinCVR(2);
                    procCVMcontinue();
                    return;
                } else {
                    onReturnTransactionResult(ContantPara.TransactionResult.CANCELED_OR_TIMEOUT);
                }
            } else if (result == 2) {

            } else {
                onReturnTransactionResult(ContantPara.TransactionResult.CANCELED_OR_TIMEOUT);
            }

        }
    };

    //emv_proc_offencryp
    public void emv_proc_offencryp(int tryAgainFlag) {

        // Enciphered offline PIN on the keypad, set up like emv_proc_offplain but with pinType 2.
        // The runnable uses the shared mSEManager field.
        mSEManager = new SEManager();
        param = new Bundle();
        param.putInt("KeyUsage", 3);
        param.putInt("", 1);
        param.putInt("pinAlgMode", 1);
        param.putString("cardNo", "");
        param.putBoolean("sound", true);
        param.putBoolean("onlinePin", false);
        param.putBoolean("FullScreen", true);
        param.putLong("timeOutMS", 60 * 1000);
        if (isContainSupportByPass) {
            if (isSupportByPass) {
                param.putString("supportPinLen", "");
            } else if (!isSupportByPass) {
                param.putString("supportPinLen", "");
            }
        } else {
            param.putString("supportPinLen", "");
        }
        param.putString("title", "Security Keyboard");
        param.putString("message", "Please Enter PIN \n (offline encrypt)");
        pinType = 2;

        // This overrides the message above for flags 0, 2 and above 2, so the "offline encrypt"
        // text remains only when tryAgainFlag is 1.
        if (0 == tryAgainFlag) param.putString("message", "Please Enter PIN ");
        else if (2 == tryAgainFlag)
            param.putString("message", "INCORRECT PIN(Last PIN Try)\n Please Enter PIN ");
        else if (tryAgainFlag > 2)
            param.putString("message", "INCORRECT PIN\n Please Enter PIN ");


        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override

            public void run() {

                mSEManager.getPinBlockEx(param, mPedInputListenerOFP);
            }
        });
    }

    /**
     * Runs terminal risk management and action analysis after the final confirmation and reports
     * the outcome. 223 requests online processing with field 55, and reports OFFLINE_DECLINED if
     * the field cannot be built. 203 sends batch data and reports OFFLINE_APPROVAL. -229 and -225
     * are offline declines. -201 and -202 mean removal. Other codes end as TERMINATED.
     */
    private void emv_proc_afterEnterPin() {
        int ret = -1;
        LOG.i(ACTIVITY_TAG, "emv_proc_afterEnterPin---");

        ret = UROPElibJni.ProcRiskActAnalyse();

        // For 204, only tag 9F79 is read, and a signature prompt is shown when that tag is absent
        // and the CVM was a signature. No transaction result is sent in this branch.
        if (ret == 204) {
            byte[] buff = new byte[12];
            ret = UROPElibJni.GetTlv(0x9F79, buff);
            if (ret > 0) {
                LOG.i(ACTIVITY_TAG, "");
            } else {
                if (g_CVMTYPE == _NEED_SIGNED) {
                    onRequestDisplayText(ContantPara.DisplayText.APPROVED_PLEASE_SIGN);
                }
            }
        } else if (ret == 223) { // gonline
            byte[] ICdatas = new byte[1024];
            int retGetF55 = 0;
            int[] IClen = new int[2];
            retGetF55 = UROPElibJni.GetF55ForOnlineTx(ICdatas, IClen);
            if (retGetF55 == 0) {
                onRequestOnlineProcess(Funs.bytes2HexString(ICdatas, IClen[0]).toUpperCase(), null);
            } else {
                onReturnTransactionResult(ContantPara.TransactionResult.OFFLINE_DECLINED);
            }
        } else if (ret == -229) {
            onReturnTransactionResult(ContantPara.TransactionResult.OFFLINE_DECLINED);
        } else if (ret == -225) {
            onReturnTransactionResult(ContantPara.TransactionResult.OFFLINE_DECLINED);
        } else if (ret == 203) { //  offline approve
            // The batch field is sent only if it could be built, but the approval is reported in
            // either case.
            byte[] ICdatas = new byte[520];
            int[] IClen = new int[2];
            int retGetF55 = 0;
            retGetF55 = UROPElibJni.GetF55ForOnlineTx(ICdatas, IClen);
            if (retGetF55 == 0) {
                onReturnBatchData(Funs.bytes2HexString(ICdatas, IClen[0]).toUpperCase());
            }
            if (g_CVMTYPE == _NEED_SIGNED) {
                onRequestDisplayText(ContantPara.DisplayText.APPROVED_PLEASE_SIGN);

            } else {

            }
            onReturnTransactionResult(ContantPara.TransactionResult.OFFLINE_APPROVAL);
        } else if (ret == -201 || ret == -202) {
            onReturnTransactionResult(ContantPara.TransactionResult.ICC_CARD_REMOVED);
        } else {
            onReturnTransactionResult(ContantPara.TransactionResult.TERMINATED);
        }
    }

    /**
     * Returns field 55 together with the formatted track data encrypted under the PEK of key set
     * KeySetNum, the 10-byte KSN in hex and the encrypted track in hex. If the field cannot be
     * read or the encryption fails, an empty table is returned.
     */
    public Hashtable<String, String> getField55ForJIO(int KeySetNum) {
        byte[] ICdatas = new byte[1024];
        byte[] track = new byte[200];
        int[] tracklen = new int[2];
        byte[] entrack = new byte[200];
        int[] entracklen = new int[2];
        byte[] ksn = new byte[20];
        int[] ksnlen = new int[2];
        int[] IClen = new int[2];
        Hashtable<String, String> data = new Hashtable<String, String>();


        int ret = UROPElibJni.GetF55ForOnlineTxForJio(ICdatas, IClen);
        LOG.i(ACTIVITY_TAG, "" + ret);
        if (ret == 0) {
            UROPElibJni.GetFormatEmvTrack(track, tracklen);
            LOG.d(ACTIVITY_TAG, "GetFormatEmvTrack tracklen:" + tracklen[0]);

            // Unlike the other field 55 reads, this buffer is treated as ASCII text and cut to
            // IClen[0] characters.
            String strdata = new String(ICdatas).substring(0, IClen[0]);
            LOG.d(ACTIVITY_TAG, "" + strdata);
            PinPadProviderImpl pinPadProvider = PinPadProviderImpl.getInstance();
            ret = pinPadProvider.encryptWithPEK(3, KeySetNum, track, tracklen[0], entrack, entracklen, ksn, ksnlen);
            LOG.i(ACTIVITY_TAG, "encryptWithPEK ret:" + ret);
            if (ret == 0) {
                strdata = strdata + "";
                strdata = strdata + Funs.bytes2HexString(ksn, 10);
                strdata = strdata + "";
                strdata = strdata + Funs.bytes2HexString(entrack, entracklen[0]);

                LOG.d(ACTIVITY_TAG, "" + Funs.bytes2HexString(ksn, 10));
                LOG.d(ACTIVITY_TAG, "TRACKDATA:" + Funs.bytes2HexString(entrack, entracklen[0]));

                data.put("", strdata.toUpperCase());
                data.put("", Funs.bytes2HexString(ksn, 10));
                data.put("TRACKDATA", Funs.bytes2HexString(entrack, entracklen[0]).toUpperCase());
                return data;
            }
        }
        return data;
    }


    /**
     * Writes a tag only on the contact or isQpboc path. For other contactless kernels it returns 0
     * without writing anything.
     */
    public int SetTLV(int tag, byte[] value, int valueLen) {
        int iret = 0;
        if (0 == g_CardInterfaceType || isQpboc) {
            iret = UROPElibJni.SetTlv(tag, value, valueLen);
        }
        return iret;
    }


    /**
     * Returns one less than the CheckPinCnt result, so a count of 3 gives 2.
     */
    public int getOfflinePinTryTimes() {

        return UROPElibJni.CheckPinCnt() - 1;
    }

    /**
     * Reads a tag as hex from the source matching the current path. Contact and isQpboc read
     * UROPElibJni, interface 2 reads MirApiJni, and anything else reads PayPassApiJni, except
     * 9F1E, which always comes from UROPElibJni.CCgetIFD. The contact and MIR branches return an
     * empty string only for -1. The last branch returns an empty string for any length outside 1
     * to 255.
     */
    public String getValByTag(int tag) {

        if (0 == g_CardInterfaceType || isQpboc) {
            String strVal = "";
            byte[] buff = new byte[256];
            int retlen = UROPElibJni.GetTlv(tag, buff);
            if (retlen == -1) {
                return strVal;
            }
            strVal = Funs.bytes2HexString(buff, retlen);
            return strVal;
        } else if (g_CardInterfaceType == 2) { // MIR
            String strVal = "";
            byte[] buff = new byte[256];
            int retlen = MirApiJni.NativeGetTagValue(tag, buff);
            if (retlen == -1) return strVal;
            strVal = Funs.bytes2HexString(buff, retlen);
            return strVal;
        } else {//1: paypass
            String strVal = null;
            byte[] buff = new byte[256];
            int retlen = 0;
            if (tag == 0x9F1E) {
                retlen = UROPElibJni.CCgetIFD(buff);
                if (retlen > 0 && retlen < 256) {
                    strVal = Funs.bytes2HexString(buff, retlen);
                    return strVal;
                }
            } else {
                retlen = PayPassApiJni.NativeGetTagValue(tag, buff);
            }
            if (retlen > 0 && retlen < 256) {
                strVal = Funs.bytes2HexString(buff, retlen);
                return strVal;
            } else {
                return "";
            }
        }
    }

    /**
     * Concatenates hex TLV for the listed hex tags and skips tags with no value. Tag "9F02" with
     * value "000000001000" gives "9F0206000000001000". A 200-byte value gets the prefix "81"
     * before its length, so its length field reads "81C8". Each tag string must be valid hex, or
     * parseInt throws.
     */
    public String getTlvByTagLists(List<String> TagList) {
        int i = 0;
        String strTlv = "";
        String lenStr = "";
        String strTag = null;
        String strVal = null;

        for (i = 0; i < TagList.size(); i++) {
            strTag = TagList.get(i);
            int iTag = Integer.parseInt(strTag, 16);
            strVal = getValByTag(iTag);
            if (!strVal.isEmpty()) {
                strTlv += strTag;
                if (strVal.length() / 2 > 0x7F) {
                    strTlv += "81";
                }
                lenStr = Integer.toHexString(strVal.length() / 2);
                if (lenStr.length() < 2) {
                    strTlv += "0";
                    strTlv += lenStr;
                } else {
                    strTlv += lenStr;
                }
                strTlv += strVal;
            }
        }
        return strTlv;
    }

    public void sendTerminalTime(String terminalTime) {

    }

    /**
     * Accepts the amount late, only when startEmv asked for it after record reading. It sends both
     * amounts to the kernel, then asks on a new thread for card-number confirmation, so true is
     * returned before the listener runs. Otherwise it returns false and changes nothing.
     */
    public boolean setAmountEx(String amount, String cashbackAmount) {
        if (isEnterAmtAfterReadRecord) {
            if (amount != null) {
                TransAmount = Funs.StrAmtToLong(amount);
            } else {
                TransAmount = 0;
            }
            if (cashbackAmount != null) {
                backamt = Funs.StrAmtToLong(cashbackAmount);
            } else {
                backamt = 0;
            }
            UROPElibJni.SetAmt(TransAmount, backamt);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    g_iret = 1;
                    onRequestConfirmCardno();
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * Same as the String overload, with the amounts taken as raw long values, and a null treated
     * as 0.
     */
    public boolean setAmountEx(Long amount, Long cashbackAmount) {
        if (isEnterAmtAfterReadRecord) {
            if (amount != null) {
                TransAmount = amount;
            } else {
                TransAmount = 0;
            }
            if (cashbackAmount != null) {
                backamt = cashbackAmount;
            } else {
                backamt = 0;
            }
            UROPElibJni.SetAmt(TransAmount, backamt);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    g_iret = 1;
                    onRequestConfirmCardno();
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * Updates the amount, cashback and type fields and sends only the currency to the kernel. The
     * amounts stay in the fields, and the next startEmv overwrites them from its own input.
     * transactionType needs at least two hex characters and currencyCode at least three
     * characters.
     */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, String transactionType) {
        int i = 0;
        if (amount != null) {
            TransAmount = Funs.StrAmtToLong(amount);
        } else {
            TransAmount = 0;
        }
        if (cashbackAmount != null) {
            backamt = Funs.StrAmtToLong(cashbackAmount);
        } else {
            backamt = 0;
        }
        if (transactionType != null) {
            T9C = (byte) Integer.parseInt(transactionType.substring(0, 2), 16);
        } else {
            T9C = 0;
        }
        if (currencyCode != null) {
            byte[] srtbyte = currencyCode.getBytes();
            byte[] tmpCode = new byte[6];
            tmpCode[0] = 0x30;
            for (i = 0; i < 3; i++) {
                tmpCode[i + 1] = srtbyte[i];
            }
            Funs.AscToBcd(TransCurrCode, tmpCode, 4);
            UROPElibJni.setCurrencyCode(TransCurrCode);
        }
        return true;

    }

    /**
     * Only raises the cancel flag. No result event is sent here.
     */
    public void cancelSetAmount() {
        g_iret = 1;
    }

    /**
     * Takes effect only while a detection loop runs. checkCard then reports CANCEL on its next
     * pass, while checkMaginEMVfallBack stops silently.
     */
    public void cancelCheckCard() {
        if (isRuningCheckCard) {
            g_iret = 1;
            isRuningCheckCard = false;
        }
    }

    public ContantPara.CardSlot getCardSlot() {
        if (g_CardInterfaceType == 0) {//contact
            return ContantPara.CardSlot.ICC;
        } else if (g_CardInterfaceType == 1 || g_CardInterfaceType == 2) {//contactless
            return ContantPara.CardSlot.PICC;
        } else {
            return ContantPara.CardSlot.UNKNOWN;
        }

    }

    /**
     * Selects candidate index and reads its records. AppSel's result is kept in g_iret, and -240
     * switches to UPI_SeePhoneFlow. Under isQpboc it runs fDDA and reports the contactless
     * outcome. On the contact path it asks for the amount or for card-number confirmation and
     * waits for setAmountEx or sendConfirmCardnoResult.
     */
    public void selectApplication(int index) {

        int ret = 0;
        ret = UROPElibJni.AppSel(index);
        LOG.d(ACTIVITY_TAG, "" + ret);
        g_iret = ret;
        if (0 != g_iret) {
            if (ret == -202 || ret == -201) {
                if (false == isQpboc) {
                    onReturnTransactionResult(ContantPara.TransactionResult.ICC_CARD_REMOVED);
                } else {
                    onNFCTransResult(ContantPara.NfcTransResult.CARD_REMOVED);
                }
            } else if (ret == -240) {
                UPI_SeePhoneFlow();
            } else {
                process_selectAppRet(g_iret);
            }
            return;
        }
        ret = UROPElibJni.ReadApp();
        LOG.d(ACTIVITY_TAG, "UROPElibJni.ReadApp ret=" + ret);
        if (ret != 0) {
            if (ret == -202 || ret == -201) {
                if (false == isQpboc) {
                    onReturnTransactionResult(ContantPara.TransactionResult.ICC_CARD_REMOVED);
                } else {
                    onNFCTransResult(ContantPara.NfcTransResult.CARD_REMOVED);
                }
            } else {
                onReturnTransactionResult(ContantPara.TransactionResult.INVALID_ICC_DATA);
            }
            return;
        }
        // Amount and CVM limit are parsed as decimal digits, so "000000001000" is 1000 and
        // "000000030000" is 30000. Below the limit, 45 becomes 203 (offline approval without
        // signature), and codes asking for a signature, online PIN, 46 or 47 become 223 (online).
        // Both strings must hold only digits that fit in an int, or parseInt throws.
        if (isQpboc) {/* QPOBC not need confirm, just tap QPOBC */
            String Aid = getValByTag(0x84);
            String CVMLimit = getValByTag(0xDF21);
            String Amt = getValByTag(0x9F02);
            LOG.d(ACTIVITY_TAG, "" + Aid);
            LOG.d(ACTIVITY_TAG, "getCVMLimit:" + CVMLimit);
            LOG.d(ACTIVITY_TAG, "" + Amt);

            ret = UROPElibJni.QPbocFDDA();
            LOG.d(ACTIVITY_TAG, "" + ret);
            if (!Aid.equals("") && !CVMLimit.equals("")) {//is no debit, and a CVM limit is set
                LOG.d(ACTIVITY_TAG, "is no debit");
                if (Integer.parseInt(Amt) < Integer.parseInt(CVMLimit)) {//<CVM
                    LOG.d(ACTIVITY_TAG, "<CVMLimit");
                    if (ret == 45) {
                        ret = 203;
                    } else if (ret == 46 || ret == 47 || ret == _NEED_SIGNED || ret == _NEED_INPUT_ONLINE_PIN) {
                        //online
                        ret = 223;
                    }
                }
            }
            // The checks below are separate if statements, each matching one code. A result of 0
            // sends no event from this method.
            if (ret != 0) {//NO  SUCCESS
                if (ret == 45) {//offline_approve and need signature
                    onNFCrequestTipsConfirm(ContantPara.NfcTipMessageID.NEED_SIGNATURE, "NEED_SIGNATURE");
                    returnUPINfcCardData("offline approve and signature");
                    onNFCTransResult(ContantPara.NfcTransResult.OFFLINE_APPROVAL);
                } else if (ret == 46) {//go online and need signature
                    onNFCrequestTipsConfirm(ContantPara.NfcTipMessageID.NEED_SIGNATURE, "NEED_SIGNATURE");
                    onUPINFCrequestOnline("online and signature");
                } else if (ret == _NEED_INPUT_ONLINE_PIN) {//go online and input pin
                    // The message is passed in the amount argument of onNFCrequestImportPin.
                    onNFCrequestImportPin(1, 0, "Please input online Pin!");
                } else if (ret == 203) {//offline approve
                    returnUPINfcCardData("offline approve");
                    onNFCTransResult(ContantPara.NfcTransResult.OFFLINE_APPROVAL);
                }
                if (ret == 223) {//go online
                    onUPINFCrequestOnline("online");
                } else if (ret == -225) {//offline decline
                    returnUPINfcCardData("decline");
                    onNFCTransResult(ContantPara.NfcTransResult.DECLINE_OFFLINE);
                }
                if (ret == -186) {//FDDA failed, terminate
                    onNFCErrorInfor(ContantPara.NfcErrMessageID.QPBOC_FDDA_FAILED, "");
                    onNFCTransResult(ContantPara.NfcTransResult.TERMINATE);
                }
                if (ret == -239) {//electronic cash card not allowed online, offline decline
                    onNFCErrorInfor(ContantPara.NfcErrMessageID.PURE_ELE_CASH_CARD_NOT_ALLOW_ONLINE_TRANS, "PURE_ELE_CASH_CARD_NOT_ALLOW_ONLINE_TRANS");
                    returnUPINfcCardData("decline");
                    onNFCTransResult(ContantPara.NfcTransResult.DECLINE_OFFLINE);
                }
                if (ret == -201 || ret == -202) {
                    onNFCTransResult(ContantPara.NfcTransResult.CARD_REMOVED);
                }
                return;
            }
        } else if (isEnterAmtAfterReadRecord) {
            g_iret = 1;
            onRequestSetAmount();
        } else {
            g_iret = 1;
            onRequestConfirmCardno();
        }
    }

    /**
     * Runs offline data authentication, processing restrictions and the start of cardholder
     * verification, then dispatches the first CVM code. Online PIN waits for sendPinEntryResult.
     * Offline PIN goes to the listener (modes 1 and 2) or the keypad (mode 0). Signature, no CVM
     * and unrecognised codes lead to the final confirmation request. A CardAuth failure ends the
     * transaction as removed or TERMINATED.
     */
    private void StartCardAuth() {

        LOG.i(ACTIVITY_TAG, "StartCardAuth ");
        int ret = UROPElibJni.CardAuth();
        LOG.d(ACTIVITY_TAG, "UROPElibJni.CardAuth ret=" + ret);
        if (ret != 0) {
            if (ret == -202 || ret == -201) {
                //card remove
                onReturnTransactionResult(ContantPara.TransactionResult.ICC_CARD_REMOVED);
            } else {
                onReturnTransactionResult(ContantPara.TransactionResult.TERMINATED);
            }
            return;
        }

        ret = UROPElibJni.ProcRestric();

        // Cleared so that a signature CVM from an earlier transaction is not seen in the approval
        // branches.
        g_CVMTYPE = 0;
        ret = UROPElibJni.CVMStart();

        LOG.d(ACTIVITY_TAG, "" + ret);
        if (ret != 0) {//is need sign-on or online pin or offline pin(plaintext(sysnc) or encryp(async))
            g_CVMTYPE = ret;
            if (ret == _NEED_INPUT_ONLINE_PIN) {
                pinType = 0;
                onRequestPinEntry(ContantPara.PinEntrySource.KEYPAD);
                return;
            } else if (ret == _NEED_INPUT_OFFPLAIN_PIN) {
                if (PIN_PROCESS_ON_APP == 1) {
                    pinType = 1;
                    onRequestOfflinePinEntry(ContantPara.PinEntrySource.KEYPAD, 0);
                } else if (PIN_PROCESS_ON_APP == 2) {
                    //Initiate Input offline PIN
                    Bundle data = new Bundle();
                    onRequestOfflinePINVerify(ContantPara.PinEntrySource.KEYPAD, 0, data);
                } else {
                    emv_proc_offplain(0);
                }
                return;
            } else if (ret == _NEED_INPUT_OFFENCRY_PIN) {
                if (PIN_PROCESS_ON_APP == 1) {
                    pinType = 2;
                    onRequestOfflinePinEntry(ContantPara.PinEntrySource.KEYPAD, 0);
                } else if (PIN_PROCESS_ON_APP == 2) {
                    //Initiate Input offline PIN
                    LOG.i(ACTIVITY_TAG, "Encryp Offline PIN:");
                    byte[] byModul = new byte[256];
                    int[] iModulLen = new int[2];
                    byte[] byExponent = new byte[8];
                    int[] iExponentLen = new int[2];
                    int retGetKey = 0;
                    Bundle data = new Bundle();
                    // In mode 2 the enciphered-PIN key's modulus and exponent, with their lengths,
                    // are handed to the application so it can encipher the PIN itself.
                    retGetKey = UROPElibJni.GetPublicKey(byModul, iModulLen, byExponent, iExponentLen);
                    LOG.i(ACTIVITY_TAG, "UROPElibJni.GetPublicKey = " + retGetKey);
                    data.putByteArray("", byModul);
                    data.putIntArray("publen", iModulLen);
                    data.putByteArray("exp", byExponent);
                    data.putIntArray("explen", iExponentLen);
                    LOG.i(ACTIVITY_TAG, "put array end!!!");
                    onRequestOfflinePINVerify(ContantPara.PinEntrySource.KEYPAD, 1, data);
                } else {
                    emv_proc_offencryp(0);
                }
                return;
            } else if (ret == _NEED_SIGNED) {
                //sign at current step
            } else if (ret == -201 || ret == -202) {
                onReturnTransactionResult(ContantPara.TransactionResult.ICC_CARD_REMOVED);
                return;
            } else {
            }
        } else {//ret=0,not CVM;sign optional
            //sign
        }
        g_iret = 1;
        onRequestFinalConfirm();

    }


    public void cancelSelectApplication() {
        onReturnTransactionResult(ContantPara.TransactionResult.CANCELED);
    }

    /**
     * On confirmation, authentication and CVM run synchronously on the caller's thread and may
     * call back into the listener before this method returns.
     */
    public void sendConfirmCardnoResult(boolean isConfirmed) {
        if (isConfirmed) {
            //Initiate to transaction again
            g_iret = 0;
            StartCardAuth();
        } else if (!isConfirmed) {
            onReturnTransactionResult(ContantPara.TransactionResult.CANCELED);
        }
    }

    /**
     * Continues with risk and action analysis on the caller's thread once the holder confirms.
     */
    public void sendFinalConfirmResult(boolean isConfirmed) {
        if (isConfirmed) {
            //Initiate to transaction again
            g_iret = 0;
            emv_proc_afterEnterPin();
        } else if (!isConfirmed) {
            onReturnTransactionResult(ContantPara.TransactionResult.CANCELED);
        }
    }

    /**
     * Behaves as the one-argument overload.
     */
    public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
        if (isConfirmed) {
            //Initiate to transaction again
            g_iret = 0;
            emv_proc_afterEnterPin();
        } else if (!isConfirmed) {
            onReturnTransactionResult(ContantPara.TransactionResult.CANCELED);
        }
    }

    /**
     * Passes the host's answer to the kernel. true maps to 0 and false to 1, so the value must be
     * non-null or unboxing throws. The response TLV is hex-decoded and its length is half the
     * string length. -223 is an offline decline, and other nonzero results are online declines. On
     * success, a failed host link with 8A equal to 5933 is reported as an offline approval, and
     * anything else as an online approval.
     */
    public int sendOnlineProcessResult(Boolean bOnlineResult, String tlv) {
        int iret = 0;
        int iResult = 1;
        if (bOnlineResult) {
            iResult = 0;
        } else {
            iResult = 1;
        }
        if (tlv != null && !(tlv.equals(""))) {
            byte buff[] = Funs.StrToHexByte(tlv);
            iret = UROPElibJni.SetProcF55(buff, tlv.length() / 2, iResult);
        } else {
            iret = UROPElibJni.SetProcF55(null, 0, iResult);
        }

        if (iret == -223) {
            Log.d(ACTIVITY_TAG, "unable go online, offline decline(Z3)");
            onReturnTransactionResult(ContantPara.TransactionResult.OFFLINE_DECLINED);
        } else {
            if (iret != 0) {
                onReturnTransactionResult(ContantPara.TransactionResult.ONLINE_DECLINED);
            } else {

                if (g_CVMTYPE == _NEED_SIGNED) {
                    onRequestDisplayText(ContantPara.DisplayText.APPROVED_PLEASE_SIGN);
                }
                if(bOnlineResult == false && getValByTag(0x8A).toUpperCase().equals("5933")){//offline-approved
                    Log.d(ACTIVITY_TAG, "Unable to go online, offline approved (Y3)");
                    onReturnTransactionResult(ContantPara.TransactionResult.OFFLINE_APPROVAL);
                }
                else{
                    onReturnTransactionResult(ContantPara.TransactionResult.ONLINE_APPROVAL);
                }
            }
        }
        return iret;
    }

    public void enableInputAmount(Hashtable<String, Object> data) {
    }

    public void disableInputAmount() {
    }

    /**
     * Reports CANCELED at once and raises g_iret. The kernel is not told.
     */
    public void cancelPinEntry() {
        g_PinEntryPro = ContantPara.PinEntryResult.CANCEL;
        LOG.d(ACTIVITY_TAG, "PinEntryResult.CANCEL");
        g_iret = 1;
        onReturnTransactionResult(ContantPara.TransactionResult.CANCELED);
    }

    public void ProcOnlinePinAgain() {
        onRequestPinEntry(ContantPara.PinEntrySource.KEYPAD);
    }

    /**
     * For pinType 0 the string is not used: the kernel is only told that an online PIN was entered
     * (CVR 1) before the list continues. In mode 1 an offline PIN is sent as ASCII bytes. A native
     * answer from 2 to 15 asks the listener again with that count, and any other answer continues
     * the list. Other modes do nothing for offline PIN.
     */
    public void sendPinEntryResult(String pin) {
        if (pinType == 0) {
            //online PIN entered

            g_PinEntryPro = ContantPara.PinEntryResult.ENTERED;
            UROPElibJni.SetPinCVR(1);
            procCVMcontinue();
            return;
        }
        if (PIN_PROCESS_ON_APP == 1) {
            int iret = 0;
            int length = pin.length();
            byte[] pinBlock = pin.getBytes();
            if (pinType == 1) {
                iret = UROPElibJni.ProcOfflinePlantPin(
                        pinBlock, length);
                if (iret > 1 && iret <= 15) {
                    onRequestOfflinePinEntry(ContantPara.PinEntrySource.KEYPAD, iret);
                } else {
                    procCVMcontinue();
                }

            } else if (pinType == 2) {
                iret = UROPElibJni.ProcEncryptPin(
                        pinBlock, length);
                if (iret > 1 && iret <= 15) {
                    onRequestOfflinePinEntry(ContantPara.PinEntrySource.KEYPAD, iret);
                } else {
                    procCVMcontinue();
                }

            }
        }


    }

    /**
     * CVR value 2 marks a bypassed PIN, set before CVMContinue runs.
     */
    public void bypassPinEntry() {
        g_PinEntryPro = ContantPara.PinEntryResult.BYPASS;//bypass
        UROPElibJni.SetPinCVR(2);
        procCVMcontinue();
    }

    /**
     * Fallback counter shared by checkCard's branches. It is -1 after reset, jumps to the
     * threshold on a rejected ATR, and counts failed resets. A swiped chip card is accepted as MSR
     * once the counter reaches NeedFallBackTryTimes.
     */
    static int icoutMG = -1;

    /**
     * Blocks until ICCCheck reports no card, polling every 100 ms, with no timeout. If g_iret
     * becomes 1 it reports CANCEL and returns while the card is still in.
     */
    public void onCheckCardisOut() {
        byte buf[] = new byte[100];

        while (true) {
            int iret = UROPElibJni.ICCCheck(buf);
            LOG.i(ACTIVITY_TAG, "ICCCheck onCheckCardisOut ret:" + iret);
            if (iret != 0) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (g_iret == 1) {
                Hashtable<String, String> data = new Hashtable<String, String>();
                onReturnCheckCardResult(ContantPara.CheckCardResult.CANCEL, data);
                break;
            }
        }
    }

    /**
     * Opens the contact reader and polls every 200 ms until the card is out (true) or ms
     * milliseconds pass (false). The reader is closed on both exits.
     */
    public boolean CheckCardIsOut(long ms) {
        byte buf[] = new byte[100];
        int iret = UROPElibJni.ICCOpen();
        LOG.i(ACTIVITY_TAG, "CheckCardIsOut ICCOpen() ret:" + iret);
        Funs.startTimer(ms);
        while (true) {
            iret = UROPElibJni.ICCCheck(buf);
            LOG.i(ACTIVITY_TAG, "CheckCardIsOut ret:" + iret);
            if (iret != 0) {
                UROPElibJni.ICCClose();
                return true;
            }
            if (0 == Funs.checkTimer()) {//time out
                UROPElibJni.ICCClose();
                return false;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true means no wait is active. CheckCardIsOutDuringTrans clears it on entry, and the close
     * method sets it to stop the wait.
     */
    private static volatile boolean CloseFlag = true;

    /**
     * Returns true only if a wait was active and has now been told to stop.
     */
    public boolean CloseCheckCardIsOutDuringTrans() {
        if (!CloseFlag) {
            CloseFlag = true;
            return true;
        }
        return false;
    }


    /**
     * Waits for card removal without opening or closing the reader, polling every 500 ms.
     * synchronized lets only one caller wait at a time. Removal is checked before timeout and
     * cancel, so a card pulled at the last moment still returns true.
     */
    public synchronized boolean CheckCardIsOutDuringTrans(long ms) {
        byte buf[] = new byte[100];
        CloseFlag = false;
        Funs.startTimer(ms);
        while (true) {
            int iret = UROPElibJni.ICCCheck(buf);
            LOG.i(ACTIVITY_TAG, "CheckCardIsOutDuringTrans ret:" + iret);
            if (iret != 0) {
                return true;
            }
            if (0 == Funs.checkTimer()) {//time out
                LOG.i(ACTIVITY_TAG, "CheckCardIsOutDuringTrans Timeout!!!");
                return false;
            }
            if (CloseFlag == true) {//cancel
                LOG.i(ACTIVITY_TAG, "CheckCardIsOutDuringTrans User cancel!!!");
                return false;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    //checkmode MAG ICC PICC
    public void checkCard(Hashtable<String, Object> data) {

        // Polls the enabled readers in turn (contact, stripe, contactless) until a card is
        // accepted, a fatal condition is met, the call is cancelled or the timer expires. The
        // timer applies only when the caller set one. Every result goes through
        // onReturnCheckCardResult. Readers not needed by the accepted card are closed, while the
        // one holding the card stays open.
        MagManager mMagManager = new MagManager();
        Hashtable<String, String> dataout = new Hashtable<String, String>();
        boolean bCardMode_ICC = false;
        boolean bCardMode_PICC = false;
        boolean bCardMode_MAG = false;
        boolean bSetTimeout = false;
        boolean bGetCardNo = false;
        boolean bIsYISELIE = false;
        icoutMG = -1;
        g_iret = 0;
        g_checkCardRun = 0;
        int FallbackSwitch = 0;
        int NeedFallBackTryTimes = 3;
        byte buf[] = new byte[100];
        // A second detection while one is running is refused, without touching the running loop.
        if (isRuningCheckCard) {
            onReturnCheckCardResult(ContantPara.CheckCardResult.DEVICE_BUSY, new Hashtable<String, String>());
            return;
        }
        long lcheckCardTimeout = 30 * 1000;

        if (data.containsKey("supportYSL")) {
            bIsYISELIE = (boolean) data.get("supportYSL");
        }

        if (data.containsKey("NeedFallBackTryTimes")) {
            String NeedFallBackTryTimes_text = data.get("NeedFallBackTryTimes").toString();
            // Must be numeric, or this throws.
            NeedFallBackTryTimes = Integer.valueOf(NeedFallBackTryTimes_text);
        } else {
            NeedFallBackTryTimes = 3;
        }
        LOG.d(ACTIVITY_TAG, "NeedFallBackTryTimes:" + NeedFallBackTryTimes);

        if (data.containsKey("checkCardTimeout")) {
            String timeout_text = data.get("checkCardTimeout").toString();
            // Taken as milliseconds and must be numeric.
            lcheckCardTimeout = Long.valueOf(timeout_text);
            bSetTimeout = true;
        }

        if (data.containsKey("FallbackSwitch")) {
            String Fallback_text = data.get("FallbackSwitch").toString();
            if (Fallback_text.equals("1")) {
                FallbackSwitch = 1;
            }
        }

        // Values outside the range fall back to 30 s, so 90000 becomes 30000.
        if (lcheckCardTimeout > 60 * 1000 || lcheckCardTimeout < 1000)//1~60s
            lcheckCardTimeout = 30 * 1000;

        // The timer starts before the readers are opened and runs across every pass of the loop
        // below.
        Funs.startTimer(lcheckCardTimeout);
        if (data.containsKey("checkCardMode")) {
            ContantPara.CheckCardMode checkCardMode = (ContantPara.CheckCardMode) data.get("checkCardMode");
            switch (checkCardMode) {
                case SWIPE:
                    bCardMode_MAG = true;
                    break;
                case INSERT:
                    bCardMode_ICC = true;
                    break;
                case TAP:
                    bCardMode_PICC = true;
                    break;
                case SWIPE_OR_TAP:
                    bCardMode_MAG = true;
                    bCardMode_PICC = true;
                    break;
                case INSERT_OR_TAP:
                    bCardMode_ICC = true;
                    bCardMode_PICC = true;
                    break;
                case SWIPE_OR_INSERT_OR_TAP:
                    bCardMode_ICC = true;
                    bCardMode_PICC = true;
                    bCardMode_MAG = true;
                    break;
                case SWIPE_OR_INSERT:
                    bCardMode_ICC = true;
                    bCardMode_MAG = true;
                    break;
                default:
                    bCardMode_ICC = true;
                    bCardMode_PICC = true;
                    bCardMode_MAG = true;
                    break;
            }
        } else {
            bCardMode_ICC = true;
            bCardMode_PICC = true;
            bCardMode_MAG = true;
        }

        if (bCardMode_MAG) {
            mMagManager.open();
        }
        if (bCardMode_PICC) {
            UROPElibJni.PIccOpen();
        }

        LOG.d(ACTIVITY_TAG, "bCardMode_ICC = " + bCardMode_ICC);
        LOG.d(ACTIVITY_TAG, "bCardMode_MAG = " + bCardMode_MAG);
        LOG.d(ACTIVITY_TAG, "bCardMode_PICC = " + bCardMode_PICC);
        while (true) {
            isRuningCheckCard = true;
            int iret = 1;
            // With contact disabled, iret stays 1 and this pass skips straight to the stripe and
            // contactless checks.
            if (bCardMode_ICC) {
                iret = UROPElibJni.ICCCheck(buf);
            }
            LOG.d(ACTIVITY_TAG, "" + iret);
            if (iret != 0) {
                try {
                    Thread.sleep(100);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isRuningCheckCard = false;
                }
            } else {
                //Check Card Status
                byte[] atr = new byte[100];
                int[] atrlen = new int[10];
                // A card in the slot is reset, and its ATR decides between an accepted chip, a
                // fallback card and a non-chip card.
                iret = UROPElibJni.IccReset(atr, atrlen);
                LOG.i(ACTIVITY_TAG, "" + Funs.bytes2HexString(atr, atrlen[0]));
                if (iret == 0) {
                    ATR atrChecker = new ATR();
                    iret = atrChecker.checkATR(atr, atrlen[0]);
                    LOG.i(ACTIVITY_TAG, "checkATR iret:" + iret);
                    // A rejected ATR raises the counter to the threshold, so a later swipe of the
                    // same chip card is accepted as MSR. Without supportYSL the loop waits for
                    // removal and starts the next pass, skipping the other readers this time.
                    if (iret != 0) {
                        icoutMG = NeedFallBackTryTimes;
                        onReturnCheckCardResult(ContantPara.CheckCardResult.NEED_FALLBACK, dataout);//card is fallback card
                        if (bIsYISELIE) {
                            isRuningCheckCard = false;
                            return;
                        } else {
                            onCheckCardisOut();
                            continue;
                        }

                    } else {
                        icoutMG = -1;
                        g_checkCardRun = 1;
                        g_CardInterfaceType = 0; //0:contact
                        dataout = new Hashtable<String, String>();
                        // The contact reader stays powered for the EMV flow, and only the other
                        // readers are closed.
                        onReturnCheckCardResult(ContantPara.CheckCardResult.INSERTED_CARD, dataout);//card is effective card
                        isRuningCheckCard = false;
                        if (bCardMode_PICC) {
                            UROPElibJni.PIccClose();
                        }
                        if (bCardMode_MAG) {
                            mMagManager.close();
                        }
                        return;
                    }
                } else {
                    // A failed reset is reported as NOT_ICC and counted. With NeedFallBackTryTimes
                    // 3 and the counter starting at -1, the fourth failure reaches 3 and
                    // NEED_FALLBACK is reported.
                    dataout = new Hashtable<String, String>();
                    onReturnCheckCardResult(ContantPara.CheckCardResult.NOT_ICC, dataout);
                    if (bIsYISELIE) {
                        isRuningCheckCard = false;
                        return;
                    } else {
                        onCheckCardisOut();
                    }

                    icoutMG++;
                    if (icoutMG >= NeedFallBackTryTimes) {
                        dataout = new Hashtable<String, String>();
                        onReturnCheckCardResult(ContantPara.CheckCardResult.NEED_FALLBACK, dataout);
                        if (bIsYISELIE) {
                            isRuningCheckCard = false;
                            return;
                        }
                    }
                }
            }

            /* check mag begin */
            byte StripInfo[] = new byte[1024];
            byte CardNo[] = new byte[24];
            byte chipTag[] = new byte[2];

            // Cancel is checked once per pass, after the contact check.
            if (g_iret == 1) {//quit
                dataout = new Hashtable<String, String>();
                onReturnCheckCardResult(ContantPara.CheckCardResult.CANCEL, dataout);
                if (bCardMode_PICC) {
                    UROPElibJni.PIccClose();
                }
                if (bCardMode_MAG) {
                    mMagManager.close();
                }
                isRuningCheckCard = false;
                return;
            }

            if (bCardMode_MAG) {
                iret = mMagManager.checkCard(); //judge card
            } else {
                iret = 1;
            }
            if (iret == 0) {
                int allLen = 0;
                bGetCardNo = false;
                allLen = mMagManager.getAllStripInfo(StripInfo);
                // Same track parsing as in checkMaginEMVfallBack.
                if (allLen > 8 && StripInfo[1] >= 0 && 4 + StripInfo[1] + 24 + 5 < StripInfo.length) {
                    int len = StripInfo[1];
                    int i = 1;
                    for (i = 1; i < 24; i++) {
                        if (StripInfo[4 + len + i] == '=') {
                            if (i > 11) {
                                bGetCardNo = true;
                            }
                            break;
                        }
                    }
                    chipTag[0] = StripInfo[4 + len + i + 5];

                    System.arraycopy(StripInfo, 4 + len, CardNo, 0, i);
                }
                LOG.d(ACTIVITY_TAG, "mMagManager.checkCard allLen:" + allLen);
                // A bad swipe ends this detection, unlike the swipe-only loop.
                if (allLen < 16 || false == bGetCardNo) {
                    //bad swipe
                    dataout = new Hashtable<String, String>();
                    onReturnCheckCardResult(ContantPara.CheckCardResult.BAD_SWIPE, dataout);
                    isRuningCheckCard = false;
                    if (bCardMode_PICC) {
                        UROPElibJni.PIccClose();
                    }
                    mMagManager.close();
                    return;
                } else {
                    // service code starting with '2' or '6' marks a chip card
                    if (FallbackSwitch == 0 && (chipTag[0] == '2' || chipTag[0] == '6')) {
                        // A chip card swiped with fallback switched off is accepted only after
                        // enough failed insert attempts, and the counter is reset. Otherwise it is
                        // told to use the chip and the loop continues (or returns under
                        // supportYSL). With FallbackSwitch 1, any good swipe is accepted at once.
                        if (icoutMG >= NeedFallBackTryTimes) {
                            icoutMG = 0;
                            dataout = new Hashtable<String, String>();
                            dataout.put("StripInfo", Funs.bytes2HexString(StripInfo, allLen));
                            dataout.put("CardNo", new String(CardNo).trim());
                            onReturnCheckCardResult(ContantPara.CheckCardResult.MSR, dataout);
                            isRuningCheckCard = false;
                            if (bCardMode_PICC) {
                                UROPElibJni.PIccClose();
                            }
                            mMagManager.close();
                            return;
                        } else {
                            dataout = new Hashtable<String, String>();
                            onReturnCheckCardResult(ContantPara.CheckCardResult.USE_ICC_CARD, dataout);
                            if (bIsYISELIE) {
                                isRuningCheckCard = false;
                                return;
                            }
                        }
                    } else {

                        dataout = new Hashtable<String, String>();
                        dataout.put("StripInfo", Funs.bytes2HexString(StripInfo, allLen));
                        dataout.put("CardNo", new String(CardNo).trim());
                        onReturnCheckCardResult(ContantPara.CheckCardResult.MSR, dataout);
                        isRuningCheckCard = false;
                        if (bCardMode_PICC) {
                            UROPElibJni.PIccClose();
                        }
                        mMagManager.close();
                        return;
                    }
                }
            }


            if (bCardMode_PICC) {
                iret = UROPElibJni.PIccCheck();
            } else {
                iret = 1;
            }
            // A tap selects interface type 1 and leaves the contactless field open for the kernel.
            // -2 means several cards are in the field, and the detection ends.
            if (iret == 0) {
                dataout = new Hashtable<String, String>();
                g_CardInterfaceType = 1; //1:paypass
                LOG.i(ACTIVITY_TAG, "card is ContantPara.CheckCardResult.TAP_CARD_DETECTED---");
                onReturnCheckCardResult(ContantPara.CheckCardResult.TAP_CARD_DETECTED, dataout);//card is wave card
                isRuningCheckCard = false;
                if (bCardMode_MAG) {
                    mMagManager.close();
                }
                break;
            } else if (iret == -2) {
                onReturnCheckCardResult(ContantPara.CheckCardResult.MULT_CARD, dataout);//multiple cards
                isRuningCheckCard = false;
                if (bCardMode_PICC) {
                    UROPElibJni.PIccClose();
                }
                if (bCardMode_MAG) {
                    mMagManager.close();
                }
                return;
            }

            if (0 == Funs.checkTimer() && bSetTimeout == true) {//time out, only if a timeout was set
                LOG.i(ACTIVITY_TAG, "time out");
                onReturnCheckCardResult(ContantPara.CheckCardResult.TIMEOUT, dataout);
                isRuningCheckCard = false;
                if (bCardMode_PICC) {
                    UROPElibJni.PIccClose();
                }
                if (bCardMode_MAG) {
                    mMagManager.close();
                }
                return;
            }
        }

    }

    /**
     * The data argument is not read. The reader is simply opened.
     */
    public void powerOnIcc(Hashtable<String, Object> data) {
        UROPElibJni.ICCOpen();
    }

    public void powerOffIcc() {
        UROPElibJni.ICCClose();
    }

    /**
     * apduLength counts hex characters and is halved for the native call, so "00A40400" needs 8.
     * Without it, 0 bytes are sent. Returns null when sending fails. Otherwise the response is
     * returned in hex with its length in bytes.
     */
    public Hashtable<String, Object> sendApdu(Hashtable<String, Object> data) {

        String strApdu = "";
        byte[] apdu = new byte[300];
        int apdulen = 0;

        if (data.containsKey("")) {
            strApdu = data.get("").toString();
            apdu = Funs.StrToHexByte(strApdu);
        }

        if (data.containsKey("apduLength")) {
            apdulen = Integer.parseInt(data.get("apduLength").toString());
        }

        int iret = UROPElibJni.sendApdu(apdu, apdulen / 2);
        if (iret != 0) {
            return null;
        }

        byte[] respApdu = new byte[300];
        int[] rApdulen = new int[5];
        iret = UROPElibJni.responseApdu(respApdu, rApdulen);
        String strRespApdu = Funs.bytes2HexString(respApdu, rApdulen[0]);

        Hashtable<String, Object> ApduData = new Hashtable<String, Object>();
        ApduData.put("", strRespApdu);
        ApduData.put("apduLength", strRespApdu.length() / 2);
        return ApduData;
    }

    /**
     * Converts a hex tag into the int the kernel expects. "9F1A" gives 0x9F1A and "9C" gives 0x9C,
     * while a second byte of 00 is dropped, so "9F00" gives 0x9F. The value comes back as trimmed
     * text from a 100-byte buffer.
     */
    public String readTerminalSetting(String tag) {
        int itag;
        byte[] strvalue = new byte[100];
        byte[] byteArray = Funs.StrToHexByte(tag);
        if (byteArray.length > 1 && byteArray[1] != 0) {
            itag = (((byteArray[0] & 255) << 8) | byteArray[1] & 255) & 0xFFFF;
        } else {
            itag = byteArray[0] & 255;
        }
        LOG.i(ACTIVITY_TAG, String.format("readTerminalSetting itag:%02x", itag));
        UROPElibJni.EmvGetTerminalSeting(itag, strvalue);
        String value = new String(strvalue).trim();
        LOG.d(ACTIVITY_TAG, "EmvGetTerminalSeting:" + value);
        return value;
    }

    public boolean updateTerminalSetting(String tlv) {
        // The TLV string is passed as its ASCII characters, with the character count as length,
        // and is not hex-decoded first.
        int iret = UROPElibJni.EmvUpdateTerminalSetting(tlv.getBytes(), tlv.length());
        if (iret == 0) {
            return true;
        }
        return false;
    }

    /**
     * Reports the issuer script result to the listener and returns the native code, where 0 means
     * a script result was available.
     */
    public int getIssuerScriptResult() {
        int iRet = 0;
        byte[] byICCData = new byte[256];
        int[] len = new int[2];
        iRet = UROPElibJni.GetF55ForScript(byICCData, len);
        if (iRet == 0) {
            onReturnIssuerScriptResult(ContantPara.IssuerScriptResult.SUCCESS, Funs.bytes2HexString(byICCData, len[0]));
        } else {
            onReturnIssuerScriptResult(ContantPara.IssuerScriptResult.NO_OR_FAIL, null);
        }
        return iRet;
    }

    /**
     * The native call returns the AID count and writes the raw AIDs into retByte, separated by CR
     * LF. Each AID is returned as hex. Parsing stops early if a separator is missing.
     */
    public List<String> getAIDList() {

        List<String> list = new ArrayList<String>();
        byte[] retByte = new byte[1024];
        byte[] subByte = new byte[5];
        byte[] tmpByte = new byte[50];
        int index_start = 0;
        int index_end = 0;
        int appnamelen = 0;
        subByte[0] = 0x0D;
        subByte[1] = 0x0A;

        int appnum = UROPElibJni.getAIDList(retByte);

        int i = 0;

        for (i = 0; i < appnum; i++) {

            index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
            if (index_end != -1) {
                appnamelen = index_end - index_start;
                Arrays.fill(tmpByte, (byte) 0);
                System.arraycopy(retByte, index_start, tmpByte, 0, appnamelen);
                byte[] appByte = new byte[appnamelen];
                System.arraycopy(tmpByte, 0, appByte, 0, appnamelen);
                index_start += (appnamelen + 2);
                list.add(Funs.bytesToHexString(appByte));
            } else {
                break;
            }
        }
        return list;
    }

    /**
     * Each CR LF-separated record starts with the 5-byte RID and the 1-byte key index. Only those
     * two fields are returned, and the rest of the record is skipped.
     */
    public List<Hashtable<String, String>> getCAPKList() {

        List<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();
        byte[] retByte = new byte[1024];
        byte[] subByte = new byte[5];
        byte[] tmpByte = new byte[50];
        int index_start = 0;
        int index_end = 0;
        int recordLen = 0;
        subByte[0] = 0x0D;
        subByte[1] = 0x0A;

        int capknum = UROPElibJni.getCAPKList(retByte);

        int i = 0;

        for (i = 0; i < capknum; i++) {
            index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
            if (index_end != -1) {
                recordLen = index_end - index_start;
                Arrays.fill(tmpByte, (byte) 0);
                System.arraycopy(retByte, index_start, tmpByte, 0, 5);
                byte[] ridByte = new byte[5];
                System.arraycopy(tmpByte, 0, ridByte, 0, 5);
                Hashtable<String, String> capk = new Hashtable<String, String>();
                capk.put("", Funs.bytesToHexString(ridByte));

                Arrays.fill(tmpByte, (byte) 0);
                System.arraycopy(retByte, index_start + 5, tmpByte, 0, 1);
                byte[] indexByte = new byte[1];
                System.arraycopy(tmpByte, 0, indexByte, 0, 1);
                capk.put("Index", Funs.bytesToHexString(indexByte));

                index_start += (recordLen + 2);
                list.add(capk);
            } else {
                break;
            }
        }
        return list;
    }

    /**
     * A null list from the kernel becomes an empty list, so callers never receive null.
     */
    public List<EmvAidData> getAIDDetail() {
        List<EmvAidData> list = UROPElibJni.getAIDDetail();
        if (list == null) {
            return new ArrayList<EmvAidData>();
        } else {
            return list;
        }
    }

    public List<CAPK> getCAPKDetail() {
        List<CAPK> list = UROPElibJni.getCAPKDetail();
        if (list == null) {
            return new ArrayList<CAPK>();
        } else {
            return list;
        }
    }

    /**
     * Appends one TLV with a two-byte tag to ptr at ptrlen and returns the new end. The length is
     * one byte below 128, 0x81 plus one byte from 128 to 255, and 0x82 plus two bytes from 256. A
     * 300-byte value gets 82 01 2C. str must be even-length hex, and ptr must have room.
     */
    public static int tag_str_toTLV(byte[] ptr, int ptrlen, int tag, String str) {
        int lenlen = 1;
        int strlen = str.length();
        byte tmpbuf[] = Funs.StrToHexByte(str);

        ptr[ptrlen] = (byte) ((tag >> 8) & 0xFF);
        ptr[ptrlen + 1] = (byte) (tag & 0xFF);
        if ((strlen / 2) >= 256) {
            ptr[ptrlen + 2] = (byte) 0x82;
            ptr[ptrlen + 3] = (byte) ((strlen / 2) / 256);
            ptr[ptrlen + 4] = (byte) ((strlen / 2) % 256);
            lenlen = 3;
        } else if (0x80 <= (strlen / 2)) {
            ptr[ptrlen + 2] = (byte) 0x81;
            ptr[ptrlen + 3] = (byte) (strlen / 2);
            lenlen = 2;
        } else {
            ptr[ptrlen + 2] = (byte) (strlen / 2);
        }

        System.arraycopy(tmpbuf, 0, ptr, ptrlen + 2 + lenlen, strlen / 2);
        return ptrlen + 2 + lenlen + strlen / 2;
    }

    /**
     * Builds one CAPK record as TLV, with fixed values for DF06 and DF07 in place of an exponent,
     * and stores it. A fixed zero checksum is used when capk.checksum is empty. rid, index and
     * modulus must be non-null hex.
     */
    public boolean updateCAPK_SM(CAPK capk) {
        int iret;
        byte pkbuf[] = new byte[500];
        int len = 0;
        String strisa = "01";
        String strExptime = "";
        String strCks = "00000000000000000000000000000000000000";
        len = 0;
        len = tag_str_toTLV(pkbuf, len, 0x9F06, capk.rid);
        len = tag_str_toTLV(pkbuf, len, 0x9F22, capk.index);
        len = tag_str_toTLV(pkbuf, len, 0xDF06, strisa);
        len = tag_str_toTLV(pkbuf, len, 0xDF05, strExptime);
        len = tag_str_toTLV(pkbuf, len, 0xDF02, capk.modulus);
        len = tag_str_toTLV(pkbuf, len, 0xDF07, "04");
        if (!TextUtils.isEmpty(capk.checksum)) {
            len = tag_str_toTLV(pkbuf, len, 0xDf03, capk.checksum);
        } else {
            len = tag_str_toTLV(pkbuf, len, 0xDf03, strCks);
        }

        iret = UROPElibJni.updateCAPK(pkbuf, len);
        if (iret == 0) {
            return true;
        }
        return false;
    }

    /**
     * Same record with the exponent under DF04 and no DF06 or DF07. A 248-byte modulus plus the
     * other fields still fits the 500-byte buffer.
     */
    public boolean updateCAPK(CAPK capk) {
        int iret;
        byte pkbuf[] = new byte[500];
        int len = 0;
        String strExptime = "";
        String strCks = "00000000000000000000000000000000000000";
        len = 0;
        len = tag_str_toTLV(pkbuf, len, 0x9F06, capk.rid);
        len = tag_str_toTLV(pkbuf, len, 0x9F22, capk.index);
        len = tag_str_toTLV(pkbuf, len, 0xDF04, capk.exponent);
        len = tag_str_toTLV(pkbuf, len, 0xDF05, strExptime);
        len = tag_str_toTLV(pkbuf, len, 0xDF02, capk.modulus);
        if (!TextUtils.isEmpty(capk.checksum)) {
            len = tag_str_toTLV(pkbuf, len, 0xDf03, capk.checksum);
        } else {
            len = tag_str_toTLV(pkbuf, len, 0xDf03, strCks);
        }

        iret = UROPElibJni.updateCAPK(pkbuf, len);
        if (iret == 0) {
            return true;
        }
        return false;
    }

    public void findCAPKLocation(Hashtable<String, String> data) {
    }

    public void getEmvReportList() {
    }

    public void getEmvReport(String applicationIndex) {
    }

    public void readAID(String appIndex) {
    }

    /**
     * Byte-array form of the TLV writer. Lengths from 128 to 255 use 0x81 plus one byte.
     */
    private static int tag_str_toTLV(byte[] ptr, int ptrlen, int tag, byte[] value, int valueLen) {
        int lenlen = 1;
        ptr[ptrlen] = (byte) ((tag >> 8) & 0xFF);
        ptr[ptrlen + 1] = (byte) (tag & 0xFF);

        if (0x80 <= valueLen) {
            ptr[ptrlen + 2] = (byte) 0x81;
            ptr[ptrlen + 3] = (byte) (valueLen);
            lenlen = 2;
        } else {
            ptr[ptrlen + 2] = (byte) (valueLen);
        }
        System.arraycopy(value, 0, ptr, ptrlen + 2 + lenlen, valueLen);
        return ptrlen + 2 + lenlen + valueLen;
    }


    /**
     * Mode 3 is sent with no data and ignores ExcepTLV. Every other mode needs non-empty hex, and
     * an empty string returns false before the kernel is called.
     */
    public boolean updateExceptFile(int mode, String ExcepTLV) {
        int ret = -1;
        if (mode == 3) {
            ret = UROPElibJni.updateExceptFile(3, null, 0);
            if (ret == 0) {
                return true;
            }
            return false;
        }
        if (TextUtils.isEmpty(ExcepTLV)) {
            return false;
        }
        byte[] bExcept = Funs.StrToHexByte(ExcepTLV);
        ret = UROPElibJni.updateExceptFile(mode, bExcept, bExcept.length);
        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds one AID record as TLV from the table. appVersion, the three contactTAC keys,
     * defaultDDOL and terminalFloorLimit are required, because a null there throws in
     * tag_str_toTLV. AppSelIndicator and TerminalAppPriority default to "00" and
     * terminalFloorLimitCheck to "01", and the remaining optional keys are left out when absent.
     */
    public boolean updateAID(Hashtable<String, String> data) {
        String str;
        byte[] aidbuf = new byte[300];
        int len = 0;
        int iret;

        str = data.get("");
        len = tag_str_toTLV(aidbuf, len, 0x9F06, str);
        str = data.get("appVersion");
        len = tag_str_toTLV(aidbuf, len, 0x9F09, str);
        str = data.get("AppSelIndicator");
        if (str == null) {
            str = "00";
        }
        len = tag_str_toTLV(aidbuf, len, 0xDF01, str);


        str = data.get("TerminalAppPriority");
        if (str == null) {
            str = "00";
        }
        len = tag_str_toTLV(aidbuf, len, 0xDF02, str);
        str = data.get("contactTACDefault");
        len = tag_str_toTLV(aidbuf, len, 0xDF11, str);
        str = data.get("contactTACDenial");
        len = tag_str_toTLV(aidbuf, len, 0xDF13, str);
        str = data.get("contactTACOnline");
        len = tag_str_toTLV(aidbuf, len, 0xDF12, str);
        str = data.get("defaultTDOL");
        if (null != str) {
            len = tag_str_toTLV(aidbuf, len, 0xDF22, str);
        }
        str = data.get("defaultDDOL");
        len = tag_str_toTLV(aidbuf, len, 0xDF14, str);
        str = data.get("ThresholdValue");
        if (null != str) {
            len = tag_str_toTLV(aidbuf, len, 0xDF15, str);
        }
        str = data.get("TargetPercentage");
        if (null != str) {
            len = tag_str_toTLV(aidbuf, len, 0xDF17, str);
        }
        str = data.get("MaxTargetPercentage");
        if (null != str) {
            len = tag_str_toTLV(aidbuf, len, 0xDF16, str);
        }
        str = data.get("contactlessCVMRequiredLimit");
        if (null != str) {
            len = tag_str_toTLV(aidbuf, len, 0xDF21, str);
        }
        str = data.get("contactlessFloorLimit");
        if (null != str) {
            len = tag_str_toTLV(aidbuf, len, 0xDF19, str);
        }
        str = data.get("contactlessTransactionLimit");
        if (null != str) {
            len = tag_str_toTLV(aidbuf, len, 0xDF20, str);
        }
        str = data.get("terminalFloorLimit");
        len = tag_str_toTLV(aidbuf, len, 0x9F1B, str);

        str = data.get("AcquirerIdentifier");
        if (str != null) {
            len = tag_str_toTLV(aidbuf, len, 0x9F01, str);
        }
        str = data.get("TerminalCapabilities");
        if (str != null) {
            len = tag_str_toTLV(aidbuf, len, 0x9F33, str);
        }
        str = data.get("terminalCountryCode");
        if (str != null) {
            len = tag_str_toTLV(aidbuf, len, 0x9F1A, str);
        }

        str = data.get("terminalFloorLimitCheck");
        if (str == null) {
            str = "01";
        }
        len = tag_str_toTLV(aidbuf, len, 0xDF23, str);

        iret = UROPElibJni.updateAID(aidbuf, len);
        if (iret == 0) {
            return true;
        }
        return false;
    }

    public Boolean clearAID() {
        int ret = UROPElibJni.ClearAID();
        if (ret == 0) {
            return true;
        }
        return false;
    }

    public Boolean clearCAPK() {
        int ret = UROPElibJni.ClearCAPK();
        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * Each forwarding method from here on runs on the caller's thread and drops the event when no
     * listener is attached.
     */
    public void onRequestSetAmount() {
        if (mEmvListener != null) {
            mEmvListener.onRequestSetAmount();
        }
    }

    void onReturnIssuerScriptResult(ContantPara.IssuerScriptResult scriptResult, String tlv) {
        if (mEmvListener != null) {
            mEmvListener.onReturnIssuerScriptResult(scriptResult, tlv);
        }
    }

    public void onRequestOfflinePINVerify(ContantPara.PinEntrySource pinEntrySource, int pinEntryType, Bundle bundle) {
        if (mEmvListener != null) {
            mEmvListener.onRequestOfflinePINVerify(pinEntrySource, pinEntryType, bundle);
        }
    }

    void onReturnCheckCardResult(ContantPara.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        if (mEmvListener != null) {
            mEmvListener.onReturnCheckCardResult(checkCardResult, decodeData);
        }
    }

    void onRequestSelectApplication(ArrayList<String> appList) {
        if (mEmvListener != null) {
            mEmvListener.onRequestSelectApplication(appList);
        }
    }

    void onRequestPinEntry(ContantPara.PinEntrySource pinEntrySource) {
        if (mEmvListener != null) {
            mEmvListener.onRequestPinEntry(pinEntrySource);
        }
    }

    void onRequestOfflinePinEntry(ContantPara.PinEntrySource pinEntrySource, int PinTryCount) {
        if (mEmvListener != null) {
            mEmvListener.onRequestOfflinePinEntry(pinEntrySource, PinTryCount);
        }
    }

    void onRequestConfirmCardno() {
        if (mEmvListener != null) {
            mEmvListener.onRequestConfirmCardno();
        }
    }

    void onRequestFinalConfirm() {
        if (mEmvListener != null) {
            mEmvListener.onRequestFinalConfirm();
        }
    }

    void onRequestOnlineProcess(String tlv, String dataKsn) {
        if (mEmvListener != null) {
            mEmvListener.onRequestOnlineProcess(tlv, dataKsn);
        }
    }

    void onReturnBatchData(String tlv) {
        if (mEmvListener != null) {
            mEmvListener.onReturnBatchData(tlv);
        }
    }

    void onReturnTransactionResult(ContantPara.TransactionResult transResult) {
        if (mEmvListener != null) {
            mEmvListener.onReturnTransactionResult(transResult);
        }
    }

    void onRequestDisplayText(ContantPara.DisplayText displayText) {
        if (mEmvListener != null) {
            mEmvListener.onRequestDisplayText(displayText);
        }
    }

    /**
     * Gathers isQpboc card data: field 55 from the kernel, tag 57 as the track (empty when absent)
     * and a KSN buffer that is not filled here. It sends them with the given type label, then asks
     * for card removal. Always returns 0.
     */
    private int returnUPINfcCardData(String QpbocType) {
        String strdata = "";
        byte[] track = new byte[200];
        int[] tracklen = new int[2];
        byte[] ICdatas = new byte[520];
        byte[] ksn = new byte[20];
        int ret = 0;
        int[] IClen = new int[2];

        ret = UROPElibJni.GetF55ForOnlineTx(ICdatas, IClen);
        if (ret == 0) {
            strdata = Funs.bytes2HexString(ICdatas, IClen[0]);
        }

        ret = UROPElibJni.GetTlv(0x57, track);
        if (ret > 0) {
            tracklen[0] = ret;
        } else {
            tracklen[0] = 0;
        }

        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("", strdata.toUpperCase());
        data.put("", Funs.bytes2HexString(ksn, 10));
        data.put("TRACKDATA", Funs.bytes2HexString(track, tracklen[0]));
        data.put("QPBOCTYPE", QpbocType);
        onReturnNfcCardData(data);
        onNFCrequestTipsConfirm(ContantPara.NfcTipMessageID.PLS_REMOVE_CARD, "PLS_REMOVE_CARD");


        return 0;
    }

    /**
     * Sends the card data before signalling the online request, so the listener has it when
     * onNFCrequestOnline arrives.
     */
    public void onUPINFCrequestOnline(String QpbocType) {
        returnUPINfcCardData(QpbocType);
        if (mEmvListener != null) {//IntegratedEvent: Online
            mEmvListener.onNFCrequestOnline();
        }
    }


    /**
     * Builds contactless card data like getNfcField55 but reads only PayPassApiJni and adds no
     * 9F1E. It then fetches the encrypted track and KSN. Returns -1, without any event, when no
     * tag produced a value.
     */
    private int returnNfcCardData() {
        byte[] bsTags = {};
        LOG.i(ACTIVITY_TAG, "getNfcCardData---");

        int i, len = 0, iTagsLen = 0;
        byte[] bsTlvs = new byte[1024];
        byte[] tmptag = new byte[10];
        byte[] tmptag2 = new byte[10];
        byte[] tmplen = new byte[10];
        byte[] tlvDataBcd = new byte[256];
        byte[] tlvDataAsc = new byte[512];

        int[] iTags = new int[bsTags.length];
        iTagsLen = byteToInt(bsTags, iTags);

        int iBufferLen = 0;
        byte[] bVal;
        for (i = 0; i < iTagsLen; i++) {
            bVal = new byte[256];
            len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
            if (len <= 0 || len >= 256) continue;


            if (iTags[i] > 0xFF) {
                tmptag[0] = (byte) ((iTags[i] >> (8 * 1)) & 0xFF);
                tmptag[1] = (byte) ((iTags[i] >> (8 * 0)) & 0xFF);
                Funs.BcdToAsc(tmptag2, tmptag, 4);
                System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 4);
                iBufferLen += 4;
            } else {
                tmptag[0] = (byte) (iTags[i] & 0xFF);
                Funs.BcdToAsc(tmptag2, tmptag, 2);
                System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
                iBufferLen += 2;
            }

            tmplen[0] = (byte) (len & 0xFF);
            Funs.BcdToAsc(tmptag2, tmplen, 2);
            System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
            iBufferLen += 2;

            //arraycopy
            System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0XFF);
            Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0XFF) * 2);
            System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0XFF) * 2);
            iBufferLen += (len & 0XFF) * 2;
        }

        if (0 == iBufferLen) {
            return -1;
        }

        byte[] track = new byte[200];
        int[] tracklen = new int[2];
        byte[] ksn = new byte[20];
        PayPassApiJni.NativeGetEncryptEmvTrack(track, tracklen, ksn);

        String strdata = new String(bsTlvs).substring(0, iBufferLen);
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("", strdata.toUpperCase());
        data.put("", Funs.bytes2HexString(ksn, 10));
        data.put("TRACKDATA", Funs.bytes2HexString(track, tracklen[0]));
        onReturnNfcCardData(data);
        return 0;
    }

    public void onNFCrequestTipsConfirm(ContantPara.NfcTipMessageID messageID, String msg) {
        if (mEmvListener != null) {
            mEmvListener.onNFCrequestTipsConfirm(messageID, msg);
        }
    }

    public void onReturnNfcCardData(Hashtable<String, String> hashtable) {
        if (mEmvListener != null) {
            mEmvListener.onReturnNfcCardData(hashtable);
        }
    }

    //IntegraeEvent Online
    public void onNFCrequestOnline() {
        // Collects card data for the active contactless path and hands it to onReturnNfcCardData.
        if (isQpboc) {//get qpboc tlv
            returnUPINfcCardData("online pin");
        } else {//get paypass tlv
            returnNfcCardData();
        }
        if (mEmvListener != null) {
        }
    }

    public void onNFCTransResult(ContantPara.NfcTransResult result) {
        // For contactless kernels other than isQpboc, card data is sent before an offline approval
        // is forwarded.
        if (result == ContantPara.NfcTransResult.OFFLINE_APPROVAL && !isQpboc) {
            returnNfcCardData();
        }
        if (mEmvListener != null) {
            LOG.d(ACTIVITY_TAG, "onTransResult result=" + result);
            mEmvListener.onNFCTransResult(result);
        }
    }

    public void onNFCErrorInfor(ContantPara.NfcErrMessageID erroCode, String strErrInfo) {
        if (mEmvListener != null) {
            mEmvListener.onNFCErrorInfor(erroCode, strErrInfo);
        }
    }

    public void onNFCrequestImportPin(int type, int lasttimeFlag, String amt) {
        LOG.i(ACTIVITY_TAG, "requestImportPin");
        if (mEmvListener != null) {
            mEmvListener.onNFCrequestImportPin(type, lasttimeFlag, amt);
        }
    }


    public String getEMVLibVers() {
        byte[] bvers = new byte[100];
        // The version text is the first len bytes of the buffer.
        int len = UROPElibJni.GetVers(bvers);

        String buff = new String(bvers, 0, len);
        LOG.d(ACTIVITY_TAG, "" + buff);
        return buff;
    }

    /**
     * The library index passed to GetEMVLibVers depends on Build.MODEL. When a model is set but
     * matches no branch, len stays 0 and an empty string is returned.
     */
    public String getNewEMVLibVers() {
        int len = 0;
        byte[] bvers = new byte[100];

        String model = "";
        if (!TextUtils.isEmpty(Build.MODEL)) {
            model = Build.MODEL;
            if (model.contains("")) {
                len = UROPElibJni.GetEMVLibVers(0, bvers);
            } else if (model.toUpperCase().contains("")) {
                len = UROPElibJni.GetEMVLibVers(1, bvers);
            } else if (model.contains("")) {
                len = UROPElibJni.GetEMVLibVers(2, bvers);
            }
        } else {
            len = UROPElibJni.GetEMVLibVers(0, bvers);
        }
        String buff = new String(bvers, 0, len);
        LOG.d(ACTIVITY_TAG, "" + buff);
        return buff;

    }

    public String getEMVjarVers() {
        return "EMV2-nfc-jar V2.4";
    }

    public void setTransParams(Hashtable<String, Object> transParams) {
        mTransParams = transParams;
    }


    public int CheckKeyStatus() {
        return -1;
    }

    /**
     * Switches logging in both the Java LOG helper and the native kernel.
     */
    public void LogOutEnable(int enable) {
        if (enable == 1) {
            LOG.isLogEnable = true;
        } else {
            LOG.isLogEnable = false;
        }
        UROPElibJni.LogOutEnable(enable);
    }

    public int DukptEcryptData(int mode, int iKeyType, byte[] datain, int datainLen, byte[] outdata, int[] outlen, byte[] KSN) {
        // The native call takes KSN before outlen and outdata, so the arguments are reordered
        // here.
        return PayPassApiJni.NativeDukptEcryptData(mode, iKeyType, datain, datainLen, KSN, outlen, outdata);
    }

    public int DukptInitial(int iKeyType, byte[] bsBdk, int bsBdkLen, byte[] bsKsn, int bsKsnLen, byte[] iPek, int iPekLen) {
        return PayPassApiJni.NativeDukptInitial(iKeyType, bsBdk, bsBdkLen, bsKsn, bsKsnLen, iPek, iPekLen);
    }

    /**
     * Computes an 8-byte MAC from DES operations in the secure element. Input is copied with 8
     * spare zero bytes, so the last block is zero-padded: 20 bytes give 3 blocks with 4 zeros of
     * padding. Each encryption tries LeftKeyNo first and retries with RightKeyNo on failure
     * (except in mode 2). Mode 0 XORs all blocks and encrypts once. Modes 1 and 4 chain
     * encryptions. Mode 3 is described below. Other modes return -2.
     */
    public int calcMac(int LeftKeyNo, int RightKeyNo, int DataInLen, byte[] DataIn, byte[] MacOut, int mode) {
        int k, i, iRet = 0;
        byte buf[] = new byte[17];
        byte tmpbuf[] = new byte[17];
        byte inbuf[] = new byte[DataInLen + 8];
        byte Macbuf[] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);
        int blockCount;
        if (DataInLen % 8 != 0) {
            blockCount = (DataInLen / 8 + 1);
        } else {
            blockCount = (DataInLen / 8);
        }
        if (mode == 0) {
            Arrays.fill(buf, (byte) 0);
            for (i = 0; i < blockCount; i++) {
                for (k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
                buf[8] = 0;
            }

            // The XOR of all blocks is encrypted once, and its first 8 bytes become the MAC.
            iRet = pciDes(3, LeftKeyNo, 8, buf, tmpbuf, 1);
            if (iRet != 0) {
                iRet = pciDes(3, RightKeyNo, 8, buf, tmpbuf, 1);
                if (iRet != 0) {
                    return iRet;
                }
            }
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            return 0;

        } else if (mode == 1) {

            buf = new byte[8];
            tmpbuf = new byte[8];

            Arrays.fill(buf, (byte) 0);
            Arrays.fill(tmpbuf, (byte) 0);
            for (i = 0; i < blockCount; i++) {
                System.arraycopy(inbuf, 0, tmpbuf, 0, 8);
                if (0 == i) {
                    iRet = pciDes(3, LeftKeyNo, 8, tmpbuf, buf, 1);
                    if (iRet != 0) {
                        iRet = pciDes(3, RightKeyNo, 8, tmpbuf, buf, 1);
                        if (iRet != 0) {
                            return iRet;
                        }
                    }
                } else {
                    for (k = 0; k < 8; k++) {
                        buf[k] ^= inbuf[i * 8 + k];
                    }
                    iRet = pciDes(3, LeftKeyNo, 8, buf, tmpbuf, 1);
                    if (iRet != 0) {
                        iRet = pciDes(3, RightKeyNo, 8, buf, tmpbuf, 1);
                        if (iRet != 0) {
                            return iRet;
                        }
                    }
                    System.arraycopy(tmpbuf, 0, buf, 0, 8);
                }
            }
            System.arraycopy(buf, 0, MacOut, 0, 8);
            return 0;
        } else if (mode == 4) { //CBC, single key DES
            buf = new byte[8];
            tmpbuf = new byte[8];
            Arrays.fill(buf, (byte) 0);
            Arrays.fill(tmpbuf, (byte) 0);
            for (i = 0; i < blockCount; i++) {
                System.arraycopy(inbuf, 0, tmpbuf, 0, 8);
                for (k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
                iRet = pciDes(3, LeftKeyNo, 8, buf, tmpbuf, 1);
                if (iRet != 0) {
                    iRet = pciDes(3, RightKeyNo, 8, buf, tmpbuf, 1);
                    if (iRet != 0) {
                        return iRet;
                    }
                }
                System.arraycopy(tmpbuf, 0, buf, 0, 8);
            }
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            return 0;
        } else if (mode == 2) {  //CBC with left key, then decrypt with right key and encrypt with left key
            buf = new byte[8];
            tmpbuf = new byte[8];
            Arrays.fill(buf, (byte) 0);
            Arrays.fill(tmpbuf, (byte) 0);
            for (i = 0; i < blockCount; i++) {
                System.arraycopy(inbuf, 0, tmpbuf, 0, 8);
                if (0 == i) {
                    iRet = pciDes(3, LeftKeyNo, 8, tmpbuf, buf, 1);
                    if (iRet != 0) {
                        return iRet;
                    }
                } else {
                    for (k = 0; k < 8; k++) {
                        buf[k] ^= inbuf[i * 8 + k];
                    }
                    iRet = pciDes(3, LeftKeyNo, 8, buf, tmpbuf, 1);
                    if (iRet != 0) {
                        return iRet;
                    }
                    System.arraycopy(tmpbuf, 0, buf, 0, 8);
                }
            }
            iRet = pciDes(3, RightKeyNo, 8, buf, tmpbuf, 0);
            if (iRet != 0) {
                return iRet;
            }
            iRet = pciDes(3, LeftKeyNo, 8, tmpbuf, MacOut, 1);
            if (iRet != 0) {
                return iRet;
            }
            return 0;
        } else if (mode == 3) {
            // Mode 3 XORs all blocks, expands the 8 bytes into 16 hex characters, and encrypts the
            // first 8 characters. It XORs the result with the last 8 characters and encrypts
            // again. The output is the first 8 hex characters of that result.
            Arrays.fill(buf, (byte) 0);
            buf = new byte[8];
            for (i = 0; i < blockCount; i++) {
                for (k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
            }
            LOG.d(ACTIVITY_TAG, "calcMac " + Funs.bytes2HexString(buf, 8));
            Funs.BcdToAsc(tmpbuf, buf, 16);
            LOG.d(ACTIVITY_TAG, "" + Funs.bytes2HexString(tmpbuf, 16));
            tmpbuf[16] = 0;
            System.arraycopy(tmpbuf, 0, buf, 0, 8);
            iRet = pciDes(3, LeftKeyNo, 8, buf, Macbuf, 1);
            if (iRet != 0) {
                iRet = pciDes(3, RightKeyNo, 8, buf, Macbuf, 1);
                if (iRet != 0) {
                    return iRet;
                }
            }
            LOG.d(ACTIVITY_TAG, "calcMac BcdToAsc des Macbuf" + Funs.bytes2HexString(Macbuf, 8));
            Arrays.fill(buf, (byte) 0);
            System.arraycopy(Macbuf, 0, buf, 0, 8);

            for (k = 0; k < 8; k++) {
                buf[k] ^= tmpbuf[8 + k];
            }

            LOG.d(ACTIVITY_TAG, "calcMac^= buf" + Funs.bytes2HexString(buf, 8));

            Arrays.fill(Macbuf, (byte) 0);
            iRet = pciDes(3, LeftKeyNo, 8, buf, Macbuf, 1);
            LOG.d(ACTIVITY_TAG, " calcMac BcdToAsc des 2 Macbuf" + Funs.bytes2HexString(Macbuf, 8));
            if (iRet != 0) {
                iRet = pciDes(3, RightKeyNo, 8, buf, Macbuf, 1);
                if (iRet != 0) {
                    return iRet;
                }
            }
            Arrays.fill(buf, (byte) 0);
            System.arraycopy(Macbuf, 0, buf, 0, 8);
            Arrays.fill(tmpbuf, (byte) 0);
            Funs.BcdToAsc(tmpbuf, buf, 16);
            LOG.d(ACTIVITY_TAG, "calcMac BcdToAsc des result Macbuf" + Funs.bytes2HexString(tmpbuf, 16));
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            return 0;
        } else {
            return -2;//parameter error

        }
    }

    /**
     * One DES block with a zero start value through a new SEManager, which also replaces the
     * shared mSEManager field. mode 1 encrypts and any other value decrypts. Returns the secure
     * element's result code, where 0 is success.
     */
    private int pciDes(int KeyType, int key_no, int inlen, byte[] indata, byte[] desout, int mode) {

        mSEManager = new SEManager();
        byte[] reslen = new byte[1];
        byte dStartValue[] = Funs.StrToHexByte("0000000000000000");
        int iRet;
        if (mode == 1) {
            iRet = mSEManager.encryptData(KeyType,
                    key_no, 1, dStartValue, 8, 0, indata, inlen, desout, reslen);
        } else {
            iRet = mSEManager.decryptData(KeyType,
                    key_no, 1, dStartValue, 8, 0, indata, inlen, desout, reslen);
        }
        return iRet;
    }

}
