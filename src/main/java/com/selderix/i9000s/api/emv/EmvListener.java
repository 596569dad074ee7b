/*
 * Collects every callback the kernels make back into the app, with the enums of ContantPara typing
 * most of the outcomes. Calls arrive on the kernel's thread, so an implementation that touches
 * views must post that work to the main thread.
 */
package com.selderix.i9000s.api.emv;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Implemented by the app and handed to EmvNfcKernelApi.setListener. Both kernels report to the
 * same object, on the thread the kernel runs on.
 */
public interface EmvListener {
    /**
     * decodeData is a Hashtable, which holds no null keys or values, so a missing field shows up
     * as an absent key.
     */
    void onReturnCheckCardResult(ContantPara.CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

    void onRequestSelectApplication(ArrayList<String> appList);

    void onRequestConfirmCardno();

    void onRequestSetAmount();

    void onRequestPinEntry(ContantPara.PinEntrySource pinEntrySource);

    void onRequestOfflinePinEntry(ContantPara.PinEntrySource pinEntrySource, int PinTryCount);

    void onRequestOfflinePINVerify(ContantPara.PinEntrySource pinEntrySource, int pinEntryType, Bundle bundle);

    void onRequestFinalConfirm();

    void onRequestOnlineProcess(String tlv, String dataKsn);

    void onReturnBatchData(String tlv);

    void onReturnTransactionResult(ContantPara.TransactionResult transResult);

    void onRequestDisplayText(ContantPara.DisplayText displayText);

    void onReturnIssuerScriptResult(ContantPara.IssuerScriptResult scriptResult, String tlv);

    void onNFCrequestTipsConfirm(ContantPara.NfcTipMessageID msgID, String msg);

    void onReturnNfcCardData(Hashtable<String, String> cardData);

    void onNFCrequestOnline();

    void onNFCTransResult(ContantPara.NfcTransResult result);

    void onNFCErrorInfor(ContantPara.NfcErrMessageID erroCode, String strErrInfo);

    void onNFCrequestImportPin(int type, int lasttimeFlag, String amt);
}
