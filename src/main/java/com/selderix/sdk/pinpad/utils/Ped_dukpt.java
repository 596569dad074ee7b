/*
 * Wraps one SEManager secure-element session behind a lazily created singleton. The private
 * constructor opens the session through Maxq1850init, and each instance method calls the matching
 * manager operation, logs its result code and output buffers, and returns that code unchanged.
 * DUKPT key loading, MAC and PIN encryption, KSN reads, RSA public key export and bulk key
 * deletion all use this same path. The manager field is static, so getInstance or Maxq1850init
 * must run before any instance method. getBundleStringLogOut is a standalone logging helper that
 * does not use the manager.
 */
package com.selderix.sdk.pinpad.utils;

import android.device.SEManager;
import android.os.Bundle;

import com.selderix.file.logfile;
import com.selderix.sdk.utils.Funs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Ped_dukpt {
	private static final String TAG = "SELDERIX_PosPed_dukpt";
	public static final int _PED_TESTKEY_ID = 19;
	private static int SFFlag = 0x01;
	/**
	 * Shared by every instance method and null until Maxq1850init runs, so a call made before
	 * getInstance fails with a NullPointerException.
	 */
	private static SEManager mMaxqManager = null;

	public final static int DUKPT_TDK_INDEX = 1;
	public final static int DUKPT_EMV_INDEX = 2;
	public final static int DUKPT_PEK_INDEX = 3;
	public final static int DUKPT_MAC_INDEX = 4;
	private static int PinpadId = 0;
	private static Ped_dukpt pinPad = null;
	/**
	 * Creates the instance, and with it the SE session, only on the first call; later calls return
	 * the same object without reopening.
	 */
	public static Ped_dukpt getInstance() {
		if (pinPad == null) {
			pinPad = new Ped_dukpt();
		}

		return pinPad;
	}
	private Ped_dukpt() {
		Maxq1850init();
	}
	/**
	 * Replaces the shared manager with a new one on every call and reports whether open() returned
	 * 0; a non-zero code gives false, but the unopened manager stays in place.
	 */
	public static boolean Maxq1850init(){
		int ret = 0;
		mMaxqManager = new SEManager();
		ret = mMaxqManager.open();
		if(ret !=0)
			return  false;
		else
			return  true;

	}
	/**
	 * 仅记录padId
	 * @param padId 固定为0
	 * @return 始终返回0
	 */
	public static int setPadId(int padId) {
		logfile.printLog(TAG + "===setPadId:padId=" + padId);
	return 0;
	}

	/**
	 * Passes the BDK, KSN and IPEK buffers with their stated lengths straight to the manager and
	 * returns the manager's own code.
	 */
	public int downloadKeyDukpt(int keyIndex, byte[] bdk, int bdkLen, byte[] ksn, int ksnLen, byte[] ipek, int ipekLen) {
		logfile.printLog(TAG + "===downloadKeyDukpt, keyIndex:" + keyIndex);
		int iRet;
		iRet = mMaxqManager.downloadKeyDukpt(keyIndex, bdk, bdkLen, ksn, ksnLen, ipek, ipekLen);
		logfile.printLog(TAG + "===downloadKeyDukpt: " + iRet);

		return iRet;
	}

	public int calculateMACOfDUKPTExtend(int keySetNum, byte[] indata, int inLen, byte[] mac, int[] macLen, byte[] outKsn, int[] outKsnLen) {
		logfile.printLog(TAG + "===calculateMACOfDUKPTExtend, keySetNum:" + keySetNum);
		int iRet;
		iRet = mMaxqManager.calculateMACOfDUKPTExtend(keySetNum, indata, inLen, mac, macLen, outKsn, outKsnLen);
		logfile.printLog(TAG + "===calculateMACOfDUKPTExtend: " + iRet);
		// Logs the capacity of the caller's mac buffer, not the length reported back in macLen.
		if(mac==null)
		logfile.printLog(TAG + "===calculateMACOfDUKPTExtend, outData: NULL");
		else
		logfile.printLog(TAG + "===calculateMACOfDUKPTExtend, outData length: " + mac.length);

		// The whole outKsn buffer is hex-logged, including any bytes past the length reported in
		// outKsnLen.
		if(outKsn==null)
		logfile.printLog(TAG + "===calculateMACOfDUKPTExtend, outKsn: NULL");
		else
		logfile.printLog(TAG + "===calculateMACOfDUKPTExtend, outKsn: " + Funs.bytesToHexString(outKsn));

		return iRet;
	}	

	public int encryptWithPEK(int keyType, int keySlot, byte[] inData, int inDataLen, byte[] outData, int[] outDataLen, byte[] outKsn, int[] outKsnLen) {
		logfile.printLog(TAG + "===encryptWithPEK, keyType:" + keyType + ", keySetNum:" + keySlot);
		int iRet;
		iRet = mMaxqManager.encryptWithPEK(keyType, keySlot, inData, inDataLen, outData, outDataLen, outKsn, outKsnLen);
		logfile.printLog(TAG + "===encryptWithPEK: " + iRet);
		if(outData==null)
			logfile.printLog(TAG + "===encryptWithPEK, outKsn: NULL");
		else
		logfile.printLog(TAG + "===encryptWithPEK, outData length: " + outData.length);

		if(outKsn==null)
			logfile.printLog(TAG + "===encryptWithPEK, outKsn: NULL");
		else
				logfile.printLog(TAG + "===encryptWithPEK, outKsn: " + Funs.bytesToHexString(outKsn));

		return iRet;
	}
	
	//GET DUKPT KSN
	public int DukptGetKsn(int keySlot, byte[] outKsn) {
		logfile.printLog(TAG + "===DukptGetKsn, keySetNum: " + keySlot);
		int iRet;
		iRet = mMaxqManager.DukptGetKsn(keySlot, outKsn);
		logfile.printLog(TAG + "===DukptGetKsn: " + iRet);

		if(outKsn==null)
			logfile.printLog(TAG + "===DukptGetKsn, outKsn: NULL");
		else
			logfile.printLog(TAG + "===DukptGetKsn, outKsn: " + Funs.bytesToHexString(outKsn));

		return iRet;
	}	

	//ENCRYPT DATA WITH DUKPT
	public int DukptEncryptDataIV(int keyType, int keySlot, int blockMode, byte[] iv, int ivLen, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen, byte[] outKsn, int[] outKsnLen) {
		logfile.printLog(TAG + "===DukptEncryptDataIV, keyType:" + keyType + ", keySetNum:" + keySlot+ ", encMode: " + blockMode);
		int iRet;
		iRet = mMaxqManager.DukptEncryptDataIV(keyType, keySlot, blockMode, iv, ivLen, dataIn, inLen, dataOut, outLen, outKsn, outKsnLen);
		logfile.printLog(TAG + "===DukptEncryptDataIV: " + iRet);

		if(dataOut==null)
			logfile.printLog(TAG + "===DukptEncryptDataIV, dataOut: NULL");
		else
			logfile.printLog(TAG + "===DukptEncryptDataIV, dataOut length: " + dataOut.length);

		if(outKsn==null)
			logfile.printLog(TAG + "===DukptEncryptDataIV, outKsn: NULL");
		else
			logfile.printLog(TAG + "===DukptEncryptDataIV, outKsn: " + Funs.bytesToHexString(outKsn));

		return iRet;
	}

	public boolean getRSAPublicKeyModel(byte[] publickey, int[] publickeyLen, int[] exponent) {
		byte[] result;
		boolean status;
		status = mMaxqManager.getRSAPublicKeyModel(publickey, publickeyLen, exponent);
		logfile.printLog(TAG + "===getRSAPublicKeyModel, status:" + status);
		if (status == true) {
			// Reads index 1 of both publickeyLen and exponent, so each array needs at least two
			// elements or this throws ArrayIndexOutOfBoundsException.
			logfile.printLog("publicKeyLen[0]: " + publickeyLen[0] + ", publicKeyLen[1]: " + publickeyLen[1]);

			logfile.printLog("getRSAPublicKeyModel, result: " + Funs.bytesToHexString(publickey));

			logfile.printLog("publicKeyLen[0]: " + exponent[0] + ", exponent[1]: " + exponent[1]);

			// Keeps an untouched copy so the caller's buffer can be cleared and refilled from it.
			result = new byte[publickey.length];
			System.arraycopy(publickey, 0, result, 0, publickey.length);

			// drop the leading byte of a 257-byte modulus
			if (publickeyLen[0] == 257) {
				Arrays.fill(publickey, (byte) 0);
				// Example: with a 257-byte modulus m0..m256, bytes m1..m256 move to positions
				// 0..255 and the rest of the buffer stays zero; the copy needs publickey to hold
				// at least 257 bytes.
				System.arraycopy(result, 1, publickey, 0, (publickeyLen[0] - 1));
				publickeyLen[0] = 256;
			}
		}

		return status;
	}

	public int loadDukptBlob(int keySlot, byte[] blob, int blobLen) {
		int iRet;
		iRet = mMaxqManager.loadDukptBlob(keySlot, blob, blobLen);
		logfile.printLog(TAG + "===loadDukptBlob, iRet:" + iRet);

		return iRet;
	}

	/**
	 * Deletes every slot in fixed ranges per key type: master keys 1-151, MAC, PIN and
	 * encrypt/decrypt keys 0-20 each, and type-17 master keys 1-150, for 364 calls in all. Results
	 * are only logged, so it returns true even when deletions fail.
	 */
	public boolean format() {
		int i=1;
		// Reused by every deleteKey call, so the final log shows only the last call's response.
		byte[] responseData = new byte[16];
		byte[] responseLen = new byte[2];
		int iRet = -1;

		for(i=1;i<=151;i++){
			iRet = mMaxqManager.deleteKey(_DESKMODE._MASTKEY,i,responseData,responseLen);
			logfile.printLog("deleteKey===_MASTKEY:"+iRet);
		}
		for(i=0;i<=20;i++){
			iRet = mMaxqManager.deleteKey(_DESKMODE.MAC_KEY,i,responseData,responseLen);
			logfile.printLog("deleteKey===_MACKEY:"+iRet);
		}
		for(i=0;i<=20;i++){
			iRet = mMaxqManager.deleteKey(_DESKMODE._PINKEY,i,responseData,responseLen);
			logfile.printLog("deleteKey===_PINKEY:"+iRet);
		}
		for(i=0;i<=20;i++){
			iRet = mMaxqManager.deleteKey(_DESKMODE.ENCDEC_KEY,i,responseData,responseLen);
			logfile.printLog("deleteKey===_ENCRPTKEY:"+iRet);
		}
		for(i=1;i<=150;i++){
			iRet = mMaxqManager.deleteKey(_DESKMODE._MASTKEY_ENC,i,responseData,responseLen);
			logfile.printLog("deleteKey===_ENCRPTKEY:"+iRet);
		}
		logfile.printLog("clearKey:===responseData:"+Funs.bytesToHexString(responseData)+"===responseLen:"+Funs.bytesToHexString(responseLen));
       return true;
	}


	/**
	 * Copies the entries into a HashMap only to get its toString text, so key order follows the
	 * map, not the bundle. A null bundle logs nothing, and any exception is logged with its
	 * message instead of thrown.
	 */
	public static void getBundleStringLogOut(String tag, Bundle bundle) {
		try {
			if (null == bundle) {
				return;
			}
			Set<String> keySet = bundle.keySet();
			Map<String, Object> map = new HashMap<String, Object>();
			for (String key : keySet) {
				map.put(key, bundle.get(key));
			}

			logfile.printLog(tag + ":" + map.toString());
		} catch (Exception e) {
			logfile.printLog(tag + ":" + e.getMessage());
		}
	}
}
