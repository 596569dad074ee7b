/*
 * Sets DF02 to 0D through the ClAidData constructor and adds four setters, each storing its hex
 * value under its tag for ClAidData.formTLVFormat.
 */
package com.selderix.i9000s.api.emv;

/**
 * Per-AID contactless parameters of the RuPay kernel (DF02 0D).
 */
public class RupayAidData extends ClAidData {

    public RupayAidData() {
        super("0D");
    }

    public void setStrAdditionalTerminalCapabilities_9F40(String value) {
        put("9F40", value);
    }

    public void setStrAdditionalTerminalCapabilitiesExtension_DF3A(String value) {
        put("DF3A", value);
    }

    public void setStrServiceFormatData_DF44(String value) {
        put("DF44", value);
    }

    public void setStrDefaultTDOL_DF8102(String value) {
        put("DF8102", value);
    }
}
