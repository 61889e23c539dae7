package com.talnolio.javarebel;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Looks up named curve parameters in the JDK's EC provider.
 */
public class CurveTables {

  /**
   * Null for a curve the JDK does not know.
   */
  public static CurveParameters getParameters(CurveIdentifier curve) {
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
      params.init(new ECGenParameterSpec(curve.getId()));
      return new CurveParameters(params.getParameterSpec(ECParameterSpec.class));
    } catch (GeneralSecurityException e) {
      return null;
    }
  }
}
