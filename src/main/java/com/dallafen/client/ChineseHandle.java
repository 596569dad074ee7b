package com.dallafen.client;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Turns a barcode's bytes (each widened to 0..255) into text: plain ASCII as is, otherwise UTF-8
 * when the bytes are valid UTF-8, else GBK.
 */
public class ChineseHandle {

	public static String chineseBarcode(int[] bytes) {
		byte[] data = new byte[bytes.length];
		boolean ascii = true;
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
			if (bytes[i] > 0x7F) {
				ascii = false;
			}
		}
		if (ascii) {
			return new String(data, StandardCharsets.US_ASCII);
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			return new String(data, Charset.forName("GBK"));
		}
	}
}
