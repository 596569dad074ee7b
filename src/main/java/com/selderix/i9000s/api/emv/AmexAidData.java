/*
 * Sets DF02 to 04 through the ClAidData constructor and adds setters for further tags. Each setter
 * stores its hex value under its tag, and ClAidData.formTLVFormat writes them out.
 */
package com.selderix.i9000s.api.emv;

/**
 * Per-AID contactless parameters of the American Express kernel (DF02 04).
 */
public class AmexAidData extends ClAidData {

    public AmexAidData() {
        // With only 9F06 set to A000000025, the output is DF360100 7F3012 7F0010 9F0605A000000025
        // DF010100 DF020104.
        super("04");
    }

    public void setTerminalTransactionQualifiers_9F6E(String value) {
        put("9F6E", value);
    }

    public void setStrContactlessReaderCapabilities_9F6D(String value) {
        put("9F6D", value);
    }

    public void setStrFloorLimit_9F92810F(String value) {
        put("9F92810F", value);
    }

    public void setStrLimitSwitch_9F92810A(String value) {
        put("9F92810A", value);
    }

    /**
     * This writes the same 9F09 key as setStrStrApplicationVersion_9F09 of the base class, so the
     * later call wins, and the tag keeps the place where it was first set.
     */
    public void setStrApplicationVersion_9F09(String value) {
        put("9F09", value);
    }

    public void SetStrAmexRandom_9F928102(String value) {
        put("9F928102", value);
    }

    public void setStrAdditionalTerminalCapabilities_9F40(String value) {
        put("9F40", value);
    }

    public void setStrAppSelIndicator_DF01(String value) {
        put("DF01", value);
    }

    public void setStrTerminalType_9F35(String value) {
        put("9F35", value);
    }

    public void setStrDefaultTDOL_DF8502(String value) {
        put("DF8502", value);
    }

    public void setStrDefaultDDOL_DF8501(String value) {
        put("DF8501", value);
    }

    public void setStrDRLDefault_3F01(String value) {
        put("3F01", value);
    }

    public void setStrDRLNormal_3F02(String value) {
        put("3F02", value);
    }
}
