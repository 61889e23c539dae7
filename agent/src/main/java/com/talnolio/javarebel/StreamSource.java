package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Source of the content bytes of a value still in a stream.
 */
public interface StreamSource {

  byte[] readBytes() throws IOException;
}
