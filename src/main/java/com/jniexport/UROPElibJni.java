/*
 * Loads one native library when the class is first initialised and declares its entry points. The
 * class itself has no fields, so whatever one call leaves behind for the next is kept on the
 * native side. Apart from the static block, no method has a Java body, so the behaviour of every
 * call here is the loaded library's.
 */
package com.jniexport;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.EmvAidData;
import com.selderix.i9000s.api.emv.LOG;

import java.util.ArrayList;

/**
 * JNI bridge to the native contact EMV kernel, which also runs qPBOC and holds the ICC/PICC slots
 * and the IFD serial number. Every member is static, and results come back as return values or in
 * the caller's arrays. Native names and signatures must keep matching the library's bindings.
 */
public class UROPElibJni {

    /**
     * A load failure is only logged, so the class still initialises. Any later native call throws
     * UnsatisfiedLinkError.
     */
    static
    {
        try{
            // This runs once, during class initialisation, which the first call of any method here
            // triggers. The name is mapped to the platform's file name, libUROPElib.so on Android,
            // and searched for in the app's native library paths.
            System.loadLibrary("UROPElib");
            // LOG.isLogEnable starts as true, so this line is written unless the flag was cleared
            // before the class was first used.
            LOG.d("emvlog", "load  UROPElib lib so OK");
        }
        catch(Error e)
        {
            // printStackTrace writes to the standard error stream whatever LOG.isLogEnable says,
            // so the failure still shows when the LOG lines are switched off.
            e.printStackTrace();
            LOG.e("emvlog", "load  UROPElib lib so fail="+e.toString());
        }
    }

    public static native void SETPath(byte[] path, int len);
    public static native int GetVers(byte[] vers);
    public static native int GetEMVLibVers(int type, byte[] vers);
    public static native void GMax3250Open();
    public static native void PEDatasInit();
    public static native void LogOutEnable(int enable);

    public static native int ClearAID();
    public static native int ClearCAPK();
    public static native int updateAID(byte[] tlv, int len);
    public static native int updateCAPK(byte[] tlv, int len);
    public static native int updateExceptFile(int mode, byte[] data, int len);
    public static native void initTermConfig(byte[] a, byte[] b, byte[] ifd, int ifdLen, byte[] c, byte[] termId, byte termType,
                                             byte[] d, byte e, byte f, byte g, byte h, byte i, byte j);
    public static native int EmvUpdateTerminalSetting(byte[] tlvText, int len);
    public static native void EmvGetTerminalSeting(int tag, byte[] out);
    public static native void CCsetIFD(byte[] ifd, int len);
    public static native int CCgetIFD(byte[] out);
    public static native void setCurrencyCode(byte[] code);
    public static native void SetAmt(long amount, long cashback);

    public static native int getAIDList(byte[] out);
    public static native int getCAPKList(byte[] out);
    /**
     * EmvAidData has only a default constructor and public fields, so the native side must fill
     * aid and appVersion by field name. Renaming either field, or the fields of CAPK that
     * getCAPKDetail fills, breaks that lookup.
     */
    public static native ArrayList<EmvAidData> getAIDDetail();
    public static native ArrayList<CAPK> getCAPKDetail();

    public static native int ICCOpen();
    public static native void ICCClose();
    public static native int ICCCheck(byte[] buf);
    /**
     * Java passes an int by value, so a second result such as the ATR length can only come back
     * through a one-slot array like this one.
     */
    public static native int IccReset(byte[] atr, int[] atrLen);
    public static native void PIccOpen();
    public static native void PIccClose();
    public static native int PIccCheck();
    public static native int sendApdu(byte[] apdu, int len);
    public static native int responseApdu(byte[] resp, int[] respLen);

    public static native void initTrans(byte qpboc, byte b, byte c, byte d, byte type9C, byte forceOnline, long amount, long cashback);
    public static native int CreateAppLists();
    public static native int GetManyApps(byte[] out);
    public static native int AppSel(int index);
    public static native int ReadApp();
    public static native int QPbocFDDA();
    public static native void CCsetQpbocPPSE(byte[] ppse, int len);
    public static native int CardAuth();
    public static native int ProcRestric();
    public static native int CVMStart();
    public static native int CVMContinue();
    public static native int CVMContinueOfflinePIN(int result);
    public static native void SetPinCVR(int cvr);
    public static native int CheckPinCnt();
    public static native int GetPublicKey(byte[] mod, int[] modLen, byte[] exp, int[] expLen);
    public static native int ProcOfflinePlantPin(byte[] pin, int len);
    public static native int ProcEncryptPin(byte[] pin, int len);
    public static native int ProcRiskActAnalyse();
    public static native int SetProcF55(byte[] issuerTlv, int len, int result);

    /**
     * Returns the value length, or -1 when the tag is absent.
     */
    public static native int GetTlv(int tag, byte[] out);
    public static native int SetTlv(int tag, byte[] value, int len);
    public static native int GetF55ForOnlineTx(byte[] out, int[] outLen);
    public static native int GetF55ForOnlineTxForSAMA(byte[] out, int[] outLen);
    public static native int GetF55ForOnlineTxForJio(byte[] out, int[] outLen);
    public static native int GetF55ForScript(byte[] out, int[] outLen);
    public static native void GetFormatEmvTrack(byte[] out, int[] outLen);
}
