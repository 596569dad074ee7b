/*
 * Stand-in for the native contactless kernels (all schemes but Mir) behind com.selderix.paypassApi.PayPassApiJni. It keeps the AIDs, CAPKs and
 * terminal parameters it is given and answers the list, detail, tag and version queries from them.
 * Its transaction decisions come from the run, which calls PayPassApiJni's callBack* methods as the
 * native kernel would. Its DUKPT natives use the secure element's DUKPT slots (SEManager). Public
 * members a run uses:
 *   kernel        what the kernel holds (KernelStore: aids, capks, params, tags, version), and what it
 *                 was handed (started, pin, onlineResp, aborted)
 *   track, ksn    the encrypted track and the KSN NativeGetEncryptEmvTrack answers (null: none)
 *   cardType, mstripFlag  the tapped card's type (GetCardType) and mag-stripe flag (NativeGetMstripFlag)
 *   switches      the last value given to EnableBeeper, IsI9100Mode and EnableRefundCVMForVisa, by name
 *   logOutEnable  the last NativeLogOutEnable value
 *   reset()       forgets all of it
 */
package com.selderix.shadows;

import android.device.SEManager;

import com.selderix.paypassApi.PayPassApiJni;
import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(PayPassApiJni.class)
public class ShadowPayPassApiJni {
    public static final KernelStore kernel = new KernelStore();
    public static int logOutEnable;
    public static byte[] track;
    public static byte[] ksn;
    public static int cardType;
    public static int mstripFlag;
    public static final Map<String, Integer> switches = new ConcurrentHashMap<>();

    public static void reset() {
        kernel.clear();
        track = null;
        ksn = null;
        cardType = 0;
        mstripFlag = 0;
        switches.clear();
        logOutEnable = 0;
    }

    @Implementation
    protected static void NativeLogOutEnable(int enable) {
        logOutEnable = enable;
    }

    @Implementation
    protected static int NativeUpdateAID(byte[] aid, int len) {
        return kernel.addAid(aid, len);
    }

    @Implementation
    protected static int NativeAIDClear() {
        kernel.aids.clear();
        return 0;
    }

    @Implementation
    protected static int NativeUpdateCAPK(byte[] capk, int size) {
        return kernel.addCapk(capk, size, 0xDF33);
    }

    @Implementation
    protected static int NativeCAPKClear() {
        kernel.capks.clear();
        return 0;
    }

    @Implementation
    protected static int NativeSetTermPara(byte[] tlv, int tlvLen) {
        return kernel.setParams(tlv, tlvLen);
    }

    @Implementation
    protected static int NativeGetTagValue(int tag, byte[] out) {
        return kernel.value(tag, out);
    }

    @Implementation
    protected static int getAIDList(byte[] out) {
        return KernelStore.list(kernel.aids.keySet(), out);
    }

    @Implementation
    protected static int getCAPKList(byte[] out) {
        return KernelStore.list(kernel.capks.keySet(), out);
    }

    @Implementation
    protected static ArrayList<ContactlessAidData> getAIDDetail() {
        return kernel.clAidDetail();
    }

    @Implementation
    protected static ArrayList<CAPK> getCAPKDetail() {
        return kernel.capkDetail(0xDF33, 0xDF35, 0xDF34);
    }

    @Implementation
    protected static int GetKernelVersion(int kernelID, int model, byte[] version) {
        return KernelStore.text(kernel.version, version);
    }

    @Implementation
    protected static void NativeProcessPayPassKernel(int a, int b, long c, long d, int e, int f, int g, int h, int i) {
        kernel.started = new long[]{a, b, c, d, e, f, g, h, i};
    }

    @Implementation
    protected static int EnableBeeper(int enabled) {
        switches.put("EnableBeeper", enabled);
        return 0;
    }

    @Implementation
    protected static int IsI9100Mode(int enabled) {
        switches.put("IsI9100Mode", enabled);
        return 0;
    }

    @Implementation
    protected static int EnableRefundCVMForVisa(int enabled) {
        switches.put("EnableRefundCVMForVisa", enabled);
        return 0;
    }

    @Implementation
    protected static void NativeAbortPayPass() {
        kernel.aborted = true;
    }

    @Implementation
    protected static int NativeImportPin(byte[] pin, int len) {
        return kernel.importPin(pin, len);
    }

    @Implementation
    protected static int NativeImportOnlineResp(int approved, byte[] rc, int rcLen, byte[] data, int dataLen) {
        return kernel.importOnlineResp(approved, rc, rcLen, data, dataLen);
    }

    @Implementation
    protected static int GetCardType() {
        return cardType;
    }

    @Implementation
    protected static int NativeGetMstripFlag() {
        return mstripFlag;
    }

    @Implementation
    protected static int NativeGetEncryptEmvTrack(byte[] out, int[] outLen, byte[] ksnOut) {
        if (track != null) {
            System.arraycopy(track, 0, out, 0, track.length);
            outLen[0] = track.length;
        }
        if (ksn != null) {
            System.arraycopy(ksn, 0, ksnOut, 0, ksn.length);
        }
        return 0;
    }

    /**
     * (slot, BDK, its length, KSN, its length, IPEK, its length): the secure element's DUKPT load
     * (SEManager.downloadKeyDukpt) into that slot.
     */
    @Implementation
    protected static int NativeDukptInitial(int slot, byte[] bdk, int bdkLen, byte[] initialKsn, int ksnLen, byte[] ipek, int ipekLen) {
        return new SEManager().downloadKeyDukpt(slot, bdk, bdkLen, initialKsn, ksnLen, ipek, ipekLen);
    }

    /**
     * (key type, slot, data, its length, KSN out, {length out}, data out): the secure element's DUKPT
     * data encryption in ECB (SEManager.DukptEncryptDataIV block mode 1) with that slot's next key.
     */
    @Implementation
    protected static int NativeDukptEcryptData(int keyType, int slot, byte[] in, int inLen, byte[] ksnOut, int[] outLen, byte[] out) {
        return new SEManager().DukptEncryptDataIV(keyType, slot, 1, null, 0, in, inLen, out, outLen, ksnOut, null);
    }
}
