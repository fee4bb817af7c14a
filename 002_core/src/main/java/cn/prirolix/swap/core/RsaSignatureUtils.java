/*
 * Lets a holder of the private key produce a signature that a holder of only the public key can
 * check. Both methods feed the same UTF-8 bytes into the same algorithm, so changing the text in
 * any way, even by whitespace, makes verify return false. Key bytes are parsed again on every
 * call, and nothing is kept between calls.
 */
package cn.prirolix.swap.core;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * SHA256withRSA over the content's UTF-8 bytes; private keys are PKCS#8 DER, public keys X.509
 * DER, and the signature travels as Base64 text.
 */
public final class RsaSignatureUtils {

    private static final String ALGORITHM = "SHA256withRSA";

    private RsaSignatureUtils() {
    }

    public static String sign(String content, byte[] privateKeyBytes) throws Exception {
        Signature signature = Signature.getInstance(ALGORITHM);
        // Key bytes that are not valid PKCS#8 make generatePrivate throw, and the exception passes
        // through to the caller.
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes)));
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    public static boolean verify(String content, String signature, byte[] publicKeyBytes) throws Exception {
        Signature verifier = Signature.getInstance(ALGORITHM);
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyBytes)));
        verifier.update(content.getBytes(StandardCharsets.UTF_8));
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException rather
        // than return false.
        return verifier.verify(Base64.getDecoder().decode(signature));
    }
}
