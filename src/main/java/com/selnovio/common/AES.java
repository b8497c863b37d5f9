/*
 * AES in CBC mode with PKCS5 padding over a slice of a byte array. Each short overload passes the
 * class's built-in key and IV to its five-argument form. Every call builds its own Cipher, so
 * calls share no mutable state. Empty input and any cipher failure come back as null instead of an
 * exception.
 */
package com.selnovio.common;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AES {

	/**
	 * The 32-byte length makes SecretKeySpec hold a 256-bit AES key.
	 */
	private static final byte[] KEY = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };
	/**
	 * CBC needs an IV exactly one 16-byte AES block long.
	 */
	private static final byte[] IV = new byte[] { (byte) 0xCA, (byte) 0xFD, 0x20, (byte) 0xED, 0x2A, (byte) 0xC6, 0x60, 0x7E, (byte) 0xAD, 0x1D, (byte) 0xFE, 0x25, 0x39,
			(byte) 0xBB, 0x43, (byte) 0x85 };

	private AES() {
	}

	public static byte[] encrypt(byte[] plainText, int startIndex, int destLength) {
		return encrypt(plainText, startIndex, destLength, KEY, IV);
	}

	/**
	 * Encrypts plainText[startIndex, startIndex+destLength). Padding always adds bytes, so 20
	 * input bytes give 32 and 16 input bytes also give 32.
	 */
	public static byte[] encrypt(byte[] plainText, int startIndex, int destLength, byte[] aesKey, byte[] aesIv) {
		byte[] encryptedData = null;

		if (plainText != null && plainText.length > 0 && aesKey != null && aesKey.length > 0 && aesIv != null && aesIv.length > 0) {
			try {
				final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				final SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
				final IvParameterSpec iv = new IvParameterSpec(aesIv);
				cipher.init(Cipher.ENCRYPT_MODE, key, iv);
				encryptedData = cipher.doFinal(plainText, startIndex, destLength);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return encryptedData;
	}

	public static byte[] decrypt(byte[] encryptedText, int startIndex, int destLength) {
		return decrypt(encryptedText, startIndex, destLength, KEY, IV);
	}

	/**
	 * destLength must be a multiple of 16, and the bytes must come from encrypt with the same key
	 * and IV; otherwise doFinal throws and null is returned.
	 */
	public static byte[] decrypt(byte[] encryptedText, int startIndex, int destLength, byte[] aesKey, byte[] aesIv) {
		byte[] plainData = null;

		if (encryptedText != null && encryptedText.length > 0 && aesKey != null && aesKey.length > 0 && aesIv != null && aesIv.length > 0) {
			try {
				final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				final SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
				final IvParameterSpec iv = new IvParameterSpec(aesIv);
				cipher.init(Cipher.DECRYPT_MODE, key, iv);
				plainData = cipher.doFinal(encryptedText, startIndex, destLength);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return plainData;
	}
}
