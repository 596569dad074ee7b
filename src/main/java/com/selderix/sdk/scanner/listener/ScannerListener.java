package com.selderix.sdk.scanner.listener;

/**
 * 扫码事件回调接口
 */
public interface ScannerListener {

    /**
     * 识别出条码
     *
     * @param barcode
     */
    void onSuccess(String barcode);

    /***
     * 识别失败
     * @param errorCode 错误代码
     * @param errorMsg  错误信息
     */
    void onError(int errorCode, String errorMsg);

    /**
     * 识别超时
     */
    void onTimeout();

    /**
     * 手动取消识别
     */
    void onCancel();
}
