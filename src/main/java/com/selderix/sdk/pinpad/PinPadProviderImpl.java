/*
 * Wraps a secure-element key store and PIN pad behind one shared object. It loads master,
 * transport and work keys, checks and deletes them, runs DES/SM4 MAC and cipher calls, handles
 * DUKPT keys, reads the RSA public key and drives PIN entry. Plain key-slot work goes through the
 * Ped helper, with a Constant.KeyType value mapped to a _DESKMODE value; DUKPT, deletion and PIN
 * entry call the SEManager held in a static field. Most operations store their status in the
 * static lastErrorCode, so getLastErrorCode reports whichever call or PIN callback set it last.
 * The static mAlg chosen by setKeyAlgorithm is handed to key loads, MAC calculation and PIN block
 * mode, so it must be set before those calls.
 */
package com.selderix.sdk.pinpad;

import android.device.SEManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IInputActionListener;
import android.text.TextUtils;

import com.selderix.file.logfile;
import com.selderix.sdk.pinpad.listener.PinInputListener;
import com.selderix.sdk.pinpad.utils.Constant;
import com.selderix.sdk.pinpad.utils.Ped;
import com.selderix.sdk.pinpad.utils._DESKMODE;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;
import com.selderix.sdk.utils.SystemProperties;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Holds no per-instance key state besides the logging switch; the device handle, algorithm and
 * status value are static and shared by every instance.
 */
public class PinPadProviderImpl{
    private static final String TAG = PinPadProviderImpl.class.getSimpleName();
    /**
     * Singleton slot filled by getInstance; the class still has the implicit public constructor,
     * so other instances can exist and they share the same static fields.
     */
    public static PinPadProviderImpl pinPadProvider;
    /**
     * Shared handle for DUKPT, RSA, deletion and PIN entry calls. getInstance, getPinBlockEx,
     * GetDukptPinBlock and EndPinInputEvent create it when null; the other methods that use it
     * call it as is and expect it to exist already.
     */
    public static SEManager mSeManager = null;
    /**
     * When true, getPinBlockEx and GetDukptPinBlock also dump the request bundle to the log.
     */
    public boolean LogOutEnable = false;
    /**
     * Algorithm shared by all callers; getInstance resets it to DES only when it first creates the
     * singleton, so later getInstance calls keep whatever setKeyAlgorithm stored.
     */
    public static int mAlg = Constant.KeyAlgorithm.DES;

    /**
     * Builds the shared instance and, separately, the shared SEManager, so a null handle is
     * rebuilt on the next call even when the instance already exists.
     */
    public static PinPadProviderImpl getInstance() {
        if (pinPadProvider == null) {
            pinPadProvider = new PinPadProviderImpl();
            mAlg = Constant.KeyAlgorithm.DES;
        }
        if(mSeManager == null){
            mSeManager = new SEManager();
        }
        return pinPadProvider;
    }

    /**
     * Only switches the extra bundle logging; the normal log lines are written either way.
     */
    public void LogOutEnable(boolean LogOutEnable){
        logfile.printLog(TAG+"===LogOutEnable:"+LogOutEnable);
        this.LogOutEnable = LogOutEnable;
    }

    /*
     * Checks whether a key exists by running a test DES operation with it.
     *  keyType: 0, 1, 2 or 4; any other value returns false
     */
    public boolean isKeyExist(int keyType, int keyId){
        // Probes a slot by encrypting 8 zero bytes into a 16-byte buffer with the requested key.
        // Device status 0 is read as the key being present and any other status as absent, and
        // that status is kept in lastErrorCode. The main key is tested in its own branch; the
        // other kinds are first mapped to their _DESKMODE value.
        logfile.printLog(TAG+"===isKeyExist()->keyType:" + keyType+", keyId:" + keyId);
        byte[] data = new byte[8];
        byte[] out = new byte[16];
        int dstKeyType = 0;
        if(keyType == Constant.KeyType.MAIN_KEY){
            Ped.getInstance();
            int iRet = Ped.Selderix_PciDes(_DESKMODE._MASTKEY, keyId, 8, data, out, 1);
            logfile.printLog(TAG+"===isKeyExist -----------mKeyIdx:" + keyId + "-ret =>" +iRet);
            lastErrorCode = iRet;
            if (iRet == 0) {
                logfile.printLog(Funs.bytesToHexString(out));
                return true;
            }
            return false;
        }else {
            logfile.printLog(TAG+"===isKeyExist -----------mKeyIdx:" + keyId + " keyType =>" +keyType);
            if (Constant.KeyType.PIN_KEY == keyType) {
                dstKeyType = _DESKMODE._PINKEY;
            } else if (Constant.KeyType.MAC_KEY == keyType) {
                dstKeyType = _DESKMODE.MAC_KEY;
            } else if (Constant.KeyType.ENCDEC_KEY == keyType) {
                dstKeyType = _DESKMODE.ENCDEC_KEY;
            } else {
                // An unmapped key type returns false without touching lastErrorCode, so
                // getLastErrorCode still shows the previous call.
                return false;
            }
            Ped.getInstance();
            int iRet = Ped.Selderix_PciDes(dstKeyType, keyId, 8, data, out, 1);
            logfile.printLog(TAG+"===isKeyExist -----------mKeyIdx:" + keyId + "-ret =>" +iRet);
            lastErrorCode = iRet;
            if (iRet == 0) {
                logfile.printLog(Funs.bytesToHexString(out));
                return true;
            }
            return false;
        }
    }

    /* load work key
        keyType: 1 MAC key, 2 PIN key, 3/4 track data key
        mkId: master key index
        wkId: index of the work key to load, 1-150
        key:  key data to load
        checkValue: check value of the key, may be null
    */
    public boolean loadWorkKey(int keyType, int mkId, int wkId, byte[] key, byte[] checkValue) {
        // Input is checked before the type is mapped. A null or empty key, or an index outside 1
        // to 150, fails with lastErrorCode -1 before any device call. A null checkValue is allowed
        // and is passed on as null.
        logfile.printLog("loadWorkKey() start:");
        logfile.printLog(TAG+"===loadWorkKey()->keyType:" + keyType+", mkId:" + mkId +", wkId:"+wkId);
        int ret = -1;
        if (key == null || key.length == 0) {
            lastErrorCode = -1;
            logfile.printLog(TAG+"===key is is null");
            return false;
        }
        if (wkId < 1 || wkId > 150) {
            lastErrorCode = -1;
            logfile.printLog(TAG+"===key index need to be 1-150");
            return false;
        }
        if (checkValue == null) {
            logfile.printLog(TAG+"===checkValue is null");
        } else {
            logfile.printLog(TAG+"===loadWorkKey()->checkValue:" + BytesUtil.bytes2HexString(checkValue));
        }
        logfile.printLog(TAG+"===loadWorkKey()->key length:" + key.length);
        int dstKeyType = 0;
        if (Constant.KeyType.MAC_KEY == keyType) {
            dstKeyType = _DESKMODE.MAC_KEY;
            logfile.printLog("下载   MAC_KEY---------------------------------------------");
        } else if (Constant.KeyType.PIN_KEY == keyType) {
            dstKeyType = _DESKMODE._PINKEY;
            logfile.printLog("下载    PIN_KEYY----------------");
        } else if (Constant.KeyType.TD_KEY == keyType || Constant.KeyType.ENCDEC_KEY == keyType) {
            dstKeyType = _DESKMODE.ENCDEC_KEY;
            logfile.printLog("下载   磁道 加密 TD_KEY----------------");
        } else {
            lastErrorCode = -1;
            return false;
        }
        // The work key is written under master key mkId with the current mAlg, so a key loaded
        // after setKeyAlgorithm(SM4) is written for SM4. The device status becomes both
        // lastErrorCode and the true/false result.
        ret = Ped.getInstance().pciWriteWorkKey(dstKeyType, wkId, key.length, key, mkId, checkValue, 1, mAlg);
        lastErrorCode = ret;
        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * Static, so every instance and every PIN callback overwrite the same value. It holds 0 or a
     * device status from the last call, -1 for rejected input, and in PIN callbacks the event type
     * or result.
     */
    public static int lastErrorCode = 0;
    /**
     * return the error code of the most recently executed PED function
     * */
    public int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Diversify Key by using Challenge Number
     * @param masterKeyIndex
     * @param sourceKeyIndex
     * @param destKeyIndex
     * @param diversifyingData
     * @return Result of the execution
     */
    public int diversifiedKey(int masterKeyIndex, int sourceKeyIndex, int destKeyIndex, String diversifyingData) {
        // Builds a new PIN key in three steps, each stopping with its status if it fails. The hex
        // data is encrypted in ECB with the PIN key at sourceKeyIndex, and that output is
        // encrypted in ECB with the main key at masterKeyIndex. The second output is then loaded
        // as a PIN work key under masterKeyIndex at destKeyIndex.
        logfile.printLog(TAG+"===diversifiedKe, sourceKeyInde:" + sourceKeyIndex + ", destKeyIndex:"
                + destKeyIndex + ", diversifyingData:" + diversifyingData);
        int iRet = -1;
        // Generate the diversified key
        byte[] diversifyingDataBuff = BytesUtil.hexString2Bytes(diversifyingData);
        byte[] newKeyBuff = new byte[diversifyingDataBuff.length];
        iRet = calculateDes(Constant.DesMode.ENC, Constant.Algorithm.ECB, Constant.KeyType.PIN_KEY, sourceKeyIndex, diversifyingDataBuff, newKeyBuff);
        lastErrorCode = iRet;
        if (iRet != 0) {
            return iRet;
        }
        logfile.printLog(TAG+"===newKeyBuff length:" + newKeyBuff.length);
        // Encrypt the diversified key
        byte[] newKeyENCBuff = new byte[newKeyBuff.length];
        iRet = calculateDes(Constant.DesMode.ENC, Constant.Algorithm.ECB, Constant.KeyType.MAIN_KEY, masterKeyIndex, newKeyBuff, newKeyENCBuff);
        lastErrorCode = iRet;
        if (iRet != 0) {
            return iRet;
        }
        // The logged value is the encrypted form that is about to be handed to loadWorkKey.
        logfile.printLog(TAG+"===newKeyENCBuff:" + BytesUtil.bytes2HexString(newKeyENCBuff));

        // Save the diversified key into the destination index
        boolean status = loadWorkKey(Constant.KeyType.PIN_KEY,masterKeyIndex, destKeyIndex,newKeyENCBuff,null);
        // A load failure is reduced to -1 here, while lastErrorCode keeps the device status set
        // inside loadWorkKey; destKeyIndex therefore has to lie in 1 to 150 for the last step to
        // be attempted.
        return status ? 0 : -1;
    }

    /**
     * Calls SEManager.genKeyHashValue through reflection; the output is written to ResponseData.
     * @param KeyUsage
     * @param KeyNo
     * @param DataIn
     * @param DataInLen
     * @param ResponseData
     * @param ResLen
     * @return
     */
    public int genKeyHashValue(int KeyUsage,int KeyNo,byte[]DataIn,int DataInLen,byte[]ResponseData,byte[]ResLen){
        // Uses a fresh SEManager instead of the shared one and finds the method by reflection, so
        // a platform without genKeyHashValue only makes this return -1, with the exception logged.
        SEManager seManager = new SEManager();
        // ResLen[0] is read for logging before the try, so ResLen must be non-null with at least
        // one element, or the exception reaches the caller.
        logfile.printLog(TAG+"===genKeyHashValue, DataIn:" + BytesUtil.bytes2HexString(DataIn)+
                ", DataInLen:" +DataInLen+ ", ResLen:" + ResLen[0]);
        int ret = -1;
        try {
            Class<?> cls = Class.forName("android.device.SEManager");
            Method m = cls.getMethod("genKeyHashValue",int.class,int.class,byte[].class,int.class
                    ,byte[].class,byte[].class);
            // The Integer returned by invoke is unboxed; results arrive only through ResponseData
            // and ResLen, filled by the platform method.
            ret = (Integer)m.invoke(seManager,KeyUsage,KeyNo,DataIn,DataInLen,ResponseData,ResLen);
            logfile.printLog(TAG+"===genKeyHashValue:" + ret);
        }catch (Exception e){
            e.printStackTrace();
            logfile.printLog(TAG+"===genKeyHashValue:"+e.getMessage());
        }
        lastErrorCode = ret;
        return ret;
    }

    /**
     * Download DUKPT key
     * @param keyIndex
     * @param Bdk
     * @param BdkLen
     * @param Ksn
     * @param KsnLen
     * @param bsIpek
     * @param bsIpeklength
     * @return Result of the execution
     */
    public int downloadKeyDukpt(int keyIndex, byte[] Bdk, int BdkLen, byte[] Ksn, int KsnLen, byte[] bsIpek, int bsIpeklength) {
        // The null checks only log; null buffers are still passed to the SEManager, which decides
        // how to react.
        logfile.printLog(TAG+"===downloadKeyDukpt, keyIndex："+keyIndex);
        if(Bdk == null){
            logfile.printLog(TAG+"===downloadKeyDukpt, Bdk：NULL");
        }else {
            if(LogOutEnable){
            }
        }
        if(Ksn == null){
            logfile.printLog(TAG+"===downloadKeyDukpt, Ksn：NULL");
        }else {
            if(LogOutEnable){
            }
        }
        if(bsIpek == null){
            logfile.printLog(TAG+"===downloadKeyDukpt, bsIpek：NULL");
        }else {
            if(LogOutEnable){
            }
        }
        // Uses the shared mSeManager without creating it, so getInstance must have run before this
        // call.
        int iRet = mSeManager.downloadKeyDukpt(keyIndex,Bdk,BdkLen,Ksn,KsnLen,bsIpek,bsIpeklength);
        logfile.printLog(TAG+"===downloadKeyDukpt:" + iRet);
        lastErrorCode = iRet;
        return iRet;
    }

    /**
     * @param keyIndex
     * @param rawData
     * @param rawDataLen
     * @param outData
     * @param outDataLen
     * @param outKsn
     * @param KsnLen
     * @return
     */
    public int calculateMACOfDUKPTExtend(int keyIndex,byte[] rawData,int rawDataLen,byte[] outData,int[] outDataLen,byte[] outKsn,int[] KsnLen){
        logfile.printLog(TAG+"===calculateMACOfDUKPTExtend, keySetNum:" +keyIndex);
        // The device status is returned unchanged. The whole outData and outKsn buffers are
        // logged, not just the lengths reported through outDataLen and KsnLen.
        int iRet = mSeManager.calculateMACOfDUKPTExtend(keyIndex, rawData,rawDataLen, outData, outDataLen,outKsn,KsnLen);
        logfile.printLog(TAG+"===calculateMACOfDUKPTExtend: " + iRet);
        if(outData == null){
            logfile.printLog(TAG+"===calculateMACOfDUKPTExtend, outData: NULL");
        }else {
            logfile.printLog(TAG+"===calculateMACOfDUKPTExtend, outData: "+ Funs.bytesToHexString(outData));
        }
        if(outKsn == null){
            logfile.printLog(TAG+"===calculateMACOfDUKPTExtend, outKsn: NULL");
        }else {
            logfile.printLog(TAG+"===calculateMACOfDUKPTExtend, outKsn: "+ Funs.bytesToHexString(outKsn));
        }
        lastErrorCode = iRet;
        return iRet;
    }

    /**
     * Read DUKPT Ksn
     * @param keyIndex
     * @param outKsn
     * @return
     */
    public int DukptGetKsn(int keyIndex, byte[] outKsn) throws Exception{
        logfile.printLog(TAG+"===DukptGetKsn, keySetNum: " + keyIndex);
        // outKsn is filled in place, and its contents are logged after the call whatever the
        // status.
        int iRet = mSeManager.DukptGetKsn(keyIndex, outKsn);
        logfile.printLog(TAG+"===DukptGetKsn: " + iRet);
        if(outKsn == null){
            logfile.printLog(TAG+"===DukptGetKsn, outKsn: NULL");
        }else {
            logfile.printLog(TAG+"===DukptGetKsn, outKsn: "+ Funs.bytesToHexString(outKsn));
        }
        lastErrorCode = iRet;
        return iRet;
    }

    /**
     * @param keyType
     * @param keyIndex
     * @param rawData
     * @param rawDataLen
     * @param outData
     * @param outDataLen
     * @param outKsn
     * @param KsnLen
     * @return
     */
    public int encryptWithPEK(int keyType, int keyIndex, byte[] rawData, int rawDataLen, byte[] outData, int[] outDataLen, byte[] outKsn, int[] KsnLen)
    {
        logfile.printLog(TAG+"===encryptWithPEK, keyType:" + keyType+", keySetNum:" +keyIndex);
        // keyType goes straight to the SEManager without the _DESKMODE mapping the Ped-based
        // methods apply.
        int iRet = mSeManager.encryptWithPEK(keyType,keyIndex, rawData,rawDataLen, outData, outDataLen,outKsn,KsnLen);
        logfile.printLog(TAG+"===encryptWithPEK: " + iRet);
        if(outData == null){
            logfile.printLog(TAG+"===encryptWithPEK, outKsn: NULL");
        }else {
            logfile.printLog(TAG+"===encryptWithPEK, outData: "+ Funs.bytesToHexString(outData));
        }
        if(outKsn == null){
            logfile.printLog( TAG+"===encryptWithPEK, outKsn: NULL");
        }else {
            logfile.printLog( TAG+"===encryptWithPEK, outKsn: "+ Funs.bytesToHexString(outKsn));
        }
        lastErrorCode = iRet;
        return iRet;
    }

    /**
     * Encrypt data using DUKPT keys with IV
     * @param keyType
     * @param keyIndex
     * @param encMode
     * @param iv
     * @param ivLen
     * @param dataIn
     * @param inLen
     * @param dataOut
     * @param outLen
     * @param outKsn
     * @param KsnLen
     * @return
     */
    public  int DukptEncryptDataIV(int keyType,int keyIndex, int encMode, byte[] iv,int ivLen, byte[] dataIn,int inLen, byte[] dataOut, int[] outLen,  byte[] outKsn,int[] KsnLen)
    {
        logfile.printLog(TAG+"===DukptEncryptDataIV, keyType:" + keyType+", keyIndex:" +keyIndex+", encMode: "+encMode);
        // encMode, iv and ivLen are passed through unchanged; dataOut and outKsn are written in
        // place, and the status is both returned and stored.
        int iRet = mSeManager.DukptEncryptDataIV(keyType, keyIndex, encMode, iv, ivLen, dataIn, inLen,
                dataOut, outLen, outKsn,KsnLen);
        logfile.printLog(TAG+"===DukptEncryptDataIV: " + iRet);
        if(dataOut == null){
            logfile.printLog(TAG+"===DukptEncryptDataIV, dataOut: NULL");
        }else {
            logfile.printLog(TAG+"===DukptEncryptDataIV, dataOut: "+ Funs.bytesToHexString(dataOut));
        }
        if(outKsn == null){
            logfile.printLog( TAG+"===DukptEncryptDataIV, outKsn: NULL");
        }else {
            logfile.printLog( TAG+"===DukptEncryptDataIV, outKsn: "+ Funs.bytesToHexString(outKsn));
        }
        lastErrorCode = iRet;
        return iRet;
    }

    /**
     * Load DUKPT blob key
     *
     * @param keySlot The slot index of the key should be loaded
     * @param blob The blob of data should be load
     * @param blobLen The blob data length should be load
     * @return Result of the execution
     */
    public int loadDukptBlob(int keySlot,byte[] blob,int blobLen){
        logfile.printLog(TAG+"===loadDukptBlob, keySlot:" + keySlot + ", blobLen:"  + blobLen);
        if(blob == null){
            logfile.printLog(TAG+"===blob is null" );
        }else {
            logfile.printLog(TAG+"===blob length:" + blob.length);
        }
        // blobLen is passed as given; it is not compared with blob.length, which is only logged.
        int iRet = mSeManager.loadDukptBlob(keySlot,blob,blobLen);
        logfile.printLog(TAG+"===loadDukptBlob, iRet:" + iRet);
        lastErrorCode = iRet;
        return iRet;
    }

    /**
     * Read the RSA public key; a 257-byte modulus is stripped of its leading byte
     * @param publickey
     * @param publickeyLen
     * @param exponent
     * @return
     */
    public  boolean getRSAPublicKeyModel (byte[]publickey,int[]publickeyLen,int[]exponent) throws Exception{
        logfile.printLog(TAG+"===getRSAPublicKeyModel");
        // The logs read publickeyLen and exponent at index 1, so both arrays need at least two
        // elements when the status is true.
        boolean status = mSeManager.getRSAPublicKeyModel(publickey, publickeyLen, exponent);
        logfile.printLog(TAG+"===getRSAPublicKeyModel, status:" + status);

        if(status) {
            logfile.printLog(
                    "publicKeyLen[0]: " + publickeyLen[0] + ", publicKeyLen[1]: " + publickeyLen[1]);
            logfile.printLog("getRSAPublicKeyModel, result: "+ Funs.bytesToHexString(publickey));
            logfile.printLog("publicKeyLen[0]: " + exponent[0]+", exponent[1]: " + exponent[1]);
            // The copy is needed because the shift below would otherwise read from and write to
            // the same array.
            byte[] result = new byte[publickey.length];
            System.arraycopy(publickey,0,result,0, publickey.length);
            // When the modulus comes back as 257 bytes, its first byte is dropped: bytes 1 to 256
            // of the copy move to positions 0 to 255, the rest of the buffer is zeroed and the
            // length becomes 256. publickey must hold at least 257 bytes for that copy; any other
            // length is left as returned.
            if(publickeyLen[0] == 257){
                Arrays.fill(publickey, (byte) 0);
                System.arraycopy(result,1,publickey,0, publickeyLen[0] - 1);
                publickeyLen[0] = 256;
            }
        }
        // The status maps to lastErrorCode 0 or -1, because this SEManager call yields only a
        // boolean.
        if(status){
            lastErrorCode = 0;
            return true;
        }else{
            lastErrorCode = -1;
        }
        return false;
    }

    public byte[] calcMAC(int keyId,byte []data,  int mode){
        // Null data or a negative keyId returns null with lastErrorCode -1. Otherwise an 8-byte
        // MAC is computed over the whole array with the MAC key at keyId, and mode is passed
        // through to Ped.
        logfile.printLog(TAG+"===calcMAC() start ->keyId:" + keyId+", mode="+mode);
        if(data == null){
            lastErrorCode = -1;
            logfile.printLog(TAG+"===getMac data == null");
            return null;
        }
        if(keyId < 0){
            lastErrorCode = -1;
            logfile.printLog(TAG+"===getMac keyId < 0");
            return null;
        }
        logfile.printLog(TAG+"===calcMAC keyId:"+keyId+" data length:"+data.length);
        byte[] MacOut = new byte[8];
        int iRet = -1;
        // Only DES and SM4 are handled. For any other mAlg value iRet stays -1, so the method
        // returns null and lastErrorCode becomes -1.
        if(mAlg == Constant.KeyAlgorithm.DES){
            Ped.getInstance();
            iRet = Ped.calcMac(_DESKMODE.MAC_KEY, keyId, data.length, data, MacOut, mode);
        }else if(mAlg == Constant.KeyAlgorithm.SM4){
            Ped.getInstance();
            iRet = Ped.calcMac_SM4(_DESKMODE.MAC_KEY, keyId, data.length, data, MacOut, mode);
        }
        lastErrorCode = iRet;
        if (iRet == 0) {
            logfile.printLog(TAG+"===calcMAC()->MacOut:" + Funs.bytesToHexString(MacOut));
            return MacOut;
        }
        return null;
    }

    /*
     desMode: 0 or 1, any other value returns -1
     algorithm: passed through to Ped.calcDes
     keyType: 0, 1, 2 or 4, any other value returns -1
    */
    public int calculateDes(int desMode,int algorithm,int keyType, int keyId, byte [] data, byte [] dataOut) {
        // Validation runs in this order: mode, then data, then key type. Each rejection returns -1
        // with lastErrorCode -1 and makes no device call.
        logfile.printLog(TAG+"===calculateDes() start:desMode="+desMode+", algorithm:"+algorithm+", keyType="+keyType+", keyId="+keyId+"");
        if (desMode != Constant.DesMode.DEC && desMode != Constant.DesMode.ENC) {
            lastErrorCode = -1;
            return -1;
        }

        if (data == null || data.equals("")) {
            lastErrorCode = -1;
            return -1;
        }
        int dstKeyType = 0;
        if (Constant.KeyType.MAIN_KEY == keyType) {
            dstKeyType = _DESKMODE._MASTKEY;
        } else if (Constant.KeyType.MAC_KEY == keyType) {
            dstKeyType = _DESKMODE.MAC_KEY;
        } else if (Constant.KeyType.PIN_KEY == keyType) {
            dstKeyType = _DESKMODE._PINKEY;
        } else if (Constant.KeyType.ENCDEC_KEY == keyType) {
            dstKeyType = _DESKMODE.ENCDEC_KEY;
        } else {
            lastErrorCode = -1;
            return -1;
        }
        logfile.printLog(TAG+"===calculateDes() ->data length:" + data.length);
        int iRet = 1;
        Ped.getInstance();
        // Ped receives 0 for decryption and 1 for encryption, whatever numbers Constant.DesMode
        // uses. The caller sizes dataOut, as diversifiedKey does with a buffer equal to the input
        // length.
        iRet = Ped.calcDes(dstKeyType, keyId, data.length, data, dataOut, desMode == Constant.DesMode.DEC ? 0 : 1, algorithm );
        logfile.printLog(TAG+"===calcDes:" + iRet);
        lastErrorCode = iRet;
        return iRet;
    }

    public void getPinBlockEx(final Bundle bundle, final PinInputListener pinInputListener) {
        // Starts PIN entry through the shared SEManager. The outcome reaches pinInputListener
        // through the callback below, which turns device event types into listener calls and sets
        // lastErrorCode.
        Ped.getBundleStringLogOut(TAG+"===getPinBlockEx:", bundle);
        if(pinInputListener==null){
            lastErrorCode = -1;
            logfile.printLog(TAG+"===error listener is null");
            return;
        }

        try {
            // API level 26 (Android 8.0) or higher picks both the default pinAlgMode and which
            // dispatch table the callback uses.
            boolean andVer8 = Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.O;
            logfile.printLog(TAG+"===android版本号是否大于8："+andVer8);

            if(LogOutEnable){
                Ped.getBundleStringLogOut(TAG +"===MESSAGE_GETPINBLOCKEX", bundle);
            }
            // Caller values win for KeyUsage and pinAlgMode. The defaults are 2 for KeyUsage, and
            // for pinAlgMode 1 below Android 8 or 0 from Android 8.
            if(!bundle.containsKey("KeyUsage")){
                bundle.putInt("KeyUsage",2);
            }
            if(!bundle.containsKey("pinAlgMode")){
                bundle.putInt("pinAlgMode",1);
                if(andVer8){
                    bundle.putInt("pinAlgMode",0);
                }
            }
            // SM4 forces pinAlgMode to 3 even when the caller supplied one, so the caller's mode
            // applies only with other algorithms.
            if(mAlg == Constant.KeyAlgorithm.SM4){
                bundle.putInt("pinAlgMode",3);
            }
            // onlinePin defaults to true and is used only below Android 8, together with the
            // urv.hw.tpsw property.
            final boolean isOnlinePin = bundle.getBoolean("onlinePin", true);
            Ped.getBundleStringLogOut(TAG +"===getPinBlockEx MK/SK, param", bundle);
            String tpSW = SystemProperties.getSystemProperty("urv.hw.tpsw","");
            logfile.printLog(TAG+"===urv.hw.tpsw:"+tpSW);
            // Only the exact text "true" enables this; an empty or missing property leaves it
            // false.
            final boolean needTPSW = TextUtils.equals("true",tpSW);
            if(mSeManager == null){
                mSeManager = new SEManager();
            }
            // The anonymous Stub is the callback handed to the SEManager; it captures
            // pinInputListener, isOnlinePin, needTPSW and andVer8 as final values from this call.
            mSeManager.getPinBlockEx(bundle, new IInputActionListener.Stub() {
                @Override
                public void onInputChanged(int type, int result, Bundle bundle) {
                    logfile.printLog(TAG+"===getPinBlockEx===onInputChanged：type=" + type+", result="+result);
                    Ped.getBundleStringLogOut(TAG +"===getPinBlockEx MK/SK===onInputChanged", bundle);
                    if (pinInputListener == null) {
                        lastErrorCode = -1;
                        logfile.printLog(TAG+"===PinInputListener is null");
                        return;
                    }
                    // Below Android 8, input and confirm events are handled alike in both
                    // branches; they differ only in the cancel and timeout codes. With the
                    // property set and an online PIN, 16 cancels and 17 times out. Otherwise 1
                    // cancels and -1 times out, so a 16 there falls through to onError(16).
                    if(!andVer8){
                        if (needTPSW && isOnlinePin){
                            if (type == 2) {
                                pinInputListener.onInput(result,type);
                            }else if (type == 0) {
                                lastErrorCode = type;
                                // On confirm, result 0 gives onConfirm(null, true); any other
                                // result passes the raw pinBlock bytes with false.
                                if (result == 0) {
                                    pinInputListener.onConfirm(null, true);
                                } else {
                                    byte[] pinBlockByteArray = bundle.getByteArray("pinBlock");
                                    pinInputListener.onConfirm(pinBlockByteArray, false);
                                }
                            } else if (type == 16) {
                                lastErrorCode = type;
                                pinInputListener.onCancel();
                            }else if (type == 17) {
                                lastErrorCode = type;
                                pinInputListener.onTimeOut();
                            } else {
                                lastErrorCode = type;
                                pinInputListener.onError(type);
                            }
                        }else {
                            if (type == 2) {
                                pinInputListener.onInput(result,type);
                            }else if (type == 0) {
                                lastErrorCode = type;
                                if (result == 0) {
                                    pinInputListener.onConfirm(null, true);
                                } else {
                                    byte[] pinBlockByteArray = bundle.getByteArray("pinBlock");
                                    pinInputListener.onConfirm(pinBlockByteArray, false);
                                }
                            } else if (type == 1) {
                                lastErrorCode = 1;
                                pinInputListener.onCancel();
                            }else if (type == -1) {
                                lastErrorCode = -1;
                                pinInputListener.onTimeOut();
                            } else {
                                lastErrorCode = type;
                                pinInputListener.onError(type);
                            }
                        }
                        // Returning here keeps the Android 8 table below from also handling the
                        // event.
                        return;
                    }

                    if (type == 2) {
                        // result is passed first and type second to onInput, so the listener
                        // receives them in that order.
                        pinInputListener.onInput(result,type);
                    }else if (type == 0) {
                        lastErrorCode = type;
                        // Without a pinBlock entry, a confirm is reported as onConfirm(null, true)
                        // whatever the result is.
                        if(bundle.containsKey("pinBlock")){
                            if (result == 0) {
                                pinInputListener.onConfirm(null, true);
                            } else {
                                byte[] pinBlockByteArray = bundle.getByteArray("pinBlock");
                                pinInputListener.onConfirm(pinBlockByteArray, false);
                            }
                        }else{
                            pinInputListener.onConfirm(null, true);
                        }
                    } else if (type == 1) {
                        // From Android 8, type 1 carries the PIN block. A nonzero result becomes
                        // onError(result), with that result stored. Otherwise each byte is
                        // expanded to two ASCII hex characters, so an 8-byte block becomes 16
                        // bytes, passed with false.
                        lastErrorCode = type;
                        if(result != 0){
                            lastErrorCode = result;
                            pinInputListener.onError(result);
                            return;
                        }
                        byte[] pinBlockByteArray = bundle.getByteArray("pinBlock");
                        byte[] pinAsc = new byte[pinBlockByteArray.length * 2];
                        logfile.printLog(TAG+"===getPinBlock length:"+ pinBlockByteArray.length);
                        Funs.BcdToAsc(pinAsc,pinBlockByteArray,pinAsc.length);
                        pinInputListener.onConfirm(pinAsc, false);
                    }else if (type == 16) {
                        lastErrorCode = type;
                        pinInputListener.onCancel();
                    }
                    else if (type == 17) {
                        lastErrorCode = type;
                        pinInputListener.onTimeOut();
                    } else {
                        lastErrorCode = type;
                        pinInputListener.onError(type);
                    }
                }
            });
        } catch (Exception e) {
            // Only failures while preparing and starting the entry land here; the listener then
            // gets onError(-99) and lastErrorCode becomes -1.
            e.printStackTrace();
            lastErrorCode = -1;
            logfile.printLog(TAG+"===MESSAGE_GETPINBLOCKEX:"+e.getMessage());
            pinInputListener.onError(-99);
        }
    }

    public void EndPinInputEvent(int Event){
        // Passes Event straight to the SEManager to end an entry in progress; lastErrorCode is not
        // touched.
        logfile.printLog(TAG+"===EndPinInputEvent Event:" + Event);
        if(mSeManager == null){
            mSeManager = new SEManager();
        }
        mSeManager.endPinInputEvent(Event);
    }

    /*
     * 密码键盘
     */
    public void GetDukptPinBlock(final Bundle bundle, final PinInputListener pinInputListener){
        // Runs DUKPT PIN entry through the same SEManager call as getPinBlockEx. It always forces
        // KeyUsage 2 and pinAlgMode 10, overwriting caller values, and uses its own callback
        // table.
        logfile.printLog(TAG+"===GetDukptPinBlock");
        if(LogOutEnable){
            Ped.getBundleStringLogOut(TAG+"===GetDukptPinBlock:", bundle);
        }
        if(pinInputListener==null){
            lastErrorCode = -1;
            logfile.printLog(TAG+"===listener is null");
            return;
        }
        try {
            bundle.putInt("KeyUsage",2);
            bundle.putInt("pinAlgMode",10);
            Ped.getBundleStringLogOut(TAG +"===GetDukptPinBlock, param", bundle);
            if(mSeManager == null){
                mSeManager = new SEManager();
            }
            mSeManager.getPinBlockEx(bundle, new IInputActionListener.Stub() {
                @Override
                public void onInputChanged(int type, int result, Bundle bundle) {
                    logfile.printLog(TAG+"：GetDukptPinBlock===onInputChanged：type=" + type+", result="+result);
                    if(pinInputListener == null){
                        lastErrorCode = -1;
                        logfile.printLog(TAG+"===PinInputListener is null");
                        return;
                    }
                    // result is tested before type, so a cancel or timeout type that arrives with
                    // result 0 goes to onError(type) in this branch. For example, type 16 with
                    // result 0 calls onError(16); only a nonzero result reaches onCancel.
                    if (result == 0) {// 按结果处理，0代表成功
                        lastErrorCode = result;
                        if (type == 0) {
                            pinInputListener.onConfirm_dukpt(null,null);
                        }else if (type == 32) {
                            Ped.getBundleStringLogOut(TAG +"GetDukptPinBlock===onInputChanged", bundle);
                            byte[] pinBlockByteArray = bundle.getByteArray("pinBlock");
                            if(pinBlockByteArray!=null && pinBlockByteArray.length>0) {
                                byte[] pinAsc = new byte[pinBlockByteArray.length * 2];
                                byte[] ksnByteArray = bundle.getByteArray("ksn");
                                logfile.printLog(TAG + "===getPinBlock length:" + pinBlockByteArray.length);
                                logfile.printLog(TAG + "===getksn:" + Funs.bytesToHexString(ksnByteArray));
                                Funs.BcdToAsc(pinAsc, pinBlockByteArray, pinAsc.length);
                                pinInputListener.onConfirm_dukpt(pinAsc,ksnByteArray);
                            }else{
                                pinInputListener.onConfirm_dukpt(null,null);
                            }
                        }else {
                            lastErrorCode = type;
                            pinInputListener.onError(type);
                        }
                    }else if(result == 6){
                        lastErrorCode = 0;
                        byte[] pinBlockByteArray = bundle.getByteArray("pinBlock");
                        pinInputListener.onConfirm(pinBlockByteArray, false);
                    }
                    else if (type == 16) {
                        lastErrorCode = type;
                        pinInputListener.onCancel();
                    }else if (type == 17) {
                        lastErrorCode = type;
                        pinInputListener.onTimeOut();
                    } else {
                        // Remaining failures report the result, not the type as getPinBlockEx
                        // does.
                        lastErrorCode = result;
                        pinInputListener.onError(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = -1;
            logfile.printLog(TAG+"===MESSAGE_ENTERPIN_BUKPT:"+e.getMessage());
            pinInputListener.onError(-99);
        }
    }
    public void setKeyAlgorithm(int algorithm) {
        // Stores the algorithm for all later key loads, MAC calls and PIN entry without checking
        // it; a value other than DES or SM4 makes calcMAC return null.
        logfile.printLog(TAG+"===setKeyAlgorithm() start:");
        logfile.printLog(TAG+"===setKeyAlgorithm() ->algorithm:"+algorithm);
        mAlg = algorithm;
    }

    /**
     * Load encrypted Main Key
     *
     * @param tekId    The ID of the key used to decrypt the main key
     * @param keyId    The ID of the key, from 1 to 150
     * @param key      The data of the key should be load
     * @param checkValue The check value of the key
     * @return Result of the execution
     */
    public boolean loadEncryptMainKey(int tekId, int keyId, byte[] key, byte[] checkValue) {
        // Checks the key data first, then keyId 1 to 150, each failure setting lastErrorCode -1.
        // The device call differs from loadMainKey's only in passing tekId and true where
        // loadMainKey passes 0 and false.
        logfile.printLog(TAG+"===loadEncryptMainKey() start ->keyId:" + keyId);
        if(key != null && key.length > 0){
        }else{
            lastErrorCode = -1;
            logfile.printLog(TAG+"===KEY IS NULL");
            return false;
        }

        if (keyId < 1 || keyId > 150) {
            lastErrorCode = -1;
            logfile.printLog(TAG+"===keyId IS WRONG");
            return false;
        }
        if(LogOutEnable){
        }
        if (checkValue == null) {
            logfile.printLog(TAG+"===checkValue is null" );
        } else {
            logfile.printLog(TAG+"===loadEncryptMainKey() ->checkValue:"+ Funs.bytesToHexString(checkValue));
        }

        Ped.getInstance();
        int iRet = Ped.Selderix_PCIWriteMKey(_DESKMODE._MASTKEY,keyId,tekId,key.length,key,checkValue,true,mAlg);
        logfile.printLog(TAG+"===Selderix_PCIWriteMKey:"+iRet);
        lastErrorCode =iRet;
        if(iRet == 0){
            return true;
        }
        return false;
    }

    /**
     * Load Main Key
     * @param keyId
     * @param key
     * @param checkValue
     * @return
     */
    public boolean loadMainKey(int keyId, byte[] key, byte[] checkValue) {
        // Writes the main key with 0 and false in the tekId and flag positions. A null checkValue
        // is logged and sets lastErrorCode to -1 but does not stop the load; the device status
        // then overwrites that value. An out-of-range keyId returns false without changing
        // lastErrorCode.
        logfile.printLog(TAG+"===loadMainKey() ->keyId:" + keyId);
        int iRet = -1;
        if(key != null && key.length > 0){
        }else{
            lastErrorCode = -1;
            logfile.printLog(TAG+"===The key data is null");
            return false;
        }
        if (checkValue == null) {
            lastErrorCode = -1;
            logfile.printLog(TAG+"===checkValue is null" );
        } else {
            logfile.printLog(TAG+"===loadPlainMainKey() ->checkValue:"+ Funs.bytesToHexString(checkValue));
        }
        if(LogOutEnable){
        }
        if (keyId < 1 || keyId > 150) {
            return false;
        }

        Ped.getInstance();
        iRet = Ped.Selderix_PCIWriteMKey(_DESKMODE._MASTKEY,keyId,0,key.length,key,checkValue,false,mAlg);
        logfile.printLog(TAG+"===Selderix_PCIWriteMKey:"+iRet);
        lastErrorCode =iRet;
        if(iRet == 0){
            return true;
        }
        return false;
    }

    /**
     * 装载TEK数据到模块
     * @param keyId The ID of the key, from 1 to 150
     * @param key      The data of the key should be load
     * @param checkValue The check value of the key
     * @return Result of the execution
     */
    public boolean loadTEK(int keyId, byte[] key, byte[] checkValue) {
        // Issues the same device call as loadMainKey, writing into a master key slot. Here the
        // keyId range is checked before the key data, each failure setting lastErrorCode -1, and a
        // null checkValue is allowed.
        logfile.printLog(TAG+"===loadTEK() start:keyId="+keyId);
        if (checkValue == null) {
            logfile.printLog(TAG+"===checkValue is null");
        } else {
            logfile.printLog(TAG+"===loadTEK() ->checkValue:"+ Funs.bytesToHexString(checkValue));
        }
        if (keyId < 1 || keyId > 150) {
            lastErrorCode = -1;
            return false;
        }
        if (key == null || key.length == 0) {
            lastErrorCode = -1;
            return false;
        }

        int iRet = 1;
        Ped.getInstance();
        iRet = Ped.Selderix_PCIWriteMKey(_DESKMODE._MASTKEY,keyId,0,key.length,key,checkValue,false,mAlg);
        logfile.printLog(TAG+"===Selderix_PCIWriteMKey:"+iRet);
        lastErrorCode =iRet;
        if(iRet == 0){
            return true;
        }
        return false;
    }

    public int deleteKey(int keyType,int keyId){
        // Maps the key type as calculateDes does, plus TD_KEY; an unknown type returns -99 while
        // lastErrorCode becomes -1.
        logfile.printLog(TAG+"===clearKey() start: keyType=" + keyType+", keyId="+keyId);
        // The 16-byte and 2-byte response buffers are local, so whatever the device writes into
        // them is dropped after the call.
        byte[]responseData = new byte[16];
        byte[]responseLen = new byte[2];
        int dstKeyType=0;
        if (Constant.KeyType.MAIN_KEY == keyType) {
            dstKeyType = _DESKMODE._MASTKEY;
        } else if (Constant.KeyType.MAC_KEY == keyType) {
            dstKeyType = _DESKMODE.MAC_KEY;
        } else if (Constant.KeyType.PIN_KEY == keyType) {
            dstKeyType = _DESKMODE._PINKEY;
        } else if (Constant.KeyType.TD_KEY == keyType || Constant.KeyType.ENCDEC_KEY == keyType) {
            dstKeyType = _DESKMODE.ENCDEC_KEY;
        } else {
            lastErrorCode = -1;
            return -99;
        }

        logfile.printLog(TAG+"===deleteKey:"+dstKeyType);
        // The device status is returned but not written to lastErrorCode, so getLastErrorCode
        // keeps the previous value. The shared mSeManager must already exist.
        int iRet = mSeManager.deleteKey(dstKeyType, keyId,responseData,responseLen);
        logfile.printLog(TAG+"===deleteKey:" + iRet);
        return iRet;
    }
}
