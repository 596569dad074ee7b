package com.selderix.i9000s.api.emv;

import android.os.Build;
import android.text.TextUtils;

import com.jniexport.UROPElibJni;
import com.selderix.mirApi.MirApiJni;
import com.selderix.paypassApi.PayPassApiJni;
import com.selderix.sdk.pinpad.PinPadProviderImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements both JNI listener interfaces so the kernels can call back into this object once it is
 * registered with PayPassApiJni.setPayPassListener, or with MirApiJni.setPayPassListener on the
 * Mir path; each callback turns kernel codes into ContantPara values and forwards them to
 * mPayPassListener.
 */
public class PayPassApi implements PayPassApiJni.JniCheckCardListener, PayPassApiJni.JniPayPassListener {
	/**
	 * Result of the last kernel initialisation; a negative value ends processPayPassKernel or the
	 * Mir thread without any event for the listener. The Mir thread in onErrorInfor also writes
	 * it, from a thread of its own.
	 */
	private int iRet = -1;
	/**
	 * Receives every event this class produces. Several branches of requestTipsConfirm and the
	 * fallback branch of onErrorInfor call it without a null check, so it must be set through
	 * SetListener or the two-argument processPayPassKernel before a kernel runs.
	 */
	private EmvListener mPayPassListener;
	/**
	 * Transaction data from the last processPayPassKernel call. onErrorInfor reads it again to
	 * restart the same amounts, currency and type in the qPBOC or Mir flow, so it must stay valid
	 * after the native call returns.
	 */
	private PayPassTransData mTransParam;
	/**
	 * Transaction options shared by the caller thread that sets them, the kernel callback threads
	 * that read them and the setAmount thread that writes amounts into them; volatile makes a
	 * newly set table reference visible to those threads. Keys read here include enableBeeper,
	 * checkCardMode, FallbackSwitch and DisableCheckMSRFormat.
	 */
	private volatile Hashtable<String, Object> mEmvTransParams;
	/**
	 * Contact EMV and qPBOC engine that receives the card when the kernel reports a contact switch
	 * or a qPBOC card, and when getField55ForJIO is called during qPBOC.
	 */
	private EmvApi mEmvApi;

	public PayPassApi(int languageType) {
		// The PayPass and Mir kernels are each given the same configuration directory and
		// language. The path is passed as its bytes together with their count. The contact
		// kernel, which the insert, qPBOC and getField55ForJIO paths call into, gets it too.
		String strConfigFilePath = "/sdcard/UROPE/";// 获取PayPassConfig文件路径
		// This form builds its own EmvApi with no arguments, so SetListener is what later connects
		// it to the listener.
		mEmvApi = new EmvApi();
		LOG.d("emvlog", "path=" + strConfigFilePath);
		byte[] bConfigFilePath = strConfigFilePath.getBytes();// 转byte[]
		PayPassApiJni.NativeSetConfigInfor(languageType, bConfigFilePath, bConfigFilePath.length);// 配置信息保存
		MirApiJni.NativeSetConfigInfor(languageType, bConfigFilePath, bConfigFilePath.length);// 配置信息保存
		String VerStr = getEMVjarVers();// 获取Emvjar的版本号
		LOG.d("emvlog", "VerStr:" + VerStr);
	}

    /**
     * Uses an EmvApi built by the caller, which shares the listener once SetListener is called.
     * Both contactless kernels get the fixed directory and language value 1 rather than a language
     * chosen by the caller.
     */
    public PayPassApi(EmvApi emvApi) {
        mEmvApi = emvApi;
        String strConfigFilePath = "/sdcard/UROPE/";// 获取PayPassConfig文件路径
        LOG.d("emvlog", "path=" + strConfigFilePath);
        byte[] bConfigFilePath = strConfigFilePath.getBytes();// 转byte[]
        PayPassApiJni.NativeSetConfigInfor(1, bConfigFilePath, bConfigFilePath.length);// 配置信息保存
        MirApiJni.NativeSetConfigInfor(1, bConfigFilePath, bConfigFilePath.length);// 配置信息保存
        String VerStr = getEMVjarVers();// 获取Emvjar的版本号
        LOG.d("emvlog", "VerStr:" + VerStr);
    }

	/**
	 * Lets the caller choose the configuration directory; the same path goes to a new EmvApi and,
	 * as bytes with their count, to both contactless kernels. The path must not be null, because
	 * getBytes is called on it.
	 */
	public PayPassApi(int languageType, String strConfigFilePath) {
		LOG.d("emvlog", "path=" + strConfigFilePath);
		mEmvApi = new EmvApi(null, strConfigFilePath);
		byte[] bConfigFilePath = strConfigFilePath.getBytes();// 转byte[]
		PayPassApiJni.NativeSetConfigInfor(languageType, bConfigFilePath, bConfigFilePath.length);// 配置信息保存
		MirApiJni.NativeSetConfigInfor(languageType, bConfigFilePath, bConfigFilePath.length);// 配置信息保存
		String VerStr = getEMVjarVers();// 获取Emvjar的版本号
		LOG.d("emvlog", "VerStr:" + VerStr);
	}
    /**
     * Stores the table by reference, so later writes by setAmount also show in the caller's table.
     * It must be set before processPayPassKernel(PayPassTransData) or any kernel callback, because
     * those call containsKey on it and throw on null.
     */
    public void setTransParams(Hashtable<String, Object> transparams) {
        mEmvTransParams = transparams;
    }
	/**
	 * Also passes the listener to mEmvApi, so events from the contact and qPBOC flows that this
	 * class starts reach the same listener.
	 */
	public void SetListener(EmvListener paypassListener) {
		mPayPassListener = paypassListener;
		mEmvApi.SetListener(paypassListener);
	}

	/**
	 * Starts a contactless transaction with its switches taken from mEmvTransParams; setAmount and
	 * startNfcKernel end here. A null argument only logs and returns, with no listener event, and
	 * the same silent return follows a failed kernel initialisation.
	 */
	public void processPayPassKernel(PayPassTransData payPassTransData) {
		if (payPassTransData == null) {
			LOG.e("emvlog", "payPassTransData==null");
			return;
		}
		// Registers this object for PayPassApiJni callbacks before the kernel is initialised and
		// started, so that no event of the new transaction is missed.
		PayPassApiJni.setPayPassListener(this);
		// Clearing the qPBOC flag and choosing interface 1 before the kernel runs points
		// abortPayPass, importPin, importOnlineResp and the tag readers at PayPassApiJni, until a
		// callback here sets 0 for the contact flow or 2 for Mir.
		EmvApi.isQpboc = false;
        EmvApi.g_CardInterfaceType=1;
		// A negative result returns before mTransParam or any switch is changed.
		iRet = PayPassApiJni.NativeInitialKernel();
		if (iRet < 0)
			return;
        // Each switch is sent only when its key is present. The value must be a Boolean, since it
        // is cast and unboxed; true sends 1 and false sends 0, and an absent key sends nothing.
        if(mEmvTransParams.containsKey("enableBeeper")) {
            if(((Boolean)mEmvTransParams.get("enableBeeper")).booleanValue())
                PayPassApiJni.EnableBeeper(1);
            else
                PayPassApiJni.EnableBeeper(0);
        }
        if(mEmvTransParams.containsKey("enableTapSwipeCollision")) {
            if(((Boolean)mEmvTransParams.get("enableTapSwipeCollision")).booleanValue())
                PayPassApiJni.IsI9100Mode(1);
            else
                PayPassApiJni.IsI9100Mode(0);
        }
        if(mEmvTransParams.containsKey("enableRefundCVM")) {
            if(((Boolean)mEmvTransParams.get("enableRefundCVM")).booleanValue())
                PayPassApiJni.EnableRefundCVMForVisa(1);
            else
                PayPassApiJni.EnableRefundCVMForVisa(0);
        }

        // Maps the requested reading mode to a bit set where insert is 1, tap is 2 and swipe is 4,
        // so a combined mode is their sum: SWIPE_OR_TAP is 4 + 2 = 6 and SWIPE_OR_INSERT_OR_TAP is
        // 1 + 2 + 4 = 7. The value must be a ContantPara.CheckCardMode; a null value throws in the
        // switch.
        if (mEmvTransParams.containsKey("checkCardMode")) {
            ContantPara.CheckCardMode checkCardMode=(ContantPara.CheckCardMode)mEmvTransParams.get("checkCardMode");
            switch (checkCardMode){
                case SWIPE:
                    payPassTransData.setiCheckCardMode(4);
                    break;
                case INSERT:
                    payPassTransData.setiCheckCardMode(1);
                    break;
                case TAP:
                    payPassTransData.setiCheckCardMode(2);
                    break;
                case SWIPE_OR_TAP:
                    payPassTransData.setiCheckCardMode(6);
                    break;
                case INSERT_OR_TAP:
                    payPassTransData.setiCheckCardMode(3);
                    break;
                case SWIPE_OR_INSERT_OR_TAP:
                    payPassTransData.setiCheckCardMode(7);
                    break;
                case SWIPE_OR_INSERT:
                    payPassTransData.setiCheckCardMode(5);
                    break;
                // Any other enum value leaves whatever check-card mode payPassTransData already
                // held.
                default:
                    break;

            }
        } else {
            // Without a checkCardMode key all three interfaces are enabled, value 7.
            payPassTransData.setiCheckCardMode(7);
        }

		// Saved before the native call so that onErrorInfor, when the kernel reports a qPBOC or
		// Mir card, can reuse the amounts, currency and transaction type of this transaction.
		mTransParam = payPassTransData;
		// This overload passes DRL support, the check-card timeout and the mode set above; the
		// two-argument form passes balance and category values in those positions.
		PayPassApiJni.NativeProcessPayPassKernel(payPassTransData.getbTranstype(),
				payPassTransData.getTransCurrCode(), payPassTransData.getlAmount(),
				payPassTransData.getlAountBack(), payPassTransData.getbForceInputPin(),
				payPassTransData.getbSupportDRL(), payPassTransData.getiCheckCardTimeouts(),
				payPassTransData.getiCheckCardMode(), payPassTransData.getTransCurrExp());
	}

	/**
	 * 启动EMV流程
	 *
	 * @param payPassTransData
	 */
	public void processPayPassKernel(PayPassTransData payPassTransData, EmvListener payPassListener) {
		// Unlike the other form this one needs a listener, which replaces mPayPassListener without
		// reaching mEmvApi. It reads nothing from mEmvTransParams, so no beeper, collision, refund
		// CVM or check-card mode switch is applied.
		if (payPassListener == null || payPassTransData == null) {
			LOG.e("emvlog", "payPassListener == null || payPassTransData==null");
			return;
		}
		mPayPassListener = payPassListener;
		PayPassApiJni.setPayPassListener(this);
		EmvApi.isQpboc = false;
		// On a negative result the method returns with mTransParam still holding the previous
		// transaction.
		iRet = PayPassApiJni.NativeInitialKernel();
		if (iRet < 0)
			return;
		// Here mTransParam is stored only after a successful initialisation, and the interface is
		// set to 1 just before the kernel starts.
		mTransParam = payPassTransData;
		EmvApi.g_CardInterfaceType=1;

		// Balances before and after GAC and the transaction category code take the places that DRL
		// support, timeout and mode hold in the single-argument call.
		PayPassApiJni.NativeProcessPayPassKernel(payPassTransData.getbTranstype(),
				payPassTransData.getTransCurrCode(), payPassTransData.getlAmount(),
				payPassTransData.getlAountBack(), payPassTransData.getbForceInputPin(),
				payPassTransData.getBalanceBeforeGac(), payPassTransData.getBalanceAferGac(),
				payPassTransData.getTransCategoryCode(), payPassTransData.getTransCurrExp());
	}

	/**
	 * Sends the abort to whichever flow is active: the Mir kernel on interface 2; otherwise the
	 * qPBOC flag chooses between EmvApi and PayPassApiJni.
	 */
	public void abortPayPass() {
		if(EmvApi.g_CardInterfaceType==2) {
			MirApiJni.NativeAbortMir();
		}else{
			// For qPBOC no native abort is called here; the method only sets EmvApi.g_iret to 1.
			if (EmvApi.isQpboc)
				EmvApi.g_iret = 1;
			else {
				PayPassApiJni.NativeAbortPayPass();
			}
		}
	}

	/**
	 * 清除内核交易日志
	 *
	 * @param iOpt
	 * @param startDate 十六进制字符串
	 * @return
	 */
	public boolean clearKernelTransLog(int iOpt, String startDate) {
		// An empty or null startDate returns false without calling the kernel. Otherwise the
		// result is true once the native call has been made, whatever that call returns.
		if (TextUtils.isEmpty(startDate))
			return false;
		// The hex text is converted with Funs.StrToHexByte and sent together with its byte count.
		byte[] bInPutBcd = Funs.StrToHexByte(startDate);
		PayPassApiJni.NativeClearKernelTransLog(iOpt, bInPutBcd, bInPutBcd.length);
		return true;
	}

	/**
	 * Splits a packed list of tag bytes into tag numbers in iTags and returns how many it found. A
	 * first byte whose low five bits are all set starts a multi-byte tag that the next byte ends,
	 * unless that byte has bit 0x80 set; any other first byte is a whole tag. Example: 9F 02 5F 24
	 * 82 50 gives 0x9F02, 0x5F24, 0x82 and 0x50, so 4. iTags needs one slot per input byte, which
	 * each caller provides by sizing it to the input length.
	 */
	private static int byteToInt(byte bytes[], int[] iTags) {
		int iTagValue = 0;
		int j = 0;
		int nNum = 0;
		for (int i = 0; i < bytes.length;) {
			iTagValue = 0;
			// 0x9F & 0x1F is 0x1F, so 9F opens a multi-byte tag, while 0x82 & 0x1F is 0x02, so 82
			// stands alone.
			if ((bytes[i] & 0x1F) == 0x1F) {
				for (j = 0;; j++) {
					// Every leading byte is ORed in at the same shift of 8, so for 9F 02 the value
					// is 0x9F00 after this step and 0x9F02 after the last byte is added below.
					iTagValue |= ((bytes[i++] & 0xFF) << 8);
					// A fourth pass through this loop returns -1; the callers then run their tag
					// loops zero times and produce no output.
					if ((j + 1) == 4) {
						return -1;
					}
					if ((bytes[i] & 0x80) != 0x80)
						break;

				}
			}
			// The last byte of a tag, or the only byte of a one-byte tag, fills the low eight bits
			// before the count advances.
			iTagValue |= bytes[i++] & 0xFF;
			iTags[nNum++] = iTagValue;
		}
		return nNum;

	}

	/**
	 * 读取内核数据
	 *
	 * @param bsTags：需要读取的tag值合集，（例：54，9F02 ……）
	 * @param bsTlvs：读取的值存放BUFFER，格式：tag＋len＋value...
	 * @return：数据长度
	 */
	public int readKernelData(byte[] bsTags, byte[] bsTlvs) {
		// Reads each requested tag from the active contactless kernel and writes tag, one length
		// byte and value into bsTlvs, returning the number of bytes written. The caller must size
		// bsTlvs for all values that may be found.
		int len = 0;
		int iTagsLen = 0;
		// One slot per input byte is enough, because every tag takes at least one byte.
		int[] iTags = new int[bsTags.length];
		iTagsLen = byteToInt(bsTags, iTags);

		int iBufferLen = 0;
		for (int i = 0; i < iTagsLen; i++) {
			byte[] bVal = new byte[256];
            // Interface 2 reads MirApiJni; every other value, including 0 after a contact switch,
            // reads PayPassApiJni.
            if(EmvApi.g_CardInterfaceType==2) {
                len = MirApiJni.NativeGetTagValue(iTags[i], bVal);
            }else {
                len = PayPassApiJni.NativeGetTagValue(iTags[i],bVal);
            }
			// Tags the kernel does not return, with length 0 or below, and values of 256 bytes or
			// more are skipped, so each written length fits in one byte.
			if (len > 0 && len < 256) {
				// Tags above 255 take two bytes and others one: 0x9F02 with a 6-byte value writes
				// 9F 02 06 and six value bytes, 9 in all, while 0x82 with 2 bytes writes 82 02 and
				// two value bytes.
				if (iTags[i] > 255) {
					bsTlvs[iBufferLen] = (byte) ((iTags[i] >> 8) & 0xFF);
					iBufferLen++;
					bsTlvs[iBufferLen] = (byte) ((iTags[i] >> 0) & 0xFF);
					iBufferLen++;
				} else {
					bsTlvs[iBufferLen] = (byte) (iTags[i] & 0xFF);
					iBufferLen++;
				}
				bsTlvs[iBufferLen] = (byte) (len & 0xFF);
				iBufferLen++;
				System.arraycopy(bVal, 0, bsTlvs, iBufferLen, len & 0xFF);
				iBufferLen += len & 0xFF;
			}
		}
		return iBufferLen;
	}

	/**
	 * Builds readable "TAG=VALUE, " text from the active kernel and appends KSN and track data
	 * from PayPassApiJni.NativeGetEncryptEmvTrack as pseudo-tags 00C0 and 00C2. It also sends KSN
	 * and TRACKDATA to the listener and returns the text, or null when no requested tag was found.
	 */
	public String readKernelDataFormat1(byte[] bsTags) {
		int len = 0;
		int iTagsLen = 0;
		byte[] bsTlvs = new byte[1024];
		byte[] tmptag = new byte[10];
		byte[] tmptag2 = new byte[10];
		byte[] tlvDataBcd = new byte[256];
		byte[] tlvDataAsc = new byte[512];
		int[] iTags = new int[bsTags.length];
		iTagsLen = byteToInt(bsTags, iTags);

		int iBufferLen = 0;
		for (int i = 0; i < iTagsLen; i++) {
			// A fresh 256-byte value buffer per tag, matching the length limit checked next.
			byte[] bVal = new byte[256];
            if(EmvApi.g_CardInterfaceType==2) {
                len = MirApiJni.NativeGetTagValue(iTags[i], bVal);
            }else {
                len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
            }
			if (len > 0 && len < 256) {
				// Tags are always shown as four hex digits: a one-byte tag gets a zero high byte,
				// so 0x82 is written as 0082.
				if (iTags[i] > 255) {
					tmptag[0] = (byte) ((iTags[i] >> 8) & 0xFF);
					tmptag[1] = (byte) ((iTags[i] >> 0) & 0xFF);
				} else {
					tmptag[0] = 0;
					tmptag[1] = (byte) (iTags[i] & 0xFF);
				}
				// The count passed to Funs.BcdToAsc is the number of hex digits produced, two per
				// byte, which is also how many characters are copied next.
				Funs.BcdToAsc(tmptag2, tmptag, 4);
				System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 4);
				iBufferLen += 4;

				bsTlvs[iBufferLen] = (byte)'=';
				iBufferLen += 1;
				System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xFF);
				// Tag 0x50 is copied as raw bytes and so appears as text; every other value is
				// expanded to two hex digits per byte, so a 6-byte value fills 12 characters.
				if(iTags[i]==0x50) {
					System.arraycopy(tlvDataBcd, 0, bsTlvs, iBufferLen, len & 0xFF);
					iBufferLen += len & 0xFF;
				}else {
					Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xFF) * 2);

					System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xFF) * 2);
					iBufferLen += (len & 0xFF) * 2;
				}
				// Each entry ends with a comma and a space, so the 00C0 pseudo-tag appended later
				// follows the same separator.
				bsTlvs[iBufferLen] = (byte)',';
				iBufferLen += 1;
				bsTlvs[iBufferLen] = (byte)' ';
				iBufferLen += 1;
			}
		}
		// Without any found tag the method returns before asking for track data, and the listener
		// gets nothing.
		if (iBufferLen == 0)
			return null;
		////////////////////////////////////
		byte[] track = new byte[200];
	    int[] tracklen = new int[2];
		byte[] ksn = new byte[20];

		// Track and KSN always come from PayPassApiJni here, even when the tags were read from
		// MirApiJni; only the first 10 KSN bytes and tracklen[0] track bytes are used.
		PayPassApiJni.NativeGetEncryptEmvTrack(track, tracklen, ksn);
		// The 1024-byte buffer is filled only up to iBufferLen, so the text is cut there.
		String strdata = new String(bsTlvs).substring(0, iBufferLen);
		strdata += "00C0=";
		strdata += Funs.bytes2HexString(ksn,10);
		strdata += ", 00C2=";
		strdata += Funs.bytes2HexString(track, tracklen[0]);
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("KSN", Funs.bytes2HexString(ksn,10));
		data.put("TRACKDATA",Funs.bytes2HexString(track, tracklen[0]));
		// The listener receives KSN and TRACKDATA before the caller gets the full text.
		onReturnNfcCardData(data);
		return strdata;
	}

	/**
	 * 导入pin
	 *
	 * @param pin
	 * @return
	 */
	public boolean importPin(String pin) {
		// Sends the PIN bytes with the character count to the kernel of the current interface: 1
		// uses PayPassApiJni and any other value MirApiJni. An empty or null PIN returns false
		// with no call; otherwise true means the kernel returned 0.
		int iRet = 0;

		boolean blRet = false;
		if (TextUtils.isEmpty(pin))
			return false;
		LOG.d("emvlog", "g_CardInterfaceType=" + EmvApi.g_CardInterfaceType);
        if(EmvApi.g_CardInterfaceType==1)
            iRet = PayPassApiJni.NativeImportPin(pin.getBytes(), pin.length());
        else
            iRet = MirApiJni.NativeImportPin(pin.getBytes(), pin.length());
		if (iRet == 0)
			blRet = true;
		else
			blRet = false;
		return blRet;
	}

	/**
	 * 导入确认消息结果
	 * @param result
	 * @return
	 */
	public boolean importMsgConfirmRes(boolean result){
		return true;
	}

	/**
	 * On the Mir interface the flag is reported as 0 without asking any kernel; otherwise
	 * PayPassApiJni answers.
	 */
	public int GetMstripFlag() {
	    if(EmvApi.g_CardInterfaceType==2){
	        return 0;
        }
		return PayPassApiJni.NativeGetMstripFlag();
	}

	/**
	 * Ends PIN entry by collecting card data from the active kernel through returnNfcCardData and
	 * passing it to the listener.
	 */
	public void sendPinEntryResult(String field55) {
		returnNfcCardData();
	}

    /**
    * Cancel pin input
     */
	public void cancelPinEntry() {
        // On the PayPassApiJni interface one case aborts the kernel instead of ending with a
        // result: tag 0x9F2A equals 0D, compared without regard to case, and IsRupayLegacyMode
        // returns 1. Every other case reports status 3, which onTransResult maps to TERMINATE.
        LOG.i("emvlog", "paypass cancelPinEntry");
	    if(EmvApi.g_CardInterfaceType==1){
            String strTagPayPassControlByte = GetEmvCLTagValue(0x9F2A);

            // A missing tag gives null, which skips the comparison and takes the TERMINATE path.
            if (strTagPayPassControlByte != null && (strTagPayPassControlByte.toUpperCase().equals("0D")) && (PayPassApiJni.IsRupayLegacyMode() == 1)) {
                abortPayPass();
            } else {
                onTransResult((byte) 3);
            }
        }else {
            onTransResult((byte) 3);
        }
	}

    /**
     * Bypass pin input
     */
	public void bypassPinEntry(){
        // Uses the same tag and legacy-mode test as cancelPinEntry: when it holds, the fixed PIN
        // string shown is imported into the kernel; in every other case onRequestOnline collects
        // card data and asks the listener to go online.
        LOG.i("emvlog", "paypass bypassPinEntry");
        if(EmvApi.g_CardInterfaceType==1){
            String strTagPayPassControlByte = GetEmvCLTagValue(0x9F2A);

            if (strTagPayPassControlByte != null && (strTagPayPassControlByte.toUpperCase().equals("0D")) && (PayPassApiJni.IsRupayLegacyMode() == 1)) {
                LOG.i("emvlog", "rupay bypassPinEntry");
                importPin("123456");
            } else {
                onRequestOnline();
            }
        }else {
            onRequestOnline();
        }
	}

	/**
	 * Restarts PIN entry by repeating the kernel's PIN request; it reaches the caller only when a
	 * listener is set.
	 */
	public void ProcOnlinePinAgain(){

        LOG.i("emvlog", "paypass ProcOnlinePinAgain");
        requestImportPin(0,0,"0");//输入密码
    }
    /**
     * 导入联机结果
     *
     * @param result
     * @param AuthCode
     * @param ICC55AscAuthData
     */
	public void importOnlineResp(Boolean result, String AuthCode, String ICC55AscAuthData) {
		// Hands the host's answer to the kernel of the current interface: 1 goes to PayPassApiJni
		// and anything else to MirApiJni. An empty or null AuthCode or ICC55AscAuthData is sent as
		// a null array with length 0.
		int iRespCodeLen = 0;
		byte[] respCodeAsc = null;
		int iIcc55AscLen = 0;
		byte[] icc55Asc = null;
		int onlineRes = 0;
		// The authorisation code is sent as its character bytes, so "00" becomes two bytes, while
		// the ICC data is hex text converted to bytes.
		if(!TextUtils.isEmpty(AuthCode)) {
			respCodeAsc = AuthCode.getBytes();
			iRespCodeLen = respCodeAsc.length;
		}
		if(!TextUtils.isEmpty(ICC55AscAuthData)) {
			icc55Asc = Funs.StrToHexByte(ICC55AscAuthData);
			iIcc55AscLen = icc55Asc.length;
		}
		// result is unboxed, so a null Boolean throws here; true is sent as 1 and false as 0.
		if (result == true)
			onlineRes = 1;
		else
			onlineRes = 0;
        if(EmvApi.g_CardInterfaceType==1)
		    PayPassApiJni.NativeImportOnlineResp(onlineRes, respCodeAsc, iRespCodeLen, icc55Asc, iIcc55AscLen);
        else
            MirApiJni.NativeImportOnlineResp(onlineRes, respCodeAsc, iRespCodeLen, icc55Asc, iIcc55AscLen);
	}
    
	/**
	 * 更新AID参数
	 *
	 * @param data 参数表，"CardType"为MasterCard、VisaCard、AmexCard、JcbCard、DiscoverCard、PureCard、RupayCard或MirCard
	 * @return
	 */
	public boolean updateAID(Hashtable<String, String> data) {
		// Turns a named parameter table into the TLV record of one card brand and loads it.
		// "CardType" must be present, because equals is called on it; an unlisted name keeps
		// ErrorType, so no branch runs and false is returned.
		String strnfcCardType = data.get("CardType");
		ContantPara.NfcCardType nfcCardType = ContantPara.NfcCardType.ErrorType;
		// Each test compares references first and then uses equals, so only the exact names listed
		// match, with case mattering.
		if (strnfcCardType == "MasterCard" || strnfcCardType.equals("MasterCard"))
			nfcCardType = ContantPara.NfcCardType.MasterCard;
		else if (strnfcCardType == "VisaCard" || strnfcCardType.equals("VisaCard"))
			nfcCardType = ContantPara.NfcCardType.VisaCard;
		else if (strnfcCardType == "AmexCard" || strnfcCardType.equals("AmexCard"))
			nfcCardType = ContantPara.NfcCardType.AmexCard;
		else if (strnfcCardType == "JcbCard" || strnfcCardType.equals("JcbCard"))
			nfcCardType = ContantPara.NfcCardType.JcbCard;
		else if (strnfcCardType == "DiscoverCard" || strnfcCardType.equals("DiscoverCard"))
			nfcCardType = ContantPara.NfcCardType.DiscoverCard;
		else if (strnfcCardType == "PureCard" || strnfcCardType.equals("PureCard"))
			nfcCardType = ContantPara.NfcCardType.PureCard;
		else if (strnfcCardType == "RupayCard" || strnfcCardType.equals("RupayCard"))
			nfcCardType = ContantPara.NfcCardType.RupayCard;
        else if (strnfcCardType == "MirCard" || strnfcCardType.equals("MirCard"))
            nfcCardType = ContantPara.NfcCardType.MirCard;
		// Stays false unless the chosen kernel accepts the record.
		boolean blRet = false;
		// In the MasterCard branch, optional keys are set only when present, while
		// ApplicationIdentifier and the three action codes are always set and receive null when
		// their key is missing.
		if (nfcCardType == ContantPara.NfcCardType.MasterCard) {
			MAidData aidData = new MAidData();
			if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));
			aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier"));
			if (data.containsKey("AcquirerIdentifier"))
				aidData.setStrAcquirerIdentifier_9F01(data.get("AcquirerIdentifier"));
			if (data.containsKey("AdditionalTerminalCapabilities"))
				aidData.setStrAdditionalTerminalCapabilities_9F40(data.get("AdditionalTerminalCapabilities"));
			// When both names are given, ApplicationVersionNumber wins over ApplicationVersion, as
			// in the MirCard branch; the Amex, Jcb, Discover, Pure and Rupay branches prefer
			// ApplicationVersion.
			if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrApplicationVersionNumber_9F09(data.get("ApplicationVersionNumber"));
			else if (data.containsKey("ApplicationVersion"))
				aidData.setStrApplicationVersionNumber_9F09(data.get("ApplicationVersion"));
			if (data.containsKey("CardDataInputCapability"))
				aidData.setStrCardDataInputCapability_DF8117(data.get("CardDataInputCapability"));
			if (data.containsKey("KernelConfiguration"))
				aidData.setStrKernelConfiguration_DF811B(data.get("KernelConfiguration"));
			if (data.containsKey("CVMCapabilityPerCVMRequired"))
				aidData.setStrCVMCapabilityPerCVMRequired_DF8118(data.get("CVMCapabilityPerCVMRequired"));
			if (data.containsKey("MagStripeCVMCapabilityCVMRequired"))
				aidData.setStrMagStripeCVMCapabilityPerCVMRequired_DF811E(data.get("MagStripeCVMCapabilityCVMRequired"));
			if (data.containsKey("SecurityCapability"))
				aidData.setStrSecurityCapability_DF811F(data.get("SecurityCapability"));
			if (data.containsKey("MagStripeCVMCapabilityPerNoCVMRequired"))
				aidData.setStrMagStripeCVMCapabilityPerNoCVMRequired_DF812C(data.get("MagStripeCVMCapabilityPerNoCVMRequired"));
			if (data.containsKey("CVMCapabilityNoCVMRequired"))
				aidData.setStrCVMCapabilityPerNoCVMRequired_DF8119(data.get("CVMCapabilityNoCVMRequired"));
			if (data.containsKey("IFDsn"))
				aidData.setStrInterfaceDeviceSerialNumber_9F1E(data.get("IFDsn"));
			if (data.containsKey("DefaultUDOL"))
				aidData.setStrDefaultUDOL_DF811A(data.get("DefaultUDOL"));
			// FloorLimit wins over ReaderContactlessFloorLimit, and below, CvmRequiredLimit wins
			// over ReaderCVMRequiredLimit.
			if (data.containsKey("FloorLimit"))
				aidData.setStrReaderContactlessFloorLimit_DF8123(data.get("FloorLimit"));
			else if (data.containsKey("ReaderContactlessFloorLimit"))
				aidData.setStrReaderContactlessFloorLimit_DF8123(data.get("ReaderContactlessFloorLimit"));
			if (data.containsKey("NoOnDeviceCVM"))
				aidData.setStrNoOnDeviceCVM_DF8124(data.get("NoOnDeviceCVM"));
			// Without OnDeviceCVM the record reuses whatever NoOnDeviceCVM holds at this point.
			if (data.containsKey("OnDeviceCVM"))
				aidData.setStrOnDeviceCVM_DF8125(data.get("OnDeviceCVM"));
			else
				aidData.setStrOnDeviceCVM_DF8125(aidData.getStrNoOnDeviceCVM_DF8124());
			if (data.containsKey("CvmRequiredLimit"))
				aidData.setStrReaderCVMRequiredLimit_DF8126(data.get("CvmRequiredLimit"));
			else if (data.containsKey("ReaderCVMRequiredLimit"))
				aidData.setStrReaderCVMRequiredLimit_DF8126(data.get("ReaderCVMRequiredLimit"));
			aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine"));
			aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));
			aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault"));
			if (data.containsKey("TerminalRiskManagement"))
				aidData.setStrTerminalRiskManagement_9F1D(data.get("TerminalRiskManagement"));
			if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode"));
			if (data.containsKey("TerminalType"))
				aidData.setStrTerminalType_9F35(data.get("TerminalType"));
            if (data.containsKey("DSVNTerm"))
				aidData.setStrDSVNTerm_DF810D(data.get("DSVNTerm"));
            if (data.containsKey("AppSelIndicator"))
				aidData.setStrAppSelIndicator_DF01(data.get("AppSelIndicator"));
            if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8502(data.get("DefaultTDOL"));
            if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL"));

			// Option 1 loads this single record into PayPassApiJni.
			blRet = updateAID(1, aidData.formTLVFormat());
		}else if (nfcCardType == ContantPara.NfcCardType.VisaCard) {
			// The VisaCard branch always sets TerminalTransactionQualifiers, FloorLimit and
			// CvmRequiredLimit, and accepts TransactionLimit or the lower-case Transactionlimit,
			// preferring the first.
			VAidData aidData = new VAidData();
            if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));
            aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier"));
            aidData.setStrTerminalTransactionQualifiers_9F66(data.get("TerminalTransactionQualifiers"));
            if(data.containsKey("TransactionLimit"))
                aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit"));
            else if (data.containsKey("Transactionlimit"))
                aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit"));
            aidData.setStrFloorLimit_9F92810F(data.get("FloorLimit"));
            aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit"));
            if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode"));
            if (data.containsKey("ProRestrictionDisable"))
				aidData.setStrProRestrictionDisable_9F928102(data.get("ProRestrictionDisable"));
            if (data.containsKey("LimitSwitch"))
				aidData.setStrLimitSwitch_9F92810A(data.get("LimitSwitch"));
            // Without EmvTerminalFloorLimit the value is derived from FloorLimit through
            // Funs.DecNumStrToHexNumStr; the Amex, Jcb, Discover, Pure and Rupay branches fall
            // back the same way.
            if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit"));
            else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
            if (data.containsKey("AppSelIndicator"))
				aidData.setStrAppSelIndicator_DF01(data.get("AppSelIndicator"));
            if (data.containsKey("TerminalType"))
				aidData.setStrTerminalType_9F35(data.get("TerminalType"));
            if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));
            if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8502(data.get("DefaultTDOL"));
            if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL"));
            if (data.containsKey("ProgramID"))
				aidData.setStrProgramID_DF5A(data.get("ProgramID"));

			// Like every branch except MirCard, the record goes to PayPassApiJni through
			// updateAID(int, String).
			blRet = updateAID(1, aidData.formTLVFormat());
		}else if (nfcCardType == ContantPara.NfcCardType.AmexCard) {
			// The AmexCard branch fills the reader capabilities from Terminallimit or else
			// ContactlessReaderCapabilities, and prefers the lower-case Transactionlimit over
			// TransactionLimit, the reverse of VisaCard.
			AmexAidData aidData = new AmexAidData();
            if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));
		    aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier"));
            aidData.setTerminalTransactionQualifiers_9F6E(data.get("TerminalTransactionQualifiers"));
            if (data.containsKey("Terminallimit"))
				aidData.setStrContactlessReaderCapabilities_9F6D(data.get("Terminallimit"));
            else if (data.containsKey("ContactlessReaderCapabilities"))
				aidData.setStrContactlessReaderCapabilities_9F6D(data.get("ContactlessReaderCapabilities"));
            if (data.containsKey("Transactionlimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit"));
            else if (data.containsKey("TransactionLimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit"));
            aidData.setStrFloorLimit_9F92810F(data.get("FloorLimit"));
            aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit"));
            if (data.containsKey("LimitSwitch"))
				aidData.setStrLimitSwitch_9F92810A(data.get("LimitSwitch"));
            if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode"));
            if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit"));
            else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
            if (data.containsKey("ApplicationVersion"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersion"));
            else if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersionNumber"));

            aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine"));
            aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));
            aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault"));
            if (data.containsKey("AmexRandom"))
				aidData.SetStrAmexRandom_9F928102(data.get("AmexRandom"));
            if (data.containsKey("AdditionalTerminalCapabilities"))
				aidData.setStrAdditionalTerminalCapabilities_9F40(data.get("AdditionalTerminalCapabilities"));
            if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));
            if (data.containsKey("AppSelIndicator"))
				aidData.setStrAppSelIndicator_DF01(data.get("AppSelIndicator"));
            if (data.containsKey("TerminalType"))
				aidData.setStrTerminalType_9F35(data.get("TerminalType"));
            if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8502(data.get("DefaultTDOL"));
            if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL"));
            // DefaultDRL and DRLSet are optional, and no other branch passes them on.
            if (data.containsKey("DefaultDRL"))
				aidData.setStrDRLDefault_3F01(data.get("DefaultDRL"));
            if (data.containsKey("DRLSet"))
				aidData.setStrDRLNormal_3F02(data.get("DRLSet"));

            blRet = updateAID(1, aidData.formTLVFormat());
        }else if (nfcCardType == ContantPara.NfcCardType.JcbCard) {
			// The JcbCard branch adds combination options, the static interchange profile,
			// threshold and target percentages, merchant data and a removal timeout, each only
			// when its key is present.
			JcbAidData aidData = new JcbAidData();
            if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));
            aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier"));
            if (data.containsKey("ConfigurationCombinationOptions"))
				aidData.setStrConfigurationCombinationOptions_9F92810B(data.get("ConfigurationCombinationOptions"));
            if (data.containsKey("StaticTerminalInterchangeProfile"))
				aidData.SetStaticTerminalInterchangeProfile_9F92810C(data.get("StaticTerminalInterchangeProfile"));
            if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode"));
            if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));
            if (data.containsKey("Transactionlimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit"));
            else if (data.containsKey("TransactionLimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit"));
            aidData.setStrFloorLimit_9F92810F(data.get("FloorLimit"));
            aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit"));
            if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit"));
            else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
            if (data.containsKey("ApplicationVersion"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersion"));
            else if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersionNumber"));
            aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine"));
            aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));
            aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault"));

            if (data.containsKey("ThresholdValue"))
				aidData.SetStrThresholdValue_DF810A(data.get("ThresholdValue"));
            if (data.containsKey("TargetPercentage"))
				aidData.SetStrTargetPercentage_DF810B(data.get("TargetPercentage"));
            if (data.containsKey("MaxTargetPercentage"))
				aidData.SetStrMaxTargetPercentage_DF810C(data.get("MaxTargetPercentage"));
            if (data.containsKey("AcquirerIdentifier"))
				aidData.SetStrAcquirerIdentifier_9F01(data.get("AcquirerIdentifier"));
            if (data.containsKey("MerchantCategoryCode"))
				aidData.SetStrMerchantCategoryCode9F15(data.get("MerchantCategoryCode"));
            if (data.containsKey("MerchantNameAndLocation"))
				aidData.SetStrMerchantNameAndLocation9F4E(data.get("MerchantNameAndLocation"));
            if (data.containsKey("RemovalTimeout"))
				aidData.SetStrRemovalTimeout_9F928121(data.get("RemovalTimeout"));
            if (data.containsKey("AppSelIndicator"))
				aidData.setStrAppSelIndicator_DF01(data.get("AppSelIndicator"));
            if (data.containsKey("TerminalType"))
				aidData.setStrTerminalType_9F35(data.get("TerminalType"));
            if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8502(data.get("DefaultTDOL"));
            if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL"));

            blRet = updateAID(1, aidData.formTLVFormat());
        }else if (nfcCardType == ContantPara.NfcCardType.DiscoverCard) {
			// The DiscoverCard branch always sets TerminalTransactionQualifiers and the three
			// limits, and adds the zero-amount and status-check flags only when present.
			DiscoverAidData aidData = new DiscoverAidData();
            if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));
            aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier"));
            aidData.setTerminalTransactionQualifiers_9F66(data.get("TerminalTransactionQualifiers"));
            if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode"));
            if (data.containsKey("Transactionlimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit"));
            else if (data.containsKey("TransactionLimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit"));
            aidData.setStrFloorLimit_9F92810F(data.get("FloorLimit"));
            aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit"));
            if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit"));
            else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
            if (data.containsKey("ApplicationVersion"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersion"));
            else if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersionNumber"));
            aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine"));
            aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));
            aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault"));

            if (data.containsKey("ZeroAmountCheckFlag"))
				aidData.setStrZeroAmountCheckFlag(data.get("ZeroAmountCheckFlag"));
            if (data.containsKey("ZeroAmountAllowedOfflineFlag"))
				aidData.setStrZeroAmountAllowedOfflineFlag(data.get("ZeroAmountAllowedOfflineFlag"));
            if (data.containsKey("StatusCheckFlag"))
				aidData.setStrStatusCheckFlag(data.get("StatusCheckFlag"));
            if (data.containsKey("MerchantCategoryCode"))
				aidData.SetStrMerchantCategoryCode9F15(data.get("MerchantCategoryCode"));
            if (data.containsKey("MerchantNameAndLocation"))
				aidData.SetStrMerchantNameAndLocation9F4E(data.get("MerchantNameAndLocation"));
            if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));
            if (data.containsKey("AppSelIndicator"))
				aidData.setStrAppSelIndicator_DF01(data.get("AppSelIndicator"));
            if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8502(data.get("DefaultTDOL"));
            if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL"));

            blRet = updateAID(1, aidData.formTLVFormat());
        }else if (nfcCardType == ContantPara.NfcCardType.PureCard) {
			// The PureCard branch sets some keys without checking for them, namely
			// ContactlessApplicationCapabilities, DefaultDDOL, ContactlessImplementationOptions
			// and LimitSwitch, so an absent key passes null to its setter.
			PureAidData aidData = new PureAidData();
            if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));
            aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier"));

            if (data.containsKey("Transactionlimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit"));
            else if (data.containsKey("TransactionLimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit"));
            aidData.setStrFloorLimit_9F92810F(data.get("FloorLimit"));
            aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit"));
            if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit"));
            else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));

            if (data.containsKey("ApplicationVersion"))
				aidData.setStrStrApplicationVersion_9F09(data.get("ApplicationVersion"));
            else if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrStrApplicationVersion_9F09(data.get("ApplicationVersionNumber"));

            if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode"));

            if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));

            aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine"));
            aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));
            aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault"));

            if (data.containsKey("ThresholdValue"))
				aidData.setStrThresholdValue_DF810A(data.get("ThresholdValue"));
            if (data.containsKey("TargetPercentage"))
				aidData.setStrTargetPercentage_DF810B(data.get("TargetPercentage"));
            if (data.containsKey("MaxTargetPercentage"))
				aidData.setStrMaxTargetPercentage_DF810C(data.get("MaxTargetPercentage"));

            aidData.setStrContactlessApplicationCapabilities(data.get("ContactlessApplicationCapabilities"));
            aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL"));
            aidData.setStrContactlessImplementationOptions(data.get("ContactlessImplementationOptions"));

            aidData.setStrLimitSwitch_9F92810A(data.get("LimitSwitch"));

            // Each of the three object lists accepts the full name or its short form, and the full
            // name wins when both appear.
            if (data.containsKey("AdditionalTagObjectList"))
				aidData.setStrAdditionalTagObjectList(data.get("AdditionalTagObjectList"));
            else if (data.containsKey("ATOL"))
				aidData.setStrAdditionalTagObjectList(data.get("ATOL"));
            if (data.containsKey("AuthenticationTransactionDataTagObjectList"))
				aidData.setStrAuthenticationTransactionDataTagObjectList(data.get("AuthenticationTransactionDataTagObjectList"));
            else if (data.containsKey("ATDTOL"))
				aidData.setStrAuthenticationTransactionDataTagObjectList(data.get("ATDTOL"));
            if (data.containsKey("MandatoryTagObjectList"))
				aidData.setStrMandatoryTagObjectList(data.get("MandatoryTagObjectList"));
            else if (data.containsKey("MTOL"))
				aidData.setStrMandatoryTagObjectList(data.get("MTOL"));

            if (data.containsKey("TransactionTypeValueforAAT"))
				aidData.setStrTransactionTypeValueforAAT(data.get("TransactionTypeValueforAAT"));

            blRet = updateAID(1, aidData.formTLVFormat());
        }else if (nfcCardType == ContantPara.NfcCardType.RupayCard) {
            // The RupayCard branch sets no TerminalTransactionQualifiers; it adds the capabilities
            // extension and service format data when present.
            RupayAidData aidData = new RupayAidData();
            if (data.containsKey("TransactionType"))
                aidData.setStrTransType_DF36(data.get("TransactionType"));
            aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier"));
            aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit"));
            if (data.containsKey("EmvTerminalFloorLimit"))
                aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit"));
            else
                aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
            if (data.containsKey("Transactionlimit"))
                aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit"));
            else if (data.containsKey("TransactionLimit"))
                aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit"));
            if (data.containsKey("ApplicationVersion"))
                aidData.setStrStrApplicationVersion_9F09(data.get("ApplicationVersion"));
            else if (data.containsKey("ApplicationVersionNumber"))
                aidData.setStrStrApplicationVersion_9F09(data.get("ApplicationVersionNumber"));
            aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine"));
            aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));
            aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault"));

            if (data.containsKey("ThresholdValue"))
                aidData.setStrThresholdValue_DF810A(data.get("ThresholdValue"));
            if (data.containsKey("TargetPercentage"))
                aidData.setStrTargetPercentage_DF810B(data.get("TargetPercentage"));
            if (data.containsKey("MaxTargetPercentage"))
                aidData.setStrMaxTargetPercentage_DF810C(data.get("MaxTargetPercentage"));

            if (data.containsKey("TerminalCountryCode"))
                aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode"));

            if (data.containsKey("AdditionalTerminalCapabilities"))
                aidData.setStrAdditionalTerminalCapabilities_9F40(data.get("AdditionalTerminalCapabilities"));
            if (data.containsKey("TerminalCapabilities"))
                aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));

            if (data.containsKey("AdditionalTerminalCapabilitiesExtension"))
                aidData.setStrAdditionalTerminalCapabilitiesExtension_DF3A(data.get("AdditionalTerminalCapabilitiesExtension"));
            if (data.containsKey("ServiceFormatData"))
                aidData.setStrServiceFormatData_DF44(data.get("ServiceFormatData"));
            if (data.containsKey("DefaultTDOL"))
                aidData.setStrDefaultTDOL_DF8102(data.get("DefaultTDOL"));

            blRet = updateAID(1, aidData.formTLVFormat());
        }else if (nfcCardType == ContantPara.NfcCardType.MirCard) {
            // The MirCard branch loads its record straight into MirApiJni instead of going through
            // updateAID(int, String), so the PayPassApiJni tables are not touched.
            MirAidData aidData = new MirAidData();
            if (data.containsKey("TransactionType"))
                aidData.setStrTransType_DF36(data.get("TransactionType"));
            aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier"));
            if (data.containsKey("TerminalTransactionQualifiers"))
                aidData.setStrTerminalTransactionQualifiers_9F66(data.get("TerminalTransactionQualifiers"));

            // The terminal floor limit comes from EmvTerminalFloorLimit as given, or else from
            // FloorLimit or ReaderContactlessFloorLimit after conversion; with none of them it
            // stays unset. FloorLimit also fills the reader floor limit below, unconverted.
            if (data.containsKey("EmvTerminalFloorLimit"))
                aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit"));
            else if (data.containsKey("FloorLimit"))
                aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
            else if (data.containsKey("ReaderContactlessFloorLimit"))
                aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("ReaderContactlessFloorLimit")));
            
            if (data.containsKey("ApplicationVersionNumber"))
                aidData.setStrApplicationVersionNumber_9F09(data.get("ApplicationVersionNumber"));
            else if (data.containsKey("ApplicationVersion"))
                aidData.setStrApplicationVersionNumber_9F09(data.get("ApplicationVersion"));

            aidData.setStrTerminalActionCodesOnLine_DF12(data.get("TerminalActionCodesOnLine"));
            aidData.setStrTerminalActionCodesDenial_DF13(data.get("TerminalActionCodesDenial"));
            aidData.setStrTerminalActionCodesDefault_DF11(data.get("TerminalActionCodesDefault"));

            if (data.containsKey("ThresholdValue"))
                aidData.setStrThresholdValue_DF15(data.get("ThresholdValue"));
            if (data.containsKey("TargetPercentage"))
                aidData.setStrTargetPercentage_DF17(data.get("TargetPercentage"));
            if (data.containsKey("MaxTargetPercentage"))
                aidData.setStrMaxTargetPercentage_DF16(data.get("MaxTargetPercentage"));
            if (data.containsKey("FloorLimit"))
                aidData.setStrReaderContactlessFloorLimit_DF51(data.get("FloorLimit"));
            else if (data.containsKey("ReaderContactlessFloorLimit"))
                aidData.setStrReaderContactlessFloorLimit_DF51(data.get("ReaderContactlessFloorLimit"));

            if (data.containsKey("NoOnDeviceCVM"))
                aidData.setStrNoOnDeviceCVM_DF53(data.get("NoOnDeviceCVM"));
            // As in the MasterCard branch, a missing OnDeviceCVM takes the NoOnDeviceCVM value
            // already in the record.
            if (data.containsKey("OnDeviceCVM"))
                aidData.setStrOnDeviceCVM_DF54(data.get("OnDeviceCVM"));
            else
                aidData.setStrOnDeviceCVM_DF54(aidData.getStrNoOnDeviceCVM_DF53());
            if (data.containsKey("CvmRequiredLimit"))
                aidData.setStrReaderCVMRequiredLimit_DF52(data.get("CvmRequiredLimit"));
            else if (data.containsKey("ReaderCVMRequiredLimit"))
                aidData.setStrReaderCVMRequiredLimit_DF52(data.get("ReaderCVMRequiredLimit"));

            if (data.containsKey("TerminalCountryCode"))
                aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode"));
            if (data.containsKey("TerminalType"))
                aidData.setStrTerminalType_9F35(data.get("TerminalType"));
            if (data.containsKey("DefaultTDOL"))
                aidData.setStrDefaultTDOL_DF19(data.get("DefaultTDOL"));
            if (data.containsKey("DefaultDDOL"))
                aidData.setStrDefaultDDOL_DF14(data.get("DefaultDDOL"));

            if (data.containsKey("TPMCapabilities"))
                aidData.setStrTermTPMCapabilities_DF55(data.get("TPMCapabilities"));
            if (data.containsKey("TransactionRecoveryLimit"))
                aidData.setStrTransactionRecoveryLimit_DF56(data.get("TransactionRecoveryLimit"));
            if (data.containsKey("DataExchangeTagList"))
                aidData.setStrDataExchangeTagList_DF04(data.get("DataExchangeTagList"));
            if (data.containsKey("AcquirerIdentifier"))
                aidData.setStrAcquirerIdentifier_9F01(data.get("AcquirerIdentifier"));
            if (data.containsKey("TerminalCapabilities"))
                aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));

            // The TLV text becomes bytes through Funs.StrToHexByte, and success means the Mir
            // kernel returned 0.
            byte []aid = Funs.StrToHexByte(aidData.formTLVFormat());
            int ret = MirApiJni.NativeUpdateAID(aid,aid.length);
            if (ret ==0)
                blRet = true;
		}
        // Only a branch whose kernel returned 0 makes this true.
        return blRet;
	}

    /**
     * 更新AID参数
     *
     * @param optFlag 更新方式
     *          1 Update AID Parameters Single
     *          2 Update AID Parameters List
     *          3 Clear AID Parameters
     *          4 Clear AID Parameters List
     * @param aid
     *            <p>
     *            <b>当optFlag<b>
     *            </p>
     *
     * <ul>
     * 		<li>1时，aid为单个支付系统AID参数，TLV格式<li>
     *
     * 		<li>2时，aidList为支付系统AID参数列表，TLV格式<li>
     *
     * 		<li>3时，aid为空<li>
     *
     * 		<li>4时，aid为空<li>
     * </ul>
	 *
	 * @return
	 */
	public boolean updateAID(int optFlag, String aid) {
		// Runs one of four operations on the AID tables. Options 1 and 2 need hex text in aid,
		// which must not be null, the others ignore it, and any other option returns false.
		int iRet = -1;
		boolean blRet = false;
		if (optFlag == 1) {
			// The byte array is half the text length, since Funs.AscToBcd packs the hex characters
			// into it: "9F0607", six characters, becomes three bytes.
			byte[] Asc = aid.getBytes();
			byte[] bcd = new byte[Asc.length / 2];
			Funs.AscToBcd(bcd, Asc, Asc.length);
			iRet = PayPassApiJni.NativeUpdateAID(bcd, bcd.length);

		} else if (optFlag == 2) {
			byte[] Asc = aid.getBytes();
			byte[] bcd = new byte[Asc.length / 2];
			Funs.AscToBcd(bcd, Asc, Asc.length);
			iRet = PayPassApiJni.NativeUpdateAIDList(bcd, bcd.length);
		} else if (optFlag == 3) {
			// Option 3 clears both kernels, but the MirApiJni result overwrites the first and
			// alone decides the return value.
			iRet = PayPassApiJni.NativeAIDClear();
            iRet = MirApiJni.NativeAIDClear();
        } else if (optFlag == 4)
			iRet = PayPassApiJni.NativeAIDListClear();
		else
			iRet = -1;
		// Every native call reports success as 0.
		if (iRet == 0)
			blRet = true;
		else
			blRet = false;
		return blRet;
	}


	/**
	 * 更新CAPK
	 * @param data 包含以下参数
	 *			"Rid"                         //应用ID
	 *			"Index"                       //CAPK 索引
	 *			"Modulus"                     //MK  模
	 *			"Exponent"                    //MK  指数
	 * @return
	 */
	public boolean updateCAPK(Hashtable<String, String> data) {
		// Loads one CA public key, choosing the kernel by RID. Rid must be present, because equals
		// is called on it; each other key is checked before use, and a missing one returns false
		// before any kernel is called.
		String Rid = data.get("Rid");
        boolean blRet = false;
        byte pkbuf[] = new byte[300];
        int len = 0;
        int result = -1;
        // Keys for this one RID go to MirApiJni as a TLV buffer; every other RID goes through
        // CapkData and updateCAPK(1, ...) to PayPassApiJni.
        if (Rid.equals("A000000658")) {
            if (true != data.containsKey("Rid"))
                return false;
            // Each call takes the current length and returns the new one, so the four calls chain
            // the RID, index, modulus and exponent into one buffer of at most 300 bytes, whose
            // filled length is what the kernel receives.
            len = EmvApi.tag_str_toTLV(pkbuf, len, 0x9F06, data.get("Rid"));

            if (true != data.containsKey("Index"))
                return false;
            len = EmvApi.tag_str_toTLV(pkbuf, len, 0x9F22, data.get("Index"));

            if (true != data.containsKey("Modulus"))
                return false;
            len = EmvApi.tag_str_toTLV(pkbuf, len, 0xDF02, data.get("Modulus"));

            if (true != data.containsKey("Exponent"))
                return false;
            len = EmvApi.tag_str_toTLV(pkbuf, len, 0xDF04, data.get("Exponent"));

            // Success is a result of 0 from the Mir kernel.
            result = MirApiJni.NativeUpdateCAPK(pkbuf, len);
            if (result == 0)
                blRet = true;
        } else {
            // Other RIDs build a CapkData record and use its hex TLV form.
            CapkData capkData = new CapkData();

            if (true != data.containsKey("Rid"))
                return false;
            capkData.setStrRid_9F06(data.get("Rid"));
            if (true != data.containsKey("Index"))
                return false;
            capkData.setStrIndex_DF33(data.get("Index"));
            if (true != data.containsKey("Modulus"))
                return false;
            capkData.setStrMode_DF34(data.get("Modulus"));
            if (true != data.containsKey("Exponent"))
                return false;
            capkData.setStrExp_DF35(data.get("Exponent"));

            blRet = updateCAPK(1, capkData.formTLVFormat());
        }
		LOG.d("emvlog", "NFC updateCAPK: " + blRet);
		return blRet;
	}

	/**
	 * 更新CAPK参数
	 *
	 * @param optFlag 更新方式 <ul>
	 *            <li>1时，capk必须是CAPK参数，TLV格式<li>
	 *
	 *            <li>2时，capk为要删除的RID＋INDEX（即CA公钥索引）</li>
	 *
	 *            <li>3时，capk为空<li>
	 *            </ul>
	 *
	 * @param capk
	 * @return
	 */
	public boolean updateCAPK(int optFlag, String capk) {
		// Works on the CA key tables: 1 adds the TLV record in capk, 2 deletes the key named by
		// RID plus index, and 3 clears both kernels. Any other option leaves iRet at -1, so false
		// is returned and an error is logged.
		int iRet = -1;
		boolean blRet = false;
		if (optFlag == 1) {
			byte[] Asc = capk.getBytes();
			byte[] bcd = new byte[Asc.length / 2];
			Funs.AscToBcd(bcd, Asc, Asc.length);
			// As in updateAID(int, String), the hex text becomes a byte array of half its length
			// before the native call.
			iRet = PayPassApiJni.NativeUpdateCAPK(bcd, bcd.length);
		} else if (optFlag == 2) {
			byte[] Asc = capk.getBytes();
			byte[] bcd = new byte[Asc.length / 2];
			Funs.AscToBcd(bcd, Asc, Asc.length);
			iRet = PayPassApiJni.NativeDeleteCAPK(bcd, bcd.length);
		} else if (optFlag == 3) {
			// As with the AID clear, the Mir result overwrites the PayPassApiJni one and decides
			// the return value.
			iRet = PayPassApiJni.NativeCAPKClear();
            iRet = MirApiJni.NativeCAPKClear();
        }
		if (iRet == 0)
			blRet = true;
		else {
			LOG.e("emvlog", "iRet =%d" + iRet);
			blRet = false;
		}
		return blRet;
	}

	/**
	 * Lists the AIDs of both kernels as hex strings, the PayPassApiJni ones first. The native call
	 * fills retByte with entries each ended by CR LF and returns their count; the loop cuts at
	 * each separator, and a 7-byte AID followed by CR LF moves the start by 9. When fewer
	 * separators exist than the count says, the loop stops at the first missing one.
	 */
	public List<String> getAIDList() {
		List<String> list = new ArrayList<>();
		byte[] retByte = new byte[1024];
		byte[] subByte = new byte[5];
		byte[] tmpByte = new byte[50];
		int index_start = 0;
		int index_end = 0;
		int appnamelen = 0;
		// The two separator bytes, CR and LF; only the first two of the five bytes are searched
		// for.
		subByte[0] = 0x0D;
		subByte[1] = 0x0A;
		int appnum = PayPassApiJni.getAIDList(retByte);
		for (int i = 0; i < appnum; i++) {
			index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
			if (index_end == -1)
				break;
			// The entry length is the distance from the current start to its separator.
			appnamelen = index_end - index_start;
			Arrays.fill(tmpByte, (byte) 0);
			System.arraycopy(retByte, index_start, tmpByte, 0, appnamelen);
			byte[] appByte = new byte[appnamelen];
			System.arraycopy(tmpByte, 0, appByte, 0, appnamelen);
			// Skips the entry and its two separator bytes.
			index_start = index_start + appnamelen + 2;
			list.add(Funs.bytesToHexString(appByte));
		}
        // Mir AIDs are appended after the PayPassApiJni ones.
        List<String> listMir = getMirAIDList();
        if(listMir.size()>0)
            list.addAll(listMir);
		return list;
	}
    /**
     * Same parsing as getAIDList, applied to the MirApiJni table alone.
     */
    public List<String> getMirAIDList() {
        List<String> list = new ArrayList<>();
        byte[] retByte = new byte[1024];
        byte[] subByte = new byte[5];
        byte[] tmpByte = new byte[50];
        int index_start = 0;
        int index_end = 0;
        int appnamelen = 0;
        subByte[0] = 0x0D;
        subByte[1] = 0x0A;
        int appnum = MirApiJni.getAIDList(retByte);
        for (int i = 0; i < appnum; i++) {
            index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
            if (index_end == -1)
                break;
            appnamelen = index_end - index_start;
            Arrays.fill(tmpByte, (byte) 0);
            System.arraycopy(retByte, index_start, tmpByte, 0, appnamelen);
            byte[] appByte = new byte[appnamelen];
            System.arraycopy(tmpByte, 0, appByte, 0, appnamelen);
            index_start = index_start + appnamelen + 2;
            list.add(Funs.bytesToHexString(appByte));
        }
        return list;
    }

	/**
	 * Merges the detail lists of both kernels. If one side returns null the other side's list is
	 * returned as is, and two nulls give a new empty list; otherwise Mir entries are appended to
	 * the list PayPassApiJni returned, which is then returned.
	 */
	public List<ContactlessAidData> getAIDDetail() {
		List<ContactlessAidData> list = PayPassApiJni.getAIDDetail();
        List<ContactlessAidData> listMir = MirApiJni.getAIDDetail();
        if (list==null && listMir==null)
            return new ArrayList<>();
        if (list==null)
            return listMir;
        if (listMir==null)
            return list;
        if(listMir.size()>0) {
            for (int i = 0; i < listMir.size(); i++) {
                list.add(listMir.get(i));
            }
        }
		return list;
	}

	/**
	 * Same merge rule as getAIDDetail, for CA key details.
	 */
	public List<CAPK> getCAPKDetail() {
		List<CAPK> list = PayPassApiJni.getCAPKDetail();
        List<CAPK> listMir = MirApiJni.getCAPKDetail();
        if (list==null && listMir==null)
            return new ArrayList<>();
        if (list==null)
            return listMir;
        if (listMir==null)
            return list;
        if(listMir.size()>0) {
            for (int i = 0; i < listMir.size(); i++) {
                list.add(listMir.get(i));
            }
        }
		return list;
	}

	/**
	 * Lists CA keys as RID and Index hex strings, PayPassApiJni first, then MirApiJni. Each CR
	 * LF-ended entry is read as five RID bytes followed by one index byte, and its length serves
	 * only to find the next start: a six-byte entry gives RID from bytes 0 to 4 and Index from
	 * byte 5, then the start moves by 8.
	 */
	public List<Hashtable<String, String>> getCAPKList() {
		List<Hashtable<String, String>> list = new ArrayList<>();
		byte[] retByte = new byte[1024];
		byte[] subByte = new byte[5];
		byte[] tmpByte = new byte[50];
		int index_start = 0;
		int index_end = 0;
		int appnamelen = 0;
		subByte[0] = 0x0D;
		subByte[1] = 0x0A;
		int capknum = PayPassApiJni.getCAPKList(retByte);
		for (int i = 0; i < capknum; i++) {
			index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
			if (index_end == -1)
				break;
			appnamelen = index_end - index_start;
			Arrays.fill(tmpByte, (byte) 0);
			// Only the first five bytes of the entry form the RID, whatever the entry length.
			System.arraycopy(retByte, index_start, tmpByte, 0, 5);
			byte[] ridByte = new byte[5];
			System.arraycopy(tmpByte, 0, ridByte, 0, 5);
			Hashtable<String, String> capk = new Hashtable<String, String>();
			capk.put("RID", Funs.bytesToHexString(ridByte));

			Arrays.fill(tmpByte, (byte) 0);
			// The index is the single byte after the RID.
			System.arraycopy(retByte, index_start + 5, tmpByte, 0, 1);
			byte[] indexByte = new byte[1];
			System.arraycopy(tmpByte, 0, indexByte, 0, 1);
			capk.put("Index", Funs.bytesToHexString(indexByte));
			// Moves past the whole entry and its CR LF.
			index_start = index_start + appnamelen + 2;
			list.add(capk);
		}
        List<Hashtable<String, String>> listMir = getMirCAPKList();
        if(listMir.size()>0)
            list.addAll(listMir);
		return list;
	}

    /**
     * Same entry layout as getCAPKList, for the MirApiJni table.
     */
    public List<Hashtable<String, String>> getMirCAPKList() {
        List<Hashtable<String, String>> list = new ArrayList<>();
        byte[] retByte = new byte[1024];
        byte[] subByte = new byte[5];
        byte[] tmpByte = new byte[50];
        int index_start = 0;
        int index_end = 0;
        int appnamelen = 0;
        subByte[0] = 0x0D;
        subByte[1] = 0x0A;
        int capknum = MirApiJni.getCAPKList(retByte);
        for (int i = 0; i < capknum; i++) {
            index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
            if (index_end == -1)
                break;
            appnamelen = index_end - index_start;
            Arrays.fill(tmpByte, (byte) 0);
            System.arraycopy(retByte, index_start, tmpByte, 0, 5);
            byte[] ridByte = new byte[5];
            System.arraycopy(tmpByte, 0, ridByte, 0, 5);
            Hashtable<String, String> capk = new Hashtable<String, String>();
            capk.put("RID", Funs.bytesToHexString(ridByte));

            Arrays.fill(tmpByte, (byte) 0);
            System.arraycopy(retByte, index_start + 5, tmpByte, 0, 1);
            byte[] indexByte = new byte[1];
            System.arraycopy(tmpByte, 0, indexByte, 0, 1);
            capk.put("Index", Funs.bytesToHexString(indexByte));
            index_start = index_start + appnamelen + 2;
            list.add(capk);
        }
        return list;
    }

	/**
	 * Turns native logging on or off in both kernels with the same value.
	 */
	public void LogOutEnable(int enable){
		PayPassApiJni.NativeLogOutEnable(enable);
        MirApiJni.NativeLogOutEnable(enable);
    }

	/**
	 * Builds one hex TLV record of terminal parameters from termPara, sends it to MirApiJni and,
	 * if that returns 0, to PayPassApiJni, then returns the last native result. Each item is
	 * written as tag, two length digits and value, the length being the value's hex length divided
	 * by 2. Every getter used must return a non-null string.
	 */
	public int setTermPara(TermParaData termPara) {
	    String strTermPara ="";
		// Nine items are left out when empty, 9F1A and the eight later ones wrapped in the same
		// check; all others are always written, with length 00 when empty.
		String strTemp = "";
		//Terminal Country Code
        if(!termPara.getTermCode_9F1A().equals("")) {
            strTemp = termPara.getTermCode_9F1A();
            strTermPara = strTermPara + "9F1A";
            // Lengths under 16 bytes become a 0 and one hex digit, so a four-digit value is 2
            // bytes and gives "9F1A02" before the value; longer values get two digits from len/16
            // and len%16.
            if (strTemp.length() / 2 < 16) {
                strTermPara = strTermPara + "0";
                strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
            } else {
                String Shi = "" + (strTemp.length() / 2) / 16;
                String Ge = "" + (strTemp.length() / 2) % 16;
                strTermPara = strTermPara + Shi;
                strTermPara = strTermPara + Ge;
            }
            strTermPara = strTermPara + strTemp;
        }
		//Terminal  Type
		strTemp = termPara.getTermTpye_9F35();
        // Written whether or not the value is empty; an empty value gives "9F3500".
        strTermPara = strTermPara + "9F35";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = "" + (strTemp.length() / 2) / 16;
            String Ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//Terminal Capabilities
		strTemp = termPara.getTermCap_9F33();
        strTermPara = strTermPara + "9F33";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = "" + (strTemp.length() / 2) / 16;
            String Ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//Additional Terminal Capabilities
		strTemp = termPara.getTermAddCap_9F40();
        strTermPara = strTermPara + "9F40";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = "" + (strTemp.length() / 2) / 16;
            String Ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//POS Entry Mode
		strTemp = termPara.getPosEntryMode_9F39();
        strTermPara = strTermPara + "9F39";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = "" + (strTemp.length() / 2) / 16;
            String Ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//Acquirer Identifier
		strTemp = termPara.getAcquirerIdentifier_9F01();
        strTermPara = strTermPara + "9F01";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = "" + (strTemp.length() / 2) / 16;
            String Ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//Interface Device Serial Number
		strTemp = termPara.getIFDsn_9F1E();
        strTermPara = strTermPara + "9F1E";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = "" + (strTemp.length() / 2) / 16;
            String Ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		// The card-data builders below read tag 9F1E back through UROPElibJni.CCgetIFD rather than
		// from a kernel, which is why the serial number is passed there too.
		UROPElibJni.CCsetIFD(Funs.StrToHexByte(strTemp), strTemp.length()/2);
		//Merchant Category Code
		strTemp = termPara.getMerchantCategoryCode_9F15();
        strTermPara = strTermPara + "9F15";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//Merchant Identifier
		strTemp = termPara.getMerchantIdentifier_9F16();
        strTermPara = strTermPara + "9F16";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//Merchant Name And Location
		strTemp = termPara.getMerchantName_9F4E();
        strTermPara = strTermPara + "9F4E";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//Terminal Identification
		strTemp = termPara.getTerminalId_9F1C();
        strTermPara = strTermPara + "9F1C";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//tag 9F918401
		strTemp = termPara.getTag_9F918401();
        strTermPara = strTermPara + "9F918401";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//tag 9F918404
		strTemp = termPara.getTag_9F918404();
        strTermPara = strTermPara + "9F918404";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//tag 9F928143
		strTemp = termPara.getTag_9F928143();
        strTermPara = strTermPara + "9F928143";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//tag 9F928144
		if(!termPara.getTag_9F928144().equals("")) {
            strTemp = termPara.getTag_9F928144();
            strTermPara = strTermPara + "9F928144";
            if (strTemp.length() / 2 < 16) {
                strTermPara = strTermPara + "0";
                strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
            } else {
                String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
                String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
                strTermPara = strTermPara + Shi;
                strTermPara = strTermPara + Ge;
            }
            strTermPara = strTermPara + strTemp;
        }
		//tag 9F928145
		if(!termPara.getTag_9F928145().equals("")) {
            strTemp = termPara.getTag_9F928145();
            strTermPara = strTermPara + "9F928145";
            if (strTemp.length() / 2 < 16) {
                strTermPara = strTermPara + "0";
                strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
            } else {
                String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
                String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
                strTermPara = strTermPara + Shi;
                strTermPara = strTermPara + Ge;
            }
            strTermPara = strTermPara + strTemp;
        }
		//tag 9F928146
		if(!termPara.getTag_9F928146().equals("")) {
            strTemp = termPara.getTag_9F928146();
            strTermPara = strTermPara + "9F928146";
            if (strTemp.length() / 2 < 16) {
                strTermPara = strTermPara + "0";
                strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
            } else {
                String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
                String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
                strTermPara = strTermPara + Shi;
                strTermPara = strTermPara + Ge;
            }
            strTermPara = strTermPara + strTemp;
        }
		//tag 9F928127
		strTemp = termPara.getTag_LongTapTimeout_9F928127();
        strTermPara = strTermPara + "9F928127";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;
		//tag 9F928401
		if(!termPara.getTag_9F928401().equals("")) {
            strTemp = termPara.getTag_9F928401();
            strTermPara = strTermPara + "9F928401";
            if (strTemp.length() / 2 < 16) {
                strTermPara = strTermPara + "0";
                strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
            } else {
                String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
                String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
                strTermPara = strTermPara + Shi;
                strTermPara = strTermPara + Ge;
            }
            strTermPara = strTermPara + strTemp;
        }
		//tag 9F928402
		if(!termPara.getTag_9F928402().equals("")) {
            strTemp = termPara.getTag_9F928402();
            strTermPara = strTermPara + "9F928402";
            if (strTemp.length() / 2 < 16) {
                strTermPara = strTermPara + "0";
                strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
            } else {
                String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
                String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
                strTermPara = strTermPara + Shi;
                strTermPara = strTermPara + Ge;
            }
            strTermPara = strTermPara + strTemp;
        }
		//tag 9F928403
		if(!termPara.getTag_9F928403().equals("")) {
            strTemp = termPara.getTag_9F928403();
            strTermPara = strTermPara + "9F928403";
            if (strTemp.length() / 2 < 16) {
                strTermPara = strTermPara + "0";
                strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
            } else {
                String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
                String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
                strTermPara = strTermPara + Shi;
                strTermPara = strTermPara + Ge;
            }
            strTermPara = strTermPara + strTemp;
        }
		//tag 9F928408
		if(!termPara.getTag_9F928408().equals("")) {
            strTemp = termPara.getTag_9F928408();
            strTermPara = strTermPara + "9F928408";
            if (strTemp.length() / 2 < 16) {
                strTermPara = strTermPara + "0";
                strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
            } else {
                String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
                String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
                strTermPara = strTermPara + Shi;
                strTermPara = strTermPara + Ge;
            }
            strTermPara = strTermPara + strTemp;
        }
		//tag 9F928158
		if(!termPara.getTag_9F928158().equals("")) {
            strTemp = termPara.getTag_9F928158();
            strTermPara = strTermPara + "9F928158";
            if (strTemp.length() / 2 < 16) {
                strTermPara = strTermPara + "0";
                strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
            } else {
                String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
                String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
                strTermPara = strTermPara + Shi;
                strTermPara = strTermPara + Ge;
            }
            strTermPara = strTermPara + strTemp;
        }
		//tag DF69
		strTemp = termPara.getTag_DF69();
        strTermPara = strTermPara + "DF69";
        if (strTemp.length() / 2 < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String Shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String Ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + Shi;
            strTermPara = strTermPara + Ge;
        }
        strTermPara = strTermPara + strTemp;

		// The items are wrapped in a 7F00 container whose length counts the bytes built so far: up
		// to 128 bytes gives "7F00" plus two hex digits, so 100 bytes gives "7F0064"; longer
		// content uses "7F0081" before the digits, so 200 bytes gives "7F0081c8".
		if((strTermPara.length()/2)<=128){
            strTemp = "7F00";
			String strLen="";
			String Shi =Integer.toHexString((strTermPara.length()/2)/16);
			String Ge = Integer.toHexString((strTermPara.length()/2)%16);
			strLen += Shi;
			strLen += "" + Ge;
			strTermPara = strTemp + strLen + strTermPara;
		}else{
            strTemp = "7F0081";
			String strLen = "";
			String Shi =Integer.toHexString((strTermPara.length()/2)/16);
			String Ge = Integer.toHexString((strTermPara.length()/2)%16);
			strLen += Shi;
			strLen += "" + Ge;
			strTermPara = strTemp + strLen + strTermPara;
		}
		LOG.d("emvlog", "strTermPara="+strTermPara);
		// The finished text becomes bytes for both kernels; PayPassApiJni is not called when
		// MirApiJni fails, and the value returned is that of the last kernel called.
		byte[] bTermPara = Funs.StrToHexByte(strTermPara);
		int ret=MirApiJni.NativeSetTermPara(bTermPara,bTermPara.length);
        if(ret==0)
		    ret=PayPassApiJni.NativeSetTermPara(bTermPara,bTermPara.length);
		return ret;
	}
    /**
     * Forwards collected card data to the listener; without a listener the data is dropped.
     */
    public void onReturnNfcCardData(Hashtable<String, String> returnNfcCardData) {
        if (mPayPassListener != null)
            mPayPassListener.onReturnNfcCardData(returnNfcCardData);
    }
    /**
     * Entry-mode code sent with check-card results. It is static, so all instances share it and it
     * carries over between callbacks: "05" on a contact switch, "02" after a swipe, "07" on a tap
     * and "80" after a fallback-type event, the value the swipe branch tests.
     */
    public static String G_POSEntryMode = "05";
    /**
     * 1 when the current parameters hold FallbackSwitch "1". requestTipsConfirm recomputes it on
     * every call and onErrorInfor reads the last value.
     */
    public static int G_FallbackSwitch = 0;

    /**
     * Entry point for kernel prompts and check-card events. Ids 0 to 10 and any id outside 11 to
     * 19 become tip messages for onNFCrequestTipsConfirm, while 11 to 19 are card-detection events
     * that return early and call the listener without a null check.
     */
    @Override
	public void requestTipsConfirm(int id, String message) {
        ContantPara.NfcTipMessageID tipMessageId= ContantPara.NfcTipMessageID.UNKNOW;
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        boolean bGetCardNo=false;
        // The fallback flag is reset first and set again only by a FallbackSwitch value whose text
        // is "1", so each call reflects the current parameters.
        G_FallbackSwitch=0;
        switch (id) {
            case 0:
                tipMessageId = ContantPara.NfcTipMessageID.PLS_REMOVE_CARD;
                break;
            case 1:
                tipMessageId = ContantPara.NfcTipMessageID.PLS_USE_CONTACT_IC_CARD;
                break;
            case 2:
                tipMessageId = ContantPara.NfcTipMessageID.NEED_SIGNATURE;
                break;
            case 3:
                tipMessageId = ContantPara.NfcTipMessageID.END_APPLICATION;
                break;
            case 4:
                tipMessageId = ContantPara.NfcTipMessageID.SEE_PHONE_REMOVE_AND_PRESENT_CARD;
                break;
            case 5:
                tipMessageId = ContantPara.NfcTipMessageID.DISPLAY_BALANCE;
                break;
            case 6:
                tipMessageId = ContantPara.NfcTipMessageID.CARD_READ_OK;
                break;
            case 7:
                tipMessageId = ContantPara.NfcTipMessageID.PLS_SECOND_TAP_CARD;
                break;
            case 8:
                tipMessageId = ContantPara.NfcTipMessageID.APPLICATION_BLOCKED;
                break;
            case 9:
                tipMessageId = ContantPara.NfcTipMessageID.TRY_AGAIN_RESENT_CARD;
                break;
            case 10:
                tipMessageId = ContantPara.NfcTipMessageID.USE_MAG_STRIPE;
                break;
            // Ids without a tip of their own, 11 to 19 included, map to UNKNOW, but those ids
            // return before any tip is sent.
            default:
                tipMessageId = ContantPara.NfcTipMessageID.UNKNOW;
                break;
        }

        // mEmvTransParams must be set, since containsKey on null throws; the value may be any
        // object whose toString gives "1".
        if(mEmvTransParams.containsKey("FallbackSwitch")) {
            String fallbackSwitch = mEmvTransParams.get("FallbackSwitch").toString();
            if (fallbackSwitch.equals("1")) {
                G_FallbackSwitch = 1;
            }
        }

        if(id==11){
            // 切换到接触式EMV流程
            G_POSEntryMode = "05";
            // Id 11 moves the transaction to the contact flow: the listener hears INSERTED_CARD
            // with entry mode 05, the interface becomes 0, and EmvApi.startEmv runs on a new
            // thread with the same parameters so this callback does not block.
            hashtable.put("POSEntryMode", G_POSEntryMode);
            mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.INSERTED_CARD, hashtable);
            // Interface 0 sends later readKernelData calls to PayPassApiJni, while importPin and
            // importOnlineResp go to MirApiJni.
            EmvApi.g_CardInterfaceType=0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mEmvApi.startEmv(mEmvTransParams);
                }
            }).start();
            return;
        }else if(id==12){
            // Id 12 delivers swipe data as hex text in message. When Funs.TLV_Find finds no D2
            // item, the swipe is reported as BAD_SWIPE.
            byte[] StripInfo = Funs.StrToHexByte(message);
            byte[] chipTag=new byte[2];
            byte[] CardNo=new byte[25];
            String StrTrack2=Funs.TLV_Find("D2",message);
            if (StrTrack2.equals("")) {
                LOG.d("emvlog", "Not Found TRACK2");
                Hashtable<String, String> dataout = new Hashtable<String, String>();
                mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.BAD_SWIPE,dataout);
                return;
            }
            // With DisableCheckMSRFormat "1" the card-number checks below are skipped and the raw
            // data goes out as MSR with entry mode 02.
            if(mEmvTransParams.containsKey("DisableCheckMSRFormat")) {
                String disableCheckMSRFormat = mEmvTransParams.get("DisableCheckMSRFormat").toString();
                LOG.d("emvlog", "DisableCheckMSRFormat:" + disableCheckMSRFormat);
                if(disableCheckMSRFormat.equals("1")) {
                    Hashtable<String, String> dataout = new Hashtable<String, String>();
                    dataout.put("StripInfo", Funs.bytes2HexString(StripInfo,StripInfo.length).toUpperCase());
                    G_POSEntryMode = "02";
                    dataout.put("POSEntryMode", G_POSEntryMode);
                    mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.MSR, dataout);
                    return;
                }
            }
            // Data of 9 bytes or fewer skips the search, leaves no card number and is reported as
            // BAD_SWIPE below.
            int allLen=StripInfo.length;
            // 处理 CARD NO
            if(allLen>9) {
                // StripInfo[1] gives a length len, and the card number starts at index 4 + len.
                // The loop looks for '=' (0x3D) at offsets 1 to 23 past that start and accepts it
                // only beyond offset 11, giving a number of 12 to 23 bytes. Example: len 3 with
                // '=' at offset 16 makes bytes 7 to 22 the number and byte 7 + 16 + 5 = 28 the
                // checked byte, which must lie inside the data.
                int i,len=StripInfo[1] & 0xFF;
                for(i=1;i<24;i++) {
                    // The bound keeps the scan inside the data; reaching the end without '='
                    // leaves no card number.
                    if((4+len+i)<=(allLen-1)) {
                        if(StripInfo[4+len+i]==0x3D) {//=
                            if(i>11){
                                bGetCardNo=true;
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // A missing or too short card number, or data ending before the checked byte, is
                // reported as BAD_SWIPE.
                if(bGetCardNo==false || (4+len+i+5) >= allLen){
                    LOG.d("emvlog", "Not Found CARD NUMBER");
                    Hashtable<String, String> dataout = new Hashtable<String, String>();
                    mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.BAD_SWIPE,dataout);
                    return;
                }
                // The byte five places after '=' is kept for the fallback test, and the number is
                // copied into the 25-byte CardNo buffer.
                chipTag[0]=StripInfo[4+len+i+5];
                System.arraycopy(StripInfo, 4+len, CardNo, 0, i);
            }
            // Data shorter than 16 bytes is refused too, even with a card number.
            if(allLen >= 16 && bGetCardNo) {
                //fallback
                if (G_FallbackSwitch==1&&(chipTag[0]==0x32||chipTag[0]==0x36)&&!G_POSEntryMode.equals("80")) { //ic卡触发fallback
                    // With fallback enabled, a checked byte of '2' or '6' asks for the chip card
                    // instead, unless the entry mode is already 80 from an earlier fallback event.
                    hashtable.put("POSEntryMode", G_POSEntryMode);
                    mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.USE_ICC_CARD, hashtable);
                    return;
                }

                // Entry mode 80 survives only when the previous event set it and fallback is on;
                // otherwise the swipe is reported as 02.
                if (!G_POSEntryMode.equals("80")) {
                    G_POSEntryMode = "02";
                }else{
                    if(G_FallbackSwitch==0)
                        G_POSEntryMode="02";
                }
                Hashtable<String, String> dataout = new Hashtable<String, String>();
                dataout.put("StripInfo", Funs.bytes2HexString(StripInfo,allLen).toUpperCase());
                // trim removes the zero bytes left at the end of the 25-byte buffer.
                dataout.put("CardNo", new String(CardNo).trim());
                dataout.put("POSEntryMode", G_POSEntryMode);
                mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.MSR, dataout);
                // After reporting, the mode returns to 02, so a later swipe no longer sees 80.
                G_POSEntryMode = "02";
            }else {
                Hashtable<String, String> dataout = new Hashtable<String, String>();
                mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.BAD_SWIPE,dataout);
                return;
            }
            return;
        }else if(id==13){
            // Ids 13, 14, 17 and 18 report TIMEOUT, CANCEL, MULT_CARD and NO_CARD with an empty
            // table.
            mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.TIMEOUT,hashtable);
            return;
        }else if(id==14){
            mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.CANCEL,hashtable);
            return;
        }else if(id==15){
            // Id 15 sets entry mode 80 and reports NEED_FALLBACK when fallback is on, otherwise
            // NOT_ICC; both carry FallbackType NOT_ICC.
            G_POSEntryMode = "80";
            hashtable.put("POSEntryMode", G_POSEntryMode);
            hashtable.put("FallbackType","NOT_ICC");
            if(G_FallbackSwitch==1)
                mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.NEED_FALLBACK,hashtable);
            else
                mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.NOT_ICC,hashtable);
            return;
        }else if(id==16){
            // Id 16 reports a tap with entry mode 07, then sets interface 1 so later calls reach
            // PayPassApiJni.
            G_POSEntryMode = "07";
            hashtable.put("POSEntryMode", G_POSEntryMode);
            mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.TAP_CARD_DETECTED, hashtable);
            EmvApi.g_CardInterfaceType=1;
            return;
        }else if(id==17){
            mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.MULT_CARD,hashtable);
            return;
        }else if(id==18){
            mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.NO_CARD,hashtable);
            return;
        }else if(id==19) {
            // Id 19 asks the listener for an amount; setAmount is the method here that stores one
            // and starts the kernel.
            mPayPassListener.onRequestSetAmount();
            return;
        }else {
            // Only this tip path checks for a missing listener.
            if (mPayPassListener != null)
                mPayPassListener.onNFCrequestTipsConfirm(tipMessageId, message);
        }
    }

    /**
     * Writes the amounts, transaction type and optional currency into mEmvTransParams, starts the
     * kernel on a new thread and returns true at once. Null amounts become "0" and a null type
     * "00"; a null currency keeps any earlier value. mEmvTransParams must already be set.
     */
    public boolean setAmount(String authAmount,String cashbackAmount,String currencyCode,String transactionType){
        if (authAmount != null)
            mEmvTransParams.put("amount", authAmount);
        else
            mEmvTransParams.put("amount", "0");
        if (cashbackAmount != null)
            mEmvTransParams.put("cashbackAmount", cashbackAmount);
        else
            mEmvTransParams.put("cashbackAmount", "0");

        if (transactionType != null)
            mEmvTransParams.put("transactionType", transactionType);
        else
            mEmvTransParams.put("transactionType", "00");

        if (currencyCode != null)
            mEmvTransParams.put("currencyCode", currencyCode);

        // The kernel runs off the caller's thread, and its outcome arrives later through the
        // listener callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startNfcKernel(mEmvTransParams);

                LOG.d("emvlog", "setAmount----------end");
            }
        }).start();

        return true;
    }

    /**
     * Turns a parameter table into PayPassTransData and starts the kernel through
     * processPayPassKernel(PayPassTransData), which also reads mEmvTransParams for its switches.
     */
    public void startNfcKernel( Hashtable<String, Object> ntransParams){
        PayPassTransData transData=new PayPassTransData();
        //cashback
        if(ntransParams.containsKey("cashbackAmount")) {

            // The string amount wins over the Ex form; with neither key, null goes to the string
            // setter.
            transData.setlAountBack((String) ntransParams.get("cashbackAmount"));
        }else if(ntransParams.containsKey("cashbackAmountEx")) {
            // The Ex form is parsed as a long and defaults to 0 when empty; a non-numeric value
            // throws.
            String cashAmt=(String) ntransParams.get("cashbackAmountEx");
            if(!TextUtils.isEmpty(cashAmt))
                transData.setLongAountBack(Long.parseLong(cashAmt));
            else
                transData.setLongAountBack(0L);
        }else {
            transData.setlAountBack(null);
        }

        //transaction type
        if(ntransParams.containsKey("transactionType")) {
            String transty=(String) ntransParams.get("transactionType");
            // Only the first two characters are read, as hex: "20" gives 0x20, and a shorter
            // string throws.
            transData.setbTranstype((byte) Integer.parseInt(transty.substring(0, 2),16));
        } else {
            transData.setbTranstype(0x00);
        }
        //Currency Code
        if(ntransParams.containsKey("currencyCode")) {
            // A three-character currency is prefixed with '0' and packed into two bytes, so "123"
            // becomes "0123", bytes 01 23, then an int through Funs.BytesToInt. Fewer than three
            // characters throw.
            byte[] TransCurrCode = new byte[2];
            String strCur=(String) ntransParams.get("currencyCode");
            byte[] srtbyte = strCur.getBytes();
            byte[] tmpCode = new byte[6];
            tmpCode[0] = 0x30;
            for (int i = 0; i < 3; i++) {
                tmpCode[i + 1] = srtbyte[i];
            }
            Funs.AscToBcd(TransCurrCode, tmpCode, 4);
            transData.setTransCurrCode(Funs.BytesToInt(TransCurrCode));
        }
        //Amount, Authorised (Numeric)
        if(ntransParams.containsKey("amount")) {
            // Same precedence as for the cashback amount: the string key first, then amountEx as a
            // long.
            transData.setlAmount((String) ntransParams.get("amount"));
        }else if(ntransParams.containsKey("amountEx")) {
            String Amt=(String) ntransParams.get("amountEx");
            if(!TextUtils.isEmpty(Amt))
                transData.setLongAmount(Long.parseLong(Amt));
            else
                transData.setLongAmount(0L);
        }else {
            transData.setlAmount(null);
        }
        //Support DRL
        if(ntransParams.containsKey("supportDRL"))
        {
            // supportDRL must be a Boolean; only true changes the default.
            if((boolean)ntransParams.get("supportDRL"))
                transData.setbSupportDRL(1);
        }
        if(ntransParams.containsKey("checkCardTimeout")) {
            // checkCardTimeout must be a decimal string.
            transData.setiCheckCardTimeouts(Integer.valueOf((String) ntransParams.get("checkCardTimeout")));
        }
        // Ends in the single-argument form, which applies the switches and check-card mode from
        // mEmvTransParams.
        processPayPassKernel(transData);
    }

    /**
     * Always asks PayPassApiJni, whatever the current interface.
     */
    public int getCardType() {
        return PayPassApiJni.GetCardType();
    }

    /**
     * 获取非接触api库版本
     *
     * @param KernelID 内核ID
     * @return String type paypass kernel lib version
     */
    public String getNFCLibVers(byte KernelID) {
        // Asks PayPassApiJni for the kernel's version with a device index taken from Build.MODEL:
        // names containing i9100 use 0, I9000S in any case 1, i2000 2, and an empty model 0. Any
        // other model makes no call, so len stays 0 and an empty string is returned.
        int len = 0;
        byte[] bvers = new byte[100];
        String model = "i9100";
        if (!TextUtils.isEmpty(Build.MODEL)) {
            model = Build.MODEL;
            if (model.contains("i9100")) {
                len = PayPassApiJni.GetKernelVersion(KernelID, 0, bvers);
            } else if (model.toUpperCase().contains("I9000S")) {
                len = PayPassApiJni.GetKernelVersion(KernelID, 1, bvers);
            } else if (model.contains("i2000")) {
                len = PayPassApiJni.GetKernelVersion(KernelID, 2, bvers);
            }
        } else {
            len = PayPassApiJni.GetKernelVersion(KernelID, 0, bvers);
        }
        // The text uses len bytes of the 100-byte buffer.
        String buff = new String(bvers, 0, len);
        LOG.d("nfclog", "version:" + buff);
        return buff;
    }


    /**
     * 非接交易，退回卡数据
     *
     * @return int 0表示成功，负数表示无数据
     */
    private int returnNfcCardData() {
        // Collects the listed tags from the active contactless kernel and sends them to the
        // listener as compact hex TLV in EMVDATA, with KSN and TRACKDATA, returning 0, or -1 when
        // nothing was found.
        byte[] bsTags = new byte[]{(byte) 0x9F, (byte) 0x02, (byte) 0x9F, (byte) 0x03, (byte) 0x9F, (byte) 0x26, (byte) 0x5F, (byte) 0x24, (byte) 0x82, (byte) 0x50, (byte) 0x5F, (byte) 0x34, (byte) 0x9F, (byte) 0x36, (byte) 0x9F, (byte) 0x07, (byte) 0x9F, (byte) 0x09, (byte) 0x9F, (byte) 0x27,
                (byte) 0x9F, (byte) 0x34, (byte) 0x84, (byte) 0x9F, (byte) 0x10, (byte) 0x9F, (byte) 0x33, (byte) 0x9F, (byte) 0x1A, (byte) 0x9F, (byte) 0x35, (byte) 0x95, (byte) 0x9F, (byte) 0x53, (byte) 0x5F, (byte) 0x2A, (byte) 0x9A, (byte) 0x9C, (byte) 0x9F, (byte) 0x37, (byte) 0x9F, (byte) 0x41,
                (byte) 0x9F, (byte) 0x63, (byte) 0x98, (byte) 0x4F, (byte) 0x5F, (byte) 0x20, (byte) 0x9F, (byte) 0x1D, (byte) 0x9F, (byte) 0x6E, (byte) 0x9F, (byte) 0x24, (byte) 0xDF, (byte) 0x7C, (byte) 0x9F, (byte) 0x06, (byte) 0x9F, (byte) 0x11, (byte) 0x9F, (byte) 0x12, (byte) 0x9F, (byte) 0x19,
                (byte) 0x9F, (byte) 0x4C, (byte) 0x9F, (byte) 0x70, (byte) 0xDF, (byte) 0x70, (byte) 0xDF, (byte) 0x71, (byte) 0xDF, (byte) 0x74};
        LOG.i("emvlog", "getNfcCardData----");
        int len = 0;
        int iTagsLen = 0;
        byte[] bsTlvs = new byte[1024];
        byte[] tmptag = new byte[10];
        byte[] tmptag2 = new byte[10];
        byte[] tmplen = new byte[10];
        byte[] tlvDataBcd = new byte[256];
        byte[] tlvDataAsc = new byte[512];
        int[] iTags = new int[bsTags.length];
        // Same tag split as in readKernelData.
        iTagsLen = byteToInt(bsTags, iTags);

        int iBufferLen = 0;
        for (int i = 0; i < iTagsLen; i++) {
            byte[] bVal = new byte[256];
            // Unlike readKernelData, only interfaces 1 and 2 are read; on any other interface len
            // stays 0 and no tag is written.
            if (EmvApi.g_CardInterfaceType == 1) {
                len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
            } else if (EmvApi.g_CardInterfaceType == 2) {
                len = MirApiJni.NativeGetTagValue(iTags[i], bVal);
            }
            if (len > 0 && len < 256) {
                // Each tag keeps its own width, two or four digits, followed by the length as two
                // hex digits and the value: 0x9F02 with 6 bytes gives "9F0206" and 12 value
                // digits.
                if (iTags[i] > 255) {
                    tmptag[0] = (byte) ((iTags[i] >> 8) & 0xFF);
                    tmptag[1] = (byte) ((iTags[i] >> 0) & 0xFF);
                    Funs.BcdToAsc(tmptag2, tmptag, 4);
                    System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 4);
                    iBufferLen += 4;
                } else {
                    tmptag[0] = (byte) (iTags[i] & 0xFF);
                    Funs.BcdToAsc(tmptag2, tmptag, 2);
                    System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
                    iBufferLen += 2;
                }
                tmplen[0] = (byte) (len & 0xFF);
                Funs.BcdToAsc(tmptag2, tmplen, 2);
                System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
                iBufferLen += 2;
                System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xFF);
                Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xFF) * 2);
                System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xFF) * 2);
                iBufferLen += (len & 0xFF) * 2;
            }
        }
        // Get IFD SN
        byte[] bVal = new byte[256];
        // The serial number comes from UROPElibJni.CCgetIFD, not from a kernel, and is written as
        // 9F1E, a length byte and the value.
        len = UROPElibJni.CCgetIFD(bVal);
        if (len > 0 && len < 256) {
            tmptag[0] = (byte) 0x9F;
            tmptag[1] = (byte) 0x1E;
            // Tag and length share tmptag so one conversion yields six digits; an 8-byte number
            // gives "9F1E08".
            tmptag[2] = (byte) len;
            Funs.BcdToAsc(tmptag2, tmptag, 6);
            System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 6);
            iBufferLen += 6;
            System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xFF);
            Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xFF) * 2);
            System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xFF) * 2);
            iBufferLen += (len & 0xFF) * 2;
        }
        // Returns -1 with nothing sent when neither a tag nor the serial number was found.
        if (iBufferLen == 0)
            return -1;
        ////////////////////////////////////
        byte[] track = new byte[200];
        int[] tracklen = new int[2];
        byte[] ksn = new byte[20];
        // Only PayPassApiJni supplies track and KSN; on interface 2 TRACKDATA is empty.
        if (EmvApi.g_CardInterfaceType == 1)
            PayPassApiJni.NativeGetEncryptEmvTrack(track, tracklen, ksn);
        else if (EmvApi.g_CardInterfaceType == 2)
            tracklen[0] = 0;
        // The text holds only the characters written, so EMVDATA has no trailing buffer bytes.
        String strdata = new String(bsTlvs).substring(0, iBufferLen);
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("EMVDATA", strdata);
        data.put("KSN", Funs.bytes2HexString(ksn, 10));
        data.put("TRACKDATA", Funs.bytes2HexString(track, tracklen[0]));
        LOG.i("emvlog", "onReturnNfcCardData");
        onReturnNfcCardData(data);
        return 0;
    }

    /**
     * 获取JIO格式的卡数据，磁道数据用PEK加密
     *
     * @return EMVDATA、KSN、TRACKDATA，失败时为空表
     */
    public Hashtable<String, String> getField55ForJIO(int KeySetNum) {
        // Returns EMVDATA, KSN and TRACKDATA in the "TAG=VALUE, " text of readKernelDataFormat1,
        // with the track encrypted by the PIN pad under KeySetNum. During qPBOC the request goes
        // to EmvApi instead, and any failure returns the empty table.
        byte[] bsTags = new byte[]{(byte) 0x9F, (byte) 0x02, (byte) 0x9F, (byte) 0x03, (byte) 0x9F, (byte) 0x26, (byte) 0x5F, (byte) 0x24, (byte) 0x82, (byte) 0x50, (byte) 0x5F, (byte) 0x34, (byte) 0x9F, (byte) 0x36, (byte) 0x9F, (byte) 0x07, (byte) 0x9F, (byte) 0x09, (byte) 0x9F, (byte) 0x27,
                (byte) 0x9F, (byte) 0x34, (byte) 0x84, (byte) 0x9F, (byte) 0x10, (byte) 0x9F, (byte) 0x33, (byte) 0x9F, (byte) 0x1A, (byte) 0x9F, (byte) 0x35, (byte) 0x95, (byte) 0x9F, (byte) 0x53, (byte) 0x5F, (byte) 0x2A, (byte) 0x9A, (byte) 0x9C, (byte) 0x9F, (byte) 0x37, (byte) 0x9F, (byte) 0x41,
                (byte) 0x9F, (byte) 0x63, (byte) 0x98, (byte) 0x4F, (byte) 0x5F, (byte) 0x20, (byte) 0x9F, (byte) 0x1D, (byte) 0x9F, (byte) 0x6E, (byte) 0x9F, (byte) 0x24, (byte) 0xDF, (byte) 0x7C, (byte) 0x9F, (byte) 0x06, (byte) 0x9F, (byte) 0x11, (byte) 0x9F, (byte) 0x12, (byte) 0x9F, (byte) 0x19,
                (byte) 0x9F, (byte) 0x4C, (byte) 0x9F, (byte) 0x70, (byte) 0xDF, (byte) 0x70, (byte) 0xDF, (byte) 0x71, (byte) 0xDF, (byte) 0x74};
        LOG.i("nfclog", "getField55ForJIO----isQpboc:" + EmvApi.isQpboc);
        int len = 0;
        int iTagsLen = 0;
        byte[] bsTlvs = new byte[1024];
        byte[] tmptag = new byte[10];
        byte[] tmptag2 = new byte[10];
        byte[] tlvDataBcd = new byte[256];
        byte[] tlvDataAsc = new byte[512];
        byte[] track = new byte[200];
        int[] tracklen = new int[2];
        byte[] entrack = new byte[200];
        int[] entracklen = new int[2];
        byte[] ksn = new byte[20];
        int[] ksnlen = new int[2];

        Hashtable<String, String> data = new Hashtable<String, String>();

        // During qPBOC the contactless kernels are not read at all.
        if (EmvApi.isQpboc) {
            return mEmvApi.getField55ForJIO(KeySetNum);
        }

        int[] iTags = new int[bsTags.length];
        iTagsLen = byteToInt(bsTags, iTags);

        int iBufferLen = 0;
        for (int i = 0; i < iTagsLen; i++) {
            byte[] bVal = new byte[256];
            if (EmvApi.g_CardInterfaceType == 1)
                len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
            else if (EmvApi.g_CardInterfaceType == 2)
                len = MirApiJni.NativeGetTagValue(iTags[i], bVal);
            if (len > 0 && len < 256) {
                // Tags are shown as four digits, with a zero high byte for one-byte tags, as in
                // readKernelDataFormat1.
                if (iTags[i] > 255) {
                    tmptag[0] = (byte) ((iTags[i] >> 8) & 0xFF);
                    tmptag[1] = (byte) ((iTags[i] >> 0) & 0xFF);
                } else {
                    tmptag[0] = 0;
                    tmptag[1] = (byte) (iTags[i] & 0xFF);
                }
                Funs.BcdToAsc(tmptag2, tmptag, 4);
                System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 4);
                iBufferLen += 4;

                bsTlvs[iBufferLen] = (byte) '=';
                iBufferLen += 1;

                System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xFF);
                // Tags 0x50 and 0x5F20 are copied as raw text; all other values become hex digits.
                if (iTags[i] == 0x50 || iTags[i] == 0x5F20) {
                    System.arraycopy(tlvDataBcd, 0, bsTlvs, iBufferLen, len & 0xFF);
                    iBufferLen += len & 0xFF;
                } else {
                    Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xFF) * 2);
                    System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xFF) * 2);
                    iBufferLen += (len & 0xFF) * 2;
                }
                bsTlvs[iBufferLen] = (byte) ',';
                iBufferLen += 1;
                bsTlvs[iBufferLen] = (byte) ' ';
                iBufferLen += 1;
            }
        }
        // Get IFD SN
        byte[] bVal = new byte[256];
        // The serial number is appended as raw text under 9F1E.
        len = UROPElibJni.CCgetIFD(bVal);
        if (len > 0 && len < 256) {
            tmptag[0] = (byte) 0x9F;
            tmptag[1] = (byte) 0x1E;
            Funs.BcdToAsc(tmptag2, tmptag, 4);
            System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 4);
            iBufferLen += 4;
            bsTlvs[iBufferLen] = (byte) '=';
            iBufferLen += 1;
            System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xFF);
            System.arraycopy(tlvDataBcd, 0, bsTlvs, iBufferLen, len & 0xFF);
            iBufferLen += len & 0xFF;
            bsTlvs[iBufferLen] = (byte) ',';
            iBufferLen += 1;
            bsTlvs[iBufferLen] = (byte) ' ';
            iBufferLen += 1;
        }
        // Nothing found returns the empty table before any track is fetched.
        if (iBufferLen == 0)
            return data;
        ////////////////////////////////////
        if (EmvApi.g_CardInterfaceType == 1) {
            // On the PayPassApiJni interface a non-zero result from GetFormatEmvTrack returns the
            // empty table; on the Mir interface the track length is 0.
            int ret = PayPassApiJni.GetFormatEmvTrack(track, tracklen);
            LOG.d("nfclog", "GetFormatEmvTrack ret:" + ret);
            if (ret != 0)
                return data;
            LOG.d("nfclog", "GetFormatEmvTrack len:" + tracklen[0]);
        }
        else if (EmvApi.g_CardInterfaceType == 2)
         tracklen[0] = 0;
        String strdata = new String(bsTlvs).substring(0, iBufferLen);
        LOG.d("nfclog", "EMVDATA:" + strdata);
        // The track is encrypted by PinPadProviderImpl.encryptWithPEK with the given key set. Only
        // a result of 0 fills the table, with KSN as 10 bytes of hex and the encrypted track, both
        // also appended to EMVDATA as 00C0 and 00C2.
        int ret = PinPadProviderImpl.getInstance().encryptWithPEK(3, KeySetNum, track, tracklen[0], entrack, entracklen, ksn, ksnlen);
        LOG.i("nfclog", "encryptWithPEK ret:" + ret);
        if (ret == 0) {
            strdata += "00C0=";
            strdata += Funs.bytes2HexString(ksn, 10);
            strdata += ", 00C2=";
            strdata += Funs.bytes2HexString(entrack, entracklen[0]);
            LOG.d("nfclog", "KSN:" + Funs.bytes2HexString(ksn, 10));
            LOG.d("nfclog", "TRACKDATA:" + Funs.bytes2HexString(entrack, entracklen[0]));
            // EMVDATA and TRACKDATA are upper-cased before they are stored.
            data.put("EMVDATA", strdata.toUpperCase());
            data.put("KSN", Funs.bytes2HexString(ksn, 10));
            data.put("TRACKDATA", Funs.bytes2HexString(entrack, entracklen[0]).toUpperCase());
            return data;
        }
        return data;
    }

    /**
     * 联机交易卡数据
     *
     * @return
     */
    private int returnOnlineCardData(EmvListener listener) {
        // Builds the same compact hex TLV as returnNfcCardData from a shorter tag list, reading
        // PayPassApiJni whatever the interface, and returns 0, or -1 when nothing was found.
        byte[] bsTags = new byte[]{(byte) 0x9F, (byte) 0x02, (byte) 0x9F, (byte) 0x03, (byte) 0x9F, (byte) 0x26, (byte) 0x5F, (byte) 0x24, (byte) 0x82, (byte) 0x50, (byte) 0x5F, (byte) 0x34, (byte) 0x9F, (byte) 0x36, (byte) 0x9F, (byte) 0x07, (byte) 0x9F, (byte) 0x09, (byte) 0x9F, (byte) 0x27,
                (byte) 0x9F, (byte) 0x34, (byte) 0x84, (byte) 0x9F, (byte) 0x10, (byte) 0x9F, (byte) 0x33, (byte) 0x9F, (byte) 0x1A, (byte) 0x9F, (byte) 0x35, (byte) 0x95, (byte) 0x9F, (byte) 0x53, (byte) 0x5F, (byte) 0x2A, (byte) 0x9A, (byte) 0x9C, (byte) 0x9F, (byte) 0x37, (byte) 0x9F, (byte) 0x41,
                (byte) 0x9F, (byte) 0x63, (byte) 0x98, (byte) 0x4F, (byte) 0x5F, (byte) 0x20, (byte) 0x9F, (byte) 0x1D, (byte) 0x9F, (byte) 0x6E, (byte) 0x9F, (byte) 0x24, (byte) 0xDF, (byte) 0x7C, (byte) 0x9F, (byte) 0x06};
        LOG.i("emvlog", "returnOnlineCardData----");
        int len = 0;
        int iTagsLen = 0;
        byte[] bsTlvs = new byte[1024];
        byte[] tmptag = new byte[10];
        byte[] tmptag2 = new byte[10];
        byte[] tmplen = new byte[10];
        byte[] tlvDataBcd = new byte[256];
        byte[] tlvDataAsc = new byte[512];
        int[] iTags = new int[bsTags.length];
        iTagsLen = byteToInt(bsTags, iTags);

        int iBufferLen = 0;
        for (int i = 0; i < iTagsLen; i++) {
            byte[] bVal = new byte[256];
            // No interface test here: every tag is read from PayPassApiJni.
            len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
            if (len > 0 && len < 256) {
                if (iTags[i] > 255) {
                    tmptag[0] = (byte) ((iTags[i] >> 8) & 0xFF);
                    tmptag[1] = (byte) ((iTags[i] >> 0) & 0xFF);
                    Funs.BcdToAsc(tmptag2, tmptag, 4);
                    System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 4);
                    iBufferLen += 4;
                } else {
                    tmptag[0] = (byte) (iTags[i] & 0xFF);
                    Funs.BcdToAsc(tmptag2, tmptag, 2);
                    System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
                    iBufferLen += 2;
                }
                tmplen[0] = (byte) (len & 0xFF);
                Funs.BcdToAsc(tmptag2, tmplen, 2);
                System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
                iBufferLen += 2;
                System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xFF);
                Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xFF) * 2);
                System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xFF) * 2);
                iBufferLen += (len & 0xFF) * 2;
            }
        }
        // Get IFD SN
        byte[] bVal = new byte[40];
        len = UROPElibJni.CCgetIFD(bVal);
        if (len > 0 && len < 256) {
            tmptag[0] = (byte) 0x9F;
            tmptag[1] = (byte) 0x1E;
            tmptag[2] = (byte) len;
            Funs.BcdToAsc(tmptag2, tmptag, 6);
            System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 6);
            iBufferLen += 6;
            System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xFF);
            Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xFF) * 2);
            System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xFF) * 2);
            iBufferLen += (len & 0xFF) * 2;
        }
        if (iBufferLen == 0)
            return -1;
        ////////////////////////////////////
        byte[] track = new byte[200];
        int[] tracklen = new int[2];
        byte[] ksn = new byte[20];
        PayPassApiJni.NativeGetEncryptEmvTrack(track, tracklen, ksn);
        String strdata = new String(bsTlvs).substring(0, iBufferLen);
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("EMVDATA", strdata);
        data.put("KSN", Funs.bytes2HexString(ksn, 10));
        data.put("TRACKDATA", Funs.bytes2HexString(track, tracklen[0]));
        LOG.i("emvlog", "onNFCrequestOnline");
        return 0;
    }

    /**
     * UPI在线交易，退回数据
     *
     * @return
     */
    private int returnUPINfcCardData(String QpbocType) {
        // Builds the card data of a qPBOC transaction from UROPElibJni: EMVDATA from
        // GetF55ForOnlineTx, TRACKDATA from tag 0x57 and QPBOCTYPE from the argument. The data
        // goes to the listener, and for any type other than "online pin" a card-removal tip
        // follows.
        String strdata = "";
        byte[] track = new byte[200];
        int[] tracklen = new int[2];
        byte[] ICdatas = new byte[0x208];
        int[] IClen = new int[2];
        byte[] ksn = new byte[20];

        // A non-zero result leaves EMVDATA empty.
        int ret = UROPElibJni.GetF55ForOnlineTx(ICdatas, IClen);
        if (ret == 0) {
            strdata = Funs.bytes2HexString(ICdatas, IClen[0]);
        }

        // GetTlv returns the value length; zero or a negative result gives an empty TRACKDATA.
        ret = UROPElibJni.GetTlv(0x57, track);
        if (ret > 0)
            tracklen[0] = ret;
        else
            tracklen[0] = 0;

        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("EMVDATA", strdata);
        data.put("KSN", Funs.bytes2HexString(ksn, 10));
        data.put("TRACKDATA", Funs.bytes2HexString(track, tracklen[0]));
        data.put("QPBOCTYPE", QpbocType);
        onReturnNfcCardData(data);
        // Tip 0 maps to PLS_REMOVE_CARD in requestTipsConfirm, which also needs mEmvTransParams to
        // be set.
        if (!QpbocType.equals("online pin"))
            requestTipsConfirm(0, "PLS_REMOVE_CARD");
        return 0;
    }

    /**
     * 请求联机
     */
    @Override
    public void onRequestOnline() {
        // Card data goes out before the online request, so the listener has it when asked to go
        // online; in qPBOC the data comes from UROPElibJni instead of a contactless kernel.
        LOG.d("emvlog", "onRequestOnline isQpboc=" + EmvApi.isQpboc);
        if (!EmvApi.isQpboc)
            returnNfcCardData();
        else
            returnUPINfcCardData("online pin");
        // The online request is sent only when a listener is set, while the data path above calls
        // onReturnNfcCardData, which checks for one as well.
        if (mPayPassListener != null)
            mPayPassListener.onNFCrequestOnline();
    }

    /**
     * Returns one tag's value as hex, or null. 0x9F1E always comes from UROPElibJni.CCgetIFD;
     * other tags come from UROPElibJni during qPBOC, else from MirApiJni on interface 2 and from
     * PayPassApiJni otherwise.
     */
    public String GetEmvCLTagValue(int tag) {
        // 9F1E 从IFD序列号读取
        if (tag == 0x9F1E) {
            byte[] bVal = new byte[256];
            int len = UROPElibJni.CCgetIFD(bVal);
            if (len > 0 && len < 256)
                return Funs.bytes2HexString(bVal, len);
            return null;
        }
        if (EmvApi.isQpboc) {
            byte[] bVal = new byte[256];
            int len = UROPElibJni.GetTlv(tag, bVal);
            // In qPBOC only -1 means missing; any other length is converted.
            if (len == -1)
                return null;
            return Funs.bytes2HexString(bVal, len);
        } else {
            byte[] bVal = new byte[256];
            int len;
            if(EmvApi.g_CardInterfaceType==2)
                len = MirApiJni.NativeGetTagValue(tag, bVal);
            else
                len = PayPassApiJni.NativeGetTagValue(tag, bVal);
            // Contactless values are returned only when 1 to 255 bytes long.
            if (len > 0 && len < 256)
                return Funs.bytes2HexString(bVal, len);
        }
        return null;
    }

    /**
     * Maps a kernel status to a ContantPara result, with status 10 and any unknown status giving
     * DECLINE_OFFLINE. An offline approval outside qPBOC sends the card data first, so the
     * listener has it before the result.
     */
    @Override
    public void onTransResult(byte status) {
        ContantPara.NfcTransResult result = ContantPara.NfcTransResult.DECLINE_OFFLINE;
        switch (status) {
            case 1:
                result = ContantPara.NfcTransResult.ONLINE_APPROVAL;
                break;
            case 2:
                result = ContantPara.NfcTransResult.DECLINE_ONLINE;
                break;
            case 3:
                result = ContantPara.NfcTransResult.TERMINATE;
                break;
            case 4:
                result = ContantPara.NfcTransResult.OFFLINE_APPROVAL;
                break;
            case 5:
                result = ContantPara.NfcTransResult.OTHER_INTERFACES;
                break;
            case 6:
                result = ContantPara.NfcTransResult.RETRY;
                break;
            case 7:
                result = ContantPara.NfcTransResult.CARD_REMOVED;
                break;
            case 8:
                result = ContantPara.NfcTransResult.ISSUER_SCRIPT_UPDATE_SUCCESSFUL;
                break;
            case 9:
                result = ContantPara.NfcTransResult.ISSUER_SCRIPT_UPDATE_FAILED;
                break;
            case 10:
                result = ContantPara.NfcTransResult.DECLINE_OFFLINE;
                break;
            default:
                break;
        }
        // Only OFFLINE_APPROVAL triggers the data collection here; online outcomes get their data
        // through onRequestOnline.
        if (result == ContantPara.NfcTransResult.OFFLINE_APPROVAL && !EmvApi.isQpboc)
            returnNfcCardData();
        if (mPayPassListener != null) {
            LOG.d("emvlog", "onTransResult result=" + result);
            mPayPassListener.onNFCTransResult(result);
        }

    }

    /**
     * Maps a kernel error id to a ContantPara error. Ids 9 and 10 start another kernel instead of
     * reporting, id 6 becomes a fallback or a terminated transaction, and every other id is
     * forwarded when a listener is set.
     */
    @Override
    public void onErrorInfor(int id, String message) {
        ContantPara.NfcErrMessageID errMessageId=ContantPara.NfcErrMessageID.UNKNOW;
        switch(id){
            case 0:
                errMessageId = ContantPara.NfcErrMessageID.ERR_LOAD_CALLBACK;
                break;
            case 1:
                errMessageId = ContantPara.NfcErrMessageID.ICS_PARAM_NOT_FIND;
                break;
            case 2:
                errMessageId = ContantPara.NfcErrMessageID.KERNEL_ERR;
                break;
            case 3:
                errMessageId = ContantPara.NfcErrMessageID.ERR_PIN_LENTH;
                break;
            case 4:
                errMessageId = ContantPara.NfcErrMessageID.ERR_MULT_CARD;
                break;
            case 5:
                errMessageId = ContantPara.NfcErrMessageID.ERR_CHECK_CARD;
                break;
            case 6:
                errMessageId = ContantPara.NfcErrMessageID.AID_PARAM_NOT_FIND;
                break;
            case 7:
                errMessageId = ContantPara.NfcErrMessageID.CAPK_PARAM_NOT_FIND;
                break;
            case 8:
                errMessageId = ContantPara.NfcErrMessageID.GET_KERNEL_DATA_FAILED;
                break;
            case 9:
                errMessageId = ContantPara.NfcErrMessageID.QPBOC_APPLICATION;
                break;
            default:
                errMessageId = ContantPara.NfcErrMessageID.UNKNOW;
                break;
        }

        // The card belongs to qPBOC. EmvApi takes over on a new thread with the amounts, type and
        // currency of the transaction already started, and message is handed on unchanged.
        // mTransParam must be set before the kernel runs, or this path has nothing to read.
        if(id==9){
            // start qpboc
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The thread rebuilds a parameter table from mTransParam, in the key names
                    // that startNfcKernel reads.
                    Hashtable<String, Object> data = new Hashtable<String, Object>();
                    LOG.d("emvlog", "currencyCode = " + Funs.IntToASC(mTransParam.getTransCurrCode()));
                    // substring(1) drops the first character of Funs.IntToASC's text, undoing the
                    // leading '0' that startNfcKernel adds to the currency.
                    data.put("currencyCode", Funs.IntToASC(mTransParam.getTransCurrCode()).substring(1));
                    data.put("amount", Funs.LongAmtToStrAmt(mTransParam.getlAmount()));
                    data.put("cashbackAmount", Funs.LongAmtToStrAmt(mTransParam.getlAountBack()));
                    // The type becomes two upper-case hex digits, so 0x20 is "20".
                    data.put("transactionType", String.format("%02X", mTransParam.getbTranstype() & 0xFF));
                    data.put("supportQPBOC", true);
                    // message is passed to EmvApi.startQpboc unchanged, together with the rebuilt
                    // table.
                    mEmvApi.startQpboc(message,data);
                }
            }).start();
            return;
        }
        else if(id==10) {
            //start mir
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Id 10 moves to the Mir kernel on a new thread: this object registers for Mir
                    // callbacks, the kernel is initialised and interface 2 is set, so later calls
                    // reach MirApiJni.
                    MirApiJni.setPayPassListener(PayPassApi.this);
                    EmvApi.isQpboc=false;
                    iRet = MirApiJni.NativeInitialKernel();
                    LOG.d("emvlog", "MirApiJni.NativeInitialKernel() ret="+iRet);
                    // A failed initialisation ends the thread without any listener event.
                    if (iRet < 0)
                        return;
                    LOG.d("emvlog", "NativeProcessMirKernel start");
                    EmvApi.g_CardInterfaceType=2;
                    // message is hex text, sent as bytes with half its character count before the
                    // kernel starts with the stored transaction data.
                    MirApiJni.NativeSetMirPPSE(Funs.StrToHexByte(message),message.length()/2);
                    MirApiJni.NativeProcessMirKernel(mTransParam.getbTranstype(),
                            mTransParam.getTransCurrCode(), mTransParam.getlAmount(),
                            mTransParam.getlAountBack(), mTransParam.getbForceInputPin(),
                            mTransParam.getBalanceBeforeGac(), mTransParam.getBalanceAferGac(),
                            mTransParam.getTransCategoryCode(), mTransParam.getTransCurrExp());
                }
            }).start();
            return;
        }else if(id==6){
            // Id 6 sets entry mode 80 with FallbackType NOT_SUPPORT_AID. With fallback on the
            // listener gets NEED_FALLBACK; otherwise it gets the error, then after a 500 ms pause
            // TERMINATE.
            G_POSEntryMode = "80";
            Hashtable<String, String> hashtable = new Hashtable<String, String>();
            hashtable.put("POSEntryMode", G_POSEntryMode);
            hashtable.put("FallbackType","NOT_SUPPORT_AID");
            // G_FallbackSwitch holds the value from the last requestTipsConfirm call, and this
            // branch calls the listener without a null check.
            if(G_FallbackSwitch==1)
                mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.NEED_FALLBACK,hashtable);
            else {
                if (mPayPassListener != null) {
                    mPayPassListener.onNFCErrorInfor(errMessageId, message);
                }
                // The pause separates the error from the TERMINATE result.
                Funs.SleepMS(500);
                if (mPayPassListener != null)
                    mPayPassListener.onNFCTransResult(ContantPara.NfcTransResult.TERMINATE);
            }
            return;
        }else {
            // Every other id, including ones without a mapping, reaches the listener as its
            // ContantPara error or UNKNOW together with the kernel's message.
            if (mPayPassListener != null)
                mPayPassListener.onNFCErrorInfor(errMessageId, message);
        }
    }
    /**
     * Forwards the kernel's PIN request unchanged; importPin is the method here that hands a PIN
     * back to the kernel of the current interface.
     */
    @Override
    public void requestImportPin(int type, int lasttimeFlag, String amt) {
        LOG.i("emvlog", "requestImportPin");
        if (mPayPassListener != null)
            mPayPassListener.onNFCrequestImportPin(type, lasttimeFlag, amt);
    }

    /**
     * Fixed version text that each constructor logs.
     */
    public String getEMVjarVers() {
        return "NFC-L2-jar V2.4";
    }
}
