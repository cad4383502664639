package com.dalrovia.droidcontrol.license;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies SHA1withRSA signatures against the embedded public key.
 */
public class SignatureVerifier {

    private static final Logger logger = LoggerFactory.getLogger("SignatureVerifier");

    private static final byte[] PUBLIC_KEY_BYTES = new byte[] {
        /* X.509-encoded RSA public key placeholder */
    };

    /**
     * The key is loaded on first use and kept for all later calls.
     */
    private static RSAPublicKey publicKey = null;

    /**
     * A signature that does not match gives false. A malformed signature, or an algorithm or key
     * problem (such as no usable public key), also gives false: the signature is refused.
     */
    public static boolean verify(byte[] data, byte[] signature) {

        try {

            Signature sig = Signature.getInstance("SHA1withRSA");

            sig.initVerify(getPublicKey());
            sig.update(data);

            return sig.verify(signature);

        } catch (GeneralSecurityException | IllegalStateException e) {
            logger.warn("Signature refused: {}", e.toString());
            return false;
        }

    }

    private static PublicKey getPublicKey() {
        if (publicKey == null) {
            publicKey = loadPublicKey();
        }
        return publicKey;
    }

    private static RSAPublicKey loadPublicKey() {

        try {

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(PUBLIC_KEY_BYTES);
            // The cast assumes an RSA key. Any other key type throws ClassCastException, which
            // this method does not catch.
            return (RSAPublicKey)keyFactory.generatePublic(encodedKeySpec);

        } catch (GeneralSecurityException e) {
            throw  new IllegalStateException("Security error loading public key", e);
        }
    }

}
