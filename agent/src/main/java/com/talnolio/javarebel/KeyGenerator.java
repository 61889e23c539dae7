/*
 * Builds a ByteTransform as a CipherStream over key bytes, which are either supplied or freshly
 * produced by a KeyBytesEngine set up with a new SecureRandom and the value 192.
 */
package com.talnolio.javarebel;

import java.security.SecureRandom;

public class KeyGenerator
{
    public static ByteTransform generateKey()  {
    	return fromBytes(generateKeyBytes());
    }
    
    public static ByteTransform fromBytes(byte[] keyBytes) {
    	return new CipherStream(keyBytes, true);
    }
    
    public static byte[] generateKeyBytes()  {
        SecureRandom random = new SecureRandom();
        KeyGenParameters params = new KeyGenParameters(random, 192);

        KeyBytesEngine keyGenerator = new KeyBytesEngine();
        keyGenerator.init(params);
        
        return keyGenerator.generate();
    }
}
