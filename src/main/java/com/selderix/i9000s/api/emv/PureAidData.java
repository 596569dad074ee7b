/*
 * Sets DF02 to 0E through the ClAidData constructor and adds setters for further tags. Each setter
 * stores its hex value under its tag for ClAidData.formTLVFormat.
 */
package com.selderix.i9000s.api.emv;

/**
 * Per-AID contactless parameters of the PURE kernel (DF02 0E).
 */
public class PureAidData extends ClAidData {

    public PureAidData() {
        super("0E");
    }

    public void setStrFloorLimit_9F92810F(String value) {
        put("9F92810F", value);
    }

    public void setStrLimitSwitch_9F92810A(String value) {
        put("9F92810A", value);
    }

    public void setStrDefaultDDOL_DF8501(String value) {
        put("DF8501", value);
    }

    /**
     * This setter and the five after it carry no tag in their names. They write 9F928110 through
     * 9F928115, one tag each.
     */
    public void setStrContactlessApplicationCapabilities(String value) {
        put("9F928110", value);
    }

    public void setStrContactlessImplementationOptions(String value) {
        put("9F928111", value);
    }

    public void setStrAdditionalTagObjectList(String value) {
        put("9F928112", value);
    }

    public void setStrAuthenticationTransactionDataTagObjectList(String value) {
        put("9F928113", value);
    }

    public void setStrMandatoryTagObjectList(String value) {
        put("9F928114", value);
    }

    public void setStrTransactionTypeValueforAAT(String value) {
        put("9F928115", value);
    }
}
