/*
 * Runs a barcode scan in a full-screen CaptureDialog and reports the outcome to a ScannerListener.
 * startScan stores the camera id and listener and posts a start message. The main-looper handler
 * dismisses any open dialog, adds the timeout and camera id to the caller's bundle, shows a new
 * dialog and arms a timeout. The dialog calls onDecodeComplete, which turns the error code into
 * success, cancel or error. Stop, cancel and timeout messages dismiss the dialog and notify the
 * listener, then set it to null so later messages find no listener.
 */
package com.selderix.sdk.scanner;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.google.zxing.Result;
import com.dallafen.client.CaptureDialog;
import com.selderix.file.logfile;
import com.selderix.sdk.pinpad.utils.Ped;
import com.selderix.sdk.scanner.listener.ScannerListener;
import com.selderix.sdk.scanner.utils.Constant;

public class InnerScannerImpl  implements CaptureDialog.DecodeCallback {
    private final static String TAG = "UROVO_printLog===>"+InnerScannerImpl.class.getSimpleName();
    public Context mContext;
    private boolean mScanning = false;
    private ScannerListener mOnScannedListener;
    private PortalHandler mHandler;
    boolean hwScanner;
    public static InnerScannerImpl mInnerScanner = null;
    private static final int MSG_INNER_TIMEOUT = 1;
    private static final int MSG_SCAN_TIMEOUT = 2;//scan timeout
    private static final int MSG_SCAN_START = 3;//start scan
    private static final int MSG_SCAN_STOP = 4;//stop scan
    private static final int MSG_SCAN_CANCEL = 5;//cancel scan

    /**
     * The first call creates the instance with its context. Later calls return that same object,
     * though startScan replaces mContext each time.
     */
    public static InnerScannerImpl getInstance(Context context){
        if(mInnerScanner==null){
            mInnerScanner = new InnerScannerImpl(context);
        }
        return mInnerScanner;
    }
    public InnerScannerImpl(Context context){
        this.mContext = context;
        mHandler = new PortalHandler(mContext.getMainLooper());
    }


    /**
     * inner message
     */
    private class PortalHandler extends Handler {

        public PortalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_START:
                    // arg1 holds seconds. The bundle gets milliseconds as a long, so 30 becomes
                    // 30000, and timeout*1000 is computed in int before it widens to long.
                    int timeout = msg.arg1;
                    // showScanDialog replaces the captureDialog reference, so an open dialog is
                    // dismissed first or it would stay on screen with no reference to it.
                    if (captureDialog != null && captureDialog.isShowing())
                        captureDialog.dismiss();
                    Bundle bundle = (Bundle)msg.obj;
                    // The caller's bundle is modified in place and then passed to the new dialog.
                    bundle.putLong("timeOut",timeout*1000);
                    bundle.putInt("cameraId",mCameraId);
                    showScanDialog(bundle);
                    if (mHandler != null)
                        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    if (timeout > 0) {
                        if (mHandler != null)
                            mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, timeout*1000);
                    }
                    break;
                case MSG_SCAN_STOP:
                // Stop and cancel are handled the same way, and both report onCancel to the
                // listener.
                case MSG_SCAN_CANCEL:
                    if(mHandler!=null)mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    if (captureDialog != null && captureDialog.isShowing())
                        captureDialog.dismiss();
                    if (mOnScannedListener != null) {
                        mOnScannedListener.onCancel();
                        mOnScannedListener = null;
                    }
                    break;
                case MSG_SCAN_TIMEOUT:
                	if(mHandler!=null)mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    mScanning = false;
                	    if (null != captureDialog && captureDialog.isShowing())
                            captureDialog.dismiss();
            		if (mOnScannedListener != null) {
            	        mOnScannedListener.onTimeout();
            	        mOnScannedListener = null;
            		}
                    break;
            }
        }
    }

    /**
     * sdk bar decode. Check the status of the decoded data
     */
    @Override
    public void onDecodeComplete(int error, Result obj) {
        // Runs when the dialog finishes decoding. The timeout is removed first so it cannot fire
        // after a result has been reported.
        mScanning = false;
        if(mHandler!=null)mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        logfile.printLog(TAG+ "onScanResult start ");
        if (mOnScannedListener != null) {
            try {
                // error 0 with a text means success, -2001 means cancel, and anything else is
                // reported as onError(-2999, null).
                if (error == 0 && obj != null && obj.getText() != null) {
                    byte[] data = null;
                    if (obj != null) {
                        if (obj.getText() != null) {
                            data = obj.getText().getBytes();
                        }
                    }

                    logfile.printLog(TAG + "===result：" + new String(data));
                    mOnScannedListener.onSuccess(new String(data));
                } else if (-2001 == error) {
                    mOnScannedListener.onCancel();
                    mOnScannedListener = null;
                } else {
                	mOnScannedListener.onError(-2999,null);
                }
                // Clearing the listener after any outcome means a following timeout or cancel
                // message reports nothing more.
                mOnScannedListener = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logfile.printLog(TAG + "===onDecodeComplete start " );
        // The dialog is dismissed after the listener is notified, whether or not a listener was
        // set.
        if (captureDialog != null && captureDialog.isShowing()) {
            captureDialog.dismiss();
        }
        logfile.printLog(TAG + "===onScanResult end " );

    }

    CaptureDialog captureDialog;
    /**
     * Builds a new CaptureDialog with this object as its decode callback and the start bundle as
     * input, sizes its window to the full screen anchored at the bottom, and shows it.
     */
    void showScanDialog(Bundle bundle) {
        logfile.printLog(TAG + "===decoder showScanDialog start ");
        captureDialog = new CaptureDialog(mContext, this,bundle);
        Window win = captureDialog.getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        win.clearFlags(6);
        win.setGravity(Gravity.BOTTOM);
        win.getDecorView().setPadding(0, 0, 0, 0);
        // Touching outside does not cancel. A cancel, such as from the back key, posts
        // MSG_SCAN_CANCEL, so the listener gets onCancel through the handler.
        captureDialog.setCanceledOnTouchOutside(false);
        captureDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mScanning = false;
                        captureDialog.dismiss();
                        if (mHandler != null)
                            mHandler.sendEmptyMessage(MSG_SCAN_CANCEL);
                    }
                });

        WindowManager.LayoutParams lp = win.getAttributes();
        // MATCH_PARENT, so the dialog fills the screen in both directions.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height= WindowManager.LayoutParams.MATCH_PARENT;

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        lp.x = 0;
        lp.y = height;
        win.setAttributes(lp);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            win.getDecorView().setSystemUiVisibility(3846);
        }
        captureDialog.show();
        logfile.printLog(TAG + "===decoder showScanDialog end ");
    }
    int mCameraId = Constant.CameraID.BACK;
    /**
     * Start scan method
     * @param context
     *            context
     * @param bundle
     *            set handle parameter
     * @param cameraId
     *            the camera id.
     * @param timeOut
     *            the timeout of scan.
     * @param listener
     *            start scan result
     */
    public void startScan(Context context, Bundle bundle,final int cameraId, final long timeOut, ScannerListener listener) throws Exception{
        Ped.getBundleStringLogOut(TAG + "===startScan", bundle);
        logfile.printLog(TAG + "timeOut: " + timeOut);
        if (listener == null) {
            return;
        }
        if (bundle == null) {
            return;
        }
        mContext = context;
        mScanning = false;
        mCameraId = cameraId;
        if ((captureDialog != null && captureDialog.isShowing()) || mScanning) {
            logfile.printLog(TAG + "===startScan working");
            return;
        }
        mScanning = true;
        logfile.printLog(TAG + "===startScan "+mCameraId);
        mOnScannedListener = listener;
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_SCAN_START);
            // timeOut is in seconds and is narrowed to int for arg1. The handler converts it to
            // milliseconds.
            msg.arg1 = (int) timeOut;
            msg.obj = bundle;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Stop scan method
     */
    public void stopScan() throws Exception {
        // Posts MSG_SCAN_STOP, which dismisses the dialog and reports onCancel, not a separate
        // stop callback.
        logfile.printLog(TAG + "===stopScan "+mCameraId+hwScanner);
        mScanning = false;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_SCAN_STOP);
        }
    }
}
