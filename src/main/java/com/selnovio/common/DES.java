/*
 * Encrypts a string's UTF-8 bytes with DES in CBC mode with PKCS5 padding, under the class's fixed
 * key and IV, and returns Base64 text. decrypt runs the same steps backwards: Base64 decode,
 * decrypt, then UTF-8 decode. Every failure, null input included, is printed and yields null.
 */
package com.selnovio.common;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class DES {

	/**
	 * DESKeySpec reads only the first 8 bytes of this string's UTF-8 form and throws if there are
	 * fewer.
	 */
	private static final String DES_KEY = "DES_KEY_PLACEHOLDER";

	private static final String CHARSET = "UTF-8";

	/**
	 * One 8-byte DES block, as CBC requires.
	 */
	private static final byte[] IV = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF };

	private DES() {
	}

	public static String encrypt(String data) {
		String r = null;
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			DESKeySpec desKey = new DESKeySpec(DES_KEY.getBytes(CHARSET));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);
			IvParameterSpec iv = new IvParameterSpec(IV);
			cipher.init(Cipher.ENCRYPT_MODE, securekey, iv);
			byte[] result = cipher.doFinal(data.getBytes(CHARSET));
			// Base64.DEFAULT wraps long output and ends with a newline. trim strips the outer
			// whitespace, and Base64.decode in decrypt skips any line breaks left inside.
			result = Base64.encode(result, Base64.DEFAULT);
			r = (new String(result)).trim();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return r;
	}

	public static String decrypt(String data) {
		String r = null;
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			DESKeySpec desKey = new DESKeySpec(DES_KEY.getBytes(CHARSET));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);
			IvParameterSpec iv = new IvParameterSpec(IV);
			cipher.init(Cipher.DECRYPT_MODE, securekey, iv);
			byte[] result = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
			r = new String(result, CHARSET);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return r;

	}
}
