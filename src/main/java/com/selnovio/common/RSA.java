package com.selnovio.common;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding, one block per call (CryptEncoder only encrypts 32-byte AES keys
 * and 16-byte IVs). Public keys travel as .NET writes them:
 * &lt;RSAKeyValue&gt;&lt;Modulus&gt;base64&lt;/Modulus&gt;&lt;Exponent&gt;base64&lt;/Exponent&gt;&lt;/RSAKeyValue&gt;,
 * each number unsigned big-endian.
 */
public final class RSA {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/** The size of the key pair whose public half the peer encrypts to. */
	private static final int KEY_SIZE = 2048;

	private RSA() {
	}

	public static KeyPair generateRSAKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(KEY_SIZE);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encodePublicKeyToXml(PublicKey key) {
		RSAPublicKey rsaKey = (RSAPublicKey) key;
		return "<RSAKeyValue><Modulus>" + toBase64(rsaKey.getModulus()) + "</Modulus><Exponent>"
				+ toBase64(rsaKey.getPublicExponent()) + "</Exponent></RSAKeyValue>";
	}

	/**
	 * Null if the text has no Modulus or Exponent element or they are not base64.
	 */
	public static PublicKey decodePublicKeyFromXml(String xml) {
		try {
			String modulus = element(xml, "Modulus");
			String exponent = element(xml, "Exponent");
			if (modulus == null || exponent == null) {
				return null;
			}
			RSAPublicKeySpec spec = new RSAPublicKeySpec(fromBase64(modulus), fromBase64(exponent));
			return KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Null on failure, e.g. a null key or data longer than the key size less 11 bytes.
	 */
	public static byte[] encrypt(byte[] data, PublicKey key) {
		if (data == null || key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Null on failure, e.g. data not made with the matching public key.
	 */
	public static byte[] decrypt(byte[] data, PrivateKey key) {
		if (data == null || key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	private static String element(String xml, String name) {
		int start = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">");
		if (start < 0 || end < start) {
			return null;
		}
		return xml.substring(start + name.length() + 2, end).trim();
	}

	private static BigInteger fromBase64(String text) {
		return new BigInteger(1, Base64.decode(text, Base64.DEFAULT));
	}

	/**
	 * The magnitude without the sign byte BigInteger adds when the top bit is set.
	 */
	private static String toBase64(BigInteger value) {
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0) {
			byte[] unsigned = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
			bytes = unsigned;
		}
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
