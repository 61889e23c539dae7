/*
 * init turns the key into a platform public key and resets the digest, and update feeds the
 * message into it. verifySignature then finishes the digest, parses the hex DER pair and lets the
 * platform's NONEwithECDSA check it against that hash. The calls must come in this order.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks ECDSA signatures over the digest of the bytes fed to update. The signature comes as hex
 * text of the DER sequence (r, s).
 */
public class SignatureVerifier {

  private final ByteDigest digest;
  private PublicKey key;

  public SignatureVerifier(ByteDigest digest) {
    this.digest = digest;
  }

  /**
   * Only verification is supported; the key is an X.509-encoded EC public key.
   */
  public void init(boolean forSigning, KeyBase key) throws LicenseException {
    if (forSigning) {
      throw new IllegalArgumentException("signing is not supported");
    }
    try {
      this.key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(((KeyParameters) key).getKey()));
    } catch (GeneralSecurityException e) {
      throw new LicenseException("invalid public key", e);
    }
    digest.reset();
  }

  public void update(byte[] in, int off, int len) {
    digest.update(in, off, len);
  }

  /**
   * False when the signature does not match; LicenseException when it cannot be read at all.
   */
  public boolean verifySignature(byte[] signatureHex) throws LicenseException {
    // The digest is finished before the signature is parsed, so it is consumed even when parsing
    // then fails.
    byte[] hash = new byte[digest.getDigestLength()];
    digest.doFinal(hash, 0);
    if (signatureHex == null) {
      throw new LicenseException("no signature");
    }
    byte[] der = fromHex(new String(signatureHex, 0, signatureHex.length).trim());
    SignaturePair pair;
    byte[] encoded;
    try {
      Asn1Primitive obj = Asn1Primitive.fromBytes(der);
      // Anything other than a sequence of exactly two elements is refused as unreadable.
      if (!(obj instanceof Asn1Sequence) || ((Asn1Sequence) obj).size() != 2) {
        throw new LicenseException("signature is no (r, s) sequence");
      }
      pair = new SignaturePair((Asn1Sequence) obj);
      // The pair is encoded again, so the bytes checked are its own DER form rather than the input
      // as given.
      encoded = pair.toPrimitive().getEncoded();
    } catch (IOException e) {
      throw new LicenseException("malformed signature", e);
    } catch (ClassCastException e) {
      throw new LicenseException("malformed signature", e);
    }
    // If r or s is zero or negative, the result is false without asking the platform.
    if (pair.getFirstValue().signum() <= 0 || pair.getSecondValue().signum() <= 0) {
      return false;
    }
    try {
      // NONEwithECDSA takes the hash as it is, because the hashing was already done by the digest.
      Signature sig = Signature.getInstance("NONEwithECDSA");
      sig.initVerify(key);
      sig.update(hash);
      return sig.verify(encoded);
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  private static byte[] fromHex(String hex) throws LicenseException {
    // Two hex digits make one byte, so "0a" gives 10. An odd length or a non-hex character makes
    // the text unreadable.
    if (hex.length() % 2 != 0) {
      throw new LicenseException("odd length of signature text");
    }
    byte[] out = new byte[hex.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int hi = Character.digit(hex.charAt(2 * i), 16);
      int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new LicenseException("signature is not hex text");
      }
      // The high digit goes into the top four bits: "ff" gives 15 << 4 | 15 = 255, which is stored
      // as the byte -1.
      out[i] = (byte) (hi << 4 | lo);
    }
    return out;
  }
}
