/*
 * Stand-in for the barcode decoder's com.imagealgorithmlab.barcode.camera.DecoderLibrary (the
 * camera, its preview and the decoding loop). Compile-time and Robolectric use only; kept out of
 * the library's jar, the terminal has the real one.
 * While decoding is on, every 100 ms on the main looper the camera's frame goes to
 * DecodeEngine.decode, and a code read is reported through the callback.
 *
 * Public static members a run uses:
 *   image - what the camera sees (set it; null = nothing in view).
 *   torch - whether the torch is on (read).
 *   cameraUnavailable - set it to have sharedObject throw, as when the camera cannot be had.
 */
package com.imagealgorithmlab.barcode.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.imagealgorithmlab.barcode.DecodeEngine;
import com.imagealgorithmlab.barcode.SymbologyData;

public class DecoderLibrary {

    public static Bitmap image;
    public static boolean torch;
    public static boolean cameraUnavailable;

    public enum CameraType { FrontFacing, BackFacing }

    public interface DecoderLibraryCallBack {
        void receivedDecodedData(SymbologyData data);
    }

    private static DecoderLibrary sObject;
    private static final long FRAME_MS = 100;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private DecoderLibraryCallBack mCallback;
    private ImageView mPreview;
    private boolean mDecoding;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (!mDecoding) {
                return;
            }
            mHandler.postDelayed(this, FRAME_MS);
            SymbologyData data = DecodeEngine.decode(image);
            if (data != null && mCallback != null) {
                mCallback.receivedDecodedData(data);
            }
        }
    };

    public static DecoderLibrary sharedObject(Context context) {
        if (cameraUnavailable) {
            throw new IllegalStateException("camera unavailable");
        }
        if (sObject == null) {
            sObject = new DecoderLibrary();
        }
        sObject.mContext = context;
        return sObject;
    }

    public void setCameraType(CameraType type) {
    }

    public void setCallback(DecoderLibraryCallBack callback) {
        mCallback = callback;
    }

    public View getCameraPreview() {
        mPreview = new ImageView(mContext);
        return mPreview;
    }

    public void startCameraPreview() {
        if (mPreview != null) {
            mPreview.setImageBitmap(image);
        }
    }

    public void stopCameraPreview() {
    }

    public void startDecoding() {
        mDecoding = true;
        mHandler.removeCallbacks(mFrame);
        mHandler.post(mFrame);
    }

    public void stopDecoding() {
        mDecoding = false;
        mHandler.removeCallbacks(mFrame);
    }

    public void switchTorch(boolean on) {
        torch = on;
    }

    public void closeCamera() {
        stopDecoding();
        torch = false;
        mPreview = null;
    }
}
