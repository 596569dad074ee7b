/*
 * Stand-in part shared by the three native EMV kernel shadows (ShadowUROPElibJni, ShadowPayPassApiJni,
 * ShadowMirApiJni): what one kernel keeps, and how it answers the list, detail and tag queries.
 * Public members a run uses to feed it or read it:
 *   aids     AID (hex) -> the tags of the AID record it was loaded with (a later record of the same
 *            AID replaces it)
 *   capks    RID + index (hex) -> the tags of that CA public key
 *   except   the exception-file records loaded (hex)
 *   params   the terminal parameters loaded, tag -> value
 *   tags     the transaction's data objects, tag -> value; a run puts the card's data here, and the
 *            tag queries answer from it first, then from params
 *   version  the version text the kernel reports ("" until a run sets it)
 * and what the Java side handed a contactless kernel during a transaction:
 *   started     the arguments of the last NativeProcess*Kernel call, in order (null until started)
 *   pin         the text of the last NativeImportPin
 *   onlineResp  the last NativeImportOnlineResp: {approved flag, response code text, issuer data hex}
 *   aborted     whether the kernel was aborted
 *   clear()  forgets all of it
 * Tags are ints of their bytes (0x9F1A, 0x9F928158).
 */
package com.selderix.shadows;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KernelStore {
    public final Map<String, Map<Integer, byte[]>> aids = new LinkedHashMap<>();
    public final Map<String, Map<Integer, byte[]>> capks = new LinkedHashMap<>();
    public final List<String> except = new ArrayList<>();
    public final Map<Integer, byte[]> params = new HashMap<>();
    public final Map<Integer, byte[]> tags = new HashMap<>();
    public String version = "";
    public volatile long[] started;
    public volatile String pin;
    public volatile String[] onlineResp;
    public volatile boolean aborted;

    public void clear() {
        aids.clear();
        capks.clear();
        except.clear();
        params.clear();
        tags.clear();
        version = "";
        started = null;
        pin = null;
        onlineResp = null;
        aborted = false;
    }

    int importPin(byte[] p, int len) {
        pin = new String(p, 0, len);
        return 0;
    }

    int importOnlineResp(int approved, byte[] rc, int rcLen, byte[] data, int dataLen) {
        onlineResp = new String[]{String.valueOf(approved), rc == null ? null : new String(rc, 0, rcLen),
                data == null ? null : hex(Arrays.copyOf(data, dataLen))};
        return 0;
    }

    /**
     * The elements of a BER TLV; a constructed one (7F30, 7F00) is kept and also opened.
     */
    static Map<Integer, byte[]> parse(byte[] tlv, int len) {
        Map<Integer, byte[]> m = new LinkedHashMap<>();
        int i = 0;
        len = tlv == null ? 0 : Math.min(len, tlv.length);
        while (i < len) {
            boolean constructed = (tlv[i] & 0x20) != 0;
            int tag = tlv[i] & 0xFF;
            if ((tlv[i++] & 0x1F) == 0x1F) {
                while (i < len) {
                    int b = tlv[i++] & 0xFF;
                    tag = (tag << 8) | b;
                    if ((b & 0x80) == 0) {
                        break;
                    }
                }
            }
            if (i >= len) {
                break;
            }
            int l = tlv[i++] & 0xFF;
            if (l > 0x80) {
                int n = l - 0x80;
                for (l = 0; n-- > 0 && i < len; ) {
                    l = (l << 8) | (tlv[i++] & 0xFF);
                }
            }
            if (i + l > len) {
                break;
            }
            byte[] v = new byte[l];
            System.arraycopy(tlv, i, v, 0, l);
            m.put(tag, v);
            if (constructed) {
                m.putAll(parse(v, l));
            }
            i += l;
        }
        return m;
    }

    static String hex(byte[] b) {
        return b == null ? null : Funs.bytesToHexString(b);
    }

    int addAid(byte[] tlv, int len) {
        Map<Integer, byte[]> m = parse(tlv, len);
        if (m.get(0x9F06) == null) {
            return -1;
        }
        aids.put(hex(m.get(0x9F06)), m);
        return 0;
    }

    int addCapk(byte[] tlv, int len, int indexTag) {
        Map<Integer, byte[]> m = parse(tlv, len);
        if (m.get(0x9F06) == null || m.get(indexTag) == null) {
            return -1;
        }
        capks.put(hex(m.get(0x9F06)) + hex(m.get(indexTag)), m);
        return 0;
    }

    int setParams(byte[] tlv, int len) {
        params.putAll(parse(tlv, len));
        return 0;
    }

    /**
     * The value's length, written to out, or -1 when the kernel holds no such tag.
     */
    int value(int tag, byte[] out) {
        byte[] v = tags.containsKey(tag) ? tags.get(tag) : params.get(tag);
        if (v == null) {
            return -1;
        }
        System.arraycopy(v, 0, out, 0, Math.min(v.length, out.length));
        return v.length;
    }

    static int text(String s, byte[] out) {
        byte[] b = s.getBytes();
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
        return Math.min(b.length, out.length);
    }

    /**
     * Each key's bytes followed by CR LF; returns the count.
     */
    static int list(Collection<String> keys, byte[] out) {
        int pos = 0;
        for (String k : keys) {
            byte[] b = BytesUtil.hexString2Bytes(k);
            System.arraycopy(b, 0, out, pos, b.length);
            out[pos + b.length] = 0x0D;
            out[pos + b.length + 1] = 0x0A;
            pos += b.length + 2;
        }
        return keys.size();
    }

    ArrayList<CAPK> capkDetail(int indexTag, int expTag, int modTag) {
        ArrayList<CAPK> list = new ArrayList<>();
        for (Map<Integer, byte[]> m : capks.values()) {
            CAPK c = new CAPK();
            c.rid = hex(m.get(0x9F06));
            c.index = hex(m.get(indexTag));
            c.exponent = hex(m.get(expTag));
            c.modulus = hex(m.get(modTag));
            c.checksum = hex(m.get(0xDF03));
            list.add(c);
        }
        return list;
    }

    /**
     * A contactless kernel's AIDs, with the DF02 kernel id they were loaded with.
     */
    ArrayList<ContactlessAidData> clAidDetail() {
        ArrayList<ContactlessAidData> list = new ArrayList<>();
        for (Map<Integer, byte[]> m : aids.values()) {
            ContactlessAidData a = new ContactlessAidData();
            a.aid = hex(m.get(0x9F06));
            a.kernelId = hex(m.get(0xDF02));
            list.add(a);
        }
        return list;
    }
}
