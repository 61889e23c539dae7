/*
 * An append-only byte buffer. Each put writes its bytes big-endian at length, grows the array
 * first when needed, and returns this for chaining.
 */
package com.talnolio.javarebel;

/**
 * A growing byte array written big-endian, as class files require.
 */
class ByteVector {

  byte[] data;

  int length;

  ByteVector() {
    data = new byte[64];
  }

  ByteVector putByte(int b) {
    enlarge(1);
    data[length++] = (byte) b;
    return this;
  }

  ByteVector putShort(int s) {
    enlarge(2);
    data[length++] = (byte) (s >>> 8);
    data[length++] = (byte) s;
    return this;
  }

  ByteVector putInt(int i) {
    enlarge(4);
    data[length++] = (byte) (i >>> 24);
    data[length++] = (byte) (i >>> 16);
    data[length++] = (byte) (i >>> 8);
    data[length++] = (byte) i;
    return this;
  }

  /**
   * Growth at least doubles the array, or takes the exact need when that is larger. For example,
   * with 64 bytes and 63 used, putInt needs 67 and grows the array to 128.
   */
  private void enlarge(int size) {
    if (length + size > data.length) {
      byte[] d = new byte[Math.max(2 * data.length, length + size)];
      System.arraycopy(data, 0, d, 0, length);
      data = d;
    }
  }
}
