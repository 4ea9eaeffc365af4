/*
 * Checks a purchase by decoding the Base64 X.509 public key and the Base64 signature, then running
 * a SHA1withRSA verification over the signed data. Empty input and a signature the verifier
 * rejects give false. Malformed key or Base64 text becomes an IOException, and a missing algorithm
 * becomes a RuntimeException.
 */
package co.mellevel.lib.vip.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signed data against the app's Base64 RSA public key (SHA1withRSA).
 */
public class PurchaseVerifier {

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // A null or empty value in any of the three inputs gives false before anything is decoded.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes() uses the platform default charset, so the text is hashed in that
            // encoding.
            verifier.update(signedData.getBytes());
            return verifier.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException for malformed text in either the key
            // or the signature, so both cases surface as one checked exception.
            throw new IOException("Invalid key specification: " + e);
        } catch (InvalidKeyException | SignatureException e) {
            // A key or signature that fails inside the verifier counts as not verified rather than
            // as an error.
            return false;
        }
    }
}
