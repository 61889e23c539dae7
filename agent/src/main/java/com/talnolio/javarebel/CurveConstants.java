/*
 * Named-curve object identifiers in dotted form, each built as a CurveIdentifier when the
 * interface is initialized and compared by its id string.
 */
package com.talnolio.javarebel;

/**
 * Object identifiers of the NIST curves (SEC 2 and X9.62 arcs).
 */
public interface CurveConstants {

  CurveIdentifier B_163 = new CurveIdentifier("1.3.132.0.15");
  CurveIdentifier B_233 = new CurveIdentifier("1.3.132.0.27");
  CurveIdentifier B_283 = new CurveIdentifier("1.3.132.0.17");
  CurveIdentifier B_409 = new CurveIdentifier("1.3.132.0.37");
  CurveIdentifier B_571 = new CurveIdentifier("1.3.132.0.39");

  CurveIdentifier P_224 = new CurveIdentifier("1.3.132.0.33");
  /**
   * P_256 is the only one here under the X9.62 arc 1.2.840.10045; the others sit under 1.3.132.0.
   */
  CurveIdentifier P_256 = new CurveIdentifier("1.2.840.10045.3.1.7");
  CurveIdentifier P_384 = new CurveIdentifier("1.3.132.0.34");
  CurveIdentifier P_521 = new CurveIdentifier("1.3.132.0.35");
}
