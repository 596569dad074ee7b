/*
 * Stand-in for the native Mir contactless kernel behind com.selderix.mirApi.MirApiJni. It keeps the AIDs, CAPKs and
 * terminal parameters it is given and answers the list, detail and tag queries from them.
 * Its transaction decisions come from the run, which calls MirApiJni's callBack* methods as the
 * native kernel would. Public members a run uses:
 *   kernel        what the kernel holds (KernelStore: aids, capks, params, tags), and what it was
 *                 handed (started, pin, onlineResp, aborted)
 *   ppse          the PPSE (hex) last given by NativeSetMirPPSE
 *   logOutEnable  the last NativeLogOutEnable value
 *   reset()       forgets all of it
 */
package com.selderix.shadows;

import com.selderix.mirApi.MirApiJni;
import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;

@Implements(MirApiJni.class)
public class ShadowMirApiJni {
    public static final KernelStore kernel = new KernelStore();
    public static int logOutEnable;
    public static volatile String ppse;

    public static void reset() {
        kernel.clear();
        ppse = null;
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
        return kernel.addCapk(capk, size, 0x9F22);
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
        return kernel.capkDetail(0x9F22, 0xDF04, 0xDF02);
    }

    @Implementation
    protected static int NativeSetMirPPSE(byte[] p, int len) {
        ppse = KernelStore.hex(Arrays.copyOf(p, len));
        return 0;
    }

    @Implementation
    protected static void NativeProcessMirKernel(int a, int b, long c, long d, int e, int f, int g, int h, int i) {
        kernel.started = new long[]{a, b, c, d, e, f, g, h, i};
    }

    @Implementation
    protected static void NativeAbortMir() {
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
}
