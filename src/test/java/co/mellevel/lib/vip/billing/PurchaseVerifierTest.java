/*
 * Checks that PurchaseVerifier accepts purchase data only with a SHA1withRSA signature made by the
 * private half of the given public key. A fresh RSA pair is generated on each run. The
 * X.509-encoded key and the signature are passed as Base64 without line breaks. Changing the
 * product id in the data makes the same signature fail.
 */
package co.mellevel.lib.vip.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseVerifierTest {

    @Test
    public void acceptsOnlyDataSignedByTheKeyHolder() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"productId\":\"vip_1_month\",\"purchaseToken\":\"t\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        String sig = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);

        assertTrue(PurchaseVerifier.verifyPurchase(key, data, sig));
        assertFalse(PurchaseVerifier.verifyPurchase(key, data.replace("vip_1_month", "vip_12_months"), sig));
        assertFalse(PurchaseVerifier.verifyPurchase("", data, sig));
    }
}
