package com.talnolio.licensing;

import com.talnolio.javarebel.KeyBase;
import com.talnolio.javarebel.KeyParameters;

/**
 * The built-in public key (ECDSA, curve P-256, X.509 encoding) that licence answers must be signed
 * with. Its private half was discarded when the pair was made, so no answer can be signed by it.
 */
public class LicenseKeys {

  private static final String PUBLIC_KEY =
      "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqH9jCTlxRWgG/Gt128TaaZ77d50s3BJWTmKlj+CDU/9vZ2fxJxnD+FIP7Oup0oRCXKa0vm1BDeXZ5vjnpOio8Q==";

  public static KeyBase getPublicKey() {
    return new KeyParameters(java.util.Base64.getDecoder().decode(PUBLIC_KEY));
  }
}
