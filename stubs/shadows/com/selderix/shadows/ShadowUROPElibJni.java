/*
 * Stand-in for the native contact EMV kernel behind com.jniexport.UROPElibJni. It keeps the AIDs,
 * CAPKs, exception file, terminal settings and IFD serial number it is given and answers the list,
 * detail, tag and version queries from them. Public members a run uses:
 *   kernel        what the kernel holds (KernelStore: aids, capks, except, params, tags, version)
 *   ifd           the IFD serial number set by CCsetIFD (null until set)
 *   logOutEnable  the last LogOutEnable value
 *   reset()       forgets all of it
 * The inserted card and each transaction step's outcome come from the run:
 *   apps          the labels of the card's applications, in the card's order; GetManyApps lists
 *                 them, each ended by CR LF, and answers their count
 *   codes         step name -> the code that step answers, e.g. "CVMStart" 0x32 (online PIN),
 *                 "GetManyApps" -201 (card removed), "ProcRiskActAnalyse" 223 (go online) or 203
 *                 (offline approved), "CheckPinCnt" the PIN tries left. A step not set answers 0,
 *                 except GetManyApps (the count of apps), SetProcF55 (the online result it is
 *                 given: 0 approved, 1 not), AppSel (-230, selection failed, for an index
 *                 outside apps), and ICCCheck and PIccCheck, which answer -1 (no card)
 *                 until set to 0 (a card in the slot or the field; PIccCheck -2: several cards)
 *   atr           the inserted card's answer to reset; IccReset fails while it is null
 *   selectedApp   the index the last AppSel chose
 *   iccPowered    true between ICCOpen and ICCClose; sendApdu fails while it is false
 *   apduSent      the last APDU sendApdu was given
 *   apduResponse  the card's answer, which responseApdu hands back
 * initTrans, SetAmt and setCurrencyCode put 9C, 9F02, 9F03 and 5F2A into kernel.tags, and SetProcF55
 * the issuer data's tags. Field 55 (GetF55ForOnlineTx, GetF55ForOnlineTxForSAMA, and as hex text
 * GetF55ForOnlineTxForJio) is the TLV of kernel.tags; GetFormatEmvTrack gives tag 57's value, and
 * GetF55ForScript tag DF31 (issuer script results) as TLV, or -1 without it.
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UROPElibJni.class)
public class ShadowUROPElibJni {
    public static final KernelStore kernel = new KernelStore();
    public static byte[] ifd;
    public static int logOutEnable;
    public static final List<String> apps = new CopyOnWriteArrayList<>();
    public static final Map<String, Integer> codes = new ConcurrentHashMap<>();
    public static volatile byte[] atr;
    public static volatile int selectedApp = -1;
    public static volatile boolean iccPowered;
    public static volatile byte[] apduSent;
    public static volatile byte[] apduResponse;

    public static void reset() {
        kernel.clear();
        ifd = null;
        logOutEnable = 0;
        apps.clear();
        codes.clear();
        atr = null;
        selectedApp = -1;
        iccPowered = false;
        apduSent = null;
        apduResponse = null;
    }

    private static int code(String step, int otherwise) {
        Integer c = codes.get(step);
        return c == null ? otherwise : c;
    }

    private static byte[] bcd(long amount) {
        return BytesUtil.hexString2Bytes(String.format("%012d", amount));
    }

    private static String tlv(Map<Integer, byte[]> tags) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Integer, byte[]> e : new TreeMap<>(tags).entrySet()) {
            String tag = Integer.toHexString(e.getKey()).toUpperCase();
            int len = e.getValue().length;
            b.append(tag.length() % 2 == 0 ? tag : "0" + tag)
                    .append(len < 0x80 ? "" : len < 0x100 ? "81" : "82")
                    .append(String.format(len < 0x100 ? "%02X" : "%04X", len))
                    .append(KernelStore.hex(e.getValue()));
        }
        return b.toString();
    }

    private static int out(byte[] data, byte[] out, int[] outLen) {
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = data.length;
        return 0;
    }

    @Implementation
    protected static void initTrans(byte qpboc, byte b, byte c, byte d, byte type9C, byte forceOnline, long amount, long cashback) {
        kernel.tags.put(0x9C, new byte[]{type9C});
        SetAmt(amount, cashback);
    }

    @Implementation
    protected static void SetAmt(long amount, long cashback) {
        kernel.tags.put(0x9F02, bcd(amount));
        kernel.tags.put(0x9F03, bcd(cashback));
    }

    @Implementation
    protected static void setCurrencyCode(byte[] code) {
        kernel.tags.put(0x5F2A, Arrays.copyOf(code, 2));
    }

    @Implementation
    protected static int CreateAppLists() {
        return code("CreateAppLists", 0);
    }

    @Implementation
    protected static int GetManyApps(byte[] out) {
        int pos = 0;
        for (String app : apps) {
            byte[] label = (app + "\r\n").getBytes();
            System.arraycopy(label, 0, out, pos, label.length);
            pos += label.length;
        }
        return code("GetManyApps", apps.size());
    }

    @Implementation
    protected static int AppSel(int index) {
        selectedApp = index;
        return code("AppSel", index >= 0 && index < apps.size() ? 0 : -230);
    }

    @Implementation
    protected static int ReadApp() {
        return code("ReadApp", 0);
    }

    @Implementation
    protected static int QPbocFDDA() {
        return code("QPbocFDDA", 0);
    }

    @Implementation
    protected static int CardAuth() {
        return code("CardAuth", 0);
    }

    @Implementation
    protected static int ProcRestric() {
        return code("ProcRestric", 0);
    }

    @Implementation
    protected static int CVMStart() {
        return code("CVMStart", 0);
    }

    @Implementation
    protected static int CVMContinue() {
        return code("CVMContinue", 0);
    }

    @Implementation
    protected static int CVMContinueOfflinePIN(int result) {
        return code("CVMContinueOfflinePIN", 0);
    }

    @Implementation
    protected static int CheckPinCnt() {
        return code("CheckPinCnt", 0);
    }

    @Implementation
    protected static int ProcRiskActAnalyse() {
        return code("ProcRiskActAnalyse", 0);
    }

    @Implementation
    protected static int SetProcF55(byte[] issuerTlv, int len, int result) {
        kernel.tags.putAll(KernelStore.parse(issuerTlv, len));
        return code("SetProcF55", result);
    }

    @Implementation
    protected static int GetF55ForOnlineTx(byte[] out, int[] outLen) {
        return out(BytesUtil.hexString2Bytes(tlv(kernel.tags)), out, outLen);
    }

    @Implementation
    protected static int GetF55ForOnlineTxForSAMA(byte[] out, int[] outLen) {
        return GetF55ForOnlineTx(out, outLen);
    }

    @Implementation
    protected static int GetF55ForOnlineTxForJio(byte[] out, int[] outLen) {
        return out(tlv(kernel.tags).getBytes(), out, outLen);
    }

    @Implementation
    protected static void GetFormatEmvTrack(byte[] out, int[] outLen) {
        out(kernel.tags.containsKey(0x57) ? kernel.tags.get(0x57) : new byte[0], out, outLen);
    }

    @Implementation
    protected static int GetF55ForScript(byte[] out, int[] outLen) {
        byte[] results = kernel.tags.get(0xDF31);
        if (results == null) {
            return -1;
        }
        return out(BytesUtil.hexString2Bytes(tlv(Collections.singletonMap(0xDF31, results))), out, outLen);
    }

    @Implementation
    protected static int ICCCheck(byte[] buf) {
        return code("ICCCheck", -1);
    }

    @Implementation
    protected static int PIccCheck() {
        return code("PIccCheck", -1);
    }

    @Implementation
    protected static int IccReset(byte[] out, int[] outLen) {
        byte[] answer = atr;
        if (answer == null) {
            return -1;
        }
        return out(answer, out, outLen);
    }

    @Implementation
    protected static int ICCOpen() {
        iccPowered = true;
        return 0;
    }

    @Implementation
    protected static void ICCClose() {
        iccPowered = false;
    }

    @Implementation
    protected static int sendApdu(byte[] apdu, int len) {
        apduSent = Arrays.copyOf(apdu, len);
        return iccPowered ? 0 : -1;
    }

    @Implementation
    protected static int responseApdu(byte[] resp, int[] respLen) {
        return out(apduResponse == null ? new byte[0] : apduResponse, resp, respLen);
    }

    /**
     * The setting's value as hex text.
     */
    @Implementation
    protected static void EmvGetTerminalSeting(int tag, byte[] out) {
        byte[] v = kernel.params.get(tag);
        if (v != null) {
            KernelStore.text(KernelStore.hex(v), out);
        }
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
