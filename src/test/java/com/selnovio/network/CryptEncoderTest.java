/*
 * Checks CryptEncoder's framing in both directions under Robolectric. Inbound, the test builds a
 * frame by hand and expects read to return the text. The frame is the key, then the IV, each
 * RSA-encrypted to the published key and led by a two-byte length, then the AES ciphertext with no
 * prefix. Outbound, it splits build's output along the same layout and opens it with the peer's
 * private key. newSendKey is a static call, so the finally block clears what it set.
 */
package com.selnovio.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selnovio.common.AES;
import com.selnovio.common.DataConverter;
import com.selnovio.common.RSA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CryptEncoderTest {

    /** The AES key and IV of each message travel under RSA: to the key CryptEncoder publishes, and to the peer's key. */
    @Test
    public void messagesOpenWithTheReceiversRsaKey() throws Exception {
        byte[] text = "port setup".getBytes(StandardCharsets.UTF_8);

        // inbound: the peer encrypts a fresh key and IV to CryptEncoder.Key
        PublicKey mine = RSA.decodePublicKeyFromXml(CryptEncoder.Key);
        // RSA ciphertext is as long as the modulus, so each encrypted block below is 256 bytes and
        // fits the short length prefix.
        assertEquals(2048, ((RSAPublicKey) mine).getModulus().bitLength());
        byte[] key = new byte[32], iv = new byte[16];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        for (byte[] part : new byte[][]{RSA.encrypt(key, mine), RSA.encrypt(iv, mine)}) {
            in.write(DataConverter.shortToBytes((short) part.length));
            in.write(part);
        }
        in.write(AES.encrypt(text, 0, text.length, key, iv));
        assertArrayEquals(text, CryptEncoder.read(new ByteArrayInputStream(in.toByteArray())));

        // outbound: after newSendKey, build encrypts to the peer's key and adds the id in clear
        KeyPair peer = RSA.generateRSAKeyPair();
        CryptEncoder.newSendKey(RSA.encodePublicKeyToXml(peer.getPublic()), new byte[]{7});
        try {
            byte[] out = CryptEncoder.build(text);
            int keyLength = DataConverter.bytesToUShort(out, 0);
            byte[] sentKey = RSA.decrypt(Arrays.copyOfRange(out, 2, 2 + keyLength), peer.getPrivate());
            int ivLength = DataConverter.bytesToUShort(out, 2 + keyLength);
            // at is the offset just past the second RSA block: with two 256-byte blocks it is 2 +
            // 256 + 2 + 256 = 516.
            int at = 4 + keyLength + ivLength;
            byte[] sentIv = RSA.decrypt(Arrays.copyOfRange(out, 4 + keyLength, at), peer.getPrivate());
            assertEquals(1, out[at]);
            assertEquals(7, out[at + 1]);
            assertArrayEquals(text, AES.decrypt(out, at + 2, out.length - at - 2, sentKey, sentIv));
        } finally {
            CryptEncoder.newSendKey(null, null);
        }
    }
}
