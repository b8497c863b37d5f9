/*
 * Wraps payloads in a hybrid scheme: each outgoing message gets a fresh random AES key and IV,
 * which are RSA-encrypted under a built-in public key or one set by newSendKey and written ahead
 * of the AES body. Incoming bytes are read whole, and the length-prefixed key and IV are unwrapped
 * with the private half of a pair generated at class load before the rest is AES-decrypted. The
 * send key and id bytes are static state read by build and Write, so newSendKey must run before
 * the frames that should use them.
 */
package com.selnovio.network;

import com.selnovio.common.AES;
import com.selnovio.common.DataConverter;
import com.selnovio.common.RSA;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Random;

public final class CryptEncoder {
	/**
	 * Used by build and Write whenever sendKey is null, both before any newSendKey call and after
	 * newSendKey(null).
	 */
	private static final PublicKey FirstSendKey = RSA.decodePublicKeyFromXml("<RSAKeyValue><Modulus>eVefNsoBmOtpWLzrxumol1HhWsyRT0UVhBPfh+Pl4fGfhZQiZx7elOUaphTEgyB5l6gjtG3LHNgSDzBtEzErBj79JQ1eDRw4lq6Rsgu3eLgPHVG/HlQvXyB8YbXEreHekiI5lno1HekdN8RZbbYrmqLwHeGKcT+G7w1njx9UELE=</Modulus><Exponent>AAEAAQ==</Exponent></RSAKeyValue>");
	private static final PrivateKey ReceivePrivateKey;
	public static final String Key;
	private static final Random RND = new SecureRandom();
	private static final Object RNDLock = new Object();

	private static PublicKey sendKey;
	private static byte[] idData;

	private CryptEncoder() {
	}

	static {
		// A new RSA pair is made each time the class loads: the private half stays here for read,
		// and the public half is exported as XML in Key so a peer can wrap key material that read
		// can unwrap.
		KeyPair keyPair = RSA.generateRSAKeyPair();
		ReceivePrivateKey = keyPair.getPrivate();
		Key = RSA.encodePublicKeyToXml(keyPair.getPublic());
	}

	/**
	 * Returns the 32-byte AES key at index 0 and the 16-byte IV at index 1; the lock serializes
	 * use of the shared generator across callers.
	 */
	private static byte[][] buildAESKey() {
		byte[] bKey = new byte[32];
		byte[] bIV = new byte[16];

		synchronized (RNDLock) {
			RND.nextBytes(bKey);
			RND.nextBytes(bIV);
		}

		byte[][] result = new byte[2][];
		result[0] = bKey;
		result[1] = bIV;
		return result;
	}

	/**
	 * A null XML value switches sending back to FirstSendKey. The furtherData array is kept by
	 * reference and written after the IV in every later frame until replaced.
	 */
	public static void newSendKey(String sendKeyXMLValue, byte[] furtherData) {
		if (sendKeyXMLValue == null) {
			sendKey = null;
		} else {
			sendKey = RSA.decodePublicKeyFromXml(sendKeyXMLValue);
		}
		idData = furtherData;
	}

	/**
	 * Read data from source.
	 * 
	 * @param inStream
	 *            The source that will be read.
	 * @return The data has been read.
	 * @throws IOException
	 */
	public static byte[] read(InputStream inStream) throws IOException {
        byte[] data;
		int count;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		data = new byte[512];
		// Gathers the whole stream in memory before any parsing, so this blocks until the source
		// reaches end of stream.
		while ((count = inStream.read(data)) > 0) {
			byteArrayOutputStream.write(data, 0, count);
		}

		data = byteArrayOutputStream.toByteArray();
        // try to parse data.
        if(data.length == 0) return data;
        if(data.length < 2) throw new IOException("Invalid data length");
        int index = 0;
        // The first two bytes are an unsigned key length; zero selects the built-in-key AES form
        // for everything from offset 2. For example, a 128-byte key puts the key at 2-129, the IV
        // length at 130-131 and the IV from 132.
        int eKeyLength = DataConverter.bytesToUShort(data,index);index+=2;
        if(eKeyLength != 0){
            if(eKeyLength > data.length - index) throw new IOException("Invalid key length");
            byte[] eKey = new byte[eKeyLength]; System.arraycopy(data,index,eKey,0,eKeyLength);
            index+=eKeyLength;
            if(data.length - index < 2) throw new IOException("Invalid data length");
            int eIVLength = DataConverter.bytesToUShort(data,index);index+=2;
            if(eIVLength > data.length - index) throw new IOException("Invalid IV length");
            byte[] eIV = new byte[eIVLength]; System.arraycopy(data,index,eIV,0,eIVLength);
            index+=eIVLength;
            // Both values are unwrapped with ReceivePrivateKey, so the sender must have encrypted
            // them with the public key published in Key.
            byte[] key = RSA.decrypt(eKey,ReceivePrivateKey);
            byte[] iv = RSA.decrypt(eIV,ReceivePrivateKey);
            return AES.decrypt(data, index, data.length - index,key,iv);
        }
		return AES.decrypt(data,2,data.length-2);
	}

	/**
	 * Encode data.
	 * 
	 * @param data
	 *            source data to encode.
	 * @return The encoded data.
	 * @throws IOException
	 */
	public static byte[] build(byte[] data) throws IOException {
		byte[][] aesKey = buildAESKey();
		byte[] bKey = aesKey[0];
		byte[] bIV = aesKey[1];
		// The body is encrypted before the RSA step is known to succeed; in the null-key branch
		// this result is dropped and the data is re-encrypted with the built-in AES key.
		byte[] eData = AES.encrypt(data, 0, data.length, bKey, bIV);
		byte[] eKey, eIV;
		if (sendKey == null) {
			eKey = RSA.encrypt(bKey, FirstSendKey);
			eIV = RSA.encrypt(bIV, FirstSendKey);
		} else {
			eKey = RSA.encrypt(bKey, sendKey);
			eIV = RSA.encrypt(bIV, sendKey);
		}
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		// A null RSA result is sent as two zero bytes, the zero-length form read accepts, with the
		// body under the built-in key that read uses for that form.
		if(eKey == null){
			byteOut.write(0);byteOut.write(0);
			byteOut.write(AES.encrypt(data, 0, data.length));
		}
		else{
			// Layout: 2-byte key length, key, 2-byte IV length, IV, one length byte plus idData,
			// then the AES body.
			byte[] bLength = DataConverter.shortToBytes((short)eKey.length);
			byteOut.write(bLength);byteOut.write(eKey);
			bLength = DataConverter.shortToBytes((short) eIV.length);
			byteOut.write(bLength);byteOut.write(eIV);

			// Without id data, a single zero byte still fills the length slot, so the body always
			// starts one byte after the IV.
			if(idData == null){
				byteOut.write(new byte[]{0});
			}
			else{
				byteOut.write(new byte[]{(byte)idData.length});
				byteOut.write(idData);
			}

			byteOut.write(eData);
		}
		byte[] outData = byteOut.toByteArray();
		return outData;
	}

    /**
     * Encode data and wrote to output.
     *
     * @param data
     *            source data to wrote.
     * @throws IOException
     */
    public static int Write(byte[] data, OutputStream output) throws IOException {
        // Writes the same bytes as build directly to the stream and returns their count. For
        // example, with a 128-byte key, a 128-byte IV, no id and a 48-byte body: 1 + 4 + 128 + 128
        // + 48 = 309.
        int size = 0;

        byte[][] aesKey = buildAESKey();
        byte[] bKey = aesKey[0];
        byte[] bIV = aesKey[1];
        byte[] eData = AES.encrypt(data, 0, data.length, bKey, bIV);
        byte[] eKey, eIV;
        if (sendKey == null) {
            eKey = RSA.encrypt(bKey, FirstSendKey);
            eIV = RSA.encrypt(bIV, FirstSendKey);
        } else {
            eKey = RSA.encrypt(bKey, sendKey);
            eIV = RSA.encrypt(bIV, sendKey);
        }

        if(eKey == null){
            // eData is reassigned here so the final size += eData.length counts the body that is
            // actually written.
            eData = AES.encrypt(data, 0, data.length);
            output.write(0);output.write(0);
            output.write(eData);
            size += 2;
        }
        else{
            byte[] bLength = DataConverter.shortToBytes((short) eKey.length);
            output.write(bLength, 0, 2);
            output.write(eKey);
            bLength = DataConverter.shortToBytes((short) eIV.length);
            output.write(bLength, 0, 2);
            output.write(eIV);

            if(idData == null){
                output.write(new byte[]{0});
                size += 1;
            }
            else{
                output.write(new byte[]{(byte)idData.length});
                output.write(idData);
                size += 1 + idData.length;
            }

            output.write(eData);
            size += 4 + eKey.length + eIV.length;
        }

        size += eData.length;

        return size;
    }
}
