/*
 * Routes payment-kernel calls to one of two shared engines: a contact EMV engine and a contactless
 * PayPass engine that is built on top of it. A lazily created singleton owns both engines in
 * static fields, and the constructor creates the EMV engine first because the contactless engine
 * receives it as a constructor argument. Most per-transaction calls ask the EMV engine which card
 * slot is active and forward to the contact engine for ICC, otherwise usually to the contactless
 * one. Configuration calls (AIDs, CAPKs, terminal parameters) fan out to one or both engines.
 * startKernel must run before the contactless amount call, because it stores the parameters that
 * call reads.
 */
package com.selderix.i9000s.api.emv;

import android.content.Context;
import android.text.TextUtils;

import com.selderix.i9000s.api.emv.ContantPara.CardSlot;
import com.selderix.i9000s.api.emv.ContantPara.Operation;

import java.util.Hashtable;
import java.util.List;

public class EmvNfcKernelApi {

    /**
     * Declared volatile so that double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile EmvNfcKernelApi KernelApi = null;
    /**
     * Static and filled in only by the constructor. Because getInstance creates one instance, each
     * engine is created at most once per process.
     */
    private static EmvApi mEmvApi = null;
    private static PayPassApi mNfcApi = null;
    /**
     * Set by startKernel and read by setAmountEx(String, String) on the contactless path for its
     * "transactionType" entry.
     */
    private Hashtable<String, Object> mTransParams;

    /**
     * Uses double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing threads from both constructing
     * it.
     */
    public static EmvNfcKernelApi getInstance() {
        if (KernelApi == null) {
            synchronized (EmvNfcKernelApi.class) {
                if (KernelApi == null) {
                    KernelApi = new EmvNfcKernelApi();
                }
            }
        }
        return KernelApi;
    }

    /**
     * Order matters here: the EMV engine is created and SetModelName runs once on it, and only
     * then is the contactless engine constructed with that same EMV engine.
     */
    private EmvNfcKernelApi() {

        if (mEmvApi == null) {
            synchronized (EmvApi.class) {
                if (mEmvApi == null) {
                    mEmvApi = new EmvApi();
                    mEmvApi.SetModelName();
                }
            }
        }

        if (mNfcApi == null) {
            synchronized (PayPassApi.class) {
                if (mNfcApi == null) {
                    mNfcApi = new PayPassApi(mEmvApi);
                }
            }
        }
    }

    /**
     * Set EmvListener Object
     *
     * @param emvListener : EmvListener Object
     */
    public void setListener(EmvListener emvListener) {
        // Both engines receive the same listener, so callbacks reach the caller whichever slot the
        // transaction uses.
        mEmvApi.SetListener(emvListener);
        mNfcApi.SetListener(emvListener);
    }

    public void setContext(Context context) {
        mEmvApi.emv_setContext(context);
    }

    /**
     * Update AID Para
     *
     * @param oper :            Update AID operation
     *                          - Operation.ADD
     *                          - Operation.CLEAR
     *                          - Operation.CLEAR_EMV_AID
     *                          - Operation.CLEAR_NFC_AID
     * @param AidParamsHashMap : AID parameters; "CardType" selects the IC card or the NFC kernel
     * @return true or false
     */
    public boolean updateAID(Operation oper, Hashtable<String, String> AidParamsHashMap) {
        // Only ADD needs the map. The clear operations ignore it, so a null map is accepted for
        // them.
        if (oper == Operation.ADD && AidParamsHashMap == null) {
            return false;
        }

        if (oper == Operation.CLEAR) {
            mEmvApi.clearAID();
            // The contactless engine clears through its numeric-mode updateAID with mode 3 and no
            // data. updateCAPK uses the same mode-3 convention for clearing.
            mNfcApi.updateAID(3, null);
            return true;
        } else if (oper == Operation.CLEAR_EMV_AID) {
            mEmvApi.clearAID();
            return true;
        } else if (oper == Operation.CLEAR_NFC_AID) {
            mNfcApi.updateAID(3, null);
            return true;
        } else if (oper == Operation.ADD) {
            // The match is exact and case-sensitive. "IcCard" goes to the contact engine, and any
            // other non-null value goes to the contactless engine. A missing key returns false
            // before either engine is touched.
            String CardType = AidParamsHashMap.get("CardType");
            if (CardType == null) {
                return false;
            }
            if (CardType.equals("IcCard")) {
                return mEmvApi.updateAID(AidParamsHashMap);
            } else {
                return mNfcApi.updateAID(AidParamsHashMap);
            }
        }
        // Reached only by an operation outside the four handled ones.
        return false;
    }

    /**
     * Update ExceptFile Para
     *
     * @param mode      : update mode
     * @param ExceptTLV : except file data as TLV
     * @return true or false
     */
    public boolean updateExceptFile(int mode, String ExceptTLV) {
        return mEmvApi.updateExceptFile(mode, ExceptTLV);
    }

    public String GetField55ForSAMA() {
        return mEmvApi.GetField55ForSAMA();
    }

    /**
     * The slot is read from the EMV engine. Anything other than ICC, including an unset slot, is
     * served by the contactless engine.
     */
    public Hashtable<String, String> getField55ForJIO(int KeySetNum) {
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            return mEmvApi.getField55ForJIO(KeySetNum);
        } else {
            return mNfcApi.getField55ForJIO(KeySetNum);
        }
    }

    /**
     * Update CAPK Para
     *
     * @param oper         :Update CAPK operation.
     *                     - Operation.ADD
     *                     - Operation.CLEAR
     * @param CAPKHashMap :CAPK parameters
     * @return true or false
     */
    public boolean updateCAPK(Operation oper, Hashtable<String, String> CAPKHashMap) {
        // CLEAR is the only operation that accepts a null map. An operation other than CLEAR or
        // ADD falls through to the final false.
        if (oper != Operation.CLEAR && CAPKHashMap == null) {
            return false;
        }
        if (oper == Operation.CLEAR) {
            mEmvApi.clearCAPK();
            mNfcApi.updateCAPK(3, null);
            return true;
        } else if (oper == Operation.ADD) {
            Boolean bRet = false;
            String Rid = CAPKHashMap.get("Rid");
            // An empty or missing "Rid" rejects the key before a CAPK object is built, so neither
            // engine is changed.
            if (TextUtils.isEmpty(Rid)) {
                return false;
            }
            CAPK capk = new CAPK();
            capk.rid = CAPKHashMap.get("Rid");
            capk.index = CAPKHashMap.get("Index");
            capk.exponent = CAPKHashMap.get("Exponent");
            capk.modulus = CAPKHashMap.get("Modulus");
            capk.checksum = CAPKHashMap.get("Checksum");

            String ArithInd = CAPKHashMap.get("ArithInd");
            // An "ArithInd" of exactly "04" sends the key only to the contact engine through
            // updateCAPK_SM and returns at once. The contactless engine never receives such keys.
            if (!TextUtils.isEmpty(ArithInd) && ArithInd.equals("04")) {
                bRet = mEmvApi.updateCAPK_SM(capk);
                LOG.d("emvlog", "updateCAPK_SM:" + bRet);
                return bRet;
            }

            // The contact engine is updated first. If it fails, the method returns before the
            // contactless engine is touched, so the contactless engine never holds a key the
            // contact engine rejected.
            bRet = mEmvApi.updateCAPK(capk);
            if (!bRet) {
                return bRet;
            }
            // RID A000000333 stays contact-only. For any other RID the raw map also goes to the
            // contactless engine, and its result becomes the method's result. For example, Rid
            // "A000000003" with ArithInd "01" is stored by the contact engine and then by the
            // contactless engine.
            if (!Rid.equals("A000000333")) {
                bRet = mNfcApi.updateCAPK(CAPKHashMap);
                if (!bRet) {
                    return bRet;
                }
            }
            return bRet;

        }
        return false;
    }

    /**
     * Update Terminal Para
     *
     * @param cardSlot : Check the slot it updates.
     *                 - CardSlot.ICC : will only updates the EMV para.
     *                 - CardSlot.PICC : will only updates the NFC para.
     *                 - null :If not set, will updates both the EMV para and the NFC para.
     * @param TermInfo  :terminal parameters as TLV
     * @return true or false
     */
    public boolean updateTerminalParamters(CardSlot cardSlot, String TermInfo) {
        Boolean bRet = false;
        // ICC passes the whole TLV string to the contact engine unchanged. PICC and an unset slot
        // convert it for the contactless engine, the unset slot after the contact update succeeds.
        if (cardSlot == CardSlot.ICC) {
            return mEmvApi.updateTerminalSetting(TermInfo);
        } else if (cardSlot == CardSlot.PICC) {
            // Only six tags are copied: 9F01, 9F1E, 9F40, 9F33, 9F1A and 9F35. A tag that is
            // absent or has an empty value skips its setter, so that field keeps whatever
            // TermParaData starts with.
            TermParaData termParaData = new TermParaData();
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F01", TermInfo))) {
                termParaData.setAcquirerIdentifier_9F01(Funs.TLV_Find("9F01", TermInfo));
            }
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F1E", TermInfo))) {
                termParaData.setIFDsn_9F1E(Funs.TLV_Find("9F1E", TermInfo));
            }
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F40", TermInfo))) {
                termParaData.setTermAddCap_9F40(Funs.TLV_Find("9F40", TermInfo));
            }
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F33", TermInfo))) {
                termParaData.setTermCap_9F33(Funs.TLV_Find("9F33", TermInfo));
            }
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F1A", TermInfo))) {
                termParaData.setTermCode_9F1A(Funs.TLV_Find("9F1A", TermInfo));
            }
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F35", TermInfo))) {
                termParaData.setTermTpye_9F35(Funs.TLV_Find("9F35", TermInfo));
            }

            // The contactless engine reports success as 0. Any other code becomes false.
            int iRet = mNfcApi.setTermPara(termParaData);
            if (iRet == 0) {
                return true;
            } else {
                return false;
            }

        } else {
            // With no slot given, the contact engine is updated first. If it fails, the
            // contactless engine is never updated, and the method reports that failure.
            bRet = mEmvApi.updateTerminalSetting(TermInfo);
            if (!bRet) {
                return bRet;
            }
            TermParaData termParaData = new TermParaData();

            if (!TextUtils.isEmpty(Funs.TLV_Find("9F01", TermInfo))) {
                termParaData.setAcquirerIdentifier_9F01(Funs.TLV_Find("9F01", TermInfo));
            }
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F1E", TermInfo))) {
                termParaData.setIFDsn_9F1E(Funs.TLV_Find("9F1E", TermInfo));
            }
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F40", TermInfo))) {
                termParaData.setTermAddCap_9F40(Funs.TLV_Find("9F40", TermInfo));
            }
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F33", TermInfo))) {
                termParaData.setTermCap_9F33(Funs.TLV_Find("9F33", TermInfo));
            }
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F1A", TermInfo))) {
                termParaData.setTermCode_9F1A(Funs.TLV_Find("9F1A", TermInfo));
            }
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F35", TermInfo))) {
                termParaData.setTermTpye_9F35(Funs.TLV_Find("9F35", TermInfo));
            }

            // The result reflects only the contactless step, since the contact step has already
            // succeeded to get here.
            int iRet = mNfcApi.setTermPara(termParaData);
            if (iRet == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Start the kernel
     *
     * @param kernelTransParam : Contains necessary transactions information for EMV and NFC.
     */
    public synchronized void startKernel(Hashtable<String, Object> kernelTransParam) {
        // Both engines receive the parameters before the contactless kernel is started. Only the
        // contactless engine is started here, and the stored copy is what setAmountEx(String,
        // String) later reads.
        mTransParams = kernelTransParam;
        mNfcApi.setTransParams(kernelTransParam);
        mEmvApi.setTransParams(kernelTransParam);
        mNfcApi.startNfcKernel(kernelTransParam);
        LOG.d("emvlog", "startKernel end------");
    }

    public void abortKernel() {
        // Only the contactless engine is asked to abort.
        mNfcApi.abortPayPass();
    }

    public int calcMac(int LeftKeyNo, int RightKeyNo, int DataInLen, byte[] DataIn, byte[] MacOut, int ModeFlag) {
        return mEmvApi.calcMac(LeftKeyNo, RightKeyNo, DataInLen, DataIn, MacOut, ModeFlag);
    }

    public void ProcOnlinePinAgain() {
        // A slot that is neither ICC nor PICC makes this call do nothing.
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            mEmvApi.ProcOnlinePinAgain();
        } else if (mEmvApi.getCardSlot() == CardSlot.PICC) {
            mNfcApi.ProcOnlinePinAgain();
        }
    }

    public void bypassPinEntry() {
        // On the contact path, CloseCheckCardIsOutDuringTrans is called before the PIN action, as
        // in cancelPinEntry, sendPinEntry and sendOfflinePINVerifyResult. Any non-ICC slot,
        // including an unset one, goes to the contactless engine.
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            mEmvApi.CloseCheckCardIsOutDuringTrans();
            mEmvApi.bypassPinEntry();
        } else {
            mNfcApi.bypassPinEntry();
        }
    }

    public void cancelPinEntry() {
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            mEmvApi.CloseCheckCardIsOutDuringTrans();
            mEmvApi.cancelPinEntry();
        } else {
            mNfcApi.cancelPinEntry();
        }
    }

    public void cancelSelectApplication() {
        // Application selection is forwarded only for the contact slot. Otherwise the call is
        // ignored.
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            mEmvApi.cancelSelectApplication();
        }
    }

    public void sendPinEntry() {
        // The contact path reports an empty PIN result string. The contactless path imports a
        // fixed hex-digit string as the PIN.
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            mEmvApi.CloseCheckCardIsOutDuringTrans();
            mEmvApi.sendPinEntryResult("");
        } else if (mEmvApi.getCardSlot() == CardSlot.PICC) {
            mNfcApi.importPin("303030303030");
        }
    }

    /* Passes the offline PIN verification result to the contact kernel; returns -1 for other slots. */
    public int sendOfflinePINVerifyResult(int iResult) {
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            mEmvApi.CloseCheckCardIsOutDuringTrans();
            return mEmvApi.sendOfflinePINVerifyResult(iResult);
        }
        return -1;
    }

    public List<EmvAidData> getEmvAIDDetail() {
        return mEmvApi.getAIDDetail();
    }

    public List<ContactlessAidData> getNfcAIDDetail() {
        return mNfcApi.getAIDDetail();
    }

    /**
     * A slot that is neither ICC nor PICC, including null, returns null, and so do getCAPKDetail
     * and getCAPKList.
     */
    public List<String> getAIDList(CardSlot cardSlot) {
        if (cardSlot == CardSlot.ICC) {
            return mEmvApi.getAIDList();
        } else if (cardSlot == CardSlot.PICC) {
            return mNfcApi.getAIDList();
        }
        return null;
    }

    public List<CAPK> getCAPKDetail(CardSlot cardSlot) {
        if (cardSlot == CardSlot.ICC) {
            return mEmvApi.getCAPKDetail();
        } else if (cardSlot == CardSlot.PICC) {
            return mNfcApi.getCAPKDetail();
        }
        return null;
    }

    public List<Hashtable<String, String>> getCAPKList(CardSlot cardSlot) {
        if (cardSlot == CardSlot.ICC) {
            return mEmvApi.getCAPKList();
        } else if (cardSlot == CardSlot.PICC) {
            return mNfcApi.getCAPKList();
        }
        return null;
    }

    public String getEMVjarVers() {
        return mEmvApi.getEMVjarVers();
    }

    /**
     * Any slot other than ICC, including null, reports the contactless front's jar version.
     */
    public String getEMVLibVers(CardSlot cardSlot) {
        if (cardSlot == CardSlot.ICC) {
            // The contact path reports its version through getNewEMVLibVers, not through
            // getEMVjarVers.
            return mEmvApi.getNewEMVLibVers();
        }
        return mNfcApi.getEMVjarVers();
    }

    public int getDeviceType() {
        // The contact slot always reports 0. Every other slot reports the contactless engine's
        // card type.
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            return 0;
        }
        return mNfcApi.getCardType();
    }

    public String getNFCLibVers(byte kernelID) {
        return mNfcApi.getNFCLibVers(kernelID);
    }

    public boolean getIssuerScriptResult() {
        // This is true only on the contact slot when the engine returns 0. The contactless path
        // always reports false.
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            int iRet = mEmvApi.getIssuerScriptResult();
            if (iRet == 0)
                return true;
            else
                return false;
        }
        return false;
    }

    public int getOfflinePinTryTimes() {
        // Non-contact slots report 0 tries instead of querying either engine.
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            return mEmvApi.getOfflinePinTryTimes();
        }
        return 0;
    }


    public boolean CheckCardIsOut(long timeoutMillis) {
        return mEmvApi.CheckCardIsOut(timeoutMillis);
    }

    /**
     * Synchronized on the singleton, so it cannot overlap startKernel. Non-contact slots return
     * false without checking.
     */
    public synchronized boolean CheckCardIsOutDuringTrans(long timeoutMillis) {
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            return mEmvApi.CheckCardIsOutDuringTrans(timeoutMillis);
        }
        return false;
    }

    public boolean CloseCheckCardIsOutDuringTrans() {
        return mEmvApi.CloseCheckCardIsOutDuringTrans();
    }

    public String getTlvByTagLists(List<String> tagList) {
        // A non-empty result is upper-cased, for example "9f2608ab" becomes "9F2608AB". A null or
        // empty result is returned unchanged, and getValByTag behaves the same way.
        String val = mEmvApi.getTlvByTagLists(tagList);
        if (!TextUtils.isEmpty(val)) {
            return val.toUpperCase();
        }
        return val;
    }

    public String getValByTag(int tag) {
        String val = mEmvApi.getValByTag(tag);
        if (!TextUtils.isEmpty(val)) {
            return val.toUpperCase();
        }
        return val;
    }


    public int getMstripFlag() {
        // The contact slot always reports 0. Other slots ask the contactless engine.
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            return 0;
        }
        return mNfcApi.GetMstripFlag();
    }

    /**
     * The same flag is applied to both engines.
     */
    public void LogOutEnable(int enableFlag) {
        mEmvApi.LogOutEnable(enableFlag);
        mNfcApi.LogOutEnable(enableFlag);
    }

    /**
     * The selection runs on a new thread, so the caller returns before the contact engine has
     * processed it. Non-contact slots ignore the call.
     */
    public void selectApplication(final int index) {
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mEmvApi.selectApplication(index);
                }
            }).start();
        }
    }

    public void sendConfirmCardnoResult(boolean result) {
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            mEmvApi.sendConfirmCardnoResult(result);
        }
    }

    public void sendFinalConfirmResult(boolean result) {
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            mEmvApi.sendFinalConfirmResult(result);
        }
    }

    /**
     * The contact path is synchronous and returns true only when the engine returns 0. The
     * contactless path hands work to a background thread and returns true at once, whatever the
     * outcome.
     */
    public Boolean sendOnlineProcessResult(final Boolean bOnlineResult, final String tlv) {
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            int iRet = mEmvApi.sendOnlineProcessResult(bOnlineResult, tlv);
            if (iRet == 0) {
                return true;
            } else {
                return false;
            }
        } else if (mEmvApi.getCardSlot() == CardSlot.PICC) {
           new Thread(new Runnable() {
                @Override
                public void run() {
                    // The 8A value is found in the caller's TLV and converted from hex to a string
                    // before import. The full TLV is passed along as well.
                    String tag8A = Funs.TLV_Find("8A", tlv);
                    mNfcApi.importOnlineResp(bOnlineResult, Funs.convertHexToString(tag8A), tlv);
                }
            }).start();
            return true;
        }
        return false;
    }


    public boolean setAmountEx(String amount, String amountOther) {
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            return mEmvApi.setAmountEx(amount, amountOther);
        } else if (mEmvApi.getCardSlot() == CardSlot.PICC) {
            // This reads the parameters stored by startKernel, so startKernel must have run and
            // must have supplied a String "transactionType" entry.
            return mNfcApi.setAmount(amount, amountOther, null, (String) mTransParams.get("transactionType"));
        }
        return false;
    }

    /**
     * The Long overload is supported only on the contact slot. Any other slot returns false.
     */
    public boolean setAmountEx(Long amountEx, Long amountOtherEx) {
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            return mEmvApi.setAmountEx(amountEx, amountOtherEx);
        }
        return false;
    }

    public int SetTLV(int Tag, byte[] DataIn, int DataInLen) {
        // Tags can be set only on the contact slot. Other slots get -1.
        if (mEmvApi.getCardSlot() == CardSlot.ICC) {
            return mEmvApi.SetTLV(Tag, DataIn, DataInLen);
        }
        return -1;
    }


}
