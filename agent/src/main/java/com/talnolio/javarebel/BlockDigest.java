/*
 * Buffers bytes into 4-byte blocks and hands each full block to the subclass's processBlock.
 * finish pads the tail, then passes the message length in bits to processLength and calls
 * processFinal.
 */
package com.talnolio.javarebel;

public abstract class BlockDigest implements ByteDigest {

  private byte[] buffer = new byte[4];
  private int bufferPos = 0;
  /**
   * Counts every byte fed in, including whole blocks that bypass the buffer.
   */
  private long byteCount;

  protected BlockDigest() {
    super();
  }

  public void update(byte b) {
    buffer[bufferPos++] = b;
    if (bufferPos == buffer.length) {
      processBlock(buffer, 0);
      bufferPos = 0;
    }
    byteCount++;
  }

  public void update(byte[] b, int offset, int len) {
    while (bufferPos != 0 && len > 0) {
      update(b[offset]);
      offset++;
      len--;
    }
    // Uses strict greater-than, so the last bytes always go through the byte-wise loop. For
    // example, 9 bytes with an empty buffer send two blocks straight through and buffer the ninth.
    while (len > buffer.length) {
      processBlock(b, offset);
      offset += buffer.length;
      len -= buffer.length;
      byteCount += buffer.length;
    }
    while (len > 0) {
      update(b[offset]);
      offset++;
      len--;
    }
  }

  public void finish() {
    // Taken before padding, because the padding bytes also pass through update and raise
    // byteCount.
    long bitLength = (byteCount << 3);
    update((byte)128);
    while (bufferPos != 0) {
      update((byte)0);
    }
    processLength(bitLength);
    processFinal();
  }

  public void reset() {
    byteCount = 0;
    bufferPos = 0;
    for (int i = 0; i < buffer.length; ++i) {
      buffer[i] = 0;
    }
  }

  protected abstract void processBlock(byte[] data, int offset);

  protected abstract void processLength(long bitLength);

  protected abstract void processFinal();

}
