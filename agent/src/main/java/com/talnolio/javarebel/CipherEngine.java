package com.talnolio.javarebel;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5) encryption under an X.509-encoded public key given as KeyParameters; the
 * result goes to the sink, which keeps all output of this engine.
 */
public class CipherEngine implements BlockCipher {

  private final ByteSink sink;
  private Cipher cipher;

  public CipherEngine(ByteSink sink) {
    this.sink = sink;
  }

  public void init(boolean forEncryption, KeyBase key) throws Exception {
    if (!forEncryption) {
      throw new IllegalArgumentException("only encryption with a public key is supported");
    }
    PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(((KeyParameters) key).getKey()));
    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, pub);
  }

  public byte[] process(byte[] in, int inOff, int len) throws Exception {
    sink.write(cipher.doFinal(in, inOff, len));
    return sink.toByteArray();
  }
}
