/*
 * Checks, with freshly generated RSA key pairs, that a signature verifies against its own pair's
 * public key. It must fail when the content gains one trailing space, and when the signature was
 * made with another pair's private key.
 */
package cn.prirolix.swap.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

class RsaSignatureUtilsTest {

    @Test
    void onlyTheSignedContentVerifiesWithTheMatchingPublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair keyPair = generator.generateKeyPair();
        // A second pair from the same generator stands in for a signer whose key does not match.
        KeyPair otherKeyPair = generator.generateKeyPair();
        byte[] publicKey = keyPair.getPublic().getEncoded();
        String content = "{\"resourceType\":\"class\"}";

        String signature = RsaSignatureUtils.sign(content, keyPair.getPrivate().getEncoded());

        assertTrue(RsaSignatureUtils.verify(content, signature, publicKey));
        assertFalse(RsaSignatureUtils.verify(content + " ", signature, publicKey));
        assertFalse(RsaSignatureUtils.verify(content, RsaSignatureUtils.sign(content, otherKeyPair.getPrivate().getEncoded()), publicKey));
    }
}
