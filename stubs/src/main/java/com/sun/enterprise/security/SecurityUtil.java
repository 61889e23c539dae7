// Stand-in for GlassFish's com.sun.enterprise.security.SecurityUtil: only generatePolicyFile, which
// BaseContainerCBP's jrReinitMetadata calls after a reload (here it records the context ids it was given).
package com.sun.enterprise.security;

import java.util.HashSet;
import java.util.Set;

public class SecurityUtil {

  private static final Set generated = new HashSet();

  public static synchronized void generatePolicyFile(String contextId) {
    generated.add(contextId);
  }
}
