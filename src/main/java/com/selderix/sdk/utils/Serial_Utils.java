/*
 * Wraps one native serial port handle held in static state shared by every caller. openSerial
 * creates the serial object and stores the descriptor in fd; write, read, flush, isEmpty and close
 * all act on that fd, so openSerial must run first. Each operation catches any exception and then
 * returns -1, and most log through logfile.
 */
package com.selderix.sdk.utils;

import android.util.Log;

import com.android.device.serial;
import com.selderix.file.logfile;

import java.io.File;

public class Serial_Utils {

    /**
     * Created only in openSerial; until then every other method throws a NullPointerException
     * inside its try and returns -1.
     */
    private static serial mSerial = null;
    private static Serial_Utils mSerialUtils = null;

    public static String PORT_PATH = "/dev/ttyMSM1";
    public static int bps = 115200;
    /**
     * Shared descriptor for all methods; -1 means no port is open.
     */
    static int fd = -1;//打开串口
    private static final String TAG = "SerialUtils";

    public static Serial_Utils getInstance() {
        if (mSerialUtils == null) {
            mSerialUtils = new Serial_Utils();
        }
        return mSerialUtils;
    }

    public static int  openSerial(String port_path, int bps,
                 int flow_ctrl, int databits, int stopbits, int parity) {
        if (mSerial==null){
            mSerial = new serial();
        }
        Log.e(TAG, "PORT_PATH: " + port_path + ", bps: " + bps + ", flow_ctrl: "
                + flow_ctrl + ", databits: " + databits
                + ", stopbits: " + stopbits + ", parity: " + parity);
        try {
            File file = new File(port_path);
            if (mSerial != null) {
                // Closes whatever fd was open before reopening, so a second call replaces the
                // earlier port; on the first call it closes -1.
                mSerial.close(fd);
                fd = -1;
            }
            // The port is opened only when the device file is both readable and writable;
            // otherwise fd stays -1 and that is returned.
            if (file.canRead() && file.canWrite()) {
                fd = mSerial.open(port_path, bps, flow_ctrl, databits, stopbits,
                        parity);
            }
            Log.e(TAG, "openSerialPort: fd = " + fd);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return fd;
    }

    //向串口发送数据
    public static int writeSerial(byte[] sendbuf, int sendlen){
        int ret = -1;
        try {
            logfile.printLog(TAG + "===writeSerial: start");
            ret = mSerial.write(fd, sendbuf, sendlen);
            logfile.printLog(TAG + "===writeSerial: write ret = " + ret);
        }catch (Exception e){
            e.printStackTrace();
            logfile.printLog(TAG+"===Exception: "+e.getMessage());
        }
        return ret;
    }

    //读串口
    public static int readSerial(byte[] rbuf, int readlen, int timeOut){
        int RecBufLen = -1;
        try {
            logfile.printLog(TAG+"===readSerial: start");
            // Converts milliseconds to whole seconds, rounding up: 2500 gives 2 plus 1 for the
            // remainder, so 3; 1000 gives exactly 1.
            int time_sec = timeOut / 1000;
            if((timeOut%1000)!=0){
                time_sec++;
            }
            RecBufLen = mSerial.read(fd, rbuf, readlen, time_sec);
            logfile.printLog(TAG+"===readSerial: read len = " + RecBufLen + ", " +
                    "read rbuf = " + BytesUtil.bytes2HexString(rbuf));
        }catch (Exception e){
            e.printStackTrace();
            logfile.printLog(TAG+"===Exception: "+e.getMessage());
        }
        return RecBufLen;
    }

    //清空缓冲区
    public static int flush(){
        int iRet = -1;
        try {
            iRet = mSerial.flush(fd);
            logfile.printLog(TAG+"===flush: " + iRet);
        }catch (Exception e){
            e.printStackTrace();
        }
        return iRet;
    }

    //查询缓冲区
    public static int isEmpty(int input){
        int iRet = -1;
        try {
            iRet = mSerial.isEmpty(fd, input);
            logfile.printLog(TAG+"===isEmpty: " + iRet);
        }catch (Exception e){
            e.printStackTrace();
        }
        return iRet;
    }

    //关闭串口
    public static int close(){
        int iRet = -1;
        try {
            iRet = mSerial.close(fd);
            // fd is reset only if the close call did not throw.
            fd = -1;
            logfile.printLog(TAG+"===close: " + iRet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iRet;
    }

}
