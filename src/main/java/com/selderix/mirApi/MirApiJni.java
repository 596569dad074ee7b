/*
 * Declares the Java entry points for the native MirApi library and forwards that library's events
 * to a listener. The static native methods cover kernel setup (AID, CAPK and terminal TLV data),
 * starting and aborting a transaction, reading tags and handing in a PIN or online response. They
 * return results as int status codes or by filling arrays the caller allocated. The static
 * callBack methods forward their arguments, with byte messages decoded as GBK, to the listener set
 * through setPayPassListener. The listener type comes from PayPassApiJni, but this class keeps its
 * own registration, so a listener set on PayPassApiJni does not receive these callbacks.
 */
package com.selderix.mirApi;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.i9000s.api.emv.LOG;
import com.selderix.paypassApi.PayPassApiJni;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MirApiJni {
    /**
     * Written only by setPayPassListener; while it is null, every callBack method returns without
     * doing anything.
     */
    static PayPassApiJni.JniPayPassListener mJniPayPassListener = null;

    static
    {
        // An Error thrown by the library load, such as UnsatisfiedLinkError, is caught and logged,
        // so the class still initializes; a native method then fails when it is called rather than
        // when the class loads.
        try{
            System.loadLibrary("MirApi");
            LOG.d("emvlog", "load  MirApi lib so OK");
        }
        catch(Error e)
        {
            e.printStackTrace();
            LOG.e("emvlog", "load  MirApi lib so fail="+e.toString());
        }
    }

    public static native void NativeSetConfigInfor(int languageType,byte[] bconfigInfor,int inforSize);

    public static native void NativeCheckCard(int nSlotId);

    public static native int NativeInitialKernel();

    public static native int NativeUpdateAID(byte[] aid, int aidLen);
    public static native int NativeAIDClear();
    public static native int NativeUpdateAIDList(byte[] aid, int aidLen);
    public static native int NativeAIDListClear();
    public static native int NativeUpdateCAPK(byte[] capk, int size);
    public static native int NativeDeleteCAPK(byte[] ridIndex, int len);
    public static native void NativeAbortMir();
    public static native int NativeGetTagValue(int u16Tag,byte[] out);
    public static native int NativeImportOnlineResp(int onlineRes, byte[] RspCode, int RspCodeLen, byte[] issuerauthData, int authDataLen);
    public static native int NativeImportPin(byte[] u8Pin, int len);
    public static native int NativeSetTermPara(byte[] tlv,int tlvLen);
    public static native int NativeCAPKClear();

    public static native int NativeClearKernelTransLog(int iOpt, byte[] startDate, int startDateLen);

    public static native int NativeGetEncryptEmvTrack(byte[] out,int[] outLen,byte[] ksn);

    public static native void NativeLogOutEnable(int enable);
    public static native int NativeSetMirPPSE(byte[] PPSE,int ppseLen);

    /**
     * Both amounts are long, so values above Integer.MAX_VALUE pass through unchanged.
     */
    public static native void NativeProcessMirKernel(int transType, int transCurrCode, long amount, long cashbackAmount,
                                                  int forceInputPin,int IntermediateRloFlag, int nAirlineCashFlag, int nDefaultKSNLength, int transCurrExp);

    public static native int getAIDList(byte[] out);
    public static native int getCAPKList(byte[] out);

    public native static ArrayList<CAPK> getCAPKDetail();

    public native static ArrayList<ContactlessAidData> getAIDDetail();

    public static void setPayPassListener(PayPassApiJni.JniPayPassListener listener) {
        mJniPayPassListener = listener;
    }

    /**
     * Decodes infor as GBK before forwarding it. If the runtime lacks that charset, the stack
     * trace is printed and the listener still gets errCode, paired with a null message.
     */
    public static void callBackOnErrorInfor(int errCode,byte[] infor) {
        if (mJniPayPassListener != null) {
            String strInfo = null;
            try {
                strInfo = new String(infor, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.onErrorInfor(errCode, strInfo);
        }
    }

    /**
     * Uses the same GBK decoding and null fallback as callBackOnErrorInfor, and passes nTaskId
     * through as the message id.
     */
    public static void callBackRequestTipsConfirm(int nTaskId, byte[] infor) {
        if (mJniPayPassListener != null) {
            String strInfo = null;
            try {
                strInfo = new String(infor, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.requestTipsConfirm(nTaskId, strInfo);
        }
    }

    public static void callBackOnTransResult(int ulResult) {
        if(mJniPayPassListener != null)
        {
            // Only the low 8 bits survive the mask: 0x0103 becomes 0x03, and 0xFF becomes the byte
            // -1.
            byte result = (byte)(ulResult & 0x000000FF);
            mJniPayPassListener.onTransResult(result);
        }
    }

    public static void callBackOnRequestOnline() {
        if(mJniPayPassListener != null)
        {
            mJniPayPassListener.onRequestOnline();
        }
    }

    /**
     * nFlag and nTriesFlag pass through untouched as type and triesFlag; only infor is decoded,
     * with the same null message when GBK is unavailable.
     */
    public static void callBackRequestImportPin(int nFlag, int nTriesFlag,byte[] infor) {
        if(mJniPayPassListener !=null)
        {
            String strInfo = null;
            try{
                strInfo = new String(infor,"GBK");
            }catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            mJniPayPassListener.requestImportPin(nFlag,nTriesFlag,strInfo);
        }
    }

}
