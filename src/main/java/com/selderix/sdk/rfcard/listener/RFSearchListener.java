package com.selderix.sdk.rfcard.listener;

/**
 * 寻卡事件回调接口
 */
public interface RFSearchListener {

    /**
     * 寻到卡
     *
     * @param cardType Constant.CardType
     * @param uid      卡片UID
     */
    void onCardPass(int cardType, byte[] uid);
}
