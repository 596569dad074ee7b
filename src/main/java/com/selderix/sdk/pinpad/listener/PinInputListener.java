package com.selderix.sdk.pinpad.listener;

/**
 * Receives the PIN pad's events from PinPadProviderImpl.getPinBlockEx and GetDukptPinBlock.
 */
public interface PinInputListener {

    /** A key was pressed (type 2). */
    void onInput(int result, int type);

    /** Confirmed: (null, true) with no PIN, otherwise the PIN block (raw or ASCII hex by path). */
    void onConfirm(byte[] pinBlock, boolean isNonePin);

    /** DUKPT confirm: the ASCII-hex PIN block and the KSN, or (null, null). */
    void onConfirm_dukpt(byte[] pinBlockAsc, byte[] ksn);

    void onCancel();

    void onTimeOut();

    void onError(int code);
}
