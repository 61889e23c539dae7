/*
 * Checks SignatureVerifier with Sha1Digest against signatures made by the JDK's SHA1withECDSA on a
 * fresh secp256r1 key pair. The verify helper feeds the message bytes and passes the signature as
 * hex text. A signature must verify only for the signed message under the signing key, and
 * malformed text must throw LicenseException instead of returning false.
 */
package com.talnolio.javarebel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.junit.Test;

import com.talnolio.licensing.LicenseKeys;

public class SignatureVerifierTest {

  static String hex(byte[] b) {
    // BigInteger(1, b) reads the bytes as unsigned, and toString(16) drops leading zeros, so the
    // loop pads to two digits per byte, e.g. bytes 00 0f give "f", padded to "000f".
    String h = new BigInteger(1, b).toString(16);
    while (h.length() < b.length * 2) h = "0" + h;
    return h;
  }

  static boolean verify(KeyBase key, String message, String signatureHex) throws Exception {
    SignatureVerifier v = new SignatureVerifier(new Sha1Digest());
    v.init(false, key);
    byte[] m = message.getBytes("UTF-8");
    v.update(m, 0, m.length);
    // The signature goes in as the bytes of its hex text, not as the raw DER bytes.
    return v.verifySignature(signatureHex.getBytes());
  }

  @Test
  public void acceptsOnlyTheSignedMessageUnderTheSigningKey() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair pair = g.generateKeyPair();
    Signature s = Signature.getInstance("SHA1withECDSA");
    s.initSign(pair.getPrivate());
    s.update("127.0.0.1alicetrue".getBytes("UTF-8"));
    String sig = hex(s.sign());
    // The key is built from the X.509 encoding of the generated public key.
    KeyBase testKey = new KeyParameters(pair.getPublic().getEncoded());

    assertTrue(verify(testKey, "127.0.0.1alicetrue", sig));
    // Changing the message (another name and different case) must fail under the same key and
    // signature.
    assertFalse(verify(testKey, "127.0.0.1malloryTrue", sig));
    // A well-formed signature by any other key fails under the built-in key.
    assertFalse(verify(LicenseKeys.getPublicKey(), "127.0.0.1alicetrue", sig));
  }

  @Test
  public void rejectsMalformedSignatureText() throws Exception {
    // Each text must throw LicenseException; a plain false would not satisfy the test.
    String[] bad = { "licence refused", "3006020101", "30060201010201", "300402010102" };
    for (int i = 0; i < bad.length; i++) {
      try {
        verify(LicenseKeys.getPublicKey(), "10.0.0.1nulltrue", bad[i]);
        fail("accepted " + bad[i]);
      } catch (LicenseException expected) {
      }
    }
  }
}
