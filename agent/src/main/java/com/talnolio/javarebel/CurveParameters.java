package com.talnolio.javarebel;

import java.security.spec.ECParameterSpec;

/**
 * Domain parameters of a named curve as the JDK provides them.
 */
public class CurveParameters {

  private final ECParameterSpec spec;

  public CurveParameters(ECParameterSpec spec) {
    this.spec = spec;
  }

  public ECParameterSpec getSpec() {
    return spec;
  }
}
