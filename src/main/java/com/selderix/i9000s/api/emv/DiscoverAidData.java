/*
 * Holds one terminal's contactless application parameters for a single AID as hex-digit strings
 * and serializes them into a nested TLV hex string. Each field has a getter and setter, and the
 * no-argument formTLVFormat() reads the current values to build the output. Mandatory tags come
 * first in a fixed order, then the optional tags whose fields are non-null. The result is wrapped
 * in a 7F00 block, then a 7F30 block, and prefixed by a DF36 transaction-type TLV.
 */
package com.selderix.i9000s.api.emv;

public class DiscoverAidData {

    /**
     * The transaction type is not nested inside the templates; formTLVFormat() writes it as the
     * leading DF36 TLV.
     */
    private String strTransType_DF36 = "00";
    /**
     * These three flags are only read and written through their accessors; formTLVFormat() does
     * not write any of them into the TLV output.
     */
    private String strZeroAmountCheckFlag = "00";
    private String strZeroAmountAllowedOfflineFlag = "00";
    private String strStatusCheckFlag = "00";

    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }
    /**
     * Setters store the string as given with no checks. Each value should be non-null hex with an
     * even number of digits, because the TLV helper halves the character count to get the byte
     * length.
     */
    public void setStrTransType_DF36(String strTransType_DF36) {
        this.strTransType_DF36 = strTransType_DF36;
    }

    /**Aid区域*/
    private String strApplicationIdentifier_9F06 = "A000000152";
    /**Aid Param*/
    private String strTerminalTransactionQualifiers_9F66 = "B680C080";
    /**
     * Amounts are 12 hex digits, which the helper encodes as 6 value bytes.
     */
    private String strTransactionLimit_9F92810D = "000000015000";
    private String strFloorLimit_9F92810F = "000000010000";
    private String strCvmRequiredLimit_9F92810E = "000000005000";
    /**支付专用*/
    private String strEmvTerminalFloorLimit_9F1B = "00000000";
    private String strStrApplicationVersion_9F09 = "0001";
    private String strTerminalActionCodesOnLine_DF8122 = "0000000000";
    private String strTerminalActionCodesDenial_DF8121 = "0000000000";
    private String strTerminalActionCodesDefault_DF8120 = "0000000000";
    /**金融应用 */
    private String StrMerchantCategoryCode9F15 = "7032";
    private String StrMerchantNameAndLocation9F4E = "5858204D45524348414E54205959204C4F434154494F4E";

    public String getStrMerchantCategoryCode9F15()
    {
        return StrMerchantCategoryCode9F15;
    }
    public void SetStrMerchantCategoryCode9F15(String str) {
        StrMerchantCategoryCode9F15 = str;
    }
    public String getStrMerchantNameAndLocation9F4E()
    {
        return StrMerchantNameAndLocation9F4E;
    }
    public void SetStrMerchantNameAndLocation9F4E(String str) {
        StrMerchantNameAndLocation9F4E = str;
    }

    /**
     * DF01 and DF02 are always written, right after 9F4E.
     */
    private String strAppSelIndicator_DF01 = "00";
    private String strKernelID_DF02 = "06";

    /**
     * These four stay null until set, and formTLVFormat() leaves out any that is still null. A
     * null mandatory field would instead reach isEmpty() in the helper and throw
     * NullPointerException.
     */
    private String strTerminalCapabilities_9F33 = null;
    private String strTerminalCountryCode_9F1A = null;
    private String strDefaultTDOL_DF8502 = null;
    private String strDefaultDDOL_DF8501 = null;

    public DiscoverAidData(){}

    public String getStrApplicationIdentifier_9F06()
    {
        return strApplicationIdentifier_9F06;
    }
    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06)
    {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    public String getTerminalTransactionQualifiers_9F66()
    {
        return strTerminalTransactionQualifiers_9F66;
    }
    public void setTerminalTransactionQualifiers_9F66(String stTTQ)
    {
        strTerminalTransactionQualifiers_9F66 = stTTQ;
    }

    public String getStrTransactionLimit_9F92810D()
    {
        return strTransactionLimit_9F92810D;
    }
    public void setStrTransactionLimit_9F92810D(String strTransactionLimit_9F92810D)
    {
        this.strTransactionLimit_9F92810D = strTransactionLimit_9F92810D;
    }

    public String getStrFloorLimit_9F92810F()
    {
        return strFloorLimit_9F92810F;
    }
    public void setStrFloorLimit_9F92810F(String strFloorLimit_9F92810F)
    {
        this.strFloorLimit_9F92810F = strFloorLimit_9F92810F;
    }

    public String getStrCvmRequiredLimit_9F92810E()
    {
        return strCvmRequiredLimit_9F92810E;
    }
    public void setStrCvmRequiredLimit_9F92810E(String strCvmRequiredLimit_9F92810E)
    {
        this.strCvmRequiredLimit_9F92810E = strCvmRequiredLimit_9F92810E;
    }

    public String getStrApplicationVersion_9F09()
    {
        return strStrApplicationVersion_9F09;
    }
    public void setStrApplicationVersion_9F09(String StrApplicationVersion)
    {
        this.strStrApplicationVersion_9F09 = StrApplicationVersion;
    }

    public String getStrEmvTerminalFloorLimit_9F1B()
    {
        return strEmvTerminalFloorLimit_9F1B;
    }
    public void setStrEmvTerminalFloorLimit_9F1B(String strEmvTerminalFloorLimit_9F1B)
    {
        this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
    }

    public String getStrTerminalActionCodesOnLine_DF8122()
    {
        return strTerminalActionCodesOnLine_DF8122;
    }
    public void setStrTerminalActionCodesOnLine_DF8122(String strTerminalActionCodesOnLine_DF8122)
    {
        this.strTerminalActionCodesOnLine_DF8122 = strTerminalActionCodesOnLine_DF8122;
    }

    public String getStrTerminalActionCodesDenial_DF8121()
    {
        return strTerminalActionCodesDenial_DF8121;
    }
    public void setStrTerminalActionCodesDenial_DF8121(String strTerminalActionCodesDenial_DF8121)
    {
        this.strTerminalActionCodesDenial_DF8121 = strTerminalActionCodesDenial_DF8121;
    }

    public String getStrTerminalActionCodesDefault_DF8120()
    {
        return strTerminalActionCodesDefault_DF8120;
    }
    public void setStrTerminalActionCodesDefault_DF8120(String strTerminalActionCodesDefault_DF8120)
    {
        this.strTerminalActionCodesDefault_DF8120 = strTerminalActionCodesDefault_DF8120;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Builds one tag + length + value hex string. The length is the value's byte count (hex digits
     * / 2) in lowercase hex, padded to two digits. An empty value yields just tag + "00".
     */
    private String formTLVFormat(String strInput, String strTag)
    {
        if (strInput.isEmpty()) {
            return strTag + "00";
        }
        // Example: "A000000152" has 10 digits, so 5 bytes, giving "5", padded to "05", and the
        // result is "9F0605A000000152".
        String strLen = Integer.toHexString(strInput.length() / 2);
        if (strLen.length() < 2) {
            strLen = "0" + strLen;
        }
        return strTag + strLen + strInput;
    }

    /**
     * Joins the field TLVs into appData in a fixed tag order, so changing the order of these lines
     * changes the output bytes. It then wraps the data twice and prepends DF36. Each call rebuilds
     * the string from the current field values.
     */
    public String formTLVFormat()
    {
        String template = "";
        String result = "";
        String appData = "";
        String strTemp = "";
        appData += formTLVFormat(strApplicationIdentifier_9F06, "9F06");

        appData += formTLVFormat(strTerminalTransactionQualifiers_9F66, "9F66");
        appData += formTLVFormat(strTransactionLimit_9F92810D, "9F92810D");
        appData += formTLVFormat(strFloorLimit_9F92810F, "9F92810F");
        appData += formTLVFormat(strCvmRequiredLimit_9F92810E, "9F92810E");

        appData += formTLVFormat(strEmvTerminalFloorLimit_9F1B, "9F1B");
        appData += formTLVFormat(strStrApplicationVersion_9F09, "9F09");
        appData += formTLVFormat(strTerminalActionCodesOnLine_DF8122, "DF8122");
        appData += formTLVFormat(strTerminalActionCodesDenial_DF8121, "DF8121");
        appData += formTLVFormat(strTerminalActionCodesDefault_DF8120, "DF8120");
        appData += formTLVFormat(StrMerchantCategoryCode9F15, "9F15");
        appData += formTLVFormat(StrMerchantNameAndLocation9F4E, "9F4E");

        appData += formTLVFormat(strAppSelIndicator_DF01, "DF01");
        appData += formTLVFormat(strKernelID_DF02, "DF02");
        // DF8501 is appended before DF8502, which differs from the order the fields are declared
        // in.
        if (strTerminalCapabilities_9F33 != null)
            appData += formTLVFormat(strTerminalCapabilities_9F33, "9F33");
        if (strTerminalCountryCode_9F1A != null)
            appData += formTLVFormat(strTerminalCountryCode_9F1A, "9F1A");
        if (strDefaultDDOL_DF8501 != null)
            appData += formTLVFormat(strDefaultDDOL_DF8501, "DF8501");
        if (strDefaultTDOL_DF8502 != null)
            appData += formTLVFormat(strDefaultTDOL_DF8502, "DF8502");

        // The 7F00 length uses the 81 form up to 255 bytes and the 82 form above that, with
        // uppercase hex. Example: 200 bytes gives "7F0081C8". 300 bytes gives hex "12C", padded
        // with the extra "0" to "7F0082012C". The single "0" pad yields four digits only for
        // lengths from 256 to 4095 bytes.
        if (appData.length() / 2 <= 255)
            appData = "7F0081" + Integer.toHexString(appData.length() / 2).toUpperCase() + appData;
        else
            appData = "7F0082" + "0" + Integer.toHexString(appData.length() / 2).toUpperCase() + appData;

        // The 7F30 template holds only the 7F00 block, so its length is the full 7F00 TLV, header
        // included, and is chosen with the same 81/82 rule.
        template += appData;
        if (template.length() / 2 <= 255)
            template = "7F3081" + Integer.toHexString(template.length() / 2).toUpperCase() + template;
        else
            template = "7F3082" + "0" +  Integer.toHexString(template.length() / 2).toUpperCase() + template;

        // The DF36 TLV goes in front of the 7F30 template, not inside it, so the result is two
        // sibling TLVs.
        strTemp = formTLVFormat(strTransType_DF36, "DF36");
        result = strTemp + template;


        return result;
    }

    public String getStrAppSelIndicator_DF01() {
        return strAppSelIndicator_DF01;
    }
    public void setStrAppSelIndicator_DF01(String strAppSelIndicator_DF01) {
        this.strAppSelIndicator_DF01 = strAppSelIndicator_DF01;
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

    public String getStrKernelID_DF02() {
        return strKernelID_DF02;
    }
    public void setStrKernelID_DF02(String strKernelID_DF02) {
        this.strKernelID_DF02 = strKernelID_DF02;
    }

    /**
     * Flag accessors; the values only round-trip through these methods and are not part of the TLV
     * output.
     */
    public String getStrZeroAmountCheckFlag() {
        return strZeroAmountCheckFlag;
    }
    public void setStrZeroAmountCheckFlag(String strZeroAmountCheckFlag) {
        this.strZeroAmountCheckFlag = strZeroAmountCheckFlag;
    }
    public String getStrZeroAmountAllowedOfflineFlag() {
        return strZeroAmountAllowedOfflineFlag;
    }
    public void setStrZeroAmountAllowedOfflineFlag(String strZeroAmountAllowedOfflineFlag) {
        this.strZeroAmountAllowedOfflineFlag = strZeroAmountAllowedOfflineFlag;
    }

    public String getStrStatusCheckFlag() {
        return strStatusCheckFlag;
    }
    public void setStrStatusCheckFlag(String strStatusCheckFlag) {
        this.strStatusCheckFlag = strStatusCheckFlag;
    }

    /**
     * Once set to a non-null value, 9F33 is written after DF02, before 9F1A.
     */
    public String getStrTerminalCapabilities_9F33() {
        return strTerminalCapabilities_9F33;
    }
    public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
        this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
    }

    public String getStrTerminalCountryCode_9F1A() {
        return strTerminalCountryCode_9F1A;
    }
    /**
     * Setting 9F1A back to null removes it from the next formTLVFormat() result.
     */
    public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
        this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
    }
}
