/*
 * Declares the Java entry points for the native PayPassApi library and forwards that library's
 * events to a listener. The static native methods cover kernel setup (AIDs, CAPKs, terminal TLV
 * parameters, beeper and mode switches), running or aborting a transaction, reading tags, tracks,
 * card type and versions, and DUKPT key setup and encryption. Results come back as int status
 * codes, byte arrays the caller allocated and the native side fills, and one-element int arrays
 * for lengths. Each static callBack method forwards its arguments, with byte messages decoded as
 * GBK, to the JniPayPassListener stored by setPayPassListener, and does nothing while that
 * listener is null. A JniCheckCardListener can also be stored, but no method here reads it.
 */
package com.selderix.paypassApi;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.i9000s.api.emv.LOG;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PayPassApiJni {

    /**
     * Written only by setCheckCardListener and never read in this class; its interface declares no
     * methods.
     */
    static JniCheckCardListener mJniCheckCardListener = null;
    /**
     * Separate from the field of the same name in MirApiJni, so each class forwards only to the
     * listener registered on that class.
     */
    static JniPayPassListener mJniPayPassListener = null;

    static
    {
        // A failed load is caught and logged, not rethrown, so the class still initializes; any
        // native method then throws when called instead.
        try{
            System.loadLibrary("PayPassApi");
            LOG.d("emvlog", "load  PayPassApi lib so OK");
        }
        catch(Error e)
        {
            e.printStackTrace();
            LOG.e("emvlog", "load  PayPassApi lib so fail="+e.toString());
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
    public static native void NativeAbortPayPass();
    public static native int NativeGetTagValue(int u16Tag,byte[] out);
    public static native int NativeImportOnlineResp(int onlineRes, byte[] RspCode, int RspCodeLen, byte[] issuerauthData, int authDataLen);
    public static native int NativeImportPin(byte[] u8Pin, int len);
    public static native int NativeSetTermPara(byte[] tlv,int tlvLen);
    public static native int NativeCAPKClear();

    public static native int NativeClearKernelTransLog(int iOpt, byte[] startDate, int startDateLen);

    public static native int NativeGetEncryptEmvTrack(byte[] out,int[] outLen,byte[] ksn);

    public static native int GetFormatEmvTrack(byte[] out,int[] outLen);

    public static native void NativeProcessPayPassKernel(int transType, int transCurrCode, long amount,long cashbackAmount,
                                                         int forceInputPin,int IntermediateRloFlag, int nAirlineCashFlag,int nDefaultKSNLength, int transCurrExp);

    public static native int NativeGetMstripFlag();

    /**
     * outLen is a one-element array used to return the length of out next to the status code.
     */
    public static native int NativeDukptEcryptData(int mode, int nKeyTypeID, byte[] dataIn, int dataInLen, byte[] KSN,
                                                   int[] outLen, byte[] out);

    public static native int NativeDukptInitial(int nKeyTypeID,byte[] key,int keyLen,byte[] ksn,int ksnLen, byte[] ipek,int ipekLen);

    public static native void NativeLogOutEnable(int enable);


    public static native int getAIDList(byte[] out);
    public static native int getCAPKList(byte[] out);

    public native static ArrayList<CAPK> getCAPKDetail();

    public native static ArrayList<ContactlessAidData> getAIDDetail();

    public native static int GetTLV(int u16Tag, byte[] out);

    public native static int IsRupayLegacyMode();
    public native static int EnableBeeper(int enabled);
    public native static int IsI9100Mode(int enabled);
    public native static int EnableRefundCVMForVisa(int enabled);
    public native static int GetKernelVersion(int kernelID, int model, byte[] version);
    public native static int GetCardType();
    public native static void ImportModelNameToKernel(String name);


    public static void setCheckCardListener(JniCheckCardListener listener) {
        mJniCheckCardListener = listener;
    }

    public static void setPayPassListener(JniPayPassListener listener) {
        mJniPayPassListener = listener;
    }
    /**
     * Decodes infor as GBK; if that charset is missing, the stack trace is printed and the
     * listener receives errCode with a null message.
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
     * nTaskId passes through unchanged as msgId; the text gets the same GBK decoding and the same
     * null fallback as callBackOnErrorInfor.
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
            // Keeps only the low byte: an input of 0x0103 reaches the listener as 3, and 0x80
            // arrives as -128.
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
     * Only infor is decoded; both flags are passed through to requestImportPin as they came in.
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

    /**
     * Has no methods, so an implementation carries no callbacks; the class only stores it.
     */
    public interface JniCheckCardListener {

    }

    /**
     * Both PayPassApiJni and MirApiJni use this contract, with one separate registration per
     * class; each method is called from the matching callBack method.
     */
    public interface JniPayPassListener {
        void requestTipsConfirm(int msgId, String msg);

        void onRequestOnline();

        void requestImportPin(int type, int triesFlag, String info);

        /**
         * Values of 0x80 and above arrive negative, because callBackOnTransResult narrows its int
         * argument to a byte.
         */
        void onTransResult(byte bResult);

        void onErrorInfor(int code, String errInfo);
    }
}
