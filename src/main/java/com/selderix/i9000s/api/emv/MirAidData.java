/*
 * Holds one set of terminal parameters for an application identifier as hex strings and serializes
 * them into a single hex TLV string. Each field name ends with the tag it is written under. The
 * constructor fills in defaults and the setters replace single values. formTLVFormat() then walks
 * the fields in a fixed order and encodes each one through the private helper as tag, one-byte hex
 * length and value. The transaction-type and application-identifier entries go first, and three
 * optional entries appear only when non-null.
 */
package com.selderix.i9000s.api.emv;

public class MirAidData {
	/**
	 * Despite the DF36 suffix, formTLVFormat() writes this value under tag 9C, as the very first
	 * entry of the output.
	 */
	private String strTransType_DF36;
	private String strApplicationIdentifier_9F06;
	private String strApplicationVersionNumber_9F09;
	private String strTerminalActionCodesOnLine_DF12;
	private String strTerminalActionCodesDenial_DF13 ;
	private String strTerminalActionCodesDefault_DF11;
	private String strEmvTerminalFloorLimit_9F1B;
	private String strNoOnDeviceCVM_DF53;
	private String strOnDeviceCVM_DF54;
	private String strReaderCVMRequiredLimit_DF52;
	private String strReaderContactlessFloorLimit_DF51;
	private String strTerminalCountryCode_9F1A;
	private String strMerchantCategoryCode_9F15;	
	private String strDefaultDDOL_DF14;	
	private String strAdditionalTerminalCapabilities_9F40;
	private String strTerminalType_9F35;
	private String strAppSelIndicator_DF01;
	private String strTerminalCapabilities_9F33;
	private String strTermTPMCapabilities_DF55;
	private String strDataExchangeTagList_DF04;
	private String strAcquirerIdentifier_9F01;
	private String strTerminalTransactionQualifiers_9F66;
	private String strDefaultTDOL_DF19;
	
//Terminal Risk Management
	private String StrThresholdValue_DF15;
	/**
	 * These three risk-management fields and the threshold field above start with a capital S, so
	 * their setters assign them without this.
	 */
	private String StrTargetPercentage_DF17;
	private String StrMaxTargetPercentage_DF16;
	private String strTransactionRecoveryLimit_DF56;

	/**
	 * Assigns every field. Only the terminal country code, default TDOL and default DDOL start as
	 * null, so formTLVFormat() leaves those three tags out until a setter supplies a value.
	 */
	public MirAidData() {
		strTransType_DF36="00";
		strApplicationIdentifier_9F06="A0000006581010";
	    strAcquirerIdentifier_9F01="121212121212";		
		strAdditionalTerminalCapabilities_9F40="0000000000";
		strApplicationVersionNumber_9F09="0002";
		strEmvTerminalFloorLimit_9F1B="00004E20";		
		strTermTPMCapabilities_DF55="E800";
		strDataExchangeTagList_DF04="5782";
		strMerchantCategoryCode_9F15="0000";
		strReaderContactlessFloorLimit_DF51 = "000000010000";
		strNoOnDeviceCVM_DF53 = "000001000000";
		strOnDeviceCVM_DF54 = "000001000000";
		strReaderCVMRequiredLimit_DF52 = "000000001000";
		strTerminalActionCodesOnLine_DF12 = "0000000000";
		strTerminalActionCodesDenial_DF13 = "0000000000";
		strTerminalActionCodesDefault_DF11 = "0000000000";
		strTerminalCapabilities_9F33 = "000000";
		strTerminalCountryCode_9F1A = null;
		StrThresholdValue_DF15 = "000000002000";
		StrTargetPercentage_DF17 = "00";
		StrMaxTargetPercentage_DF16 = "00";
		strTransactionRecoveryLimit_DF56 = "03";
		strTerminalType_9F35="22";
	    strTerminalTransactionQualifiers_9F66="36004000";		
		strAppSelIndicator_DF01="00";
		strDefaultTDOL_DF19=null;
		strDefaultDDOL_DF14=null;
	}
	
	
	public String getStrTransType_DF36() {
		return strTransType_DF36;
	}
	/**
	 * Like the other setters for fields that are serialized unconditionally, this accepts any
	 * string. A null here makes formTLVFormat() throw when the helper calls isEmpty on it.
	 */
	public void setStrTransType_DF36(String strTransType_DF36) {
		this.strTransType_DF36 = strTransType_DF36;
	}
	public String getStrApplicationIdentifier_9F06() {
		return strApplicationIdentifier_9F06;
	}
	public void setStrApplicationIdentifier_9F06(
			String strApplicationIdentifier_9F06) {
		this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
	}
	public String getStrApplicationVersionNumber_9F09() {
		return strApplicationVersionNumber_9F09;
	}
	public void setStrApplicationVersionNumber_9F09(
			String strApplicationVersionNumber_9F09) {
		this.strApplicationVersionNumber_9F09 = strApplicationVersionNumber_9F09;
	}
	public String getStrTerminalActionCodesOnLine_DF12() {
		return strTerminalActionCodesOnLine_DF12;
	}
	public void setStrTerminalActionCodesOnLine_DF12(
			String strTerminalActionCodesOnLine_DF12) {
		this.strTerminalActionCodesOnLine_DF12 = strTerminalActionCodesOnLine_DF12;
	}
	public String getStrTerminalActionCodesDenial_DF13() {
		return strTerminalActionCodesDenial_DF13;
	}
	public void setStrTerminalActionCodesDenial_DF13(
			String strTerminalActionCodesDenial_DF13) {
		this.strTerminalActionCodesDenial_DF13 = strTerminalActionCodesDenial_DF13;
	}
	public String getStrTerminalActionCodesDefault_DF11() {
		return strTerminalActionCodesDefault_DF11;
	}
	public void setStrTerminalActionCodesDefault_DF11(
			String strTerminalActionCodesDefault_DF11) {
		this.strTerminalActionCodesDefault_DF11 = strTerminalActionCodesDefault_DF11;
	}
	public String getStrEmvTerminalFloorLimit_9F1B() {
		return strEmvTerminalFloorLimit_9F1B;
	}
	public void setStrEmvTerminalFloorLimit_9F1B(
			String strEmvTerminalFloorLimit_9F1B) {
		this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
	}
	public String getStrNoOnDeviceCVM_DF53() {
		return strNoOnDeviceCVM_DF53;
	}
	public void setStrNoOnDeviceCVM_DF53(String strNoOnDeviceCVM_DF53) {
		this.strNoOnDeviceCVM_DF53 = strNoOnDeviceCVM_DF53;
	}
	public String getStrOnDeviceCVM_DF54() {
		return strOnDeviceCVM_DF54;
	}
	public void setStrOnDeviceCVM_DF54(String strOnDeviceCVM_DF54) {
		this.strOnDeviceCVM_DF54 = strOnDeviceCVM_DF54;
	}
	public String getStrReaderCVMRequiredLimit_DF52() {
		return strReaderCVMRequiredLimit_DF52;
	}
	public void setStrReaderCVMRequiredLimit_DF52(
			String strReaderCVMRequiredLimit_DF52) {
		this.strReaderCVMRequiredLimit_DF52 = strReaderCVMRequiredLimit_DF52;
	}
	public String getStrReaderContactlessFloorLimit_DF51() {
		return strReaderContactlessFloorLimit_DF51;
	}
	public void setStrReaderContactlessFloorLimit_DF51(
			String strReaderContactlessFloorLimit_DF51) {
		this.strReaderContactlessFloorLimit_DF51 = strReaderContactlessFloorLimit_DF51;
	}
	public String getStrTerminalCountryCode_9F1A() {
		return strTerminalCountryCode_9F1A;
	}
	/**
	 * Setting null removes the 9F1A entry from the serialized output. Any non-null value, even an
	 * empty one, is written.
	 */
	public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
		this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
	}
	public String getStrMerchantCategoryCode_9F15() {
		return strMerchantCategoryCode_9F15;
	}
	public void setStrMerchantCategoryCode_9F15(
			String strMerchantCategoryCode_9F15) {
		this.strMerchantCategoryCode_9F15 = strMerchantCategoryCode_9F15;
	}
	public String getStrDefaultDDOL_DF14() {
		return strDefaultDDOL_DF14;
	}
	/**
	 * Null omits DF14 from formTLVFormat() output. An empty string instead produces the tag with a
	 * zero length.
	 */
	public void setStrDefaultDDOL_DF14(String strDefaultDDOL_DF14) {
		this.strDefaultDDOL_DF14 = strDefaultDDOL_DF14;
	}
	public String getStrAdditionalTerminalCapabilities_9F40() {
		return strAdditionalTerminalCapabilities_9F40;
	}
	public void setStrAdditionalTerminalCapabilities_9F40(
			String strAdditionalTerminalCapabilities_9F40) {
		this.strAdditionalTerminalCapabilities_9F40 = strAdditionalTerminalCapabilities_9F40;
	}
	public String getStrTerminalType_9F35() {
		return strTerminalType_9F35;
	}
	public void setStrTerminalType_9F35(String strTerminalType_9F35) {
		this.strTerminalType_9F35 = strTerminalType_9F35;
	}
	public String getStrAppSelIndicator_DF01() {
		return strAppSelIndicator_DF01;
	}
	public void setStrAppSelIndicator_DF01(String strAppSelIndicator_DF01) {
		this.strAppSelIndicator_DF01 = strAppSelIndicator_DF01;
	}
	public String getStrTerminalCapabilities_9F33() {
		return strTerminalCapabilities_9F33;
	}
	public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
		this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
	}
	public String getStrTermTPMCapabilities_DF55() {
		return strTermTPMCapabilities_DF55;
	}
	public void setStrTermTPMCapabilities_DF55(String strTermTPMCapabilities_DF55) {
		this.strTermTPMCapabilities_DF55 = strTermTPMCapabilities_DF55;
	}
	public String getStrDataExchangeTagList_DF04() {
		return strDataExchangeTagList_DF04;
	}
	public void setStrDataExchangeTagList_DF04(String strDataExchangeTagList_DF04) {
		this.strDataExchangeTagList_DF04 = strDataExchangeTagList_DF04;
	}
	public String getStrAcquirerIdentifier_9F01() {
		return strAcquirerIdentifier_9F01;
	}
	public void setStrAcquirerIdentifier_9F01(String strAcquirerIdentifier_9F01) {
		this.strAcquirerIdentifier_9F01 = strAcquirerIdentifier_9F01;
	}	
	public String getStrTerminalTransactionQualifiers_9F66() {
		return strTerminalTransactionQualifiers_9F66;
	}
	public void setStrTerminalTransactionQualifiers_9F66(
			String strTerminalTransactionQualifiers_9F66) {
		this.strTerminalTransactionQualifiers_9F66 = strTerminalTransactionQualifiers_9F66;
	}	
	
	/**
	 * Encodes one entry as tag, length and value, where strInput is expected to be an even-length
	 * hex string. Example: "5782" with tag "DF04" has 4 characters, so its length is 2 bytes,
	 * giving "02" and the entry "DF04025782".
	 */
	private String formTLVFormat(String strInput,String strTag){
		// An empty value still produces the tag followed by a zero length instead of being
		// skipped. A null input throws here.
		if(strInput.isEmpty()){
			return strTag+"00";
		}
		// Divides the hex character count by two to get bytes. An odd count drops the trailing
		// half byte from the length.
		String strLen=Integer.toHexString(strInput.length()/2);
		// Pads single-digit lengths to two hex characters. Lengths of 256 bytes or more come out
		// as three or more digits with no further encoding.
		if(strLen.length()<2){
			strLen="0"+strLen;
		}
		return strTag+strLen+strInput;
	}
	
	/**
	 * Builds the full TLV string in this order: the 9C transaction-type entry, then 9F06, then the
	 * body entries in the order they are appended below. The result is plain concatenation with no
	 * outer wrapper.
	 */
	public String formTLVFormat() {
		String result = "";
		String body = "";
		String strTemp = "";		
		// The append order of the body fixes the byte layout of the output, so reordering these
		// lines changes what the receiver sees.
		body+=formTLVFormat(strAcquirerIdentifier_9F01,"9F01");
		body+=formTLVFormat(strAdditionalTerminalCapabilities_9F40,"9F40");
		body+=formTLVFormat(strApplicationVersionNumber_9F09,"9F09");
		body+=formTLVFormat(strEmvTerminalFloorLimit_9F1B,"9F1B");
		body+=formTLVFormat(strTermTPMCapabilities_DF55,"DF55");
		body+=formTLVFormat(strDataExchangeTagList_DF04,"DF04");
		body+=formTLVFormat(strMerchantCategoryCode_9F15,"9F15");
		body+=formTLVFormat(strReaderContactlessFloorLimit_DF51,"DF51");
		body+=formTLVFormat(strNoOnDeviceCVM_DF53,"DF53");
		body+=formTLVFormat(strOnDeviceCVM_DF54,"DF54");
		body+=formTLVFormat(strReaderCVMRequiredLimit_DF52,"DF52");
		body+=formTLVFormat(strTerminalActionCodesOnLine_DF12,"DF12");
		body+=formTLVFormat(strTerminalActionCodesDenial_DF13,"DF13");
		body+=formTLVFormat(strTerminalActionCodesDefault_DF11,"DF11");
		body+=formTLVFormat(strTerminalCapabilities_9F33,"9F33");
		body+=formTLVFormat(strTerminalType_9F35,"9F35");
		body+=formTLVFormat(strTerminalTransactionQualifiers_9F66,"9F66");
		body+=formTLVFormat(StrThresholdValue_DF15,"DF15");
		body+=formTLVFormat(StrMaxTargetPercentage_DF16,"DF16");
		body+=formTLVFormat(StrTargetPercentage_DF17,"DF17");
		body+=formTLVFormat(strTransactionRecoveryLimit_DF56,"DF56");
		body+=formTLVFormat(strAppSelIndicator_DF01,"DF01");
		// These three tags are optional. They are appended after all the mandatory entries and
		// only when a non-null value has been set.
		if(strTerminalCountryCode_9F1A!=null){
			body+=formTLVFormat(strTerminalCountryCode_9F1A,"9F1A");
		}
		if(strDefaultDDOL_DF14!=null){
			body+=formTLVFormat(strDefaultDDOL_DF14,"DF14");
		}
		if(strDefaultTDOL_DF19!=null){
			body+=formTLVFormat(strDefaultTDOL_DF19,"DF19");
		}
		// The application identifier is prepended after the body is complete, so it always
		// precedes the other body entries. Example: the default "A0000006581010" is 7 bytes,
		// giving "9F0607A0000006581010".
		strTemp=formTLVFormat(strApplicationIdentifier_9F06,"9F06");
		body=strTemp+body;
		// The transaction-type field is emitted under tag 9C, not DF36. With the default "00",
		// this gives "9C0100".
		strTemp=formTLVFormat(strTransType_DF36,"9C");
		
		// result is still empty here, so the output is just the 9C entry followed by the body.
		result=strTemp+result+body;

		return result;
	}
	

	
	public String getStrDefaultTDOL_DF19() {
		return strDefaultTDOL_DF19;
	}
	/**
	 * Setting null removes DF19 from the serialized output. The constructor starts it as null.
	 */
	public void setStrDefaultTDOL_DF19(String strDefaultTDOL_DF19) {
		this.strDefaultTDOL_DF19 = strDefaultTDOL_DF19;
	}
	public String getStrMaxTargetPercentage_DF16() {
		return StrMaxTargetPercentage_DF16;
	}
	public void setStrMaxTargetPercentage_DF16(String strMaxTargetPercentage_DF16) {
		// The parameter differs from the field only in the case of its first letter, so this
		// unqualified assignment reaches the field.
		StrMaxTargetPercentage_DF16 = strMaxTargetPercentage_DF16;
	}
	public String getStrTargetPercentage_DF17() {
		return StrTargetPercentage_DF17;
	}
	public void setStrTargetPercentage_DF17(String strTargetPercentage_DF17) {
		StrTargetPercentage_DF17 = strTargetPercentage_DF17;
	}
	public String getStrThresholdValue_DF15() {
		return StrThresholdValue_DF15;
	}
	public void setStrThresholdValue_DF15(String strThresholdValue_DF15) {
		StrThresholdValue_DF15 = strThresholdValue_DF15;
	}
	public String getStrTransactionRecoveryLimit_DF56() {
		return strTransactionRecoveryLimit_DF56;
	}
	public void setStrTransactionRecoveryLimit_DF56(
			String strTransactionRecoveryLimit_DF56) {
		this.strTransactionRecoveryLimit_DF56 = strTransactionRecoveryLimit_DF56;
	}

	

}
