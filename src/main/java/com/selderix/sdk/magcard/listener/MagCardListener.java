package com.selderix.sdk.magcard.listener;

import android.os.Bundle;

/**
 * 刷卡事件回调接口
 */
public interface MagCardListener {

    /**
     * 刷卡成功
     *
     * @param cardInfo TRACK1, TRACK2, TRACK3, PAN, EXPIRED_DATE, SERVICE_CODE
     */
    void onSuccess(Bundle cardInfo);

    /***
     * 刷卡失败
     * @param errorCode 错误代码
     * @param errorMsg  错误信息
     */
    void onError(int errorCode, String errorMsg);

    /**
     * 刷卡超时
     */
    void onTimeout();
}
