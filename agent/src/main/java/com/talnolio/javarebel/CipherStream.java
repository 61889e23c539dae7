/*
 * Encrypts or decrypts whole byte arrays with a block cipher built from CipherCore, wrapped in
 * ModeWrapper and BufferedCipher. The bytes given to the constructor are the key. transform feeds
 * the input through the cipher in fixed-size chunks and then calls doFinal.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class CipherStream implements ByteTransform {
  
  private final byte[] data;
  private final BufferedCipher cipher;
  
  public CipherStream(byte[] data, boolean encrypt) {
    this.data = data;
    // The direction is fixed here by the encrypt flag, so one instance only encrypts or only
    // decrypts.
    this.cipher = new BufferedCipher(new ModeWrapper(new CipherCore()));
    this.cipher.init(encrypt, new KeyParameters(data));
  }
  
  /**
   * Returns the same array that was used as the key, not a copy.
   */
  public byte[] getData() { return this.data; }

  public byte[] transform(byte[] bytes) throws RebelException3 {
    ByteArrayInputStream is = new ByteArrayInputStream(bytes);
    ByteArrayOutputStream os = new ByteArrayOutputStream();  
    
    int defaultSize = 47;
    // Sizing the output buffer from getOutputSize for one full input chunk lets each processBytes
    // call write at offset 0 without overflowing.
    int defaultOutSize = this.cipher.getOutputSize(defaultSize);
    
    byte[] inBuf = new byte[defaultSize];
    byte[] outBuf = new byte[defaultOutSize];
    
    int rc;
    // Input is read in chunks of up to 47 bytes, so 100 bytes go in as 47, 47 and 6, and only the
    // bytes each call produces are kept.
    while ((rc = is.read(inBuf, 0, defaultSize)) > 0)
      os.write(outBuf, 0, this.cipher.processBytes(inBuf, 0, rc, outBuf, 0));
    
    // doFinal writes any bytes the cipher still buffers into the start of outBuf.
    int bytesLeft = this.cipher.doFinal(outBuf, 0);
    if (bytesLeft > 0) os.write(outBuf, 0, bytesLeft);
    
    return os.toByteArray();
  }
  
}
