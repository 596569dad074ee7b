package com.selderix.i9000s.api.emv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the AmexAidData, PureAidData and RupayAidData builders: per-AID contactless parameters
 * held as hex strings by tag, with the setters they share. formTLVFormat() serializes them
 * like DiscoverAidData: the DF36 TLV, then a 7F30 template holding a 7F00 template with 9F06 first
 * and every other set tag in the order first set. A null value is left out.
 */
abstract class ClAidData {
    private final Map<String, String> mTlv = new LinkedHashMap<String, String>();

    ClAidData(String kernelID_DF02) {
        put("DF36", "00");
        put("9F06", null);
        put("DF01", "00");
        put("DF02", kernelID_DF02);
    }

    void put(String tag, String value) {
        mTlv.put(tag, value);
    }

    public void setStrTransType_DF36(String value) {
        put("DF36", value);
    }

    public void setStrApplicationIdentifier_9F06(String value) {
        put("9F06", value);
    }

    public void setStrTransactionLimit_9F92810D(String value) {
        put("9F92810D", value);
    }

    public void setStrCvmRequiredLimit_9F92810E(String value) {
        put("9F92810E", value);
    }

    public void setStrEmvTerminalFloorLimit_9F1B(String value) {
        put("9F1B", value);
    }

    public void setStrTerminalActionCodesOnLine_DF8122(String value) {
        put("DF8122", value);
    }

    public void setStrTerminalActionCodesDenial_DF8121(String value) {
        put("DF8121", value);
    }

    public void setStrTerminalActionCodesDefault_DF8120(String value) {
        put("DF8120", value);
    }

    public void setStrTerminalCountryCode_9F1A(String value) {
        put("9F1A", value);
    }

    public void setStrTerminalCapabilities_9F33(String value) {
        put("9F33", value);
    }

    public void setStrStrApplicationVersion_9F09(String value) {
        put("9F09", value);
    }

    public void setStrThresholdValue_DF810A(String value) {
        put("DF810A", value);
    }

    public void setStrTargetPercentage_DF810B(String value) {
        put("DF810B", value);
    }

    public void setStrMaxTargetPercentage_DF810C(String value) {
        put("DF810C", value);
    }

    public String formTLVFormat() {
        String appData = "";
        for (Map.Entry<String, String> e : mTlv.entrySet()) {
            if (!e.getKey().equals("DF36")) {
                appData += Funs.TLV_Form(e.getKey(), e.getValue());
            }
        }
        return Funs.TLV_Form("DF36", mTlv.get("DF36")) + Funs.TLV_Form("7F30", Funs.TLV_Form("7F00", appData));
    }
}
