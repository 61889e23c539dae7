/*
 * Reads the stream's bytes on each get() and wraps them as an EncodedPrimitive. An IOException
 * becomes an unchecked IllegalStateException carrying only its message.
 */
package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Primitive value deferred from input stream.
 */
public class StreamObjectProvider implements PrimitiveFactory {

    private StreamSource stream;

    StreamObjectProvider(StreamSource stream) {
        this.stream = stream;
    }

    public AsnPrimitive get() {
        try {
            return new EncodedPrimitive(stream.readBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
