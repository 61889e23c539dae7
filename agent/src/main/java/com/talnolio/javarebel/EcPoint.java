package com.talnolio.javarebel;

/**
 * Point on a curve; null coordinates stand for the point at infinity.
 */
public abstract class EcPoint {

  final Curve curve;
  final NumericValue x;
  final NumericValue y;
  final boolean withCompression;

  protected EcPoint(Curve curve, NumericValue x, NumericValue y, boolean withCompression) {
    this.curve = curve;
    this.x = x;
    this.y = y;
    this.withCompression = withCompression;
  }
}
