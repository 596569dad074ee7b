/*
 * Byte codes for key types, which Ped_dukpt.format passes to SEManager.deleteKey, plus MAC index
 * bytes and an int TEK key id.
 */
package com.selderix.sdk.pinpad.utils;

public final class _DESKMODE {
		  
		public static final byte ENCDEC_KEY = (byte)1;
		public static final byte _PINKEY = (byte)2;
		public static final byte  MAC_KEY = (byte)3;
		public static final byte  _MASTKEY = (byte)4;
		public static final byte _TLK = (byte)5;
		
		public static final byte _MASTKEY_ENC=(byte)17;
		public static final byte _MACK_INDEX_H = 0x04;	

		public static final byte _MACK_INDEX_L = 0x05;	

	 	public static final int KeyId_TEK 		= 100;
	  
 }
