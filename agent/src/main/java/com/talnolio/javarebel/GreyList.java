package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Class names (dotted) that only signed plugins may register processors for: the agent's own
 * start and integration entry points.
 */
public class GreyList {

  public static final Set names = Collections.unmodifiableSet(new HashSet(java.util.Arrays.asList(new String[] {
    "com.talnolio.javarebel.java4.RuntimeInstall",
    "com.talnolio.javarebel.SDKIntegrationImpl",
    "com.talnolio.javarebel.SDKReloaderImpl",
    "com.talnolio.javarebel.LicenseChecker",
  })));
}
