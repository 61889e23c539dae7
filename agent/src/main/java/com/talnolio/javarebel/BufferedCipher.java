package com.talnolio.javarebel;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Buffers input into whole blocks and pads the last one (PKCS#5), through the JDK's cipher.
 */
public class BufferedCipher {

  private final ModeWrapper mode;
  private Cipher cipher;
  private boolean forEncryption;
  // Input bytes the cipher holds back until a block is complete (or, decrypting, until doFinal).
  private int buffered;

  public BufferedCipher(ModeWrapper mode) {
    this.mode = mode;
  }

  public void init(boolean forEncryption, KeyParameters key) {
    CipherCore core = mode.getUnderlyingCipher();
    this.forEncryption = forEncryption;
    buffered = 0;
    try {
      cipher = Cipher.getInstance(mode.getTransformation() + "/PKCS5Padding");
      cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
          new SecretKeySpec(key.getKey(), core.getAlgorithmName()), new IvParameterSpec(new byte[core.getBlockSize()]));
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("cannot init " + mode.getTransformation() + ": " + e.getMessage());
    }
  }

  /**
   * Upper bound of what processBytes plus doFinal write for len more input bytes.
   */
  public int getOutputSize(int len) {
    int bs = mode.getUnderlyingCipher().getBlockSize();
    int total = buffered + len;
    int leftOver = total % bs;
    if (leftOver == 0) {
      return forEncryption ? total + bs : total;
    }
    return total - leftOver + bs;
  }

  public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
    byte[] r = cipher.update(in, inOff, len);
    if (r == null) {
      buffered += len;
      return 0;
    }
    buffered += len - r.length;
    System.arraycopy(r, 0, out, outOff, r.length);
    return r.length;
  }

  /**
   * Bad padding on decryption throws TransformFailure.
   */
  public int doFinal(byte[] out, int outOff) throws RebelException3 {
    byte[] r;
    try {
      buffered = 0;
      r = cipher.doFinal();
    } catch (GeneralSecurityException e) {
      throw new TransformFailure(e.getMessage());
    }
    System.arraycopy(r, 0, out, outOff, r.length);
    return r.length;
  }
}
