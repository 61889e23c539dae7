package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;

/**
 * Collects the output of a cipher.
 */
public class ByteSink extends ByteArrayOutputStream {
}
