package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import com.talnolio.javarebel.conf.PropertyManager;

/**
 * Privileged action that reads a setting: a system property, else the value from the settings files
 * (<code>rebel.properties</code>, <code>jrebel.properties</code>), with <code>${...}</code> expanded.
 */
class PropertyLookup implements PrivilegedAction {

  private static volatile boolean settingsFailed = false;

  private final String name;

  PropertyLookup(String name) {
    this.name = name;
  }

  public Object run() {
    if (!settingsFailed) {
      try {
        return PropertyManager.getInstance().getProperty(name);
      } catch (Throwable e) {
        // Settings files stay unread from now on; system properties still work.
        settingsFailed = true;
        System.err.println("Could not read the settings files: " + e);
      }
    }
    return System.getProperty(name);
  }
}
