package com.talnolio.javarebel;

/**
 * Point on a prime field curve; withCompression selects the compressed form for its encoding.
 */
public class EcPointCodec extends EcPoint {

  public EcPointCodec(Curve curve, NumericValue x, NumericValue y) {
    this(curve, x, y, false);
  }

  public EcPointCodec(Curve curve, NumericValue x, NumericValue y, boolean withCompression) {
    super(curve, x, y, withCompression);
    if ((x == null) != (y == null)) {
      throw new IllegalArgumentException("Exactly one of the field elements is null");
    }
  }
}
