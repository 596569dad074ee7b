/*
 * Carries the inputs for one contactless transaction. The constructor and field initializers set
 * defaults, callers adjust values through setters, and the values are then read back through the
 * getters. The amount and cashback amount are stored as longs. Each can be set from a string,
 * which Funs.StrAmtToLong converts, or from a Long, and null becomes zero in both cases.
 */
package com.selderix.i9000s.api.emv;

public class PayPassTransData {
	private int bTranstype;
	private int TransCurrCode;
	private  long lAmount;
	private  long lAountBack;
	private int accountType;

	/**
	 * Both balances start at 100 through their declarations rather than the constructor.
	 */
	private int balanceBeforeGac = 100;  //MasterCard Paypass M/Chip
	private int balanceAferGac = 100;   //MasterCard Paypass M/Chip
	
	private int transCategoryCode;
	private int transCurrExp;
	
	private int iCheckCardTimeouts;
	private int bForceInputPin;

	private int bSupportDRL;
	private int iCheckCardMode;

	/**
	 * Sets the timeout, category code, currency exponent, flags, account type and card-check mode.
	 * The transaction type, currency code and both amounts keep the int and long default of zero.
	 */
	public PayPassTransData(){
		iCheckCardTimeouts=30;
		transCategoryCode=1;
		transCurrExp=2;
		bForceInputPin=0;
		bSupportDRL=0;
		accountType=0;
		iCheckCardMode=7;
	}
	
	public int getbTranstype() {
		return bTranstype;
	}
	public int getTransCurrCode() {
		return TransCurrCode;
	}
	public long getlAmount() {
		return lAmount;
	}
	public long getlAountBack() {
		return lAountBack;
	}
	public int getAccountType() {
		return accountType;
	}
	public int getBalanceBeforeGac() {
		return balanceBeforeGac;
	}
	public int getBalanceAferGac() {
		return balanceAferGac;
	}
	public int getTransCategoryCode() {
		return transCategoryCode;
	}
	public int getTransCurrExp() {
		return transCurrExp;
	}
	public void setbTranstype(int bTranstype) {
		this.bTranstype = bTranstype;
	}
	public void setTransCurrCode(int transCurrCode) {
		TransCurrCode = transCurrCode;
	}
	/**
	 * A null string stores zero. Any other string is converted by Funs.StrAmtToLong, and whatever
	 * that call does with malformed text carries through here.
	 */
	public void setlAmount(String iAmount) {
		if(iAmount==null){
			this.lAmount = 0;
		}else{
			this.lAmount = Funs.StrAmtToLong(iAmount);
		}
	}
	/**
	 * Takes a boxed Long so that callers can pass null. The explicit check stores zero instead of
	 * unboxing null, which would throw a NullPointerException.
	 */
	public void setLongAmount(Long lAmount) {
		if(lAmount==null){
			this.lAmount = 0;
		}else{
			this.lAmount = lAmount;
		}
	}	

	/**
	 * Same handling as setlAmount: null becomes zero, and any other value goes through
	 * Funs.StrAmtToLong.
	 */
	public void setlAountBack(String iAountBack) {
		if(iAountBack==null){
			this.lAountBack = 0;
		}else{
			this.lAountBack = Funs.StrAmtToLong(iAountBack);
		}
	}
	/**
	 * The null check prevents the unboxing exception that would occur if a null Long were assigned
	 * directly to the primitive field.
	 */
	public void setLongAountBack(Long lAountBack) {
		if(lAountBack==null){
			this.lAountBack = 0;
		}else{
			this.lAountBack = lAountBack;
		}
	}
	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}
	public void setBalanceBeforeGac(int balanceBeforeGac) {
		this.balanceBeforeGac = balanceBeforeGac;
	}
	public void setBalanceAferGac(int balanceAferGac) {
		this.balanceAferGac = balanceAferGac;
	}
	public void setTransCategoryCode(int transCategoryCode) {
		this.transCategoryCode = transCategoryCode;
	}
	public void setTransCurrExp(int transCurrExp) {
		this.transCurrExp = transCurrExp;
	}
	public int getbForceInputPin() {
		return bForceInputPin;
	}
	public void setbForceInputPin(int bForceInputPin) {
		this.bForceInputPin = bForceInputPin;
	}
	public int getiCheckCardTimeouts() {
		return iCheckCardTimeouts;
	}
	public void setiCheckCardTimeouts(int iCheckCardTimeouts) {
		this.iCheckCardTimeouts = iCheckCardTimeouts;
	}
	
	public int getbSupportDRL() {
		return bSupportDRL;
	}

	public void setbSupportDRL(int bSupportDRL) {
		this.bSupportDRL = bSupportDRL;
	}

	public int getiCheckCardMode() {
		return iCheckCardMode;
	}
	public void setiCheckCardMode(int iCheckCardMode) {
		this.iCheckCardMode = iCheckCardMode;
	}

}
