package com.talnolio.javarebel;

import java.security.CodeSource;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import com.talnolio.licensing.LicenseKeys;

/**
 * Tells whether a plug-in class may touch guarded classes: it must come from the agent's own code
 * source, or from a jar signed with a certificate for the built-in public key.
 */
public class SignatureVerifier2 {

  public static boolean isSigned(String className) {
    Class c = load(className);
    if (c == null || c.getProtectionDomain() == null) {
      return false;
    }
    CodeSource cs = c.getProtectionDomain().getCodeSource();
    if (cs == null || cs.getLocation() == null) {
      return false;
    }
    CodeSource own = SignatureVerifier2.class.getProtectionDomain().getCodeSource();
    if (own != null && cs.getLocation().equals(own.getLocation())) {
      return true;
    }
    Certificate[] certs = cs.getCertificates();
    if (certs == null) {
      return false;
    }
    try {
      PublicKey key = KeyFactory.getInstance("EC").generatePublic(
          new X509EncodedKeySpec(((KeyParameters) LicenseKeys.getPublicKey()).getKey()));
      for (int i = 0; i < certs.length; i++) {
        if (key.equals(certs[i].getPublicKey())) {
          return true;
        }
      }
    } catch (java.security.GeneralSecurityException e) {
      // the built-in key is always readable; no match then
    }
    return false;
  }

  private static Class load(String className) {
    ClassLoader[] loaders = { Thread.currentThread().getContextClassLoader(), SignatureVerifier2.class.getClassLoader() };
    for (int i = 0; i < loaders.length; i++) {
      try {
        return Class.forName(className, false, loaders[i]);
      } catch (ClassNotFoundException e) {
        // try the next loader
      } catch (LinkageError e) {
        // try the next loader
      }
    }
    return null;
  }
}
