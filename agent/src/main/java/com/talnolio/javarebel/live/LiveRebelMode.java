package com.talnolio.javarebel.live;

/**
 * Production mode ("-Drebel.live=true"): a rebel.xml then has to name the application
 * (&lt;name&gt; and &lt;version&gt;).
 */
public class LiveRebelMode {

  public static boolean isEnabled() {
    return Boolean.getBoolean("rebel.live");
  }
}
