package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResourceSource;

/**
 * Makes a class loader reloading: gives it a RebelRuntime over its resource source, once.
 */
public class RebelBootstrap {

  public static synchronized void registerRebelClassLoader(ClassLoader loader, ClassResourceSource resourceSource) {
    if (loader == null || ClassRegistry2.getRuntime(loader) != null) return;
    ClassRegistry2.register(loader, new RebelRuntime(loader, resourceSource));
  }
}
