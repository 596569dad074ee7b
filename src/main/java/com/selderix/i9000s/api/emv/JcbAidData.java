/*
 * Holds one contactless application's terminal parameters as hex-text strings, each keyed by the
 * tag in its name, and serialises them into a single hex TLV string. Every field starts with a
 * default and can be replaced through its setter, and no setter checks its input. formTLVFormat()
 * reads the fields in a fixed order and encodes each one with the private helper. It nests the
 * resulting list in a 7F00 template, then a 7F30 template, and puts a DF36 element in front.
 * Fields whose default is null are emitted only after being set; the rest are always emitted.
 */
package com.selderix.i9000s.api.emv;

/**
 * Instances are plain mutable holders, and formTLVFormat() reads the field values at call time, so
 * all setters should run before encoding.
 */
public class JcbAidData {

	/**
	 * This is the only value placed outside the nested templates: formTLVFormat() encodes it
	 * first, so the default "00" yields "DF360100".
	 */
	private String strTransType_DF36 = "00";
	/**
	 * Application Identifier Card
	 */
	private String strApplicationIdentifier_9F06 = "A000000003";
	/**
	 * Configuration combination option
	 */
	private String strConfigurationCombinationOptions_9F92810B = "7B00";

	/**
	 * Static Terminal Interchange Profile
	 */
	private String strStaticTerminalInterchangeProfile_9F92810C = "708000";
	/**
	 * Transaction Limit
	 */
	private String strTransactionLimit_9F92810D = "000000015000";
	/**
	 * Floor Limit
	 */
	private String strFloorLimit_9F92810F = "000000010000";
	/**
	 * CVM Required Limit
	 */
	private String strCvmRequiredLimit_9F92810E = "000000005000";
	/**
	 * Maximum legal terminal floor limit
	 */
	private String strEmvTerminalFloorLimit_9F1B = "00004E20";
	/**
	 * Terminal Application Version Number
	 */
	private String strStrApplicationVersion_9F09 = "0001";

	/**
	 * Terminal Action Code Online
	 */
	private String strTerminalActionCodesOnLine_DF8122 = "0000000000";
	/**
	 * Terminal Action Code Denial
	 */
	private String strTerminalActionCodesDenial_DF8121 = "0000000000";
	/**
	 * Terminal Action Code Default
	 */
	private String strTerminalActionCodesDefault_DF8120 = "0000000000";
	/**
	 * Threshold Value:For Bias Random Selection
	 */
	private String StrThresholdValue_DF810A = "000000002000";
	/**
	 * Target Percentage:For Bias Random Selection
	 */
	private String StrTargetPercentage_DF810B = "00";
	/**
	 * Max Target Percentage: For Bias Random Selection
	 */
	private String StrMaxTargetPercentage_DF810C = "00";
	/**
	 * Acquirer identifier
	 */
	private String StrAcquirerIdentifier_9F01 = "000000000010";
	/**
	 * Merchant Category Code
	 */
	private String StrMerchantCategoryCode_9F15 = "7032";
	/**
	 * Terminal Country Code
	 */
	private String strTerminalCountryCode_9F1A = null;
	/**
	 * Merchant name and location
	 */
	private String StrMerchantNameAndLocation_9F4E = "5858204D45524348414E54205959204C4F434154494F4E";
	/**
	 * card Removal Timeout
	 */
	private String StrRemovalTimeout_9F928121 = "1000";
	/**
	 * Application selection indicator
	 */
	private String strAppSelIndicator_DF01 = "00";
	/**
	 * JCB Kernel ID
	 */
	private String strKernelID_DF02 = "05";
	/**
	 * Terminal Capabilities
	 */
	private String strTerminalCapabilities_9F33 = null;
	/**
	 * Terminal Type
	 */
	private String strTerminalType_9F35 = null;
	/**
	 * This field is optional, like 9F33, 9F1A and 9F35: while it is null, the tag is left out of
	 * formTLVFormat() output. Although it is declared first, DF8502 is appended after DF8501.
	 */
	private String strDefaultTDOL_DF8502 = null;
	/**
	 * This optional value is emitted as tag DF8501 only when it is non-null.
	 */
	private String strDefaultDDOL_DF8501 = null;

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

	public String getStrConfigurationCombinationOptions_9F92810B() {
		return strConfigurationCombinationOptions_9F92810B;
	}

	public void setStrConfigurationCombinationOptions_9F92810B(String strConfigurationCombinationOptions_9F92810B) {
		this.strConfigurationCombinationOptions_9F92810B = strConfigurationCombinationOptions_9F92810B;
	}

	public String getStaticTerminalInterchangeProfile_9F92810C() {
		return strStaticTerminalInterchangeProfile_9F92810C;
	}

	/**
	 * This setter and several below start with an upper-case S, so callers must use the names
	 * exactly as declared.
	 */
	public void SetStaticTerminalInterchangeProfile_9F92810C(String strStaticTerminalInterchangeProfile_9F92810C) {
		this.strStaticTerminalInterchangeProfile_9F92810C = strStaticTerminalInterchangeProfile_9F92810C;
	}

	public String getStrTransactionLimit_9F92810D() {
		return strTransactionLimit_9F92810D;
	}

	public void setStrTransactionLimit_9F92810D(String strTransactionLimit_9F92810D) {
		this.strTransactionLimit_9F92810D = strTransactionLimit_9F92810D;
	}

	public String getStrFloorLimit_9F92810F() {
		return strFloorLimit_9F92810F;
	}

	public void setStrFloorLimit_9F92810F(String strFloorLimit_9F92810F) {
		this.strFloorLimit_9F92810F = strFloorLimit_9F92810F;
	}

	public String getStrCvmRequiredLimit_9F92810E() {
		return strCvmRequiredLimit_9F92810E;
	}

	public void setStrCvmRequiredLimit_9F92810E(String strCvmRequiredLimit_9F92810E) {
		this.strCvmRequiredLimit_9F92810E = strCvmRequiredLimit_9F92810E;
	}

	public String getStrApplicationVersion_9F09() {
		return strStrApplicationVersion_9F09;
	}

	/**
	 * This writes the field named strStrApplicationVersion_9F09, which formTLVFormat() emits under
	 * tag 9F09.
	 */
	public void setStrApplicationVersion_9F09(String StrApplicationVersion) {
		this.strStrApplicationVersion_9F09 = StrApplicationVersion;
	}

	public String getStrEmvTerminalFloorLimit_9F1B() {
		return strEmvTerminalFloorLimit_9F1B;
	}

	public void setStrEmvTerminalFloorLimit_9F1B(String strEmvTerminalFloorLimit_9F1B) {
		this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
	}

	public String getStrTerminalActionCodesOnLine_DF8122() {
		return strTerminalActionCodesOnLine_DF8122;
	}

	public void setStrTerminalActionCodesOnLine_DF8122(String strTerminalActionCodesOnLine_DF8122) {
		this.strTerminalActionCodesOnLine_DF8122 = strTerminalActionCodesOnLine_DF8122;
	}

	public String getStrTerminalActionCodesDenial_DF8121() {
		return strTerminalActionCodesDenial_DF8121;
	}

	public void setStrTerminalActionCodesDenial_DF8121(String strTerminalActionCodesDenial_DF8121) {
		this.strTerminalActionCodesDenial_DF8121 = strTerminalActionCodesDenial_DF8121;
	}

	public String getStrTerminalActionCodesDefault_DF8120() {
		return strTerminalActionCodesDefault_DF8120;
	}

	public void setStrTerminalActionCodesDefault_DF8120(String strTerminalActionCodesDefault_DF8120) {
		this.strTerminalActionCodesDefault_DF8120 = strTerminalActionCodesDefault_DF8120;
	}

	public String getStrThresholdValue_DF810A() {
		return StrThresholdValue_DF810A;
	}

	public void SetStrThresholdValue_DF810A(String StrThresholdValue_DF810A) {
		this.StrThresholdValue_DF810A = StrThresholdValue_DF810A;
	}

	public String getStrTargetPercentage_DF810B() {
		return StrTargetPercentage_DF810B;
	}

	public void SetStrTargetPercentage_DF810B(String StrTargetPercentage_DF810B) {
		this.StrTargetPercentage_DF810B = StrTargetPercentage_DF810B;
	}

	public String getStrMaxTargetPercentage_DF810C() {
		return StrMaxTargetPercentage_DF810C;
	}

	public void SetStrMaxTargetPercentage_DF810C(String StrMaxTargetPercentage_DF810C) {
		this.StrMaxTargetPercentage_DF810C = StrMaxTargetPercentage_DF810C;
	}

	public String getStrAcquirerIdentifier_9F01() {
		return StrAcquirerIdentifier_9F01;
	}

	public void SetStrAcquirerIdentifier_9F01(String StrAcquirerIdentifier_9F01) {
		this.StrAcquirerIdentifier_9F01 = StrAcquirerIdentifier_9F01;
	}

	public String getStrMerchantCategoryCode9F15() {
		return StrMerchantCategoryCode_9F15;
	}

	public void SetStrMerchantCategoryCode9F15(String StrMerchantCategoryCode_9F15) {
		this.StrMerchantCategoryCode_9F15 = StrMerchantCategoryCode_9F15;
	}

	public String getStrMerchantNameAndLocation9F4E() {
		return StrMerchantNameAndLocation_9F4E;
	}

	public void SetStrMerchantNameAndLocation9F4E(String StrMerchantNameAndLocation_9F4E) {
		this.StrMerchantNameAndLocation_9F4E = StrMerchantNameAndLocation_9F4E;
	}

	public String getStrRemovalTimeout_9F928121() {
		return StrRemovalTimeout_9F928121;
	}

	public void SetStrRemovalTimeout_9F928121(String StrRemovalTimeout_9F928121) {
		this.StrRemovalTimeout_9F928121 = StrRemovalTimeout_9F928121;
	}

	/**
	 * This returns an empty string rather than any field value; formTLVFormat() gives the encoded
	 * content.
	 */
	@Override
	public String toString() {
		return "";
	}

	/**
	 * Encodes one element as tag, one length byte, then value, where the value is hex text and the
	 * length is characters / 2. For example, ("0001", "9F09") gives 4/2 = 2, hex "2", padded to
	 * "02", so the result is "9F09020001". An empty value gives the tag followed by "00". A null
	 * value throws NullPointerException at isEmpty, so the always-emitted fields must not be set
	 * to null.
	 */
	private String formTLVFormat(String strInput, String strTag) {
		String strLen = null;

		if (strInput.isEmpty()) {
			return strTag + "00";
		}

		// Integer division drops an odd trailing hex digit from the count, so values need an even
		// number of characters.
		strLen = Integer.toHexString(strInput.length() / 2);
		// A single hex digit is padded to two, so the default 5-byte identifier gives
		// "9F0605A000000003".
		if (strLen.length() < 2) {
			strLen = "0" + strLen;
		}
		return strTag + strLen + strInput;
	}

	/**
	 * The element order is the order of the appends below and does not depend on the order in
	 * which setters were called.
	 */
	public String formTLVFormat() {
		String template = "";
		String result = "";
		String appData = "";
		String strTemp = "";

		// These elements are always emitted, so each of these fields must be non-null when this
		// runs.
		appData += formTLVFormat(strApplicationIdentifier_9F06, "9F06");
		appData += formTLVFormat(strConfigurationCombinationOptions_9F92810B, "9F92810B");
		appData += formTLVFormat(strStaticTerminalInterchangeProfile_9F92810C, "9F92810C");
		appData += formTLVFormat(strTransactionLimit_9F92810D, "9F92810D");
		appData += formTLVFormat(strFloorLimit_9F92810F, "9F92810F");
		appData += formTLVFormat(strCvmRequiredLimit_9F92810E, "9F92810E");
		appData += formTLVFormat(strEmvTerminalFloorLimit_9F1B, "9F1B");
		appData += formTLVFormat(strStrApplicationVersion_9F09, "9F09");
		appData += formTLVFormat(strTerminalActionCodesOnLine_DF8122, "DF8122");
		appData += formTLVFormat(strTerminalActionCodesDenial_DF8121, "DF8121");
		appData += formTLVFormat(strTerminalActionCodesDefault_DF8120, "DF8120");
		appData += formTLVFormat(StrThresholdValue_DF810A, "DF810A");
		appData += formTLVFormat(StrTargetPercentage_DF810B, "DF810B");
		appData += formTLVFormat(StrMaxTargetPercentage_DF810C, "DF810C");
		appData += formTLVFormat(StrAcquirerIdentifier_9F01, "9F01");
		appData += formTLVFormat(StrMerchantCategoryCode_9F15, "9F15");
		appData += formTLVFormat(StrMerchantNameAndLocation_9F4E, "9F4E");
		appData += formTLVFormat(StrRemovalTimeout_9F928121, "9F928121");
		appData += formTLVFormat(strAppSelIndicator_DF01, "DF01");
		appData += formTLVFormat(strKernelID_DF02, "DF02");
		// These optional elements are appended only when their field has been set, in the order
		// 9F33, 9F1A, 9F35, DF8501, DF8502.
		if (strTerminalCapabilities_9F33 != null) {
			appData += formTLVFormat(strTerminalCapabilities_9F33, "9F33");
		}
		if (strTerminalCountryCode_9F1A != null) {
			appData += formTLVFormat(strTerminalCountryCode_9F1A, "9F1A");
		}
		if (strTerminalType_9F35 != null) {
			appData += formTLVFormat(strTerminalType_9F35, "9F35");
		}
		if (strDefaultDDOL_DF8501 != null) {
			appData += formTLVFormat(strDefaultDDOL_DF8501, "DF8501");
		}
		if (strDefaultTDOL_DF8502 != null) {
			appData += formTLVFormat(strDefaultTDOL_DF8502, "DF8502");
		}

		// Wraps the element list in tag 7F00; a byte count up to 255 takes the 81 prefix followed
		// by the count in upper-case hex. With every default, the list is 170 bytes, so the header
		// is "7F0081AA".
		if (appData.length() / 2 <= 255) {
			appData = "7F0081" + Integer.toHexString(appData.length() / 2).toUpperCase() + appData;
		} else {
			// Larger counts take the 820 prefix followed by the hex count, so 300 bytes gives
			// "7F0082012C".
			appData = "7F00820" + Integer.toHexString(appData.length() / 2).toUpperCase() + appData;
		}

		// The 7F30 template holds only the 7F00 element, so its length counts that element's own
		// header as well.
		template += appData;

		// The same length rule applies to the outer template; the default 170-byte list becomes a
		// 174-byte 7F00 element, giving "7F3081AE".
		if (template.length() / 2 <= 255) {
			template = "7F3081" + Integer.toHexString(template.length() / 2).toUpperCase() + template;
		} else {
			template = "7F30820" + Integer.toHexString(template.length() / 2).toUpperCase() + template;
		}
		// DF36 goes in front of the 7F30 template, not inside it, so with default data the result
		// starts "DF3601007F3081".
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

	public String getStrTerminalType_9F35() {
		return strTerminalType_9F35;
	}

	/**
	 * Until this setter is called, 9F35 is omitted from the encoded output.
	 */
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

	public String getStrKernelID_DF02() {
		return strKernelID_DF02;
	}

	public void setStrKernelID_DF02(String strKernelID_DF02) {
		this.strKernelID_DF02 = strKernelID_DF02;
	}

	public String getStrTerminalCountryCode_9F1A() {
		return strTerminalCountryCode_9F1A;
	}

	/**
	 * Until this setter is called, 9F1A is omitted from the encoded output; setting it back to
	 * null removes it again.
	 */
	public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
		this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
	}

	public String getStrTerminalCapabilities_9F33() {
		return strTerminalCapabilities_9F33;
	}

	/**
	 * Until this setter is called, 9F33 is omitted from the encoded output; when set, it is the
	 * first optional element after DF02.
	 */
	public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
		this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
	}

}
