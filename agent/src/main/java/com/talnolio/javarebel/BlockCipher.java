package com.talnolio.javarebel;

/**
 * Cipher over a whole message.
 */
public interface BlockCipher {

  void init(boolean forEncryption, KeyBase key) throws Exception;

  byte[] process(byte[] in, int inOff, int len) throws Exception;
}
