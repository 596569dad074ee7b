/*
 * Runs a camera barcode scan inside a caller-supplied ViewGroup and reports the outcome to a
 * ScannerListener on the main thread. startScan records the camera, timeout and disabled
 * symbologies, then posts a start message. The handler runs startScanning, which configures the
 * decode engine, attaches the preview and arms a timeout message. The decoder calls
 * receivedDecodedData, which posts a success message. Success, timeout and cancel each run
 * closeCamera before the listener hears of them.
 */
package com.selderix.sdk.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.dallafen.client.ChineseHandle;
import com.imagealgorithmlab.barcode.DecodeEngine;
import com.imagealgorithmlab.barcode.SymbologyData;
import com.imagealgorithmlab.barcode.SymbologySettingItem;
import com.imagealgorithmlab.barcode.camera.DecoderLibrary;
import com.selderix.file.logfile;
import com.selderix.sdk.pinpad.utils.Ped;
import com.selderix.sdk.scanner.listener.ScannerListener;
import com.selderix.sdk.scanner.utils.Constant;

/**
 * Barcode Decoder Class
 */
public class InnerScannerCustomImpl implements DecoderLibrary.DecoderLibraryCallBack{
    private static final String TAG = "UROVO_printLog===>"+InnerScannerCustomImpl.class.getSimpleName();

    private static final long BULK_MODE_SCAN_DELAY_MS = 100L;
    long BULK_MODE_DELAY_MS = BULK_MODE_SCAN_DELAY_MS;

    private DecoderLibrary mDecodeLibrary;
    private int mCameraId = Constant.CameraID.BACK;
    /**
     * Scan timeout in seconds. startScanning multiplies it by 1000 for the delayed timeout
     * message, and a value of 0 or less arms no timeout.
     */
    private int timeOut = 30;
    public Context mContext;
    /**
     * The instance returned by getInstance is created with the first context passed and reused for
     * every later call, whatever context those calls pass.
     */
    public static InnerScannerCustomImpl mScanUtil;
    /**
     * Records whether the torch is on, so that switchFlash calls switchTorch only on a real change
     * and closeCamera knows to turn it off. It is static, so all instances share it.
     */
    private static boolean IS_OpenFlash = false;

    private static final int MSG_SCAN_TIMEOUT = 0x01;
    private static final int MSG_SCAN_INIT = 0x02;
    private static final int MSG_SCAN_START = 0x03;
    private static final int MSG_SCAN_CANCEL = 0x05;
    private static final int MSG_SCAN_SUCCESS = 0x06;

    private ScannerListener mOnScannedListener;
    /** Handler */
    private PortalHandler mHandler;

    /**
     * inner message
     */
    private class PortalHandler extends Handler {

        public PortalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, so the view changes in startScanning and closeCamera happen
            // on the UI thread. Codes not listed here, such as MSG_SCAN_INIT, are ignored.
            switch (msg.what) {
                case MSG_SCAN_START: {
                    int timeout = msg.arg1;
                    String[] codeTypeList_disable = (String[]) msg.obj;
                    startScanning(timeout, codeTypeList_disable);
                    break;
                }
                case MSG_SCAN_TIMEOUT: {
                    closeCamera();
                    if (mOnScannedListener != null) {
                        mOnScannedListener.onTimeout();
                    }
                    break;
                }
                case MSG_SCAN_CANCEL:{
                    closeCamera();
                    if (mOnScannedListener != null)
                        mOnScannedListener.onCancel();
                    break;
                }
                case MSG_SCAN_SUCCESS: {
                    closeCamera();
                    Bundle bundle = msg.getData();
                    // The key "data" matches the bundle built in receivedDecodedData. The "length"
                    // entry is not read here.
                    String data = bundle.getString("data");
                    if (mOnScannedListener != null)
                        mOnScannedListener.onSuccess(data);
                    break;
                }
            }



        }

    }

    public static InnerScannerCustomImpl getInstance(Context context) {
        if (mScanUtil == null) {
            mScanUtil = new InnerScannerCustomImpl(context);
        }
        return mScanUtil;
    }

    public InnerScannerCustomImpl(Context context) {
        mContext = context;
        // Binding to the main looper means listener callbacks arrive on the main thread, whichever
        // thread posts the messages.
        mHandler = new PortalHandler(mContext.getMainLooper());
    }

    public View cameraPreview;
    /**
     * Start scan method
     * @param context
     *            context
     * @param view
     *            view
     * @param bundle
     *            bundle
     * @param listener
     *            start scan result
     */
    public void startScan(Context context, View view, Bundle bundle, ScannerListener listener) {
        Ped.getBundleStringLogOut(TAG+"===startScan",bundle);
        if (mHandler == null) {
            mHandler = new PortalHandler(mContext.getMainLooper());
        }
        if (mContext == null) {
            mContext = context;
        }

        // The view must be a ViewGroup or this cast throws. The camera preview is added to it
        // later.
        mView = (ViewGroup) view;
        // cameraId defaults to BACK and timeOut to 30 seconds. If "codeType_disable" is absent the
        // array is null, and every symbology stays enabled.
        mCameraId = bundle.getInt("cameraId", Constant.CameraID.BACK);
        timeOut = bundle.getInt("timeOut", 30);
        String[] codeTypeList_disable = bundle.getStringArray("codeType_disable");
        logfile.printLog(TAG+"===codeTypeList_disable: "+codeTypeList_disable);
        mOnScannedListener = listener;
        // send start scan message
        if (mHandler != null) {
            // The setup is handed to the handler, so it runs on the main thread even when
            // startScan is called from elsewhere.
            Message msg = mHandler.obtainMessage(MSG_SCAN_START);
            msg.arg1 = timeOut;
            msg.obj = codeTypeList_disable;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Stop scanning method
     */
    public void stopScan() {
        logfile.printLog(TAG+"===stopScan");
        if (mHandler != null) {
            // Cancel goes through the handler, which runs closeCamera and then the listener's
            // onCancel.
            mHandler.sendEmptyMessage(MSG_SCAN_CANCEL);
        }
    }

    public ViewGroup mView;
    /**
     * Switch Flash Light method
     *
     * @param open
     *            Open the switch
     */
    public void switchFlash(boolean open) {
        logfile.printLog(TAG+"===switchFlash: "+open);
        // The torch works only with the back camera and an existing decoder. Any other request is
        // dropped and IS_OpenFlash is left unchanged.
        if (mDecodeLibrary != null && mCameraId == Constant.CameraID.BACK) {
            if (open && !IS_OpenFlash) {
                mDecodeLibrary.switchTorch(true);
                IS_OpenFlash = true;
            } else if (!open && IS_OpenFlash) {
                mDecodeLibrary.switchTorch(false);
                IS_OpenFlash = false;
            }
        }
    }

    /**
     * The engine and camera type are set up before the preview and decoding start. Any earlier
     * timeout is removed before a new one is posted, so a repeated start never fires a stale
     * timer. For example, a timeout of 30 posts the timeout message after 30000 ms.
     */
    public void startScanning(int timeout,String[] codeTypeList_disable) {
        initializeAndStartBarcodeScanning(codeTypeList_disable);
        // scanner output
        if (mDecodeLibrary != null) {
            mDecodeLibrary.startCameraPreview();
            mDecodeLibrary.startDecoding();
        }
        // Send timeout msg, default 30s
        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        if (timeout > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, timeout * 1000);
        }
    }
    private void initializeAndStartBarcodeScanning(String[] codeTypeList_disable) {
        // Initialize the DecodeEngine
        DecodeEngine.init(mContext, "00010001201606171404350001000009");
        // Set Default Symbology settings
        setSymbologySettings(codeTypeList_disable);
        try {
            // An exception from sharedObject or setCameraType is only printed. The null check
            // below then decides whether scanning goes ahead.
            mDecodeLibrary = DecoderLibrary.sharedObject(mContext);
            // Only FRONT selects the front camera. Any other id uses the back camera.
            if(mCameraId==Constant.CameraID.FRONT){
                mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.FrontFacing);
            }else{
                mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.BackFacing);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a decoder startScanning skips the camera, and the timeout ends the scan.
        if (mDecodeLibrary == null) {
            return;
        }
        // Registering this object makes decoded barcodes arrive in receivedDecodedData. The
        // preview view added to mView is cleared again by closeCamera.
        mDecodeLibrary.setCallback(this);
        cameraPreview = mDecodeLibrary.getCameraPreview();
        mView.addView(cameraPreview);
    }

    /**
     * This is the actual barcode data that will be delivered to your
     * application This data gets delivered in the form of an instance of a
     * class
     */
    @Override
    public void receivedDecodedData(SymbologyData barcodeData) {
        logfile.printLog(TAG+"===receivedDecodedData");
        // Decoding and the preview stop before the result message is posted. The full teardown
        // follows in the MSG_SCAN_SUCCESS handling.
        stopScanning();
        if (mHandler != null) {
            byte[] byteBarcodeData = barcodeData.getBytes();
            // If the decoder gives no bytes, no message is posted. Only the pending timeout, if
            // one was armed, then ends the scan.
            if (byteBarcodeData != null) {
                int length = barcodeData.getByteCount();
                // Java bytes are signed, and chineseBarcode takes ints. Masking with 0xff maps
                // each byte to 0..255, so byte -1 becomes 255 and byte 65 stays 65.
                int [] unsignedBytes = new int[byteBarcodeData.length];
                for (int i = 0; i < byteBarcodeData.length; i++) {
                    unsignedBytes[i] = byteBarcodeData[i] & 0xff;
                }
                String result = ChineseHandle.chineseBarcode(unsignedBytes);
                logfile.printLog(TAG+"+==result: "+result);
                Message message = Message.obtain(mHandler, MSG_SCAN_SUCCESS);
                Bundle bundle = new Bundle();
                bundle.putString("data", result);

                // pass the data to the handler which will deliver it to the
                // application
                bundle.putInt("length", length);
                message.setData(bundle);
                message.sendToTarget();
            }
        }
    }
    /**
     * Stops decoding and the camera preview
     */
    public void stopScanning() {
    	if (mDecodeLibrary != null){
            mDecodeLibrary.stopDecoding();
            mDecodeLibrary.stopCameraPreview();
    	}
    }
    /**
     * Full teardown: it cancels the timeout, turns off the torch if it is on, stops decoding and
     * the preview, closes the camera and drops the decoder. The next startScanning therefore
     * fetches the decoder again through sharedObject.
     */
    public void closeCamera(){
        if (cameraPreview != null){
            // This removes every child of mView, not only the camera preview.
            mView.removeAllViews();
        }
        cameraPreview = null;
        if(mHandler !=null) {
            mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        }
        if (mDecodeLibrary != null){
            if(IS_OpenFlash){
                mDecodeLibrary.switchTorch(false);
                IS_OpenFlash = false;
            }
            mDecodeLibrary.stopDecoding();
            mDecodeLibrary.stopCameraPreview();
            mDecodeLibrary.closeCamera();
        }
        mDecodeLibrary = null;
    }


    /**
     * First enables (flag 1) each code type that the engine lists, skipping null entries. Then it
     * disables (flag 0) each name in codeTypeList_disable, so a name that appears in both ends up
     * disabled. A null disable list leaves every listed type enabled.
     */
    private void setSymbologySettings(String[] codeTypeList_disable) {
        SymbologySettingItem[] symItem = DecodeEngine.GetCodeTypeList();

        logfile.printLog(TAG+"===setSymbologySettings");
        if (symItem == null) {
            return;
        }

        for (int i = 0; i < symItem.length; i++) {
            if (symItem[i] == null) {
                continue;
            }

            String symName = symItem[i].getName();
            logfile.printLog(TAG+"===symName: "+symName);
            DecodeEngine.setCodeTypeOnAndOff(symName, 1);

        }
        logfile.printLog(TAG+"===codeTypeList_disable");
        if (codeTypeList_disable == null
                || (codeTypeList_disable != null && codeTypeList_disable.length < 0)){
            return;
        }
        for (int i = 0; i < codeTypeList_disable.length; i++) {
            String symName = codeTypeList_disable[i];
            logfile.printLog(TAG+"===codeTypeList_disable: "+symName);


            DecodeEngine.setCodeTypeOnAndOff(symName, 0);

        }
    }
}
