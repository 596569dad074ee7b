/*
 * Wraps one shared SEManager secure-element handle with helpers that load keys, run block cipher
 * operations and compute MACs. The helpers read the static mMaxqManager, so Maxq1850init, or
 * getInstance whose constructor calls it, must run before any of them; close releases that same
 * handle. Key loading can first decrypt the incoming key through calcDes under a key-encryption
 * key. It can then compare a check value computed in software with SM4 or _3DES, and finally
 * deletes and downloads the slot. calcMac and calcMac_SM4 build MACs from XOR and calcDes rounds
 * or hand the data to the device MAC calls, and getBundleStringLogOut logs a Bundle with card
 * fields masked or blanked.
 */
package com.selderix.sdk.pinpad.utils;

import android.device.SEManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selderix.file.logfile;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Ped {
    private static final String TAG = "SELDERIX_PosPed";
    /**
     * Shared by every static method and null until Maxq1850init runs, so a helper called before
     * that throws NullPointerException.
     */
    private static SEManager mMaxqManager = null;
    private static Ped pinPad = null;

    /**
     * Creates the instance on the first call only; later calls return the same object without
     * reopening the device.
     */
    public static Ped getInstance() {
        if (pinPad == null) {
            pinPad = new Ped();
        }
        return pinPad;
    }

    private Ped() {
        // The boolean result is not kept; a caller that needs to know whether open succeeded must
        // call Maxq1850init itself.
        Maxq1850init();
    }

    /**
     * Replaces mMaxqManager with a new SEManager on every call and opens it; returns true only
     * when open() returns 0.
     */
    public static boolean Maxq1850init()
    {
        int ret = 0;
        mMaxqManager = new SEManager();
        ret = mMaxqManager.open();
        if(ret != 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Closes the current handle without clearing the field, so later helper calls reach the closed
     * object until Maxq1850init runs again.
     */
    public static void close()
    {
        mMaxqManager.close();
    }

    /**
     * Loads a key into slot key_no of type KeyType. When isEncKey is set, key_data is first
     * decrypted in place under KEK tekId, so the caller's array holds the plaintext key
     * afterwards. Returns the decrypt error, -1024 on a check value mismatch, or the downloadKey
     * result.
     */
    public static int Selderix_PCIWriteMKey(int KeyType, int key_no, int tekId, int key_len, byte[] key_data, byte[] checkValue, boolean isEncKey, int cAlg){
        int	iRet = 0;
        byte[] response = new byte[16];
        byte reslen[] = new byte[1];
        byte kt = 0;
        byte zeroBlock[] = new byte[16];

        kt = (byte)KeyType;//0主密钥

        if (isEncKey) {
            if (cAlg==Constant.KeyAlgorithm.SM4){
                // cAlg picks the cipher for the in-place decrypt (desMode 0): KeyAlgorithm.SM4
                // maps to Algorithm.SM4, and any other value maps to Algorithm.ECB.
                iRet = calcDes(_DESKMODE._MASTKEY, tekId, key_data.length, key_data, key_data, 0, Constant.Algorithm.SM4);//test kek主密钥解密
            }else{
                iRet = calcDes(_DESKMODE._MASTKEY, tekId, key_data.length, key_data, key_data, 0, Constant.Algorithm.ECB);//test kek主密钥解密
            }

            if (iRet != 0)
                return iRet;
        }
        // A null or empty checkValue skips verification. Otherwise a 16-byte zero block is
        // encrypted with the key, and only the first checkValue.length bytes are compared; for
        // example, a 4-byte check value compares bytes 0-3.
        if (checkValue!=null&&checkValue.length>0)
        {
            byte[] checkValue2 = new byte[16];
            if (cAlg==Constant.KeyAlgorithm.SM4){
                checkValue2 = SM4.SM4EncryptECB(zeroBlock,zeroBlock.length,key_data);
            }else{
                checkValue2 = _3DES.ThreeDes_crypt16(zeroBlock, key_data);
            }

            logfile.printLog("SELDERIX_PosPed===isEncKey=true, 加密8个0：" + Funs.bytesToHexString(checkValue2));
            if (Funs.comparabytes(checkValue, checkValue2, checkValue.length) != 0)
                return -1024;
        }

        // The slot is cleared before loading; the delete result is only logged and then
        // overwritten, so a failed delete does not stop the download.
        iRet = mMaxqManager.deleteKey(kt, key_no, response, reslen);

        logfile.printLog("SELDERIX_PosPed===deleteKey---"+iRet);
        // key_len, not key_data.length, tells the device how many bytes to load.
        iRet = mMaxqManager.downloadKey(kt, key_no, 0, key_data, key_len, response, reslen);
        logfile.printLog("SELDERIX_PosPed===downloadKey---"+iRet);
        return iRet;
    }
    /*
    Selderix_PciDes （密钥类型可变化）
    */
    public static int Selderix_PciDes(int KeyType, int key_no, int inlen, byte[] indata, byte[] desout, int mode)
    {
        // Runs ECB with an all-zero 8-byte start value: mode 1 encrypts and any other value
        // decrypts. reslen receives the output length from the device and is only logged.
        byte[] reslen = new byte[1];
        byte[] dStartValue=new byte[8];
        int kt = 0;

        // The byte cast keeps only the low 8 bits of KeyType before it widens back to int.
        kt = (byte)KeyType;//0主密钥

        int iRet;
        if (mode == 1)
            iRet = mMaxqManager.encryptData(kt,key_no,Constant.Algorithm.ECB,dStartValue,8,0,indata,inlen,desout,reslen);
        else
            iRet = mMaxqManager.decryptData(kt,key_no,Constant.Algorithm.ECB,dStartValue,8,0,indata,inlen,desout,reslen);
        Log.d("PinPadImpl", "ped.Selderix_PciDes(): reslen " + reslen[0]);
        return iRet;
    }
    /**
     * Instance method, unlike the others. key_data is decrypted under master key mkey_no into a
     * separate plainKeyBuff, which is used only for the check value. key_data itself is downloaded
     * as received, together with mkey_no.
     */
    public int pciWriteWorkKey(int KeyType, int key_no, int key_len, byte[] key_data, int mkey_no, byte[] checkValue, int iCheckMode, int cAlg)
    {
        logfile.printLog("写工作密钥：DES");

        byte[] reslen = new byte[1];
        byte[] zeroBlock = new byte[16];
        byte[] response = new byte[16];
        byte[] checkValue2 = new byte[33];
        int kt = (byte)KeyType;//0主密钥
        byte[] plainKeyBuff = new byte[key_data.length];
        int iRet;

        if (cAlg==Constant.KeyAlgorithm.SM4){
            iRet = calcDes(_DESKMODE._MASTKEY, mkey_no, key_data.length, key_data, plainKeyBuff, 0, Constant.Algorithm.SM4);
        }else{
            iRet = calcDes(_DESKMODE._MASTKEY, mkey_no, key_data.length, key_data, plainKeyBuff, 0, Constant.Algorithm.ECB);
        }

        // A decrypt failure returns the device code before any slot is touched.
        if (iRet != 0)
            return iRet;
        if (checkValue != null && checkValue.length > 0) {

            if (cAlg==Constant.KeyAlgorithm.SM4){
                checkValue2 = SM4.SM4EncryptECB(zeroBlock, zeroBlock.length, plainKeyBuff);
            }else{
                // An 8-byte DES key uses single DES on the zero block; any other length goes
                // through ThreeDes_crypt16.
                if (plainKeyBuff.length == 8) {
                    checkValue2 = _3DES.des_Ecrypt(plainKeyBuff, zeroBlock);
                } else {
                    checkValue2 = _3DES.ThreeDes_crypt16(zeroBlock, plainKeyBuff);
                }
            }

            logfile.printLog("SELDERIX_PosPed===checkvalue（加密0）：" + BytesUtil.bytes2HexString(checkValue2));
            // The check value is enforced only when iCheckMode is 1, returning -1 on a mismatch;
            // any other mode computes and logs it but continues.
            if (iCheckMode == 1) {
                iRet = Funs.comparabytes(checkValue, checkValue2, checkValue.length);
                logfile.printLog("SELDERIX_PosPed===校验iRet：" + iRet);
                if (iRet != 0)
                    return -1;
            }
        }
        // As in Selderix_PCIWriteMKey, the delete result is logged and then overwritten.
        iRet = mMaxqManager.deleteKey(kt, key_no, response, reslen);
        logfile.printLog("SELDERIX_PosPed===deleteKey: "+iRet);
        if (cAlg==Constant.KeyAlgorithm.SM4){//sm4
            // SM4 keys go through downloadKeyEx with the master key slot type, its index and a
            // zero 8-byte start value; DES keys use plain downloadKey.
            iRet = mMaxqManager.downloadKeyEx(kt, key_no, _DESKMODE._MASTKEY, mkey_no, 3, key_data, key_len, 0, new byte[8],8, response, reslen);
        }else{//des
            iRet = mMaxqManager.downloadKey(kt, key_no, mkey_no, key_data, key_len, response, reslen);
        }
        logfile.printLog("SELDERIX_PosPed===downloadKey():"+iRet);
        if (iRet != 0) {
            return iRet;
        }
        return iRet;
    }

    /*
    calcDes （密钥类型可变化）
    */
    public static int calcDes(int KeyType, int key_no, int inlen, byte[] indata, byte[] desout, int desMode, int Algorithm)
    {
        // Starts at -1, so an Algorithm value other than ECB, CBC, SM4 or 7 returns -1 without
        // calling the device.
        int iRet = -1;
        byte[] reslen = new byte[1];
        // The same zero 8-byte start value is passed for every mode, so CBC here always begins
        // from a zero IV.
        byte[] dStartValue=new byte[8];

        // In each branch desMode 1 encrypts and any other value decrypts, and the Algorithm value
        // is forwarded as the device mode argument.
        if (Algorithm == Constant.Algorithm.ECB)//ECB
        {
            if (desMode == 1)
                iRet = mMaxqManager.encryptData(KeyType,key_no,Constant.Algorithm.ECB,dStartValue,8,0,indata,inlen,desout,reslen);
            else
                iRet = mMaxqManager.decryptData(KeyType,key_no,Constant.Algorithm.ECB,dStartValue,8,0,indata,inlen,desout,reslen);
        }
        else if (Algorithm == Constant.Algorithm.CBC)//CBC
        {
            if (desMode == 1)
                iRet = mMaxqManager.encryptData(KeyType,key_no,Constant.Algorithm.CBC,dStartValue,8,0,indata,inlen,desout,reslen);
            else
                iRet = mMaxqManager.decryptData(KeyType,key_no,Constant.Algorithm.CBC,dStartValue,8,0,indata,inlen,desout,reslen);

        }
        else if (Algorithm == Constant.Algorithm.SM4)
        {
            if (desMode == 1)
                iRet = mMaxqManager.encryptData(KeyType,key_no,Constant.Algorithm.SM4,dStartValue,8,0,indata,inlen,desout,reslen);
            else
                iRet = mMaxqManager.decryptData(KeyType,key_no,Constant.Algorithm.SM4,dStartValue,8,0,indata,inlen,desout,reslen);
        }
        else if (Algorithm == 7)
        {
            if (desMode == 1)
                iRet = mMaxqManager.encryptData(KeyType,key_no,7,dStartValue,8,0,indata,inlen,desout,reslen);
            else
                iRet = mMaxqManager.decryptData(KeyType,key_no,7,dStartValue,8,0,indata,inlen,desout,reslen);
        }
        logfile.printLog("SELDERIX_PosPed===calcDes: "+iRet);

        return iRet;
    }

    /**
     * Computes a MAC over DataIn with the key at KeyIdx; mode selects the scheme (0, 1, 2, 16 or
     * 17), and any other mode returns -2. Returns 0 or the first nonzero device code.
     */
    public static int calcMac(int keyType,int KeyIdx, int DataInLen, byte[] DataIn, byte[] MacOut, int mode )
    {

        byte[] buf = new byte[16];
        byte[] tmpbuf = new byte[16];
        int iRet = 0;
        // The copy buffer is 8 bytes longer and zero-filled, so a final partial block is
        // zero-padded and reading blockCount*8 bytes stays in bounds. Example: DataInLen 10 gives
        // blockCount 2, which reads bytes 0-15 of an 18-byte buffer.
        byte[] inbuf = new byte[DataInLen+8];
        byte[] Macbuf = new byte[8];
        int k = 0;
        int i = 0;
        int blockCount = 0;

        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);

        if (DataInLen%8 != 0)
            blockCount = DataInLen/8 + 1;
        else
            blockCount = DataInLen/8;

        // Mode 0 XORs all 8-byte blocks together, then ECB-encrypts that single block once and
        // keeps 8 bytes.
        if (mode == 0)
        {
            Arrays.fill(buf, (byte)0);
            for (i=0; i<blockCount; i++)
            {
                for (k=0; k<8; k++)
                    buf[k] ^= inbuf[i*8+k];
                buf[8] = 0;
            }

            iRet = calcDes(keyType,KeyIdx, 8, buf,tmpbuf,1, Constant.Algorithm.ECB);
            if (iRet != 0)
                return iRet;

            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
        }
        else if (mode == 1)
        {
            // Mode 1 on Android O and later lets the device pciGetMac call (last argument 0)
            // compute the MAC, with keyType unused; older versions chain in software.
            boolean andVer8 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            if(andVer8){
                iRet = mMaxqManager.pciGetMac((byte)KeyIdx, DataInLen, DataIn, MacOut,(byte)0);
            }else{
                //Android O 以下版本不使用 pciGetMac 接口
                buf = new byte[8];
                tmpbuf = new byte[8];
                Arrays.fill(buf, (byte)0);
                Arrays.fill(tmpbuf, (byte)0);
                // Each block is XORed with the previous cipher output (zero for the first block)
                // and ECB-encrypted, so the last output is the MAC. With two blocks: C1=E(B1),
                // C2=E(B2 xor C1), and MacOut=C2.
                for (i=0; i<blockCount; i++)
                {
                    System.arraycopy(tmpbuf, 0, buf, 0, 8);
                    for (k=0; k<8; k++)
                        buf[k] ^= inbuf[i*8+k];

                    logfile.printLog("XOR："+Funs.bytesToHexString(buf));

                    iRet = calcDes(keyType,KeyIdx, 8, buf,tmpbuf,1, Constant.Algorithm.ECB);

                    logfile.printLog("DES："+Funs.bytesToHexString(tmpbuf));

                    // A failing round stops the chain and returns its code.
                    if (iRet != 0)
                        return iRet;
                }
                System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            }

            logfile.printLog("calculateMAC："+iRet);
            logfile.printLog("calculateMAC result data："+Funs.bytesToHexString(MacOut));

            if (iRet != 0)
                return iRet;
            logfile.printLog("calcMac：iRet="+iRet+"，MacOut："+Funs.bytesToHexString(MacOut));

        }else if (mode == 17)
        {
            boolean andVer8 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            if(andVer8){
                // Mode 17 calls pciGetMac with last argument 1 on Android O and later; otherwise
                // it uses the device calculateMAC call.
                iRet = mMaxqManager.pciGetMac((byte)KeyIdx, DataInLen, DataIn, MacOut,(byte)1);
            }else{
                //Android O 以下版本不使用 pciGetMac 接口
                iRet = mMaxqManager.calculateMAC(keyType,KeyIdx,1,2,DataIn,DataInLen,MacOut,new byte[2]);
            }

            logfile.printLog("calculateMAC："+iRet);
            logfile.printLog("calculateMAC result data："+Funs.bytesToHexString(MacOut));

            if (iRet != 0)
                return iRet;
            logfile.printLog("calcMac：iRet="+iRet+"，MacOut："+Funs.bytesToHexString(MacOut));

        }
        else if (mode == 16)
        {
            // Mode 16 XORs all blocks into 8 bytes and expands them with Funs.BcdToAsc into 16
            // bytes in tmpbuf. It then encrypts the first 8 bytes, XORs the result with the last 8
            // and encrypts again.
            Arrays.fill(buf, (byte)0);
            buf = new byte[8];
            for (i=0; i<blockCount; i++)
            {
                for (k=0; k<8; k++)
                    buf[k] ^= inbuf[i*8+k];
            }

            logfile.printLog("calcMac XOR 1: "+Funs.bytesToHexString(buf));

            Funs.BcdToAsc(tmpbuf, buf, 16);

            logfile.printLog("calcMac BcdToAsc: "+Funs.bytesToHexString(tmpbuf));

            System.arraycopy(tmpbuf, 0, buf, 0, 8);


            iRet = calcDes(keyType,KeyIdx, buf.length, buf, Macbuf, 1, Constant.Algorithm.ECB);
            if (iRet != 0)
                return iRet;

            logfile.printLog("calcMac BcdToAsc DES 1: "+Funs.bytesToHexString(Macbuf));

            Arrays.fill(buf, (byte)0);
            System.arraycopy(Macbuf, 0, buf, 0, 8);

            for (k=0; k<8; k++)
                buf[k] ^=tmpbuf[8+k];

            logfile.printLog("calcMac XOR 2: "+Funs.bytesToHexString(buf));

            Arrays.fill(Macbuf, (byte)0);

            iRet = calcDes(keyType,KeyIdx, buf.length, buf, Macbuf, 1, Constant.Algorithm.ECB);

            logfile.printLog("calcMac BcdToAsc DES 2: "+Funs.bytesToHexString(Macbuf));

            if (iRet != 0)
                return iRet;

            // Copies MacOut.length bytes from the 8-byte Macbuf, so MacOut must be no longer than
            // 8 bytes.
            System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
        }
        else if (mode == 2)
        {
            // Mode 2 runs one ECB pass over the whole unpadded input straight into MacOut.
            return calcDes(keyType,KeyIdx, DataInLen, DataIn, MacOut, 1, Constant.Algorithm.ECB);
        }
        else
            return -2;

        return 0;
    }

    /**
     * SM4 counterpart of calcMac, using 16-byte blocks and Algorithm.SM4. It supports modes 0, 16
     * and 2 and returns -2 for any other mode.
     */
    public static int calcMac_SM4(int keyType,int KeyIdx, int DataInLen, byte[] DataIn, byte[] MacOut, int mode )
    {

        byte[] buf = new byte[32];
        byte[] tmpbuf = new byte[32];
        int iRet = 0;
        // The buffer is 16 bytes longer, so the last partial block reads zeros; for example,
        // DataInLen 20 gives blockCount 2, which reads bytes 0-31 of 36.
        byte[] inbuf = new byte[DataInLen+16];
        byte[] Macbuf = new byte[16];
        int k = 0;
        int i = 0;
        int blockCount = 0;

        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);

        if (DataInLen%16 != 0)
            blockCount = DataInLen/16 + 1;
        else
            blockCount = DataInLen/16;

        if (mode == 0)
        {
            Arrays.fill(buf, (byte)0);
            for (i=0; i<blockCount; i++)
            {
                for (k=0; k<16; k++)
                    buf[k] ^= inbuf[i*16+k];
                buf[16] = 0;
            }

            iRet = calcDes(keyType,KeyIdx, 16, buf,tmpbuf,1, Constant.Algorithm.SM4);
            if (iRet != 0)
                return iRet;

            // Only the first 8 of the 16 encrypted bytes are returned.
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
        }
        else if (mode == 16)
        {
            Arrays.fill(buf, (byte)0);
            buf = new byte[16];
            for (i=0; i<blockCount; i++)
            {
                for (k=0; k<16; k++)
                    buf[k] ^= inbuf[i*16+k];
            }

            logfile.printLog("calcMac XOR 1: "+Funs.bytesToHexString(buf));

            // The 16 XORed bytes expand to 32 in tmpbuf. The first 16 are encrypted, and that
            // result is XORed with tmpbuf[16..31] before the second encryption.
            Funs.BcdToAsc(tmpbuf, buf, 32);

            logfile.printLog("calcMac BcdToAsc: "+Funs.bytesToHexString(tmpbuf));

            System.arraycopy(tmpbuf, 0, buf, 0, 16);


            iRet = calcDes(keyType,KeyIdx, buf.length, buf, Macbuf, 1, Constant.Algorithm.SM4);
            if (iRet != 0)
                return iRet;

            logfile.printLog("calcMac BcdToAsc DES 1: "+Funs.bytesToHexString(Macbuf));

            Arrays.fill(buf, (byte)0);
            System.arraycopy(Macbuf, 0, buf, 0, 16);

            logfile.printLog("calcMac XOR 2: "+Funs.bytesToHexString(buf));

            logfile.printLog("calcMac XOR 3: "+Funs.bytesToHexString(tmpbuf));


            for (k=0; k<16; k++)
                buf[k] ^=tmpbuf[16+k];

            logfile.printLog("calcMac XOR 2: "+Funs.bytesToHexString(buf));

            Arrays.fill(Macbuf, (byte)0);

            iRet = calcDes(keyType,KeyIdx, buf.length, buf, Macbuf, 1, Constant.Algorithm.SM4);

            logfile.printLog("calcMac BcdToAsc DES 2: "+Funs.bytesToHexString(Macbuf));

            if (iRet != 0)
                return iRet;

            // MacOut must be at most 16 bytes, the size of Macbuf.
            System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
        }
        else if (mode == 2)
        {
            // Encrypts the whole input into the 16-byte Macbuf and copies 8 bytes out even when
            // iRet is nonzero.
            iRet = calcDes(keyType,KeyIdx, DataInLen, DataIn, Macbuf, 1, Constant.Algorithm.SM4);
            System.arraycopy(Macbuf, 0, MacOut, 0, 8);
            return iRet;
        }
        else
            return -2;

        return 0;
    }
    /**
     * 输出 Bundle 内容日志（敏感字段脱敏）
     * @param tag
     * @param bundle
     */
    public static void getBundleStringLogOut(String tag, Bundle bundle){

        try {
            // A null bundle logs nothing.
            if (bundle != null) {
                Set<String> keySet = bundle.keySet();
                Map<String, Object> map = new HashMap<>();
                // Keys are matched case-insensitively through toUpperCase. PAN and card-number
                // values pass through logfile.getPan, TRACK2 and EXPIRED_DATE are logged as empty
                // strings, and other values are logged as they are.
                for (String key : keySet) {
                    // A failure on one key, such as a null value reaching toString, is printed,
                    // and that key is left out of the logged map.
                    try {
                        if (TextUtils.equals("PAN", key.toUpperCase())
                                || TextUtils.equals("CARD_NO", key.toUpperCase())
                                || TextUtils.equals("CARDNO", key.toUpperCase())) {
                            map.put(key, logfile.getPan(bundle.get(key).toString()));
                        } else if (TextUtils.equals("TRACK2", key.toUpperCase())
                                || TextUtils.equals("EXPIRED_DATE", key.toUpperCase())) {
                            map.put(key, "");
                        } else {
                            map.put(key, bundle.get(key));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                logfile.printLog(tag + "：" + map.toString());
            }
        }catch (Exception e) {
            logfile.printLog(tag + "：" + e.getMessage());
        }
    }
}
