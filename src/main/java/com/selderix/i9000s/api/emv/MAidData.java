/*
 * Holds one application entry's terminal and kernel settings as hex strings keyed by tag number,
 * and serialises them into one nested TLV hex string. Each field starts from its initializer and
 * can be replaced through its setter. Setters do no checking. formTLVFormat() reads every field in
 * a fixed order. It builds a 7F00 block of tag-length-value elements, puts the 9F06 element in
 * front of it and wraps both in a 7F30 block, then puts the DF36 element ahead of everything.
 * Every value must already be an even-length hex string when formTLVFormat() runs, because lengths
 * are taken as half the character count.
 */
package com.selderix.i9000s.api.emv;

/**
 * Each accessor pair only reads or writes its field, with no copying, trimming or case change, so
 * a value reaches the output exactly as stored.
 */
public class MAidData {

    /**
     * Ends up as the outermost element of the result, ahead of the 7F30 template rather than
     * inside the 7F00 block; the default encodes as DF360100.
     */
    private String strTransType_DF36 = "00";
    /**
     * Sits between the 7F30 header and the 7F00 block; the default's 14 hex characters are 7
     * bytes, so it encodes as 9F0607 followed by the value.
     */
    private String strApplicationIdentifier_9F06 = "A0000000041010";
    /**
     * Empty defaults are still written, as the tag plus a zero length, so this one contributes
     * 9F0100 unless set.
     */
    private String strAcquirerIdentifier_9F01 = "";
    private String strAdditionalTerminalCapabilities_9F40 = "0000000000";
    private String strApplicationVersionNumber_9F09 = "0002";
    private String strCardDataInputCapability_DF8117 = "00";
    private String strCVMCapabilityPerCVMRequired_DF8118 = "60";
    private String strCVMCapabilityPerNoCVMRequired_DF8119 = "08";
    private String strDefaultUDOL_DF811A = "9F6A04";

    /**
     * Every field in this group defaults to empty, so each adds only its tag followed by 00 to the
     * 7F00 block until a value is set.
     */
    private String strDSACType_DF8108 = "";
    private String strDSInput_DF60 = "";
    private String strDSInput_DF8109 = "";
    private String strDSODSInfo_DF62 = "";
    private String strDSODSInfoForReader_DF810A = "";
    private String strDSODSTerm_DF63 = "";
    private String strDSVNTerm_DF810D = "";

    /**
     * Defaults here are hex digit strings that the encoder copies into the output verbatim, so a
     * setter must supply them in the same form.
     */
    private String strInterfaceDeviceSerialNumber_9F1E = "11223344";
    private String strKernelConfiguration_DF811B = "20";
    /**
     * Both this field and strKernelID_DF02 are emitted, as DF810C and DF02 respectively; setting
     * one leaves the other unchanged.
     */
    private String strKernelID_DF810C = "02";

    private String strMagStripeApplicationVersionNumber_9F6D = "0001";
    private String strMagStripeCVMCapabilityPerCVMRequired_DF811E = "10";
    private String strMagStripeCVMCapabilityPerNoCVMRequired_DF812C = "00";
    /**
     * Four hex characters give 2 bytes, so the default encodes as DF811C020000.
     */
    private String strMaxLifetimeTransactLogRecord_DF811C = "0000";
    private String strMaxNumTransactLogRecords_DF811D = "00";

    private String strMerchantCategoryCode_9F15 = "11223344";
    private String strMerchantIdentifier_9F16 = "";
    private String strMerchantName_9F4E = "";
    private String strMobileSupportIndicator_9F7E = "";
    /**
     * These limit fields hold 12 hex digits, 6 bytes, so each encodes with length byte 06, e.g.
     * DF812306000000010000 for this default.
     */
    private String strReaderContactlessFloorLimit_DF8123 = "000000010000";
    private String strNoOnDeviceCVM_DF8124 = "000001000000";
    private String strOnDeviceCVM_DF8125 = "000001000000";
    private String strReaderCVMRequiredLimit_DF8126 = "000000001000";
    private String strSecurityCapability_DF811F = "08";
    /**
     * Each action-code field is 10 hex digits, 5 bytes, giving length 05; the encoder writes them
     * in the order online, denial, default, which differs from their tag order.
     */
    private String strTerminalActionCodesOnLine_DF8122 = "0000000000";
    private String strTerminalActionCodesDenial_DF8121 = "0000000000";
    private String strTerminalActionCodesDefault_DF8120 = "0000000000";
    /**
     * Null, unlike the empty defaults: formTLVFormat() skips this tag entirely while it stays
     * null, whereas an empty string would still emit the tag with length 00.
     */
    private String strTerminalCapabilities_9F33 = null;
    private String strTerminalCountryCode_9F1A = null;
    private String strTerminalIdentification_9F1C = "";
    /**
     * 16 hex digits, 8 bytes, so it encodes as 9F1D08 followed by the value.
     */
    private String strTerminalRiskManagement_9F1D = "6CFF000000000000";
    private String strTerminalType_9F35 = "22";
    private String strTerminalTransactionQualifiers_9F66 = "36004000";

    /**
     * Written unconditionally just before the optional tags, so a null here makes formTLVFormat()
     * throw NullPointerException from isEmpty().
     */
    private String strAppSelIndicator_DF01 = "00";
    private String strKernelID_DF02 = "02";
    /**
     * Null by default, so neither DOL tag appears in the output until a setter gives it a value;
     * DF8501 is written before DF8502 whatever order they are set in.
     */
    private String strDefaultTDOL_DF8502 = null;
    private String strDefaultDDOL_DF8501 = null;


    /**
     * All defaults come from the field initializers; an instance is ready to serialise without any
     * setter calls.
     */
    public MAidData() {
    }


    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }


    /**
     * The new value is written outside the 7F30 template, so its length does not count toward
     * either container length.
     */
    public void setStrTransType_DF36(String strTransType_DF36) {
        this.strTransType_DF36 = strTransType_DF36;
    }


    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }


    /**
     * Changes the element placed directly after the 7F30 header; its length counts toward the 7F30
     * length but not the 7F00 length.
     */
    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06) {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }


    public String getStrAcquirerIdentifier_9F01() {
        return strAcquirerIdentifier_9F01;
    }


    public void setStrAcquirerIdentifier_9F01(String strAcquirerIdentifier_9F01) {
        this.strAcquirerIdentifier_9F01 = strAcquirerIdentifier_9F01;
    }


    public String getStrAdditionalTerminalCapabilities_9F40() {
        return strAdditionalTerminalCapabilities_9F40;
    }


    public void setStrAdditionalTerminalCapabilities_9F40(
            String strAdditionalTerminalCapabilities_9F40) {
        this.strAdditionalTerminalCapabilities_9F40 = strAdditionalTerminalCapabilities_9F40;
    }


    public String getStrApplicationVersionNumber_9F09() {
        return strApplicationVersionNumber_9F09;
    }


    public void setStrApplicationVersionNumber_9F09(String strApplicationVersionNumber_9F09) {
        this.strApplicationVersionNumber_9F09 = strApplicationVersionNumber_9F09;
    }


    public String getStrCardDataInputCapability_DF8117() {
        return strCardDataInputCapability_DF8117;
    }


    public void setStrCardDataInputCapability_DF8117(String strCardDataInputCapability_DF8117) {
        this.strCardDataInputCapability_DF8117 = strCardDataInputCapability_DF8117;
    }


    public String getStrCVMCapabilityPerCVMRequired_DF8118() {
        return strCVMCapabilityPerCVMRequired_DF8118;
    }


    public void setStrCVMCapabilityPerCVMRequired_DF8118(String strCVMCapabilityPerCVMRequired_DF8118) {
        this.strCVMCapabilityPerCVMRequired_DF8118 = strCVMCapabilityPerCVMRequired_DF8118;
    }


    public String getStrCVMCapabilityPerNoCVMRequired_DF8119() {
        return strCVMCapabilityPerNoCVMRequired_DF8119;
    }


    public void setStrCVMCapabilityPerNoCVMRequired_DF8119(
            String strCVMCapabilityPerNoCVMRequired_DF8119) {
        this.strCVMCapabilityPerNoCVMRequired_DF8119 = strCVMCapabilityPerNoCVMRequired_DF8119;
    }


    public String getStrDefaultUDOL_DF811A() {
        return strDefaultUDOL_DF811A;
    }


    public void setStrDefaultUDOL_DF811A(String strDefaultUDOL_DF811A) {
        // An empty string here still writes DF811A00; there is no way to drop this tag, since only
        // four fields are null-checked.
        this.strDefaultUDOL_DF811A = strDefaultUDOL_DF811A;
    }


    public String getStrDSACType_DF8108() {
        return strDSACType_DF8108;
    }


    public void setStrDSACType_DF8108(String strDSACType_DF8108) {
        this.strDSACType_DF8108 = strDSACType_DF8108;
    }


    public String getStrDSInput_DF60() {
        return strDSInput_DF60;
    }


    public void setStrDSInput_DF60(String strDSInput_DF60) {
        this.strDSInput_DF60 = strDSInput_DF60;
    }


    public String getStrDSInput_DF8109() {
        return strDSInput_DF8109;
    }


    public void setStrDSInput_DF8109(String strDSInput_DF8109) {
        this.strDSInput_DF8109 = strDSInput_DF8109;
    }


    public String getStrDSODSInfo_DF62() {
        return strDSODSInfo_DF62;
    }


    public void setStrDSODSInfo_DF62(String strDSODSInfo_DF62) {
        this.strDSODSInfo_DF62 = strDSODSInfo_DF62;
    }


    public String getStrDSODSInfoForReader_DF810A() {
        return strDSODSInfoForReader_DF810A;
    }


    public void setStrDSODSInfoForReader_DF810A(String strDSODSInfoForReader_DF810A) {
        this.strDSODSInfoForReader_DF810A = strDSODSInfoForReader_DF810A;
    }


    public String getStrDSODSTerm_DF63() {
        return strDSODSTerm_DF63;
    }


    public void setStrDSODSTerm_DF63(String strDSODSTerm_DF63) {
        this.strDSODSTerm_DF63 = strDSODSTerm_DF63;
    }


    public String getStrDSVNTerm_DF810D() {
        return strDSVNTerm_DF810D;
    }


    public void setStrDSVNTerm_DF810D(String strDSVNTerm_DF810D) {
        this.strDSVNTerm_DF810D = strDSVNTerm_DF810D;
    }


    public String getStrInterfaceDeviceSerialNumber_9F1E() {
        return strInterfaceDeviceSerialNumber_9F1E;
    }


    public void setStrInterfaceDeviceSerialNumber_9F1E(String strInterfaceDeviceSerialNumber_9F1E) {
        this.strInterfaceDeviceSerialNumber_9F1E = strInterfaceDeviceSerialNumber_9F1E;
    }


    public String getStrKernelConfiguration_DF811B() {
        return strKernelConfiguration_DF811B;
    }


    public void setStrKernelConfiguration_DF811B(String strKernelConfiguration_DF811B) {
        this.strKernelConfiguration_DF811B = strKernelConfiguration_DF811B;
    }


    public String getStrKernelID_DF810C() {
        return strKernelID_DF810C;
    }


    public void setStrKernelID_DF810C(String strKernelID_DF810C) {
        // Setting this to null makes formTLVFormat() fail, because every unguarded field is passed
        // to isEmpty().
        this.strKernelID_DF810C = strKernelID_DF810C;
    }


    public String getStrMagStripeApplicationVersionNumber_9F6D() {
        return strMagStripeApplicationVersionNumber_9F6D;
    }


    public void setStrMagStripeApplicationVersionNumber_9F6D(
            String strMagStripeApplicationVersionNumber_9F6D) {
        this.strMagStripeApplicationVersionNumber_9F6D = strMagStripeApplicationVersionNumber_9F6D;
    }


    public String getStrMagStripeCVMCapabilityPerCVMRequired_DF811E() {
        return strMagStripeCVMCapabilityPerCVMRequired_DF811E;
    }


    public void setStrMagStripeCVMCapabilityPerCVMRequired_DF811E(
            String strMagStripeCVMCapabilityPerCVMRequired_DF811E) {
        this.strMagStripeCVMCapabilityPerCVMRequired_DF811E = strMagStripeCVMCapabilityPerCVMRequired_DF811E;
    }


    public String getStrMagStripeCVMCapabilityPerNoCVMRequired_DF812C() {
        return strMagStripeCVMCapabilityPerNoCVMRequired_DF812C;
    }


    public void setStrMagStripeCVMCapabilityPerNoCVMRequired_DF812C(
            String strMagStripeCVMCapabilityPerNoCVMRequired_DF812C) {
        this.strMagStripeCVMCapabilityPerNoCVMRequired_DF812C = strMagStripeCVMCapabilityPerNoCVMRequired_DF812C;
    }


    public String getStrMaxLifetimeTransactLogRecord_DF811C() {
        return strMaxLifetimeTransactLogRecord_DF811C;
    }


    public void setStrMaxLifetimeTransactLogRecord_DF811C(
            String strMaxLifetimeTransactLogRecord_DF811C) {
        this.strMaxLifetimeTransactLogRecord_DF811C = strMaxLifetimeTransactLogRecord_DF811C;
    }


    public String getStrMaxNumTransactLogRecords_DF811D() {
        return strMaxNumTransactLogRecords_DF811D;
    }


    public void setStrMaxNumTransactLogRecords_DF811D(String strMaxNumTransactLogRecords_DF811D) {
        this.strMaxNumTransactLogRecords_DF811D = strMaxNumTransactLogRecords_DF811D;
    }


    public String getStrMerchantCategoryCode_9F15() {
        return strMerchantCategoryCode_9F15;
    }


    public void setStrMerchantCategoryCode_9F15(String strMerchantCategoryCode_9F15) {
        // Must hold an even number of hex characters: with an odd count the integer division drops
        // the last half byte from the length, e.g. 5 characters give length 02 while all 5 are
        // appended.
        this.strMerchantCategoryCode_9F15 = strMerchantCategoryCode_9F15;
    }


    public String getStrMerchantIdentifier_9F16() {
        return strMerchantIdentifier_9F16;
    }


    public void setStrMerchantIdentifier_9F16(String strMerchantIdentifier_9F16) {
        this.strMerchantIdentifier_9F16 = strMerchantIdentifier_9F16;
    }


    public String getStrMerchantName_9F4E() {
        return strMerchantName_9F4E;
    }


    public void setStrMerchantName_9F4E(String strMerchantName_9F4E) {
        this.strMerchantName_9F4E = strMerchantName_9F4E;
    }


    public String getStrMobileSupportIndicator_9F7E() {
        return strMobileSupportIndicator_9F7E;
    }


    public void setStrMobileSupportIndicator_9F7E(String strMobileSupportIndicator_9F7E) {
        this.strMobileSupportIndicator_9F7E = strMobileSupportIndicator_9F7E;
    }


    public String getStrReaderContactlessFloorLimit_DF8123() {
        return strReaderContactlessFloorLimit_DF8123;
    }


    public void setStrReaderContactlessFloorLimit_DF8123(String strReaderContactlessFloorLimit_DF8123) {
        // Expects 12 hex digits to match the default width; the encoder writes whatever length it
        // is given without padding to 6 bytes.
        this.strReaderContactlessFloorLimit_DF8123 = strReaderContactlessFloorLimit_DF8123;
    }


    public String getStrNoOnDeviceCVM_DF8124() {
        return strNoOnDeviceCVM_DF8124;
    }


    public void setStrNoOnDeviceCVM_DF8124(String strNoOnDeviceCVM_DF8124) {
        this.strNoOnDeviceCVM_DF8124 = strNoOnDeviceCVM_DF8124;
    }


    public String getStrOnDeviceCVM_DF8125() {
        return strOnDeviceCVM_DF8125;
    }


    public void setStrOnDeviceCVM_DF8125(String strOnDeviceCVM_DF8125) {
        this.strOnDeviceCVM_DF8125 = strOnDeviceCVM_DF8125;
    }


    public String getStrReaderCVMRequiredLimit_DF8126() {
        return strReaderCVMRequiredLimit_DF8126;
    }


    public void setStrReaderCVMRequiredLimit_DF8126(
            String strReaderCVMRequiredLimit_DF8126) {
        this.strReaderCVMRequiredLimit_DF8126 = strReaderCVMRequiredLimit_DF8126;
    }


    public String getStrSecurityCapability_DF811F() {
        return strSecurityCapability_DF811F;
    }


    public void setStrSecurityCapability_DF811F(String strSecurityCapability_DF811F) {
        this.strSecurityCapability_DF811F = strSecurityCapability_DF811F;
    }


    public String getStrTerminalActionCodesOnLine_DF8122() {
        return strTerminalActionCodesOnLine_DF8122;
    }


    public void setStrTerminalActionCodesOnLine_DF8122(
            String strTerminalActionCodesOnLine_DF8122) {
        this.strTerminalActionCodesOnLine_DF8122 = strTerminalActionCodesOnLine_DF8122;
    }


    public String getStrTerminalActionCodesDenial_DF8121() {
        return strTerminalActionCodesDenial_DF8121;
    }


    public void setStrTerminalActionCodesDenial_DF8121(
            String strTerminalActionCodesDenial_DF8121) {
        this.strTerminalActionCodesDenial_DF8121 = strTerminalActionCodesDenial_DF8121;
    }


    public String getStrTerminalActionCodesDefault_DF8120() {
        return strTerminalActionCodesDefault_DF8120;
    }


    public void setStrTerminalActionCodesDefault_DF8120(
            String strTerminalActionCodesDefault_DF8120) {
        this.strTerminalActionCodesDefault_DF8120 = strTerminalActionCodesDefault_DF8120;
    }


    public String getStrTerminalCapabilities_9F33() {
        return strTerminalCapabilities_9F33;
    }


    public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
        // Passing null removes 9F33 from the output again; passing an empty string keeps the tag
        // with length 00.
        this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
    }


    public String getStrTerminalCountryCode_9F1A() {
        return strTerminalCountryCode_9F1A;
    }


    public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
        // Like 9F33, null omits the tag and any non-null value, even empty, is encoded.
        this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
    }


    public String getStrTerminalIdentification_9F1C() {
        return strTerminalIdentification_9F1C;
    }


    public void setStrTerminalIdentification_9F1C(String strTerminalIdentification_9F1C) {
        this.strTerminalIdentification_9F1C = strTerminalIdentification_9F1C;
    }


    public String getStrTerminalRiskManagement_9F1D() {
        return strTerminalRiskManagement_9F1D;
    }


    public void setStrTerminalRiskManagement_9F1D(String strTerminalRiskManagement_9F1D) {
        this.strTerminalRiskManagement_9F1D = strTerminalRiskManagement_9F1D;
    }


    public String getStrTerminalType_9F35() {
        return strTerminalType_9F35;
    }


    public void setStrTerminalType_9F35(String strTerminalType_9F35) {
        this.strTerminalType_9F35 = strTerminalType_9F35;
    }


    public String getStrTerminalTransactionQualifiers_9F66() {
        return strTerminalTransactionQualifiers_9F66;
    }


    public void setStrTerminalTransactionQualifiers_9F66(
            String strTerminalTransactionQualifiers_9F66) {
        this.strTerminalTransactionQualifiers_9F66 = strTerminalTransactionQualifiers_9F66;
    }

    /**
     * Builds one element as tag, a two-hex-digit byte count and the value, all as hex text; the
     * byte count is half the string length.
     */
    private String formTLVFormat(String strInput, String strTag) {
        // Empty input yields just the tag and a zero length, e.g. DF60 becomes DF6000; null input
        // throws here because isEmpty() is called on it.
        if (strInput.isEmpty())
            return strTag + "00";

        // Example: "0002" has 4 characters, so 4 / 2 = 2 and toHexString gives "2"; a 10-byte
        // value gives lowercase "a", unlike the uppercase container lengths.
        String strLen = Integer.toHexString(strInput.length() / 2);
        // Pads single-digit counts to two digits, so "2" becomes "02" and 9F09 with "0002" encodes
        // as 9F09020002.
        if (strLen.length() < 2)
            strLen = "0" + strLen;
        return strTag + strLen + strInput;
    }


    /**
     * Returns the full DF36 + 7F30{9F06 + 7F00{...}} hex string; it reads fields only and leaves
     * them unchanged, so repeated calls give the same text until a setter runs.
     */
    public String formTLVFormat() {
        // template receives the 7F30 block, appData accumulates the 7F00 contents and strTemp
        // holds single elements that are prepended afterwards.
        String template = "";
        String appData = "";
        String strTemp = "";
        // Elements are appended in this fixed order regardless of tag value; a consumer that
        // matches on position depends on this sequence.
        appData = appData + formTLVFormat(strAcquirerIdentifier_9F01, "9F01");
        appData = appData + formTLVFormat(strAdditionalTerminalCapabilities_9F40, "9F40");
        appData = appData + formTLVFormat(strApplicationVersionNumber_9F09, "9F09");
        appData = appData + formTLVFormat(strCardDataInputCapability_DF8117, "DF8117");
        appData = appData + formTLVFormat(strCVMCapabilityPerCVMRequired_DF8118, "DF8118");
        appData = appData + formTLVFormat(strCVMCapabilityPerNoCVMRequired_DF8119, "DF8119");
        appData = appData + formTLVFormat(strDefaultUDOL_DF811A, "DF811A");
        appData = appData + formTLVFormat(strDSACType_DF8108, "DF8108");
        appData = appData + formTLVFormat(strDSInput_DF60, "DF60");
        appData = appData + formTLVFormat(strDSInput_DF8109, "DF8109");
        appData = appData + formTLVFormat(strDSODSInfo_DF62, "DF62");
        appData = appData + formTLVFormat(strDSODSInfoForReader_DF810A, "DF810A");
        appData = appData + formTLVFormat(strDSODSTerm_DF63, "DF63");
        appData = appData + formTLVFormat(strDSVNTerm_DF810D, "DF810D");
        appData = appData + formTLVFormat(strInterfaceDeviceSerialNumber_9F1E, "9F1E");
        appData = appData + formTLVFormat(strKernelConfiguration_DF811B, "DF811B");
        appData = appData + formTLVFormat(strKernelID_DF810C, "DF810C");
        appData = appData + formTLVFormat(strMagStripeApplicationVersionNumber_9F6D, "9F6D");
        appData = appData + formTLVFormat(strMagStripeCVMCapabilityPerCVMRequired_DF811E, "DF811E");
        appData = appData + formTLVFormat(strMagStripeCVMCapabilityPerNoCVMRequired_DF812C, "DF812C");
        appData = appData + formTLVFormat(strMaxLifetimeTransactLogRecord_DF811C, "DF811C");
        appData = appData + formTLVFormat(strMaxNumTransactLogRecords_DF811D, "DF811D");
        appData = appData + formTLVFormat(strMerchantCategoryCode_9F15, "9F15");
        appData = appData + formTLVFormat(strMerchantIdentifier_9F16, "9F16");
        appData = appData + formTLVFormat(strMerchantName_9F4E, "9F4E");
        appData = appData + formTLVFormat(strMobileSupportIndicator_9F7E, "9F7E");
        appData = appData + formTLVFormat(strReaderContactlessFloorLimit_DF8123, "DF8123");
        appData = appData + formTLVFormat(strNoOnDeviceCVM_DF8124, "DF8124");
        appData = appData + formTLVFormat(strOnDeviceCVM_DF8125, "DF8125");
        appData = appData + formTLVFormat(strReaderCVMRequiredLimit_DF8126, "DF8126");
        appData = appData + formTLVFormat(strSecurityCapability_DF811F, "DF811F");
        appData = appData + formTLVFormat(strTerminalActionCodesOnLine_DF8122, "DF8122");
        appData = appData + formTLVFormat(strTerminalActionCodesDenial_DF8121, "DF8121");
        appData = appData + formTLVFormat(strTerminalActionCodesDefault_DF8120, "DF8120");
        appData = appData + formTLVFormat(strTerminalIdentification_9F1C, "9F1C");
        appData = appData + formTLVFormat(strTerminalRiskManagement_9F1D, "9F1D");
        appData = appData + formTLVFormat(strTerminalType_9F35, "9F35");
        appData = appData + formTLVFormat(strTerminalTransactionQualifiers_9F66, "9F66");
        // DF01 and DF02 follow the tag-sorted list and are always written, before the four
        // optional tags.
        appData = appData + formTLVFormat(strAppSelIndicator_DF01, "DF01");
        appData = appData + formTLVFormat(strKernelID_DF02, "DF02");
        // Only these four fields are null-checked. Null omits the tag, while an empty string
        // still writes a zero-length element.
        if (strTerminalCapabilities_9F33 != null)
            appData = appData + formTLVFormat(strTerminalCapabilities_9F33, "9F33");
        if (strTerminalCountryCode_9F1A != null)
            appData = appData + formTLVFormat(strTerminalCountryCode_9F1A, "9F1A");
        if (strDefaultDDOL_DF8501 != null)
            appData = appData + formTLVFormat(strDefaultDDOL_DF8501, "DF8501");
        if (strDefaultTDOL_DF8502 != null)
            appData = appData + formTLVFormat(strDefaultTDOL_DF8502, "DF8502");
        // Up to 255 bytes the length follows 81, e.g. 200 bytes (0xC8) gives 7F0081C8; above that
        // it follows 82 with a leading 0, e.g. 256 bytes (0x100) gives 7F00820100.
        if (appData.length() / 2 <= 255) appData = "7F0081" + Integer.toHexString(appData.length() / 2).toUpperCase() + appData;
        else appData = "7F00820" + Integer.toHexString(appData.length() / 2).toUpperCase() + appData;

        // The 9F06 element is built only after the 7F00 block is closed, so it stays outside that
        // block's length.
        strTemp = formTLVFormat(strApplicationIdentifier_9F06, "9F06");
        appData = strTemp + appData;
        // This length covers the 9F06 element plus the whole 7F00 block including its header; with
        // the default AID that adds 10 bytes (2 tag, 1 length, 7 value) to the 7F00 block's total
        // size.
        if (appData.length() / 2 <= 255) template = "7F3081" + Integer.toHexString(appData.length() / 2).toUpperCase() + appData;
        else template = "7F30820" + Integer.toHexString(appData.length() / 2).toUpperCase() + appData;

        // strTemp is reused for the DF36 element, which is built last and placed before the 7F30
        // header.
        strTemp = formTLVFormat(strTransType_DF36, "DF36");

        // Prepending after the 7F30 length is fixed keeps DF36 out of every container length.
        template = strTemp + template;
        return template;
    }

    public String getStrAppSelIndicator_DF01() {
        return strAppSelIndicator_DF01;
    }

    /**
     * Setting this to null makes formTLVFormat() throw, since DF01 is written unconditionally.
     */
    public void setStrAppSelIndicator_DF01(String strAppSelIndicator_DF01) {
        this.strAppSelIndicator_DF01 = strAppSelIndicator_DF01;
    }

    public String getStrDefaultTDOL_DF8502() {
        return strDefaultTDOL_DF8502;
    }

    /**
     * Null omits DF8502; any non-null value, even empty, is written as the final element of the
     * 7F00 block.
     */
    public void setStrDefaultTDOL_DF8502(String strDefaultTDOL_DF8502) {
        this.strDefaultTDOL_DF8502 = strDefaultTDOL_DF8502;
    }

    public String getStrDefaultDDOL_DF8501() {
        return strDefaultDDOL_DF8501;
    }

    /**
     * Null omits DF8501; when set it is written just before DF8502.
     */
    public void setStrDefaultDDOL_DF8501(String strDefaultDDOL_DF8501) {
        this.strDefaultDDOL_DF8501 = strDefaultDDOL_DF8501;
    }

    public String getStrKernelID_DF02() {
        return strKernelID_DF02;
    }

    /**
     * Like DF01, this tag is always written, so it must not be set to null before calling
     * formTLVFormat().
     */
    public void setStrKernelID_DF02(String strKernelID_DF02) {
        this.strKernelID_DF02 = strKernelID_DF02;
    }
}
