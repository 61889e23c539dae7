package org.zeroturnaround.javarebel;

/**
 * Kinds of licence; SDKLicenseInfoImpl.Builder maps each to its LICENSE_TYPE_* code.
 */
public enum LicenceType {
  UNLICENSED, EVALUATION, PERSONAL, BASE, ENTERPRISE, FLOATING, DEDICATED, FULL
}
