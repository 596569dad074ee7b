/*
 * Stand-in for the native contact EMV kernel behind com.jniexport.UROPElibJni. It keeps the AIDs,
 * CAPKs, exception file, terminal settings and IFD serial number it is given and answers the list,
 * detail, tag and version queries from them. Public members a run uses:
 *   kernel        what the kernel holds (KernelStore: aids, capks, except, params, tags, version)
 *   ifd           the IFD serial number set by CCsetIFD (null until set)
 *   logOutEnable  the last LogOutEnable value
 *   reset()       forgets all of it
 */
package com.selderix.shadows;

import com.jniexport.UROPElibJni;
import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.EmvAidData;
import com.selderix.sdk.utils.BytesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@Implements(UROPElibJni.class)
public class ShadowUROPElibJni {
    public static final KernelStore kernel = new KernelStore();
    public static byte[] ifd;
    public static int logOutEnable;

    public static void reset() {
        kernel.clear();
        ifd = null;
        logOutEnable = 0;
    }

    @Implementation
    protected static int GetVers(byte[] vers) {
        return KernelStore.text(kernel.version, vers);
    }

    @Implementation
    protected static int GetEMVLibVers(int type, byte[] vers) {
        return KernelStore.text(kernel.version, vers);
    }

    @Implementation
    protected static void LogOutEnable(int enable) {
        logOutEnable = enable;
    }

    @Implementation
    protected static int ClearAID() {
        kernel.aids.clear();
        return 0;
    }

    @Implementation
    protected static int ClearCAPK() {
        kernel.capks.clear();
        return 0;
    }

    @Implementation
    protected static int updateAID(byte[] tlv, int len) {
        return kernel.addAid(tlv, len);
    }

    @Implementation
    protected static int updateCAPK(byte[] tlv, int len) {
        return kernel.addCapk(tlv, len, 0x9F22);
    }

    /**
     * Mode 3 clears the file; any other mode adds the record.
     */
    @Implementation
    protected static int updateExceptFile(int mode, byte[] data, int len) {
        if (mode == 3) {
            kernel.except.clear();
        } else {
            kernel.except.add(KernelStore.hex(Arrays.copyOf(data, len)));
        }
        return 0;
    }

    /**
     * The TLV comes as its hex text.
     */
    @Implementation
    protected static int EmvUpdateTerminalSetting(byte[] tlvText, int len) {
        byte[] tlv = BytesUtil.hexString2Bytes(new String(tlvText, 0, len));
        return kernel.setParams(tlv, tlv.length);
    }

    @Implementation
    protected static void CCsetIFD(byte[] value, int len) {
        ifd = Arrays.copyOf(value, len);
    }

    @Implementation
    protected static int CCgetIFD(byte[] out) {
        if (ifd == null) {
            return 0;
        }
        System.arraycopy(ifd, 0, out, 0, ifd.length);
        return ifd.length;
    }

    @Implementation
    protected static int GetTlv(int tag, byte[] out) {
        return kernel.value(tag, out);
    }

    @Implementation
    protected static int SetTlv(int tag, byte[] value, int len) {
        kernel.tags.put(tag, Arrays.copyOf(value, len));
        return 0;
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
    protected static ArrayList<EmvAidData> getAIDDetail() {
        ArrayList<EmvAidData> list = new ArrayList<>();
        for (Map<Integer, byte[]> m : kernel.aids.values()) {
            EmvAidData a = new EmvAidData();
            a.aid = KernelStore.hex(m.get(0x9F06));
            a.appVersion = KernelStore.hex(m.get(0x9F09));
            list.add(a);
        }
        return list;
    }

    @Implementation
    protected static ArrayList<CAPK> getCAPKDetail() {
        return kernel.capkDetail(0x9F22, 0xDF04, 0xDF02);
    }
}
