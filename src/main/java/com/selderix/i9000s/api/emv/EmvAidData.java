package com.selderix.i9000s.api.emv;

/**
 * One AID loaded into the contact kernel, as getEmvAIDDetail reads it back (hex text).
 */
public class EmvAidData {
    public String aid;
    public String appVersion;
}
