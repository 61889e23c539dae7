package com.talnolio.javarebel;

/**
 * Reload switches. flags bit 0: only entries marked reloadable reload; bit 1: checks need an active
 * remote session; bit 2: checks need a valid licence (always set). The licence server is looked up
 * on this machine unless "rebel.license.host" names another.
 */
public class ReloadFlags {

  public static volatile int flags = 4;

  public static final String licenseServerHost = System.getProperty("rebel.license.host", "localhost");

  public static final int licenseServerPort = Integer.getInteger("rebel.license.port", 443).intValue();
}
