/*
 * Holds the settings for one card application, keyed by tag names, and serialises them into a
 * single hex string of tag-length-value entries through the public formTLVFormat. Field defaults
 * let a new object serialise at once, and setters change single values; the three limit setters
 * ignore any value that is not exactly twelve characters. Serialisation wraps the per-application
 * entries in a 7F00 block, places that after the 9F06 entry inside a 7F30 block, and puts the DF36
 * entry in front. The four fields that default to null are skipped while null, but a non-null one
 * produces an entry even when it is empty.
 */
package com.selderix.i9000s.api.emv;

public class VAidData {
    private String strTransType_DF36 = "00";
    private String strApplicationIdentifier_9F06 = "A000000003";
    private String strTerminalTransactionQualifiers_9F66 = "36004000";

    /**
     * Each limit is twelve hex digits, so it serialises as a six-byte value; its setter keeps the
     * old value when given any other length.
     */
    private String strTransactionLimit_9F92810D = "000000100000";
    private String strFloorLimit_9F92810F = "000000008000";
    private String strCvmRequiredLimit_9F92810E = "000000010000";
    private String strLimitSwitch_9F92810A = "FE00";

    private String strEmvTerminalFloorLimit_9F1B = "00002710";

    private String strKernelToUse_9F928101 = "01";
    private String strProRestrictionDisable_9F928102 = "00";
    private String strAppSelIndicator_DF01 = "00";
    private String strKernelID_DF02 = "03";
    private String strTerminalType_9F35 = "22";
    /**
     * While null, the entry is left out of the serialised output entirely; an empty string instead
     * emits the tag with length 00.
     */
    private String strDefaultTDOL_DF8502 = null;
    private String strDefaultDDOL_DF8501 = "9F3704";
    private String strTerminalCapabilities_9F33 = null;
    private String strProgramID_DF5A = null;
    private String strTerminalCountryCode_9F1A = null;

    public VAidData() {
    }

    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }

    public void setStrTransType_DF36(String strTransType_DF36) {
        this.strTransType_DF36 = strTransType_DF36;
    }

    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }

    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06) {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    public String getStrTerminalTransactionQualifiers_9F66() {
        return strTerminalTransactionQualifiers_9F66;
    }

    public void setStrTerminalTransactionQualifiers_9F66(String strTerminalTransactionQualifiers_9F66) {
        this.strTerminalTransactionQualifiers_9F66 = strTerminalTransactionQualifiers_9F66;
    }

    public String getStrTransactionLimit_9F92810D() {
        return strTransactionLimit_9F92810D;
    }

    /**
     * A value of any other length is dropped silently and the previous value stays, so the caller
     * gets no signal. A null argument throws NullPointerException from length() before anything is
     * stored.
     */
    public void setStrTransactionLimit_9F92810D(String strTransactionLimit_9F92810D) {
        if (strTransactionLimit_9F92810D.length() != 12)
            return;
        this.strTransactionLimit_9F92810D = strTransactionLimit_9F92810D;
    }

    public String getStrFloorLimit_9F92810F() {
        return strFloorLimit_9F92810F;
    }

    public void setStrFloorLimit_9F92810F(String strFloorLimit_9F92810F) {
        if (strFloorLimit_9F92810F.length() != 12)
            return;
        this.strFloorLimit_9F92810F = strFloorLimit_9F92810F;
    }

    public String getStrCvmRequiredLimit_9F92810E() {
        return strCvmRequiredLimit_9F92810E;
    }

    public void setStrCvmRequiredLimit_9F92810E(String strCvmRequiredLimit_9F92810E) {
        if (strCvmRequiredLimit_9F92810E.length() != 12)
            return;
        this.strCvmRequiredLimit_9F92810E = strCvmRequiredLimit_9F92810E;
    }

    public String getStrLimitSwitch_9F92810A() {
        return strLimitSwitch_9F92810A;
    }

    public void setStrLimitSwitch_9F92810A(String strLimitSwitch_9F92810A) {
        this.strLimitSwitch_9F92810A = strLimitSwitch_9F92810A;
    }

    public String getStrEmvTerminalFloorLimit_9F1B() {
        return strEmvTerminalFloorLimit_9F1B;
    }

    public void setStrEmvTerminalFloorLimit_9F1B(String strEmvTerminalFloorLimit_9F1B) {
        this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
    }

    public String getStrKernelToUse_9F928101() {
        return strKernelToUse_9F928101;
    }

    public void setStrKernelToUse_9F928101(String strKernelToUse_9F928101) {
        this.strKernelToUse_9F928101 = strKernelToUse_9F928101;
    }

    /**
     * Covers only the first nine fields, in declaration order, under the label AidData. The kernel
     * ID, selection indicator, DOL, terminal, country and program fields do not appear.
     */
    @Override
    public String toString() {
        return "AidData{" +
                "strTransType_DF36='" + strTransType_DF36 + '\'' +
                ", strApplicationIdentifier_9F06='" + strApplicationIdentifier_9F06 + '\'' +
                ", strTerminalTransactionQualifiers_9F66='" + strTerminalTransactionQualifiers_9F66 + '\'' +
                ", strTransactionLimit_9F92810D='" + strTransactionLimit_9F92810D + '\'' +
                ", strFloorLimit_9F92810F='" + strFloorLimit_9F92810F + '\'' +
                ", strCvmRequiredLimit_9F92810E='" + strCvmRequiredLimit_9F92810E + '\'' +
                ", strLimitSwitch_9F92810A='" + strLimitSwitch_9F92810A + '\'' +
                ", strEmvTerminalFloorLimit_9F1B='" + strEmvTerminalFloorLimit_9F1B + '\'' +
                ", strKernelToUse_9F928101='" + strKernelToUse_9F928101 + '\'' +
                '}';
    }

    /**
     * Builds one entry as tag, one length byte and value, all in hex. The length is half the
     * character count, left-padded to two digits. For the default DDOL, "9F3704" has six
     * characters, so the length is 3, padded to "03", which gives "DF8501039F3704". An empty value
     * yields the tag plus "00", and a null value throws NullPointerException at isEmpty().
     */
    private String formTLVFormat(String strInput, String strTag) {
        if (strInput.isEmpty())
            return strTag + "00";
        String strLen = Integer.toHexString(strInput.length() / 2);
        if (strLen.length() < 2) {
            strLen = '0' + strLen;
        }
        return strTag + strLen + strInput;
    }

    /**
     * Rebuilds the record from the current fields on each call. With all defaults, the inner
     * entries total 85 bytes, so the block is "7F0055" followed by those entries, 88 bytes in all.
     * The 8-byte 9F06 entry plus that block makes 96 bytes, which gives a "7F3060" header, and
     * "DF360100" is prepended, for 103 bytes in total.
     */
    public String formTLVFormat() {
        String data = "";
        String result = "";
        String inner = "";
        String transTypeTlv = "";

        // The application identifier goes straight into the outer block, ahead of and outside the
        // 7F00-wrapped inner block.
        data += formTLVFormat(this.strApplicationIdentifier_9F06, "9F06");
        inner += formTLVFormat(this.strTerminalTransactionQualifiers_9F66, "9F66");
        inner += formTLVFormat(this.strTransactionLimit_9F92810D, "9F92810D");
        inner += formTLVFormat(this.strFloorLimit_9F92810F, "9F92810F");
        inner += formTLVFormat(this.strCvmRequiredLimit_9F92810E, "9F92810E");
        inner += formTLVFormat(this.strLimitSwitch_9F92810A, "9F92810A");
        inner += formTLVFormat(this.strEmvTerminalFloorLimit_9F1B, "9F1B");
        inner += formTLVFormat(this.strKernelToUse_9F928101, "9F928101");
        inner += formTLVFormat(this.strProRestrictionDisable_9F928102, "9F928102");
        inner += formTLVFormat(this.strAppSelIndicator_DF01, "DF01");
        inner += formTLVFormat(this.strKernelID_DF02, "DF02");
        inner += formTLVFormat(this.strTerminalType_9F35, "9F35");

        // The DDOL entry is always written, so a null DDOL throws NullPointerException here
        // instead of being skipped like the four optional entries after it.
        inner += formTLVFormat(this.strDefaultDDOL_DF8501, "DF8501");
        // Optional entries follow in a fixed order, 9F33, 9F1A, DF8502 and DF5A, and each appears
        // only when its field is non-null.
        if (this.strTerminalCapabilities_9F33 != null)
            inner += formTLVFormat(this.strTerminalCapabilities_9F33, "9F33");
        if (this.strTerminalCountryCode_9F1A != null)
            inner += formTLVFormat(this.strTerminalCountryCode_9F1A, "9F1A");
        if (this.strDefaultTDOL_DF8502 != null)
            inner += formTLVFormat(this.strDefaultTDOL_DF8502, "DF8502");
        if (this.strProgramID_DF5A != null)
            inner += formTLVFormat(this.strProgramID_DF5A, "DF5A");

        // Picks the header by inner byte count. Up to 0x7F bytes, the count follows "7F00"
        // directly; a larger count is preceded by 81, the BER long-form marker for one following
        // length byte.
        if (inner.length() / 2 <= 0x7f)
            inner = "7F00" + Integer.toHexString(inner.length() / 2).toUpperCase() + inner;
        else
            inner = "7F0081" + Integer.toHexString(inner.length() / 2).toUpperCase() + inner;
        data += inner;

        // The outer 7F30 header applies the same 0x7F threshold to the 9F06 entry plus the wrapped
        // inner block, with the inner header bytes included.
        if (data.length() / 2 <= 0x7f)
            data = "7F30" + Integer.toHexString(data.length() / 2).toUpperCase() + data;
        else
            data = "7F3081" + Integer.toHexString(data.length() / 2).toUpperCase() + data;
        
        transTypeTlv = formTLVFormat(this.strTransType_DF36, "DF36");//此Tag数据不在7F30或者7F3081的TLV的Value中

        // DF36 comes before the 7F30 block, so the transaction type is the first entry in the
        // returned string.
        result = transTypeTlv + data;
        return result;
    }

    public String getStrAppSelIndicator_DF01() {
        return strAppSelIndicator_DF01;
    }

    public void setStrAppSelIndicator_DF01(String strAppSelIndicator_DF01) {
        this.strAppSelIndicator_DF01 = strAppSelIndicator_DF01;
    }

    public String getStrTerminalType_9F35() {
        return strTerminalType_9F35;
    }

    public void setStrTerminalType_9F35(String strTerminalType_9F35) {
        this.strTerminalType_9F35 = strTerminalType_9F35;
    }

    public String getStrDefaultTDOL_DF8502() {
        return strDefaultTDOL_DF8502;
    }

    public void setStrDefaultTDOL_DF8502(String strDefaultTDOL_DF8502) {
        this.strDefaultTDOL_DF8502 = strDefaultTDOL_DF8502;
    }

    public String getStrDefaultDDOL_DF8501() {
        return strDefaultDDOL_DF8501;
    }

    public void setStrDefaultDDOL_DF8501(String strDefaultDDOL_DF8501) {
        this.strDefaultDDOL_DF8501 = strDefaultDDOL_DF8501;
    }

    public String getStrProgramID_DF5A() {
        return strProgramID_DF5A;
    }

    public void setStrProgramID_DF5A(String strProgramID_DF5A) {
        this.strProgramID_DF5A = strProgramID_DF5A;
    }

    public String getStrKernelID_DF02() {
        return strKernelID_DF02;
    }

    public void setStrKernelID_DF02(String strKernelID_DF02) {
        this.strKernelID_DF02 = strKernelID_DF02;
    }

    public String getStrProRestrictionDisable_9F928102() {
        return strProRestrictionDisable_9F928102;
    }

    public void setStrProRestrictionDisable_9F928102(String strProRestrictionDisable_9F928102) {
        this.strProRestrictionDisable_9F928102 = strProRestrictionDisable_9F928102;
    }

    public String getStrTerminalCountryCode_9F1A() {
        return strTerminalCountryCode_9F1A;
    }

    public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
        this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
    }

    public String getStrTerminalCapabilities_9F33() {
        return strTerminalCapabilities_9F33;
    }

    public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
        this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
    }
}
