/*
 * Computes a SHA-1 digest over input that arrives one 4-byte word at a time through processBlock.
 * Each word is stored in the schedule W, and when 16 words are filled, processFinal compresses the
 * block into h0..h4. processLength places the 64-bit length in words 14 and 15, first compressing
 * the block if those slots are already taken. doFinal calls the inherited finish(), writes the
 * five state words big-endian and then resets, so the same object can hash again.
 */
package com.talnolio.javarebel;

/**
 * SHA-1 message digest.
 */
public class Sha1Digest extends BlockDigest {

  /**
   * h0..h4 form the running 160-bit state; W holds 80 schedule words, of which only the first 16
   * come from input.
   */
  private int h0, h1, h2, h3, h4;
  private int[] W = new int[80];
  /**
   * Counts the words filled in the current block, from 0 to 16.
   */
  private int wordCount;

  public Sha1Digest() {
    reset();
  }

  public String getAlgorithmName() {
    return "SHA-1";
  }

  public int getDigestLength() {
    return 20;
  }

  // Stores one big-endian word; a full block of 16 words is compressed right away.
  protected void processBlock(byte[] in, int inOff) {
    // Masking each byte with 0xFF stops sign extension; without it, byte 0x80 would become
    // 0xFFFFFF80 and corrupt the upper bits.
    int value = (in[inOff] & 0xFF) << 24 | (in[inOff + 1] & 0xFF) << 16
        | (in[inOff + 2] & 0xFF) << 8 | (in[inOff + 3] & 0xFF);
    W[wordCount++] = value;

    if (wordCount == 16) processFinal();
  }

  /**
   * Writes the word big-endian; out needs 4 free bytes starting at offset.
   */
  private void writeInt(int value, byte[] out, int offset) {
    out[offset++] = (byte) (value >>> 24);
    out[offset++] = (byte) (value >>> 16);
    out[offset++] = (byte) (value >>> 8);
    out[offset] = (byte) value;
  }

  protected void processLength(long length)  {
    // The length needs words 14 and 15. If 15 words are already filled, the current block is
    // compressed first, and the length goes into the freshly zeroed next block.
    if (wordCount > 14) processFinal();
    W[14] = (int) (length >>> 32);
    W[15] = (int) (length & 0xFFFFFFFFFFFFFFFFL);
  }

  /**
   * out needs 20 bytes from outOff; the method returns the number of bytes written.
   */
  public int doFinal(byte[] out, int outOff) {
    finish();

    writeInt(h0, out, outOff);
    writeInt(h1, out, outOff + 4);
    writeInt(h2, out, outOff + 8);
    writeInt(h3, out, outOff + 12);
    writeInt(h4, out, outOff + 16);

    reset();

    return 20;
  }


  public void reset() {
    super.reset();

    // Standard SHA-1 initial hash values.
    h0 = 0x67452301;
    h1 = 0xefcdab89;
    h2 = 0x98badcfe;
    h3 = 0x10325476;
    h4 = 0xc3d2e1f0;

    wordCount = 0;
    for (int i = 0; i != W.length; i++) {
      W[i] = 0;
    }
  }

  private int ch(int x, int y, int z) {
    // For each bit, takes y where x is 1 and z where x is 0.
    return (x & y) | ((~x) & z);
  }

  private int parity(int x, int y, int z) {
    return x ^ y ^ z;
  }

  private int majority(int x, int y, int z) {
    // A result bit is set when at least two of the three input bits are set.
    return (x & y) | (x & z) | (y & z);
  }

  // Compresses the current 16-word block into the hash state.
  protected void processFinal() {
    // Expands 16 words to 80: each new word is the XOR of four earlier words rotated left by 1.
    for (int t = 16; t < 80; t++) {
      int temp = W[t - 3] ^ W[t - 8] ^ W[t - 14] ^ W[t - 16];
      W[t] = temp << 1 | (temp >>> 31);
    }

    int a = h0;
    int b = h1;
    int c = h2;
    int d = h3;
    int e = h4;

    int idx = 0;

    // Covers rounds 0–19 (4 passes of 5 steps). Instead of shifting a..e along, the variables swap
    // roles each step: one register gets the sum and another is rotated left 30.
    for (int j = 0; j < 4; j++) {
      int v;
      v = (a << 5 | a >>> 27) + ch(b, c, d) + W[idx++] + 0x5a827999;
      e += v;
      b = b << 30 | b >>> 2;
      v = (e << 5 | e >>> 27) + ch(a, b, c) + W[idx++] + 0x5a827999;
      d += v;
      a = a << 30 | a >>> 2;
      v = (d << 5 | d >>> 27) + ch(e, a, b) + W[idx++] + 0x5a827999;
      c += v;
      e = e << 30 | e >>> 2;
      v = (c << 5 | c >>> 27) + ch(d, e, a) + W[idx++] + 0x5a827999;
      b += v;
      d = d << 30 | d >>> 2;
      v = (b << 5 | b >>> 27) + ch(c, d, e) + W[idx++] + 0x5a827999;
      a += v;
      c = c << 30 | c >>> 2;
    }

    // Rounds 20–39 use parity with their own constant.
    for (int j = 0; j < 4; j++) {
      int v;
      v = (a << 5 | a >>> 27) + parity(b, c, d) + W[idx++] + 0x6ed9eba1;
      e += v;
      b = b << 30 | b >>> 2;
      v = (e << 5 | e >>> 27) + parity(a, b, c) + W[idx++] + 0x6ed9eba1;
      d += v;
      a = a << 30 | a >>> 2;
      v = (d << 5 | d >>> 27) + parity(e, a, b) + W[idx++] + 0x6ed9eba1;
      c += v;
      e = e << 30 | e >>> 2;
      v = (c << 5 | c >>> 27) + parity(d, e, a) + W[idx++] + 0x6ed9eba1;
      b += v;
      d = d << 30 | d >>> 2;
      v = (b << 5 | b >>> 27) + parity(c, d, e) + W[idx++] + 0x6ed9eba1;
      a += v;
      c = c << 30 | c >>> 2;
    }

    // Rounds 40–59 use majority.
    for (int j = 0; j < 4; j++) {
      int v;
      v = (a << 5 | a >>> 27) + majority(b, c, d) + W[idx++] + 0x8f1bbcdc;
      e += v;
      b = b << 30 | b >>> 2;
      v = (e << 5 | e >>> 27) + majority(a, b, c) + W[idx++] + 0x8f1bbcdc;
      d += v;
      a = a << 30 | a >>> 2;
      v = (d << 5 | d >>> 27) + majority(e, a, b) + W[idx++] + 0x8f1bbcdc;
      c += v;
      e = e << 30 | e >>> 2;
      v = (c << 5 | c >>> 27) + majority(d, e, a) + W[idx++] + 0x8f1bbcdc;
      b += v;
      d = d << 30 | d >>> 2;
      v = (b << 5 | b >>> 27) + majority(c, d, e) + W[idx++] + 0x8f1bbcdc;
      a += v;
      c = c << 30 | c >>> 2;
    }

    // Rounds 60–79 use parity again; j <= 3 still gives 4 passes.
    for (int j = 0; j <= 3; j++) {
      int v;
      v = (a << 5 | a >>> 27) + parity(b, c, d) + W[idx++] + 0xca62c1d6;
      e += v;
      b = b << 30 | b >>> 2;
      v = (e << 5 | e >>> 27) + parity(a, b, c) + W[idx++] + 0xca62c1d6;
      d += v;
      a = a << 30 | a >>> 2;
      v = (d << 5 | d >>> 27) + parity(e, a, b) + W[idx++] + 0xca62c1d6;
      c += v;
      e = e << 30 | e >>> 2;
      v = (c << 5 | c >>> 27) + parity(d, e, a) + W[idx++] + 0xca62c1d6;
      b += v;
      d = d << 30 | d >>> 2;
      v = (b << 5 | b >>> 27) + parity(c, d, e) + W[idx++] + 0xca62c1d6;
      a += v;
      c = c << 30 | c >>> 2;
    }

    // Adds this block's result into the state; int overflow gives the required wraparound modulo
    // 2^32.
    h0 += a;
    h1 += b;
    h2 += c;
    h3 += d;
    h4 += e;

    // Only words 0–15 need clearing, so a partly filled next block starts from zeros. Words 16–79
    // are recomputed for every block.
    wordCount = 0;
    for (int i = 0; i < 16; i++) {
      W[i] = 0;
    }
  }
}
