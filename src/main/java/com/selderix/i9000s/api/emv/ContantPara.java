/*
 * Groups the enum types that the EMV front and its listener share. Each enum is a separate type,
 * so a value is picked by type and name, as TerminalExample does with Operation.ADD for updateAID
 * and CardSlot.ICC for getAIDList.
 */
package com.selderix.i9000s.api.emv;

/**
 * The constants the EMV front passes to and from its callers: slots, operations, card modes and
 * the results reported through EmvListener.
 */
public class ContantPara {

    public enum CardSlot {
        ICC, PICC, UNKNOWN
    }

    public enum Operation {
        ADD, CLEAR, CLEAR_EMV_AID, CLEAR_NFC_AID
    }

    /**
     * Value of the "checkCardMode" key of the transaction map.
     */
    public enum CheckCardMode {
        SWIPE, INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, SWIPE_OR_INSERT
    }

    public enum EmvOption {
        START, START_WITH_FORCE_ONLINE
    }

    public enum PinEntryResult {
        BYPASS, CANCEL, ENTERED
    }

    /**
     * This is the only source, and it is given to onRequestPinEntry, onRequestOfflinePinEntry and
     * onRequestOfflinePINVerify.
     */
    public enum PinEntrySource {
        KEYPAD
    }

    public enum IssuerScriptResult {
        SUCCESS, NO_OR_FAIL
    }

    public enum DisplayText {
        APPROVED_PLEASE_SIGN, USE_MAG_STRIPE
    }

    /**
     * Reported through EmvListener.onReturnCheckCardResult. CANCEL here and CANCEL in
     * PinEntryResult are unrelated constants of different types.
     */
    public enum CheckCardResult {
        BAD_SWIPE, CANCEL, DEVICE_BUSY, INSERTED_CARD, MSR, MULT_CARD, NEED_FALLBACK, NOT_ICC, NO_CARD,
        TAP_CARD_DETECTED, TIMEOUT, USE_ICC_CARD
    }

    /**
     * These go to onReturnTransactionResult, while NfcTransResult goes to onNFCTransResult.
     * ONLINE_APPROVAL and OFFLINE_APPROVAL exist in both enums as separate constants.
     */
    public enum TransactionResult {
        APPLICATION_BLOCKED_APP_FAIL, CANCELED, CANCELED_OR_TIMEOUT, CARD_BLOCKED_APP_FAIL, ICC_CARD_REMOVED,
        INVALID_ICC_DATA, NO_EMV_APPS, OFFLINE_APPROVAL, OFFLINE_DECLINED, ONLINE_APPROVAL, ONLINE_DECLINED,
        SELECT_APP_FAIL, TERMINATED
    }

    public enum NfcTransResult {
        ONLINE_APPROVAL, DECLINE_ONLINE, TERMINATE, OFFLINE_APPROVAL, OTHER_INTERFACES, RETRY, CARD_REMOVED,
        ISSUER_SCRIPT_UPDATE_SUCCESSFUL, ISSUER_SCRIPT_UPDATE_FAILED, DECLINE_OFFLINE
    }

    /**
     * Passed to onNFCrequestTipsConfirm together with a text. USE_MAG_STRIPE also exists in
     * DisplayText, a different type taken by onRequestDisplayText.
     */
    public enum NfcTipMessageID {
        PLS_REMOVE_CARD, PLS_USE_CONTACT_IC_CARD, NEED_SIGNATURE, END_APPLICATION, SEE_PHONE_REMOVE_AND_PRESENT_CARD,
        DISPLAY_BALANCE, CARD_READ_OK, PLS_SECOND_TAP_CARD, APPLICATION_BLOCKED, TRY_AGAIN_RESENT_CARD,
        USE_MAG_STRIPE, UNKNOW
    }

    /**
     * Passed to onNFCErrorInfor together with a detail text.
     */
    public enum NfcErrMessageID {
        ERR_LOAD_CALLBACK, ICS_PARAM_NOT_FIND, KERNEL_ERR, ERR_PIN_LENTH, ERR_MULT_CARD, ERR_CHECK_CARD,
        AID_PARAM_NOT_FIND, CAPK_PARAM_NOT_FIND, GET_KERNEL_DATA_FAILED, QPBOC_APPLICATION, UNKNOW,
        QPBOC_FDDA_FAILED, PURE_ELE_CASH_CARD_NOT_ALLOW_ONLINE_TRANS
    }

    /**
     * Selected by the "CardType" value of an AID map, spelt as the constant names.
     */
    public enum NfcCardType {
        MasterCard, VisaCard, AmexCard, JcbCard, DiscoverCard, PureCard, RupayCard, MirCard, ErrorType
    }
}
