/*
 * Gives a boolean and length based serial port API on top of the static Serial_Utils port. open
 * maps a numeric parity to a letter, opens the port and keeps the returned descriptor in mFD,
 * which clearInputBuffer and isBufferEmpty check before acting. read and write do not check mFD
 * and return -1 on failure. close resets mFD and reports true whatever the underlying result.
 */
package com.selderix.smartpos.device.core;

import android.text.TextUtils;
import android.util.Log;

import com.selderix.sdk.utils.Funs;
import com.selderix.sdk.utils.Serial_Utils;

public class SerialPortDriverImpl {

    private native int nativeOpen(String portPath, int bps, char par, int dbs, int stop);

    private native int nativeClose(int fd);

    private native int nativeSetport(int fd, int bps, char par, int dbs, int stop);

    private native int nativeRecv(int fd, byte[] isLen, int Rbuffer_len);

    private native int nativeSend(int fd, byte[] writeBuf);

    private native int nativeFlush(int fd);

    private native int nativeIsEmpty(int fd, int tmp);

    private final static String TAG = SerialPortDriverImpl.class.getSimpleName();

    private int port = -1;
    /**
     * Mirrors the descriptor from Serial_Utils, with -1 meaning closed; bps, dbits and par record
     * the last settings given to open.
     */
    private int mFD = -1;
    private int bps = 115200;
    private int dbits = 8;
    private char par = 'N';
    private int stop = 1;

    public static SerialPortDriverImpl mSerialPortDriverImpl = null;

    public static SerialPortDriverImpl getInstance() {
        if (mSerialPortDriverImpl == null) {
            mSerialPortDriverImpl = new SerialPortDriverImpl();
        }
        return mSerialPortDriverImpl;
    }

    public boolean open(String portPath, int bps, int par, int dbs) throws Exception {
        Log.d(TAG, "portPath: "+portPath);
        Log.d(TAG, "init，bps：" + bps + "，par：" + par + "，dbs：" + dbs);
        if (TextUtils.isEmpty(portPath)){
            return false;
        }

        // Parity code 0 gives 'N', 1 gives 'E', 2 gives 'O'; any other value keeps the default
        // 'N'.
        char parity = 'N';
        if (0 == par)
            parity = 'N';
        else if (1 == par)
            parity = 'E';
        else if (2 == par)
            parity = 'O';
        this.bps = bps;
        this.par = parity;
        this.dbits = dbs;
        // Flow control is fixed at 0 and stop bits at 1; the parity char widens to its int
        // character code for openSerial, e.g. 'E' becomes 69.
        mFD = Serial_Utils.getInstance().openSerial(portPath, bps, 0, dbs, 1, parity);
        Log.d(TAG, "nativeOpen：" + mFD);
        return mFD >= 0 ? true:false;
    }

    public boolean close() throws Exception {
        Log.d(TAG, "：close");
        int ret = Serial_Utils.getInstance().close();
        Log.d(TAG, "===close：" + ret);
        mFD = -1;
        return true;
    }

    public boolean clearInputBuffer()  throws Exception {//清理输入数据缓冲区
        Log.d(TAG, "===clearInputBuffer()");
        if (mFD < 0) {
            return false;
        }
        int iRet = Serial_Utils.getInstance().flush();
        Log.d(TAG, "===nativeFlush：" + iRet);
        // Only a return of 0 from the flush counts as success.
        return (0 == iRet) ? true : false;
    }

    public boolean isBufferEmpty(boolean flag)  throws Exception {//查询输入缓冲区里是否有数据
        Log.d(TAG, "：isBufferEmpty，arg0：" + flag);
        if (mFD < 0) {
            return false;
        }
        int status = Serial_Utils.getInstance().isEmpty(flag ? 1 : 0);
        Log.d(TAG, "：nativeIsEmpty：" + status);
        // Any status of 0 or below gives true, which includes the -1 that Serial_Utils returns
        // when the query throws.
        return (0 >= status) ? true : false;
    }

    public int read(byte[] buffer, int timeOut) throws Exception {
        if (buffer != null && buffer.length > 0) {
            Log.d(TAG,"：read===buff in===length："+buffer.length+"，value："+Funs.bytesToHexString(buffer)+"，timeOut："+timeOut);
            // Reads up to the full buffer length; timeOut is in milliseconds and is rounded up to
            // whole seconds by readSerial.
            int len = Serial_Utils.getInstance().readSerial(buffer, buffer.length, timeOut);
            Log.d(TAG,"：nativeRecv："+len);
            Log.d(TAG,"：read===buffer out===length："+buffer.length+"，value："+Funs.bytesToHexString(buffer));
            if (len < 0) {
                return -1;
            }
            return len;
        } else {
            Log.d(TAG,"：read===buffer is null");
            return -1;
        }
    }
    //写数据
    public int write(byte[] data,int timeOut) throws Exception {
        Log.d(TAG,"：write===data："+Funs.bytesToHexString(data)+"，timeOut："+timeOut);
        if (data != null && data.length > 0) {
            Log.d(TAG, "write length: " + data.length);
            // timeOut is only logged; on success the method reports data.length rather than the
            // count returned by the write.
            int iRet = Serial_Utils.getInstance().writeSerial(data, data.length);
            Log.d(TAG, "nativeSend：" + iRet);
            if (iRet < 0) {
                return -1;
            }
            return data.length;
        }
        return -1;
    }
}
